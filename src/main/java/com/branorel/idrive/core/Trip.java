/*
 * Holds one trip: its price, date, route, passenger count, payment method and mark, plus the
 * FellowTraveler and Car tied to it. Each source constructor builds those two objects from the
 * input it was given, either a Cursor row or a JSON object. That input must therefore carry the
 * columns or keys of all three classes. Only the mark can be changed after construction.
 */
package com.branorel.idrive.core;

import android.database.Cursor;

import com.branorel.idrive.Definitions;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Trip implements Serializable {

	private static final long serialVersionUID = -1574388110928283710L;

	private Definitions.PaymentMethod paymentMethod;
	private Definitions.UserMark mark;
	private Integer id;
	private Integer passengerQuantity;
	private Double cost;
	private Date date;
	private String fromDestination;
	private String toDestination;
	private FellowTraveler fellowTraveler;
	private Car car;

	/**
	 * Reads the cursor's current row. That row must join the trip, f_traveler_ and car_ columns,
	 * because it is handed on to FellowTraveler and Car.
	 */
	public Trip(Cursor trip) {
		id = trip.getInt(trip.getColumnIndex("trip_id"));
		passengerQuantity = trip.getInt(trip.getColumnIndex("trip_passenger_quantity"));
		cost = trip.getDouble(trip.getColumnIndex("trip_price"));
		// The stored value is milliseconds since the epoch; 86400000 gives one day after it.
		date = new Date(trip.getLong(trip.getColumnIndex("trip_date")));
		fromDestination = trip.getString(trip.getColumnIndex("trip_from_place"));
		toDestination = trip.getString(trip.getColumnIndex("trip_to_place"));
		mark = Definitions.UserMark.getMarkByValue(trip.getInt(trip.getColumnIndex("trip_mark")));
		paymentMethod = Definitions.PaymentMethod.getMethodByValue(trip.getInt(trip.getColumnIndex("trip_paidtype")));
		fellowTraveler = new FellowTraveler(trip);
		car = new Car(trip);
	}
	
	public Trip(JSONObject trip) throws JSONException {
		id = trip.getInt("id");
		cost = trip.getDouble("price");
		date = new Date(trip.getLong("date"));
		
		// Route, passenger count and payment method come from a nested "request" object when
		// present, otherwise from the trip object itself. Id, price, date and mark are always read
		// from the top level.
		JSONObject initData;
		if (trip.has("request"))
			initData = trip.getJSONObject("request");
		else
			initData = trip;
		
		fromDestination = initData.getString("from");
		toDestination = initData.getString("to");
		
		// Without a "count" key, the trip is taken to carry one passenger.
		if (initData.has("count"))
			passengerQuantity = initData.getInt("count");
		else
			passengerQuantity = 1;
		
		paymentMethod = Definitions.PaymentMethod.getMethodByValue(initData.getInt("paidtype"));
		// A missing mark becomes NONE directly, unlike FellowTraveler, which looks up value 0.
		if (trip.has("mark"))
			mark = Definitions.UserMark.getMarkByValue(trip.getInt("mark"));
		else
			mark = Definitions.UserMark.NONE;
		// The whole trip object is passed on, so the traveler keys and "carid" must sit at its top
		// level.
		fellowTraveler = new FellowTraveler(trip);
		car = new Car(trip);
	}

	public Trip(Integer id, Double price, Integer passengerQuantity,
			Date date, String fromPlace, String toPlace,
			Definitions.UserMark mark, Definitions.PaymentMethod paymentMethod,
			FellowTraveler fellowTraveler, Car car) {
		super();
		this.id = id;
		this.cost = price;
		this.passengerQuantity = passengerQuantity;
		this.date = date;
		this.fromDestination = fromPlace;
		this.toDestination = toPlace;
		this.mark = mark;
		this.paymentMethod = paymentMethod;
		this.fellowTraveler = fellowTraveler;
		this.car = car;
	}

	public Double getCost() {
		return cost;
	}

	public String getFromDestination() {
		return fromDestination;
	}

	public String getToDestination() {
		return toDestination;
	}

	public Definitions.UserMark getMark() {
		return mark;
	}

	public void setMark(Definitions.UserMark mark) {
		this.mark = mark;
	}

	public Definitions.PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public Integer getId() {
		return id;
	}

	/**
	 * Returns the stored Date itself, so a caller that changes it changes the trip.
	 */
	public Date getDate() {
		return date;
	}

	public FellowTraveler getFellowTraveler() {
		return fellowTraveler;
	}

	public Integer getPassengerQuantity() {
		return passengerQuantity;
	}

	public Car getCar() {
		return car;
	}

	@Override
	public String toString() {
		return "Trip [id=" + id + ", passengerQuantity=" + passengerQuantity
				+ ", cost=" + cost + ", date=" + date + ", fromDestination="
				+ fromDestination + ", toDestination=" + toDestination
				+ ", mark=" + mark + ", paymentMethod=" + paymentMethod
				+ ", fellowTraveler=" + fellowTraveler + ", car=" + car + "]";
	}
}
