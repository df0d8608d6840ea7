/*
 * Describes a passenger's ride request (destinations, time interval, party size, offered price,
 * smoking and air-conditioning wishes, payment method), built directly from values, from the
 * request JSON, or from a map of form strings. The JSON constructor treats a single space as
 * blank, mapping it to null, false or cash, and only the price also treats the text null as
 * absent. The search radius is a separate stored setting read and written through LocalStorage
 * under the passenger key.
 */
package com.branorel.idrive.user;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.singletones.LocalStorage;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerProfile implements Serializable {

	/**
	 * Java serialization compares this id on reading, so it must change only when the serialized
	 * fields change incompatibly.
	 */
	private static final long serialVersionUID = 6154821571065260747L;
	private String toDestination;
	private String fromDestination;
	private Integer arrivalTime;
	private Integer passengersQuantity;
	private Double price;
	private boolean isWantToSmoke;
	private boolean isNeedConditioner;
	private Definitions.PaymentMethod paymentMethod;

	// INITIALIZATION
	public PassengerProfile(String to, String from, Integer interval,
			Integer count, Double price, boolean smoking,
			boolean conditioner, Definitions.PaymentMethod method) {
		this.toDestination = to;
		this.fromDestination = from;
		this.arrivalTime = interval;
		this.passengersQuantity = count;
		this.price = price;
		this.isWantToSmoke = smoking;
		this.isNeedConditioner = conditioner;
		this.paymentMethod = method;
	}

	/**
	 * An absent key leaves its field at the default, null for the boxed values and false for the
	 * flags; numbers sent as text, such as "count":"3", parse to 3, and unparsable text throws
	 * JSONException.
	 */
	PassengerProfile(JSONObject passengerData) throws JSONException {
		if (passengerData.has("to")) {
			toDestination = passengerData.getString("to").equals(" ") ? null
					: passengerData.getString("to");
		}
		if (passengerData.has("from")) {
			fromDestination = passengerData.getString("from").equals(" ") ? null
					: passengerData.getString("from");
		}
		if (passengerData.has("interval")) {
			arrivalTime = passengerData.getString("interval").equals(" ") ? null
					: passengerData.getInt("interval");
		}
		if (passengerData.has("count")) {
			passengersQuantity = passengerData.getString("count").equals(" ") ? null
					: passengerData.getInt("count");
		}
		if (passengerData.has("price")) {
			// Price alone also accepts the text null, so a JSON null price becomes null instead of
			// reaching getDouble.
			price = passengerData.getString("price").equals(" ")
					|| passengerData.getString("price").equals("null") ? null
					: passengerData.getDouble("price");
		}
		// Here and for aircond only 1 sets the wish; 0 or any other number leaves it false.
		if (passengerData.has("smoking")) {
			isWantToSmoke = passengerData.getString("smoking").equals(" ") ? false
					: passengerData.getInt("smoking") == 1;
		}
		if (passengerData.has("aircond")) {
			isNeedConditioner = passengerData.getString("aircond").equals(" ") ? false
					: passengerData.getInt("aircond") == 1;
		}
		if (passengerData.has("paidtype")) {
			// A blank payment type defaults to cash; otherwise the number is handed to
			// getMethodByValue.
			paymentMethod = passengerData.getString("paidtype").equals(" ") ? Definitions.PaymentMethod.CASH
					: Definitions.PaymentMethod.getMethodByValue(passengerData
							.getInt("paidtype"));
		}
	}
	
	/**
	 * Replaces all eight fields from form strings; the six numeric keys must hold parseable text,
	 * and a failure throws NumberFormatException with the earlier fields already replaced.
	 */
	public void setParamsByRequestMap(final Map<String, String> request) {
		toDestination = request.get("to");
		fromDestination = request.get("from");
		arrivalTime = Integer.parseInt(request.get("interval"));
		passengersQuantity = Integer.parseInt(request.get("count"));
		price = Double.parseDouble(request.get("price"));
		isWantToSmoke = Integer.parseInt(request.get("smoking")) == 1;
		isNeedConditioner = Integer.parseInt(request.get("aircond")) == 1;
		paymentMethod = Definitions.PaymentMethod.getMethodByValue(Integer.parseInt(request.get("paidtype")));
	}

	// GETTER AND SETTERS
	public Integer getSearchRadius() {
		// Seeds 20 on the first read, kept apart from the driver's radius under its own key.
		LocalStorage storage = LocalStorage.getInstance();
		if (!storage.isExistPreference(Definitions.PREFERENCES_KEY_PASSENGER_SEARCH_RADIUS)) {
			storage.putUserSettingsValue(Definitions.PREFERENCES_KEY_PASSENGER_SEARCH_RADIUS, 20);
		}
		Integer radius = storage
				.getIntValueFromUserSetting(Definitions.PREFERENCES_KEY_PASSENGER_SEARCH_RADIUS);
		return radius;
	}

	public void setSearchRadius(Integer searchRadius) {
		LocalStorage.getInstance().putUserSettingsValue(
				Definitions.PREFERENCES_KEY_PASSENGER_SEARCH_RADIUS, searchRadius);
	}

	public Definitions.PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(Definitions.PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getToDestination() {
		return toDestination;
	}

	public void setToDestination(String to) {
		this.toDestination = to;
	}

	public String getFromDestination() {
		return fromDestination;
	}

	public void setFromDestination(String from) {
		this.fromDestination = from;
	}

	public Integer getArrivalTime() {
		return arrivalTime;
	}

	public void setArrivalTime(Integer interval) {
		this.arrivalTime = interval;
	}

	public Integer getPassengersQuantity() {
		return passengersQuantity;
	}

	public void setPassengersQuantity(Integer passengersCount) {
		this.passengersQuantity = passengersCount;
	}

	public Double getPrice() {
		return price;
	}

	/**
	 * Sets the same price field that getPrice returns.
	 */
	public void setCost(Double cost) {
		this.price = cost;
	}

	public boolean isWantToSmoke() {
		return isWantToSmoke;
	}

	public void setIsWantSmoke(boolean isWantSmoke) {
		this.isWantToSmoke = isWantSmoke;
	}

	public boolean isNeedConditioner() {
		return isNeedConditioner;
	}

	public void setIsNeedConditioner(boolean isNeedConditioner) {
		this.isNeedConditioner = isNeedConditioner;
	}

	// OBJECT METHODS
	@Override
	public String toString() {
		return "PassengerProfile [toDestination=" + toDestination
				+ ", fromDestination=" + fromDestination + ", arrivalTime="
				+ arrivalTime + ", passengersQuantity=" + passengersQuantity
				+ ", price=" + price + ", isWantToSmoke=" + isWantToSmoke
				+ ", isNeedConditioner=" + isNeedConditioner
				+ ", paymentMethod=" + paymentMethod + "]";
	}

}
