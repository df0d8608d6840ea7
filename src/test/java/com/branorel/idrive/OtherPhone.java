package com.branorel.idrive;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Another user's phone: it speaks the server's HTTP protocol with its own session cookie, apart
 * from the app's cookie store.
 */
public final class OtherPhone {

	private static final AtomicInteger counter = new AtomicInteger();

	private final HttpClient http = HttpClient.newHttpClient();
	private String sessionCookie;
	public final String login, password, phone;
	public int id;

	private OtherPhone(String login, String password, String phone) {
		this.login = login;
		this.password = password;
		this.phone = phone;
	}

	/** A new account on the server, not signed in. */
	public static OtherPhone register(String password, String phone) throws Exception {
		OtherPhone user = new OtherPhone("user" + counter.incrementAndGet() + "x" + System.nanoTime() % 100000, password, phone);
		JSONObject answer = user.post("reg.json", "username", user.login, "password", password, "email", user.login + "@mail.example", "phone", phone);
		user.id = answer.getInt("userid");
		return user;
	}

	public OtherPhone signIn() throws Exception {
		post("auth.json", "username", login, "password", password);
		post("j_spring_security_check", "j_username", login, "j_password", password, "ajaxrequest", "1");
		return this;
	}

	/** Sets the profile's name and surname. */
	public OtherPhone named(String name, String surname) throws Exception {
		post("profilesave.json", "name", name, "soname", surname, "phone", phone, "birthday", " ", "lastrole", "0", "sex", "0");
		return this;
	}

	/** Searches as a passenger from the given place, as the app's passenger search sends it. */
	public OtherPhone searchAsPassenger(double lat, double lng, int price, int paidType) throws Exception {
		post("find.json", "role", "1", "from", "Tverskaya 1", "to", "Arbat 10", "count", "2", "price", String.valueOf(price),
				"interval", "15", "paidtype", String.valueOf(paidType), "smoking", "0", "aircond", "0");
		post("mapdata.html", "Lat", String.valueOf(lat), "Lng", String.valueOf(lng));
		return this;
	}

	/** Searches as a private driver from the given place. */
	public OtherPhone searchAsDriver(double lat, double lng) throws Exception {
		post("driversave.json", "radius", "20", "model", "Lada Vesta", "number", "A123BC", "color", "White", "year", "2012",
				"capacity", "4", "aircond", "1", "smoking", "0", "status", "1", "taxifleetid", "0");
		post("find.json", "role", "2", "model", "Lada Vesta", "number", "A123BC", "color", "White", "year", "2012",
				"capacity", "4", "smoking", "0", "aircond", "1");
		post("mapdata.html", "Lat", String.valueOf(lat), "Lng", String.valueOf(lng));
		return this;
	}

	/** Polls the deal's state every few seconds, as this phone's timer screen does, until closed. */
	public AutoCloseable keepPolling(int dealId) {
		Thread poller = new Thread(() -> {
			try {
				while (true) {
					post("checkdeal.json", "id", String.valueOf(dealId));
					Thread.sleep(3000);
				}
			} catch (Exception e) {
				// interrupted: the phone stops polling
			}
		});
		poller.setDaemon(true);
		poller.start();
		return poller::interrupt;
	}

	/** A trip this passenger made with the driver for the price, completed by the driver. */
	public static int completedTrip(OtherPhone passenger, OtherPhone driver, double lat, double lng, int price) throws Exception {
		passenger.searchAsPassenger(lat, lng, price, 0);
		driver.searchAsDriver(lat, lng);
		int dealId = driver.post("ordersend.json", "activeuserid", String.valueOf(passenger.id), "price", String.valueOf(price), "timer", "10").getInt("dealId");
		driver.post("ordercomplete.json", "id", String.valueOf(dealId));
		return dealId;
	}

	/** Posts key, value pairs as an encoded form and returns the JSON answer. */
	public JSONObject post(String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2)
			body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://idrive.example/idrive/" + path))
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
		if (sessionCookie != null)
			request.header("Cookie", sessionCookie);
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		Optional<String> cookie = response.headers().firstValue("Set-Cookie");
		if (cookie.isPresent())
			sessionCookie = cookie.get().split(";")[0];
		return new JSONObject(response.body());
	}
}
