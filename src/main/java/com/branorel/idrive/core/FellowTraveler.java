/*
 * Holds a user's id, role, mark, name and surname as used by Trip, built from a database Cursor
 * row, a JSON object, or direct values. Role and mark arrive as integers and are turned into
 * Definitions enums through their lookup methods. Only the mark can be changed afterwards.
 */
package com.branorel.idrive.core;

import android.database.Cursor;

import com.branorel.idrive.Definitions;
import com.branorel.utils.ASLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FellowTraveler implements Serializable {

	private static final long serialVersionUID = 9139865793663582620L;
	private Integer id;
	private Definitions.UserRole role;
	private Definitions.UserMark mark;
	private String name;
	private String surname;

	/**
	 * Reads the cursor's current row. Trip passes its joined cursor here, so its rows need these
	 * f_traveler_ columns. Name and surname are each passed to ASLog.defaultError right after they
	 * are read.
	 */
	public FellowTraveler(Cursor user) {
		id = user.getInt(user.getColumnIndex("f_traveler_id"));
		role = Definitions.UserRole.getRoleByValue(user.getInt(user.getColumnIndex("f_traveler_role")));
		mark = Definitions.UserMark.getMarkByValue(user.getInt(user.getColumnIndex("f_traveler_mark")));
		name = user.getString(user.getColumnIndex("f_traveler_name"));
		ASLog.defaultError(name);
		surname = user.getString(user.getColumnIndex("f_traveler_surname"));
		ASLog.defaultError(surname);
	}
	
	public FellowTraveler(JSONObject user) throws JSONException {
		// Prefers "userid" and falls back to "id". Trip passes its whole trip object here, and it
		// also reads that same "id" key as the trip id.
		id = (user.has("userid")) ? user.getInt("userid") : user.getInt("id");

		if (user.has("role"))
			role = Definitions.UserRole.getRoleByValue(user.getInt("role"));
		else {
			// The fellow traveler's role is the opposite of the given user's role
			Definitions.UserRole userRole = Definitions.UserRole.getRoleByValue(user.getInt("userRole"));
			Definitions.UserRole oppositeRole = Definitions.UserRole.NONE;

			switch (userRole) {
			case DRIVER:
				oppositeRole = Definitions.UserRole.PASSENGER;
				break;
			case PASSENGER:
				oppositeRole = Definitions.UserRole.DRIVER;
				break;
			// Any role other than driver or passenger leaves the result NONE.
			default:
				break;
			}
			role = oppositeRole;
		}
		
		// A missing mark is looked up as value 0.
		mark = Definitions.UserMark.getMarkByValue((user.has("mark")) ? user.getInt("mark") : 0);
		name = user.getString("name");
		surname = user.getString("soname");
	}
	
	public FellowTraveler(Integer id, Definitions.UserRole role,
			Definitions.UserMark mark, String name, String surname) {
		this.id = id;
		this.role = role;
		this.mark = mark;
		this.name = name;
		this.surname = surname;
	}

	public Integer getId() {
		return id;
	}

	public Definitions.UserRole getRole() {
		return role;
	}

	public Definitions.UserMark getMark() {
		return mark;
	}

	public void setMark(Definitions.UserMark mark) {
		this.mark = mark;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	@Override
	public String toString() {
		return "FellowTraveler [id=" + id + ", role=" + role + ", mark="
				+ mark + ", name=" + name + ", surname=" + surname + "]";
	}
}
