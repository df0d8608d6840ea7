package com.branorel.idrive;

import java.net.URI;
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
	public final String login, password;
	public int id;

	private OtherPhone(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/** A new account on the server, not signed in. */
	public static OtherPhone register(String password, String phone) throws Exception {
		OtherPhone user = new OtherPhone("user" + counter.incrementAndGet() + "x" + System.nanoTime() % 100000, password);
		JSONObject answer = user.post("reg.json", "username", user.login, "password", password, "email", user.login + "@mail.example", "phone", phone);
		user.id = answer.getInt("userid");
		return user;
	}

	public OtherPhone signIn() throws Exception {
		post("auth.json", "username", login, "password", password);
		post("j_spring_security_check", "j_username", login, "j_password", password, "ajaxrequest", "1");
		return this;
	}

	/** Posts key, value pairs as a form and returns the JSON answer. */
	public JSONObject post(String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2)
			body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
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
