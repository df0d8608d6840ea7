/*
 * Holds a driver's car details and preferences, filled either from the server's user JSON or from
 * a map of form strings. The package-private constructor takes the whole user object: car fields
 * come from its "car" child, while the free flag comes from the top level. DriverType pairs each
 * numeric status code with a trip cost and resolves codes back to constants. The search radius is
 * kept in LocalStorage under a driver key, not in this object.
 */
package com.branorel.idrive.user;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.core.Dispatcher;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.LocalStorage;
import com.branorel.utils.ASLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverProfile {

	private String model;
	private String number;
	private String color;
	private Integer year;
	private Integer capacity;
	private Integer searchRadius;
	private boolean allowSmoke;
	private boolean haveConditioner;
	private boolean showFree;
	private DriverType driverType;
	private Dispatcher taxicabCompany;

	/**
	 * Codes 0, 1 and 2 map to UNDEFINDED, PRIVATE and COMPANY; COMPANY carries a trip cost of 10
	 * and the other two 20.
	 */
	public enum DriverType {
		UNDEFINDED(0, 20d), PRIVATE(1, 20d), COMPANY(2, 10d);

		private Integer statusCode;
		private final Double tripCost;

		private DriverType(Integer statusCode, Double tripCost) {
			this.statusCode = statusCode;
			this.tripCost = tripCost;
		}

		public Double getTripCost() {
			return tripCost;
		}

		public Integer getStatusCode() {
			return statusCode;
		}

		/**
		 * Returns the first constant whose code matches, so 2 gives COMPANY; a code without a
		 * constant, such as 3, throws a RuntimeException instead of returning null.
		 */
		public static DriverType getStatusByCode(Integer statusCode) {
			DriverType[] statuses = values();
			for (DriverType someStatus : statuses) {
				if (someStatus.getStatusCode() == statusCode) {
					return someStatus;
				}
			}
			throw new RuntimeException("unknown type");
		}
	}

	// INITIALIZATION
	DriverProfile(JSONObject userData) throws JSONException {
		// Each optional field follows one pattern: it is read only when the key exists and its
		// string form is not the text null, a single space means blank and becomes null or false,
		// and anything else is parsed, so "year":"2010" yields 2010. A missing "car" object or an
		// unparsable number throws JSONException.
		JSONObject carData = userData.getJSONObject("car");
		if (carData.has("model") && !carData.getString("model").equals("null")) {
			model = carData.getString("model").equals(" ") ? null : carData
					.getString("model");
		}
		if (carData.has("number")
				&& !carData.getString("number").equals("null")) {
			number = carData.getString("number").equals(" ") ? null : carData
					.getString("number");
		}
		if (carData.has("color") && !carData.getString("color").equals("null")) {
			color = carData.getString("color").equals(" ") ? null : carData
					.getString("color");
		}
		if (carData.has("year") && !carData.getString("year").equals("null")) {
			year = carData.getString("year").equals(" ") ? null : carData
					.getInt("year");
		}
		if (carData.has("capacity")
				&& !carData.getString("capacity").equals("null")) {
			capacity = carData.getString("capacity").equals(" ") ? null
					: carData.getInt("capacity");
		}
		// Here and for aircond only the value 1 turns the flag on; 0, 2 or any other number leaves
		// it false.
		if (carData.has("smoking")
				&& !carData.getString("smoking").equals("null")) {
			allowSmoke = carData.getString("smoking").equals(" ") ? false
					: carData.getInt("smoking") == 1;
		}
		if (carData.has("aircond")
				&& !carData.getString("aircond").equals("null")) {
			haveConditioner = carData.getString("aircond").equals(" ") ? false
					: carData.getInt("aircond") == 1;
		}
		// An unknown code throws the RuntimeException from getStatusByCode, which is not a
		// JSONException and escapes callers that catch only that.
		if (carData.has("status")
				&& !carData.getString("status").equals("null")) {
			driverType = DriverType.getStatusByCode(carData.getInt("status"));
			// The company is looked up only for COMPANY drivers that have a fleet id; a failed
			// lookup is logged and leaves taxicabCompany null, so the profile is still built.
			if (driverType == DriverType.COMPANY) {
				if (carData.has("taxifleetid")
						&& !carData.getString("taxifleetid").equals("null")) {
					Integer taxiCabCompanyId = carData.getInt("taxifleetid");
					ASLog.defaultDebug(taxiCabCompanyId);
					try {
						taxicabCompany = ApplicationManager.getInstance()
								.getDispatcherForId(taxiCabCompanyId);
					} catch (Exception e) {
						ASLog.defaultWarning(e);
					}
				}
			}
		}
		// Only the value 2 marks the driver as free; 1, 0 or a blank leaves it false.
		if (userData.has("free") && !userData.getString("free").equals("null")) {
			showFree = userData.getString("free").equals(" ") ? false
					: userData.getInt("free") == 2;
		}
	}

	/**
	 * Overwrites the car fields only, leaving status, company and the free flag as they were; a
	 * missing or non-numeric year, capacity, smoking or aircond makes parseInt throw
	 * NumberFormatException after the earlier fields have already changed.
	 */
	public void setParamsByRequestMap(final Map<String, String> request) {
		model = request.get("model");
		number = request.get("number");
		color = request.get("color");
		year = Integer.parseInt(request.get("year"));
		capacity = Integer.parseInt(request.get("capacity"));
		allowSmoke = Integer.parseInt(request.get("smoking")) == 1;
		haveConditioner = Integer.parseInt(request.get("aircond")) == 1;
	}

	// GETTERS AND SETTERS
	public Integer getSearchRadius() {
		// Seeds 20 on the first read so the stored setting always exists before it is read back as
		// an integer.
		LocalStorage storage = LocalStorage.getInstance();
		if (!storage.isExistPreference(Definitions.PREFERENCES_KEY_DRIVER_SEARCH_RADIUS)) {
			storage.putUserSettingsValue(Definitions.PREFERENCES_KEY_DRIVER_SEARCH_RADIUS, 20);
		}
		Integer radius = storage
				.getIntValueFromUserSetting(Definitions.PREFERENCES_KEY_DRIVER_SEARCH_RADIUS);
		return radius;
	}

	public void setSearchRadius(Integer searchRadius) {
		LocalStorage.getInstance().putUserSettingsValue(Definitions.PREFERENCES_KEY_DRIVER_SEARCH_RADIUS,
				searchRadius);
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public Integer getCapacity() {
		return capacity;
	}

	public void setCapacity(Integer capacity) {
		this.capacity = capacity;
	}

	public boolean isAllowSmoke() {
		return allowSmoke;
	}

	public void setAllowSmoke(boolean allowSmoke) {
		this.allowSmoke = allowSmoke;
	}

	public boolean isHaveConditioner() {
		return haveConditioner;
	}

	public void setHaveConditioner(boolean haveConditioner) {
		this.haveConditioner = haveConditioner;
	}

	public boolean isShowFree() {
		return showFree;
	}

	public void setShowFree(boolean showFree) {
		this.showFree = showFree;
	}

	public Dispatcher getTaxicabCompany() {
		return taxicabCompany;
	}

	public void setTaxicabCompany(Dispatcher taxicabCompany) {
		this.taxicabCompany = taxicabCompany;
	}

	public DriverType getDriverType() {
		return driverType;
	}

	public void setDriverType(DriverType driverType) {
		this.driverType = driverType;
	}

	// OBJECT METHODS
	@Override
	public String toString() {
		return "DriverProfile [model=" + model + ", number=" + number
				+ ", color=" + color + ", year=" + year + ", capacity="
				+ capacity + ", searchRadius=" + searchRadius
				+ ", taxicabCompanyId=" + taxicabCompany + ", allowSmoke="
				+ allowSmoke + ", haveConditioner=" + haveConditioner
				+ ", showFree=" + showFree + ", driverStatus=" + driverType
				+ "]";
	}

}
