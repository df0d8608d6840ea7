/*
 * Holds one car's details, built from the current row of a database Cursor, from a JSON object, or
 * from values passed in directly. The values are then read through getters and can be replaced
 * through setters. The Cursor and JSON constructors depend on fixed column names and keys.
 */
package com.branorel.idrive.core;

import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Car implements Serializable {
	
	private static final long serialVersionUID = -3000712662131871948L;
	
	/**
	 * Boxed types let a value stay null when the JSON source lacks it.
	 */
	private Integer id;
	private Integer productionYear;
	private Integer capacity;
	private String model;
	private String number;
	private String color;
	
	/**
	 * Reads whatever row the cursor is positioned on. Trip passes its own cursor here, so its rows
	 * must carry these car_ columns.
	 */
	public Car(Cursor carData) {
		id = carData.getInt(carData.getColumnIndex("car_id"));
		productionYear = carData.getInt(carData.getColumnIndex("car_year"));
		capacity = carData.getInt(carData.getColumnIndex("car_capacity"));
		model = carData.getString(carData.getColumnIndex("car_model"));
		number = carData.getString(carData.getColumnIndex("car_number"));
		color = carData.getString(carData.getColumnIndex("car_color"));
	}
	
	/**
	 * Only "carid" is mandatory, and it is read from the outer object even when the other values
	 * sit in a nested "car" object. Any other key that is missing or reads as the text null leaves
	 * its field null. For example, {"carid":5,"car":{"year":"null","model":"M1"}} gives id 5,
	 * model M1 and a null year.
	 */
	public Car(JSONObject carData) throws JSONException {
		id = carData.getInt("carid");
		JSONObject car;
		
		if (carData.has("car"))
			car = carData.getJSONObject("car");
		else
			car = carData;
		
		if (car.has("year") && !car.getString("year").equals("null"))
			productionYear = car.getInt("year");
		
		if (car.has("capacity") && !car.getString("capacity").equals("null"))
			capacity = car.getInt("capacity");
		
		if (car.has("model") && !car.getString("model").equals("null"))
			model = car.getString("model");
		
		if (car.has("number") && !car.getString("number").equals("null"))
			number = car.getString("number");
		
		if (car.has("color") && !car.getString("color").equals("null"))
			color = car.getString("color");
	}
	
	public Car(Integer id, Integer year, Integer capacity, String model, String number, String color) {
		this.id = id;
		this.productionYear = year;
		this.capacity = capacity;
		this.model = model;
		this.number = number;
		this.color = color;
	}

	public Integer getId() {
		return id;
	}

	public Integer getProductionYear() {
		return productionYear;
	}

	public Integer getCapacity() {
		return capacity;
	}

	public String getModel() {
		return model;
	}

	public String getNumber() {
		return number;
	}

	public String getColor() {
		return color;
	}

	public void setCarId(Integer carId) {
		this.id = carId;
	}

	public void setYear(Integer year) {
		this.productionYear = year;
	}

	public void setCapacity(Integer capacity) {
		this.capacity = capacity;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public String toString() {
		return "Car [carId=" + id + ", year=" + productionYear
				+ ", capacity=" + capacity + ", model=" + model + ", number="
				+ number + ", color=" + color + "]";
	}
}
