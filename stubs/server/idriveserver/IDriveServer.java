/*
 * Stand-in for the iDrive server, which is not available here. It serves the paths under /idrive/
 * that the app's NetRequester calls, over HTTPS on port 443 of this machine: the JVM resolves
 * idrive.example to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file) and trusts the
 * self-signed certificate in stubs/server/idrive.p12 (-Djavax.net.ssl.trustStore).
 *
 * Everything it answers comes from what it has received: accounts, profiles, searches, offers,
 * deals, trips and marks are kept in memory for the life of the JVM. The session rides on the
 * JSESSIONID cookie set at j_spring_security_check. Simple bodies are form encoded (split on & and
 * the first =, then decoded), multipart bodies (boundary *****) are parsed leniently, and every
 * JSON answer is status 200 with one object. A password reminder goes into the outbox, which
 * stands in for mail.
 */
package idriveserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles each request by reading the whole body, answering 503 while the server is down, serving
 * photo bytes by the digits in the path, and otherwise running answer inside this object's
 * monitor, so one request at a time touches the maps. answer dispatches in three tiers: the four
 * paths that need no login, then paths that need a session account and refresh its lastSeen, then
 * paths that need an id naming a deal the caller is in. Offers are keyed passengerId:driverId; a
 * matching counter-price in sendOffer replaces the offer with a Deal, and close ends it, moves the
 * price between balances for paidtype 1, and stops both searches.
 */
public final class IDriveServer {

	private static final String STORE_PASSWORD = "stubpass";
	private static final int PASSENGER = 1, DRIVER = 2;
	/** The other side of a deal counts as connected while it has been heard from this recently. */
	private static final long LIVE_WINDOW_MS = 15000;
	private static final double DISPATCHER_RADIUS_KM = 30;
	/** The body of an answer that is not status 200. */
	private static final byte[] FAILURE = "{\"success\":false}".getBytes(StandardCharsets.UTF_8);

	private static IDriveServer instance;

	/** A reminder that would have been mailed. */
	public static final class Mail {
		public final String login, email, password;

		Mail(String login, String email, String password) {
			this.login = login;
			this.email = email;
			this.password = password;
		}
	}

	private static final class Mark {
		final int mark, role;

		Mark(int mark, int role) {
			this.mark = mark;
			this.role = role;
		}
	}

	private static final class Account {
		int id;
		String login, password, email, phone;
		String name = " ", soname = " ", birthday = " ";
		int balance, sex, lastrole;
		byte[] photo;
		final Map<String, String> request = new HashMap<String, String>();
		final Map<String, String> car = new HashMap<String, String>();
		int favorite = 1, free = 1, passengerRadius = 20, driverRadius = 20;
		int role;
		Double lat, lng;
		long lastSeen;
		final Map<Integer, Mark> marks = new HashMap<Integer, Mark>();
	}

	private static final class Offer {
		int price, timer, sender;
	}

	private enum DealState { ACTIVE, FORCE_MAJEURE, COMPLETED, CANCELLED }

	private static final class Deal {
		int id, passengerId, driverId, price, timer, count, paidtype;
		long start;
		String from, to;
		Map<String, String> car;
		DealState state = DealState.ACTIVE;
		int closedBy, forceMajeureSender;
		boolean forceMajeureCancel;
		String forceMajeureText;
		final Set<Integer> resumedFor = new HashSet<Integer>();
		final Set<Integer> acknowledged = new HashSet<Integer>();
		final Map<Integer, Integer> tripMarks = new HashMap<Integer, Integer>();

		int other(int userId) {
			return userId == passengerId ? driverId : passengerId;
		}

		int roleOf(int userId) {
			return userId == passengerId ? PASSENGER : DRIVER;
		}

		boolean isOpen() {
			return state == DealState.ACTIVE || state == DealState.FORCE_MAJEURE;
		}
	}

	private final Map<String, Account> accountsByLogin = new HashMap<String, Account>();
	private final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Map<String, Offer> offers = new HashMap<String, Offer>();
	private final Map<Integer, Deal> deals = new HashMap<Integer, Deal>();
	private final List<Mail> outbox = new ArrayList<Mail>();
	private final List<String> feedback = new ArrayList<String>();
	private final JSONArray dispatchers;
	private int nextAccountId = 1, nextDealId = 1;
	private volatile boolean available = true;

	private IDriveServer() throws Exception {
		dispatchers = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/dispatchers.json")), StandardCharsets.UTF_8));
	}

	/** Starts the stand-in on port 443 once per JVM and returns it. */
	public static synchronized IDriveServer start() throws Exception {
		if (instance == null) {
			IDriveServer server = new IDriveServer();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream keyStream = new FileInputStream("stubs/server/idrive.p12");
			keyStore.load(keyStream, STORE_PASSWORD.toCharArray());
			keyStream.close();
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			https.createContext("/idrive/", server::handle);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
			instance = server;
		}
		return instance;
	}

	/** Takes the server down, so that it answers every request with status 503, or back up. */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	/** The reminders sent so far, oldest first. */
	public synchronized List<Mail> outbox() {
		return new ArrayList<Mail>(outbox);
	}

	/** The feedback messages received so far, oldest first. */
	public synchronized List<String> feedback() {
		return new ArrayList<String>(feedback);
	}

	// ------------------------------------------------------------------ transport

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring("/idrive/".length());
			byte[] body = readAll(exchange.getRequestBody());
			if (!available) {
				send(exchange, 503, "application/json", FAILURE);
				return;
			}
			if (path.startsWith("photo/")) {
				servePhoto(exchange, path);
				return;
			}
			Map<String, String> params = parse(exchange, new String(body, StandardCharsets.UTF_8));
			JSONObject answer;
			synchronized (this) {
				answer = answer(exchange, path, params);
			}
			send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "application/json", FAILURE);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static Map<String, String> parse(HttpExchange exchange, String body) {
		Map<String, String> params = new HashMap<String, String>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
			for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
				int nameAt = part.indexOf("name=\"");
				int valueAt = part.indexOf("\r\n\r\n");
				if (nameAt < 0 || valueAt < 0)
					continue;
				String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
				String value = part.substring(valueAt + 4);
				params.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			}
		} else {
			for (String pair : body.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private void servePhoto(HttpExchange exchange, String path) throws IOException {
		byte[] photo = null;
		synchronized (this) {
			Account owner = accounts.get(Integer.valueOf(path.replaceAll("\\D", "")));
			if (owner != null)
				photo = owner.photo;
		}
		if (photo == null)
			send(exchange, 404, "application/json", FAILURE);
		else
			send(exchange, 200, "image/jpeg", photo);
	}

	private Account sessionAccount(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies == null)
			return null;
		for (String cookie : cookies.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.containsKey(pair[1]))
				return accounts.get(sessions.get(pair[1]));
		}
		return null;
	}

	// ------------------------------------------------------------------ endpoints

	private JSONObject answer(HttpExchange exchange, String path, Map<String, String> params) throws JSONException {
		switch (path) {
		case "auth.json":
			return authorization(params);
		case "reg.json":
			return registration(params);
		case "j_spring_security_check":
			return springAuthorization(exchange, params);
		case "forgot.json":
			return remindPassword(params);
		default:
			break;
		}
		Account me = sessionAccount(exchange);
		if (me == null)
			return failure(6);
		me.lastSeen = System.currentTimeMillis();
		switch (path) {
		case "getprofile.json":
			return profile(me);
		case "getfavorites.json":
			return new JSONObject().put("favorite", markedUsers(me, 1)).put("ignore", markedUsers(me, -1));
		case "tripslist.json":
			return tripList(me);
		case "todeveloper.json":
			feedback.add(params.get("message"));
			return success();
		case "find.json":
			return find(me, params);
		case "deletefind.json":
			stopSearch(me);
			return success();
		case "profilesave.json":
			return saveProfile(me, params);
		case "newpassword.json":
			return newPassword(me, params);
		case "photo.json":
			me.photo = Base64.getMimeDecoder().decode(params.get("img"));
			return success();
		case "creditbalance.json":
			me.balance += number(params.get("addtobalance"), 0) - number(params.get("removefrombalance"), 0);
			return success().put("balance", me.balance);
		case "driversave.json":
			return saveDriver(me, params);
		case "passsave.json":
			me.passengerRadius = number(params.get("radius"), me.passengerRadius);
			me.request.put("aircond", params.get("aircond"));
			me.request.put("smoking", params.get("smoking"));
			return success();
		case "filter_iphone.json":
			return saveMapFilter(me, params);
		case "getdispatchers.html":
			return dispatchersNear(me, params);
		case "mapdemo.html":
			return demoMap(me, params);
		case "mapdata.html":
			return workMap(me, params);
		case "order_iphone.json":
			return offerDetails(me, number(params.get("id"), 0));
		case "ordersend.json":
			return sendOffer(me, params);
		case "toignore.json":
			return ignore(me, number(params.get("id"), 0));
		case "deletemark.json":
			me.marks.remove(number(params.get("id"), 0));
			return success();
		case "tripmark.json":
			return markTrip(me, params);
		default:
			break;
		}
		Deal deal = deals.get(number(params.get("id"), 0));
		if (deal == null || (deal.passengerId != me.id && deal.driverId != me.id)) {
			if (path.equals("validtimer.json"))
				return stateOf(me);
			return failure(6);
		}
		switch (path) {
		case "timer_iphone.json":
			return tripOf(deal, me, true);
		case "checkdeal.json":
			return checkDeal(deal, me);
		case "forsemajeur.json":
			return raiseForceMajeure(deal, me, params);
		case "getforsemajeur.json":
			if (deal.forceMajeureSender == me.id || (deal.state != DealState.FORCE_MAJEURE && !deal.forceMajeureCancel))
				return new JSONObject().put("success", false);
			return success().put("text", deal.forceMajeureText).put("cancel", deal.forceMajeureCancel ? 1 : 0);
		case "fmcontinue.json":
			if (deal.state == DealState.FORCE_MAJEURE) {
				deal.state = DealState.ACTIVE;
				deal.forceMajeureSender = 0;
				deal.resumedFor.add(deal.passengerId);
				deal.resumedFor.add(deal.driverId);
			}
			return new JSONObject().put("success", deal.state == DealState.ACTIVE);
		case "fmcancel.json":
		case "rejectdeal.json":
		case "canceldeal.json":
			close(deal, me, DealState.CANCELLED);
			deal.acknowledged.add(me.id);
			return success();
		case "ordercomplete.json":
			close(deal, me, DealState.COMPLETED);
			return success();
		default:
			return failure(6);
		}
	}

	private JSONObject authorization(Map<String, String> params) throws JSONException {
		String login = value(params.get("username")), password = value(params.get("password"));
		if (login.isEmpty())
			return failure(1);
		if (password.isEmpty())
			return failure(2);
		Account account = accountsByLogin.get(login);
		if (account == null)
			return failure(8);
		if (!account.password.equals(password))
			return failure(7);
		return identity(account);
	}

	private JSONObject registration(Map<String, String> params) throws JSONException {
		String login = value(params.get("username")), password = value(params.get("password")),
				email = value(params.get("email")), phone = value(params.get("phone"));
		if (login.isEmpty())
			return failure(1);
		if (password.isEmpty())
			return failure(2);
		if (email.isEmpty())
			return failure(3);
		if (phone.isEmpty())
			return failure(4);
		if (accountsByLogin.containsKey(login))
			return failure(5);
		if (!login.matches("[A-Za-z0-9_.@-]+"))
			return failure(8);
		if (!password.matches("[A-Za-z0-9]+"))
			return failure(7);
		if (phone.replaceAll("\\D", "").length() < 7)
			return failure(9);
		Account account = new Account();
		account.id = nextAccountId++;
		account.login = login;
		account.password = password;
		account.email = email;
		account.phone = phone;
		// A new account's search: one passenger, arrival in 10 minutes, no price yet, in cash.
		account.request.put("count", "1");
		account.request.put("interval", "10");
		account.request.put("price", "0");
		account.request.put("paidtype", "0");
		account.car.put("status", "0");
		accountsByLogin.put(login, account);
		accounts.put(account.id, account);
		return identity(account);
	}

	private JSONObject identity(Account account) throws JSONException {
		return success().put("userid", account.id).put("jsessionid", UUID.randomUUID().toString()).put("phone", account.phone);
	}

	private JSONObject springAuthorization(HttpExchange exchange, Map<String, String> params) throws JSONException {
		Account account = accountsByLogin.get(value(params.get("j_username")));
		if (account == null || !account.password.equals(value(params.get("j_password"))))
			return new JSONObject().put("success", false);
		String session = UUID.randomUUID().toString();
		sessions.put(session, account.id);
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/idrive");
		return success();
	}

	private JSONObject remindPassword(Map<String, String> params) throws JSONException {
		Account account = accountsByLogin.get(value(params.get("username")));
		if (account == null)
			return new JSONObject().put("succes", 0);
		outbox.add(new Mail(account.login, account.email, account.password));
		return new JSONObject().put("succes", 1);
	}

	private JSONObject profile(Account me) throws JSONException {
		JSONObject profile = new JSONObject().put("name", me.name).put("soname", me.soname).put("birthday", me.birthday)
				.put("balance", me.balance).put("sex", me.sex).put("lastrole", me.lastrole);
		return new JSONObject().put("profile", profile).put("request", new JSONObject(me.request))
				.put("car", new JSONObject(me.car)).put("favorite", me.favorite).put("free", me.free)
				.put("photo", me.photo == null ? " " : "photo/" + me.id + ".jpg");
	}

	private JSONArray markedUsers(Account me, int mark) throws JSONException {
		JSONArray users = new JSONArray();
		for (Map.Entry<Integer, Mark> entry : me.marks.entrySet()) {
			Account other = accounts.get(entry.getKey());
			if (entry.getValue().mark != mark)
				continue;
			JSONObject user = new JSONObject().put("id", other.id).put("name", other.name).put("soname", other.soname)
					.put("mark", mark).put("role", entry.getValue().role);
			if (other.photo != null)
				user.put("avatar", "photo/" + other.id + ".jpg");
			users.put(user);
		}
		return users;
	}

	private JSONObject tripList(Account me) throws JSONException {
		JSONArray trips = new JSONArray();
		for (Deal deal : deals.values())
			if (deal.state == DealState.COMPLETED && (deal.passengerId == me.id || deal.driverId == me.id))
				trips.put(tripOf(deal, me, false));
		return new JSONObject().put("trips", trips);
	}

	private JSONObject find(Account me, Map<String, String> params) throws JSONException {
		int role = number(params.get("role"), 0);
		for (String key : params.keySet()) {
			if (key.equals("role"))
				continue;
			if (role == PASSENGER)
				me.request.put(key, params.get(key));
			else
				me.car.put(key, params.get(key));
		}
		if (me.role != role)
			dropOffers(me);
		me.role = role;
		return success();
	}

	private void stopSearch(Account me) {
		dropOffers(me);
		me.role = 0;
	}

	private void dropOffers(Account me) {
		offers.keySet().removeIf(key -> key.startsWith(me.id + ":") || key.endsWith(":" + me.id));
	}

	private JSONObject saveProfile(Account me, Map<String, String> params) throws JSONException {
		me.name = value(params.get("name"));
		me.soname = value(params.get("soname"));
		me.phone = value(params.get("phone"));
		me.birthday = value(params.get("birthday"));
		me.lastrole = number(params.get("lastrole"), 0);
		me.sex = number(params.get("sex"), 0);
		return success();
	}

	private JSONObject newPassword(Account me, Map<String, String> params) throws JSONException {
		String password = value(params.get("newpass"));
		if (password.isEmpty())
			return failure(2);
		if (!password.matches("[A-Za-z0-9]+"))
			return failure(7);
		me.password = password;
		return success();
	}

	private JSONObject saveDriver(Account me, Map<String, String> params) throws JSONException {
		me.driverRadius = number(params.get("radius"), me.driverRadius);
		for (String key : new String[] { "model", "number", "color", "year", "capacity", "aircond", "smoking", "status", "taxifleetid" })
			me.car.put(key, params.get(key));
		return success();
	}

	private JSONObject saveMapFilter(Account me, Map<String, String> params) throws JSONException {
		int radius = number(params.get("radius"), 0);
		if (me.role == DRIVER)
			me.driverRadius = radius;
		else if (me.role == PASSENGER)
			me.passengerRadius = radius;
		me.favorite = number(params.get("favorite"), me.favorite);
		me.free = number(params.get("free"), me.free);
		return new JSONObject().put("favorite", me.favorite).put("free", me.free);
	}

	private JSONObject dispatchersNear(Account me, Map<String, String> params) throws JSONException {
		locate(me, params);
		JSONArray near = new JSONArray();
		for (int i = 0; i < dispatchers.length(); i++) {
			JSONObject dispatcher = dispatchers.getJSONObject(i);
			if (distanceKm(me.lat, me.lng, dispatcher.getDouble("lat"), dispatcher.getDouble("lng")) <= DISPATCHER_RADIUS_KM) {
				JSONObject answer = new JSONObject(dispatcher.toString());
				answer.remove("lat");
				answer.remove("lng");
				near.put(answer);
			}
		}
		return new JSONObject().put("dispatchers", near);
	}

	private JSONObject demoMap(Account me, Map<String, String> params) throws JSONException {
		locate(me, params);
		JSONArray users = new JSONArray();
		for (Account other : accounts.values())
			if (other != me && other.role != 0 && isNear(me, other, Math.max(me.passengerRadius, me.driverRadius)))
				users.put(new JSONObject().put("Lat", other.lat).put("Lng", other.lng).put("role", other.role));
		return new JSONObject().put("users", users);
	}

	private JSONObject workMap(Account me, Map<String, String> params) throws JSONException {
		locate(me, params);
		JSONArray users = new JSONArray();
		if (me.role == 0 || openDealOf(me) != null)
			return new JSONObject().put("users", users);
		int otherRole = me.role == PASSENGER ? DRIVER : PASSENGER;
		for (Account other : accounts.values()) {
			if (other.role != otherRole || !isNear(me, other, me.role == PASSENGER ? me.passengerRadius : me.driverRadius)
					|| openDealOf(other) != null || isIgnored(me, other) || (me.favorite == 2 && !isFavorite(me, other)))
				continue;
			Account passenger = me.role == PASSENGER ? me : other, driver = me.role == PASSENGER ? other : me;
			if (!suits(passenger, driver))
				continue;
			int requestPrice = number(passenger.request.get("price"), 0);
			if (me.role == DRIVER && requestPrice == 0 && me.free != 2)
				continue;
			Offer offer = offers.get(passenger.id + ":" + driver.id);
			JSONObject user = new JSONObject().put("id", other.id).put("Lat", other.lat).put("Lng", other.lng)
					.put("favorite", isFavorite(me, other) ? 1 : 0);
			if (offer != null)
				user.put("sender", offer.sender).put("status", 1).put("price", offer.price);
			else if (me.role == DRIVER)
				user.put("sender", PASSENGER).put("status", 0).put("price", requestPrice).put("free", requestPrice == 0 ? 1 : 0);
			else
				user.put("sender", DRIVER).put("status", 0);
			if (me.role == PASSENGER)
				user.put("taxistatus", number(other.car.get("status"), 0));
			users.put(user);
		}
		return new JSONObject().put("users", users);
	}

	private JSONObject offerDetails(Account me, int otherId) throws JSONException {
		Account other = accounts.get(otherId);
		if (other == null || me.role == 0)
			return failure(6);
		Account passenger = me.role == PASSENGER ? me : other, driver = me.role == PASSENGER ? other : me;
		Offer offer = offers.get(passenger.id + ":" + driver.id);
		JSONObject request = new JSONObject().put("to", passenger.request.get("to")).put("from", passenger.request.get("from"))
				.put("count", number(passenger.request.get("count"), 1)).put("paidtype", number(passenger.request.get("paidtype"), 0));
		return new JSONObject().put("request", request).put("car", carOf(driver)).put("userid", other.id)
				.put("price", offer != null ? offer.price : number(passenger.request.get("price"), 0))
				.put("timer", offer != null ? offer.timer : number(passenger.request.get("interval"), 0));
	}

	private JSONObject sendOffer(Account me, Map<String, String> params) throws JSONException {
		Account other = accounts.get(number(params.get("activeuserid"), 0));
		if (other == null || me.role == 0)
			return failure(6);
		Account passenger = me.role == PASSENGER ? me : other, driver = me.role == PASSENGER ? other : me;
		String key = passenger.id + ":" + driver.id;
		Offer last = offers.get(key);
		int price = number(params.get("price"), 0), timer = number(params.get("timer"), 0);
		boolean agreed = last != null ? last.sender != me.role && last.price == price
				: me.role == DRIVER && price == number(passenger.request.get("price"), 0);
		if (!agreed) {
			Offer offer = new Offer();
			offer.price = price;
			offer.timer = me.role == DRIVER || last == null ? timer : last.timer;
			offer.sender = me.role;
			offers.put(key, offer);
			return new JSONObject().put("initDeal", 0);
		}
		offers.remove(key);
		Deal deal = new Deal();
		deal.id = nextDealId++;
		deal.passengerId = passenger.id;
		deal.driverId = driver.id;
		deal.price = price;
		deal.timer = me.role == DRIVER || last == null ? timer : last.timer;
		deal.start = System.currentTimeMillis();
		deal.from = passenger.request.get("from");
		deal.to = passenger.request.get("to");
		deal.count = number(passenger.request.get("count"), 1);
		deal.paidtype = number(passenger.request.get("paidtype"), 0);
		deal.car = new HashMap<String, String>(driver.car);
		deals.put(deal.id, deal);
		return new JSONObject().put("initDeal", 1).put("dealId", deal.id);
	}

	private JSONObject ignore(Account me, int otherId) throws JSONException {
		Account other = accounts.get(otherId);
		if (other == null)
			return new JSONObject().put("success", false);
		me.marks.put(other.id, new Mark(-1, me.role == PASSENGER ? DRIVER : PASSENGER));
		dropOffers(other);
		return success();
	}

	private JSONObject markTrip(Account me, Map<String, String> params) throws JSONException {
		Deal deal = deals.get(number(params.get("dealid"), 0));
		if (deal == null || (deal.passengerId != me.id && deal.driverId != me.id))
			return new JSONObject().put("success", false);
		int mark = number(params.get("mark"), 0);
		int other = deal.other(me.id);
		deal.tripMarks.put(me.id, mark);
		me.marks.put(other, new Mark(mark, deal.roleOf(other)));
		return success();
	}

	private JSONObject stateOf(Account me) throws JSONException {
		Deal open = openDealOf(me);
		if (open != null)
			return new JSONObject().put("initDeal", 1).put("dealId", open.id).put("userRole", open.roleOf(me.id));
		for (Deal deal : deals.values())
			if (deal.state == DealState.CANCELLED && deal.closedBy != me.id
					&& (deal.passengerId == me.id || deal.driverId == me.id) && !deal.acknowledged.contains(me.id))
				return new JSONObject().put("initDeal", 1).put("dealId", deal.id).put("status", 4);
		return new JSONObject().put("initDeal", 0);
	}

	private JSONObject checkDeal(Deal deal, Account me) throws JSONException {
		Account other = accounts.get(deal.other(me.id));
		JSONObject answer = new JSONObject().put("live", System.currentTimeMillis() - other.lastSeen <= LIVE_WINDOW_MS ? 1 : 0);
		if (deal.state == DealState.FORCE_MAJEURE || (deal.forceMajeureCancel && deal.closedBy != me.id && !deal.acknowledged.contains(me.id)))
			return answer.put("statusDeal", 7);
		if (deal.state == DealState.COMPLETED && deal.closedBy != me.id)
			return answer.put("statusDeal", 2);
		if (deal.state == DealState.CANCELLED) {
			deal.acknowledged.add(me.id);
			return answer.put("statusDeal", 4);
		}
		if (deal.resumedFor.remove(me.id))
			return answer.put("statusDeal", 8);
		return answer;
	}

	private JSONObject raiseForceMajeure(Deal deal, Account me, Map<String, String> params) throws JSONException {
		if (deal.isOpen()) {
			deal.forceMajeureSender = me.id;
			deal.forceMajeureText = value(params.get("text"));
			if (number(params.get("cancel"), 0) == 1) {
				deal.forceMajeureCancel = true;
				close(deal, me, DealState.CANCELLED);
			} else {
				deal.state = DealState.FORCE_MAJEURE;
			}
		}
		deal.acknowledged.add(me.id);
		return success();
	}

	/** Ends an open deal; a closed one stays as it is, so a repeated cancel or complete succeeds. */
	private void close(Deal deal, Account me, DealState state) {
		if (!deal.isOpen())
			return;
		deal.state = state;
		deal.closedBy = me.id;
		Account passenger = accounts.get(deal.passengerId), driver = accounts.get(deal.driverId);
		if (state == DealState.COMPLETED && deal.paidtype == 1) {
			passenger.balance -= deal.price;
			driver.balance += deal.price;
		}
		stopSearch(passenger);
		stopSearch(driver);
	}

	private JSONObject tripOf(Deal deal, Account me, boolean withTimer) throws JSONException {
		Account other = accounts.get(deal.other(me.id)), driver = accounts.get(deal.driverId);
		JSONObject trip = new JSONObject().put("id", deal.id).put("price", deal.price).put("date", deal.start)
				.put("from", deal.from).put("to", deal.to).put("count", deal.count).put("paidtype", deal.paidtype)
				.put("userid", other.id).put("role", deal.roleOf(other.id)).put("name", other.name).put("soname", other.soname)
				.put("carid", driver.id).put("car", carOf(deal.car));
		Integer mark = deal.tripMarks.get(me.id);
		if (mark != null)
			trip.put("mark", mark);
		if (withTimer) {
			long left = deal.start + deal.timer * 60000L - System.currentTimeMillis();
			trip.put("phone", other.phone).put("second", Math.max(0, left / 1000));
		}
		return trip;
	}

	// ------------------------------------------------------------------ helpers

	private static JSONObject carOf(Account driver) throws JSONException {
		return carOf(driver.car);
	}

	private static JSONObject carOf(Map<String, String> car) throws JSONException {
		JSONObject answer = new JSONObject(car);
		answer.put("status", number(car.get("status"), 0)).put("year", number(car.get("year"), 0)).put("capacity", number(car.get("capacity"), 0));
		if (car.containsKey("taxifleetid"))
			answer.put("taxifleetid", number(car.get("taxifleetid"), 0));
		return answer;
	}

	private Deal openDealOf(Account account) {
		for (Deal deal : deals.values())
			if (deal.isOpen() && (deal.passengerId == account.id || deal.driverId == account.id))
				return deal;
		return null;
	}

	private static boolean isFavorite(Account me, Account other) {
		Mark mark = me.marks.get(other.id);
		return mark != null && mark.mark == 1;
	}

	private static boolean isIgnored(Account me, Account other) {
		Mark mine = me.marks.get(other.id), theirs = other.marks.get(me.id);
		return (mine != null && mine.mark == -1) || (theirs != null && theirs.mark == -1);
	}

	/** A passenger who wants to smoke or needs air conditioning sees, and is seen by, only cars that offer it. */
	private static boolean suits(Account passenger, Account driver) {
		return (number(passenger.request.get("smoking"), 0) != 1 || number(driver.car.get("smoking"), 0) == 1)
				&& (number(passenger.request.get("aircond"), 0) != 1 || number(driver.car.get("aircond"), 0) == 1);
	}

	private static void locate(Account me, Map<String, String> params) {
		me.lat = Double.valueOf(params.get("Lat"));
		me.lng = Double.valueOf(params.get("Lng"));
	}

	private static boolean isNear(Account me, Account other, int radiusKm) {
		return other.lat != null && distanceKm(me.lat, me.lng, other.lat, other.lng) <= radiusKm;
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String value(String raw) {
		return raw == null ? "" : raw.trim();
	}

	/** The number in a received value, or the fallback for an empty, " " or "null" one. */
	private static int number(String raw, int fallback) {
		try {
			return (int) Double.parseDouble(value(raw));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("success", true);
	}

	private static JSONObject failure(int error) throws JSONException {
		return new JSONObject().put("success", false).put("error", error);
	}
}
