/*
 * Holds a dispatcher's details, built from the current row of a database Cursor, from a JSON
 * object, or from values passed in directly. No setters exist, so the values are fixed once a
 * constructor returns and are only read through getters. The two sources use different names for
 * the same values, such as dispatcher_website and dispatcherSite.
 */
package com.branorel.idrive.core;

import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Dispatcher implements Serializable {

	private static final long serialVersionUID = 5096778818570981308L;

	private final int id;
	private boolean isTaxicabCompany;
	private String name;
	private String city;
	private String phoneNumber;
	private String description;
	private String webSite;
	
	/**
	 * Reads the row the cursor is positioned on, so the caller must move the cursor onto a row
	 * first.
	 */
	public Dispatcher(Cursor dispatcher) {
		id = dispatcher.getInt(dispatcher.getColumnIndex("dispatcher_id"));
		// The flag is stored as an integer and only 1 counts as true, so 0 and 2 both give false.
		isTaxicabCompany = dispatcher.getInt(dispatcher.getColumnIndex("dispatcher_is_taxicab_company")) == 1;
		name = dispatcher.getString(dispatcher.getColumnIndex("dispatcher_name"));
		city = dispatcher.getString(dispatcher.getColumnIndex("dispatcher_city"));
		phoneNumber = dispatcher.getString(dispatcher.getColumnIndex("dispatcher_phone_number"));
		description = dispatcher.getString(dispatcher.getColumnIndex("dispatcher_description"));
		webSite = dispatcher.getString(dispatcher.getColumnIndex("dispatcher_website"));
	}
	
	/**
	 * Every key but the website is mandatory, so a missing key throws JSONException. A website
	 * that is JSON null or missing is kept as null.
	 */
	public Dispatcher(JSONObject dispatcher) throws JSONException {
		id = dispatcher.getInt("dispatcherId");
		// This follows the same rule as the database flag: a "dispatcherIsTaxi" of 1 marks a
		// taxicab company, and any other number does not.
		isTaxicabCompany = dispatcher.getInt("dispatcherIsTaxi") == 1;
		name = dispatcher.getString("dispatcherName");
		city = dispatcher.getString("dispatcherCity");
		phoneNumber = dispatcher.getString("dispatcherPhone");
		description = dispatcher.getString("dispatcherInfo");
		webSite = dispatcher.isNull("dispatcherSite") ? null : dispatcher.getString("dispatcherSite");
	}

	/**
	 * The taxicab flag is the last argument here, although it is the second field.
	 */
	public Dispatcher(int id, String name, String city, String phoneNumber,
			String description, String webSite, boolean isTaxicabCompany) {
		this.id = id;
		this.name = name;
		this.city = city;
		this.phoneNumber = phoneNumber;
		this.description = description;
		this.webSite = webSite;
		this.isTaxicabCompany = isTaxicabCompany;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public String getWebSite() {
		return webSite;
	}

	public int getId() {
		return id;
	}

	public boolean isTaxicabCompany() {
		return isTaxicabCompany;
	}

	@Override
	public String toString() {
		return "Dispatcher [id=" + id + ", name=" + name + ", city=" + city
				+ ", phoneNumber=" + phoneNumber + ", description="
				+ description + ", webSite=" + webSite + ", isTaxicabCompany="
				+ isTaxicabCompany + "]";
	}

	/**
	 * Returns the class's serialization version constant.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
