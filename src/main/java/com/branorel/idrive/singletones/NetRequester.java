/*
 * Sends HTTPS requests to one fixed host and passes each outcome to a NetResponseHandler, as a
 * status code with a parsed body, an error body, or an exception. A single shared instance
 * installs a process-wide CookieManager when it is first created, so cookies from earlier
 * responses are sent with later requests. Each request path comes from the Request enum or a raw
 * path, getConnection prepares the connection, and the body is written as form-encoded or
 * multipart text before getResponseBodyString reads the reply. For 2xx JSON replies, a leading "{}
 * && " is dropped and prepareJSONObject turns string values that hold JSON into parsed objects
 * before the handler sees them. Every call does its network I/O directly and blocks until the
 * reply is read.
 */
package com.branorel.idrive.singletones;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.interfaces.NetResponseHandler;
import com.branorel.utils.ASLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetRequester {
	
	/**
	 * Each constant holds a server path that is appended to the host, and getRequestType maps a
	 * path back to its constant.
	 */
	public enum Request {
		REGISTRATION("/idrive/reg.json"),
		AUTHORIZATION("/idrive/auth.json"),
		SPRING_AUTHORIZATION("/idrive/j_spring_security_check"),
		FIND("/idrive/find.json"),
		STOP_FIND("/idrive/deletefind.json"),
		WORK_MAP_DATA("/idrive/mapdata.html"),
		DEMO_MAP_DATA("/idrive/mapdemo.html"),
		GET_PROFILE("/idrive/getprofile.json"),
		GET_TRIPS("/idrive/tripslist.json"),
		DOWNLOAD_IMAGE("/idrive/download_image"),
		VALID_TIMER("/idrive/validtimer.json"),
		GET_ORDER_DETAILS("/idrive/order_iphone.json"),
		SEND_ORDER_ANSWER("/idrive/ordersend.json"),
		IGNORE_USER("/idrive/toignore.json"),
		GET_TRIP_DETAILS("/idrive/timer_iphone.json"),
		CANCEL_DEAL("/idrive/canceldeal.json"),
		CHECK_DEAL("/idrive/checkdeal.json"),
		COMPLETE_DEAL("/idrive/ordercomplete.json"),
		CHANGE_MAP_FILTER("/idrive/filter_iphone.json"),
		SEND_FEEDBACK("/idrive/todeveloper.json"),
		NEW_PASSWORD("/idrive/newpassword.json"),
		PROFILE_SAVE("/idrive/profilesave.json"),
		DRIVER_SAVE("/idrive/driversave.json"),
		PASSENGER_SAVE("/idrive/passsave.json"),
		GET_FAVORITE("/idrive/getfavorites.json"),
		MARK_TRIP("/idrive/tripmark.json"),
		DELETE_MARK("/idrive/deletemark.json"),
		GET_DISPATCHER_LIST("/idrive/getdispatchers.html"),
		CREDIT_BALANCE("/idrive/creditbalance.json"),
		FM_CANCEL("/idrive/fmcancel.json"),
		FM_CONTINUE("/idrive/fmcontinue.json"),
		GET_FM("/idrive/getforsemajeur.json"),
		SEND_FM("/idrive/forsemajeur.json"),
		REJECT_DEAL("/idrive/rejectdeal.json"),
		REMIND_PASSWORD("/idrive/forgot.json"),
		UPDATE_PHOTO("/idrive/photo.json");
		
		/**
		 * The path must begin with "/", because the URI constructor used with a host rejects a
		 * relative path.
		 */
		private String requestValue;
		
		private Request(String requestValue){
			this.requestValue = requestValue;
		}
		
		public String getRequestValue(){
			return this.requestValue;
		}
		
		/**
		 * Compares the exact path against every constant in turn, so "/idrive/find.json" gives
		 * FIND. A path with no match, or null, throws "unknown type" instead of returning null.
		 */
		public static Request getRequestType(String requestValue){
			Request[] requestTypes = values();
			for (Request someRequest:requestTypes){
				if (someRequest.getRequestValue().equals(requestValue))
					return someRequest;
			}
			throw new RuntimeException("unknown type");
		}
		
	}
	
	/**
	 * Created lazily by getInstance, which is synchronized so that two threads cannot build two
	 * instances that each replace the default cookie handler.
	 */
	private static NetRequester instance;
	
	private final String HOST_ADDRESS = "idrive.example";
	
	/**
	 * Multipart delimiters: each part opens with "--*****" plus CRLF and the body closes with
	 * "--*****--" plus CRLF. The boundary must match the one given in the Content-Type header.
	 */
	private final String lineEnd = "\r\n";
	private final String twoHyphens = "--";
	private final String boundary = "*****";
	
	/**
	 * HttpURLConnection consults the default CookieHandler, so cookies set by one response, such
	 * as after authorization, are stored and returned on later requests. This replaces any default
	 * handler that was set elsewhere in the process.
	 */
	private NetRequester(){
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
	}
	
	public static synchronized NetRequester getInstance(){
		if (instance == null)
			instance = new NetRequester();
		return instance;
	}
	
	/**
	 * Takes a raw path rather than a Request and sends no body. On status 200 the body is decoded
	 * to a Bitmap, and any other code sends the error body text to the handler. Any exception is
	 * logged and passed to toProcessError(e).
	 */
	public void simpleBitmapRequest(String address, Definitions.RequestMethod requestMethod, 
			NetResponseHandler responseHandler){
		try{
			// The four-argument URI constructor quotes illegal path characters, so a space becomes
			// %20.
			URI requestUri = new URI("https", HOST_ADDRESS, address, null);
			URL requestAddress = requestUri.toURL();
			ASLog.defaultInformation("SimpleBitmapRequest: " + requestAddress.toExternalForm());
			HttpURLConnection connection = (HttpURLConnection) requestAddress.openConnection();
			// Connect timeout is 30 seconds here, against 20 seconds in getConnection.
			connection.setConnectTimeout(30000);
			connection.setDoInput(true);
			switch (requestMethod){
				case GET:
					connection.setRequestMethod("GET");
					break;
				case POST:
					connection.setRequestMethod("POST");
					break;
			}
			// getResponseCode sends the request and blocks until the status line arrives.
			int resultCode = connection.getResponseCode();
			ASLog.defaultInformation("SimpleBitmapRequest Result:" + resultCode);
			InputStream answerDataStream;
			
			// Only exactly 200 counts as success here, while the JSON methods accept any 2xx code.
			switch (resultCode){
				case HttpURLConnection.HTTP_OK:
					answerDataStream = connection.getInputStream();
					// BitmapFactory.decodeStream returns null for data it cannot decode, and that
					// null is passed to the handler as the response.
					Bitmap downloadedPicture = BitmapFactory.decodeStream(answerDataStream);
					responseHandler.toProcessResponse(resultCode, downloadedPicture);
					break;
				default:
					answerDataStream = connection.getErrorStream();
					responseHandler.toProcessError(resultCode, getResponseBodyString(connection, resultCode));
			}
			
			answerDataStream.close();
		} catch (Exception e){
			ASLog.defaultWarning(e);
			responseHandler.toProcessError(e);
		}
	}

	/**
	 * Sends an optional form-encoded body, then reports a 2xx reply as a prepared JSONObject and
	 * any other code as the raw body text. Exceptions, including one thrown by the handler's
	 * toProcessResponse, end in toProcessError(e).
	 */
	public void simpleJSONRequest(Request request, Map<String, String> params, 
			Definitions.RequestMethod requestMethod, NetResponseHandler responseHandler){
		
		try{
			HttpURLConnection connection = getConnection(request.getRequestValue(), requestMethod);
			// A POST is sent with a body, even with null params. A GET has none: opening the
			// output stream would send it as a POST.
			if (requestMethod == Definitions.RequestMethod.POST){
				DataOutputStream sendingData = new DataOutputStream(connection.getOutputStream());
				if (params != null){
					String requestBody = paramsToSimpleDataString(params);
					ASLog.defaultInformation("SimpleRequest Body length: " + requestBody.length());
					sendingData.write(requestBody.getBytes("UTF-8"));
				}
				sendingData.flush();
				sendingData.close();
			}
		
			int resultCode = connection.getResponseCode();
			ASLog.defaultInformation("SimpleRequest Result:" + resultCode);
		
			String responseBody = getResponseBodyString(connection, resultCode);
			ASLog.defaultInformation("SimpleRequest Response Body:" + responseBody);
			
			// Any code from 200 to 299 is treated as success.
			if ((resultCode >= 200) && (resultCode < 300)){
				String neededString = new String();
				
				// strip the "{} && " prefix the server may put before the JSON
				if (responseBody.startsWith("{} && ")){
					// 6 is the length of the "{} && " prefix.
					neededString = responseBody.substring(6);
				} else {
					neededString = responseBody;
				}
				
				
				
				// The JSONObject constructor throws if the text is not a JSON object, for example
				// a top-level array or an empty body. The catch below then reports that exception.
				JSONObject answerData = prepareJSONObject(new JSONObject(neededString));
				responseHandler.toProcessResponse(resultCode, answerData);
			} else {
				responseHandler.toProcessError(resultCode, responseBody);
			}
		} catch (Exception e){
			responseHandler.toProcessError(e);
			ASLog.defaultWarning(e);
		}
	}
	
	/**
	 * Sends one multipart part named "img" whose value is the given base64 text. Unlike the other
	 * request methods it catches nothing, so URI, I/O and JSON exceptions reach the caller and the
	 * handler is not told of them.
	 */
	public void multipartBitmapRequest(Request request,  String base64BitmapData, 
			NetResponseHandler handler) throws URISyntaxException, IOException, JSONException {
		
		HttpURLConnection connection = getConnection(request.getRequestValue(), Definitions.RequestMethod.POST);
		ASLog.defaultInformation("MultiPart Request:" + connection.getURL().toExternalForm());
		
		StringBuffer bodyBuf = new StringBuffer();
		
		bodyBuf.append(twoHyphens).append(boundary).append(lineEnd);
		bodyBuf.append("Content-Disposition: form-data; name=\"img\"").append(lineEnd).append(lineEnd);
		
		// The part carries no Content-Type of its own, so the data goes out as plain text.
		bodyBuf.append(base64BitmapData + lineEnd);
		
		bodyBuf.append(twoHyphens).append(boundary).append(twoHyphens).append(lineEnd);
		
		String body = bodyBuf.toString();
		ASLog.defaultInformation("MultiPart Request body:" + body);
		
		connection.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		// Content-Length counts UTF-8 bytes, not characters, so it matches the bytes written
		// below.
		connection.addRequestProperty("Content-Length", String.valueOf(body.getBytes("UTF-8").length));
		DataOutputStream sendingData = new DataOutputStream(connection.getOutputStream());
		
		sendingData.write(body.getBytes("UTF-8"));
		sendingData.flush();
		sendingData.close();
	
		int resultCode = connection.getResponseCode();
		ASLog.defaultInformation("MultipartRequest Result:" + resultCode);
	
		String responseBody = getResponseBodyString(connection, resultCode);
		ASLog.defaultInformation("MultipartRequest Response Body:" + responseBody);
		
		if ((resultCode >= 200) && (resultCode < 300)){
			String neededString = new String();
			
			// strip the "{} && " prefix the server may put before the JSON
			if (responseBody.startsWith("{} && ")){
				neededString = responseBody.substring(6);
			} else {
				neededString = responseBody;
			}
			
			JSONObject answerData = prepareJSONObject(new JSONObject(neededString));
			handler.toProcessResponse(resultCode, answerData);
		} else {
			handler.toProcessError(resultCode, responseBody);
		}		

	}
	
	/**
	 * Each map entry becomes one multipart part. A null map makes paramsToMultipartDataString
	 * throw, and that exception reaches the handler through the catch.
	 */
	public void multipartJSONRequest(Request request, Map<String, String> params,
			NetResponseHandler responseHandler){
		
		try{
			HttpURLConnection connection = getConnection(request.getRequestValue(), Definitions.RequestMethod.POST);
			ASLog.defaultInformation("MultiPart Request:" + connection.getURL().toExternalForm());
			
			String body = paramsToMultipartDataString(params);
			ASLog.defaultInformation("MultiPart Request body:" + body);
			
			connection.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			connection.addRequestProperty("Content-Length", String.valueOf(body.getBytes("UTF-8").length));
			DataOutputStream sendingData = new DataOutputStream(connection.getOutputStream());
			
			sendingData.write(body.getBytes("UTF-8"));
			sendingData.flush();
			sendingData.close();
		
			int resultCode = connection.getResponseCode();
			ASLog.defaultInformation("MultipartRequest Result:" + resultCode);
		
			String responseBody = getResponseBodyString(connection, resultCode);
			ASLog.defaultInformation("MultipartRequest Response Body:" + responseBody);
			
			if ((resultCode >= 200) && (resultCode < 300)){
				String neededString = new String();
				
				// strip the "{} && " prefix the server may put before the JSON
				if (responseBody.startsWith("{} && ")){
					neededString = responseBody.substring(6);
				} else {
					neededString = responseBody;
				}
				JSONObject answerData = prepareJSONObject(new JSONObject(neededString));
				responseHandler.toProcessResponse(resultCode, answerData);
			} else {
				responseHandler.toProcessError(resultCode, responseBody);
			}
		} catch (Exception e){
			responseHandler.toProcessError(e);
			ASLog.defaultWarning(e);
		}
	}
	
	/**
	 * Returns a connection that is prepared but not yet opened, so callers can still add headers
	 * before getOutputStream or getResponseCode. Caches are turned off so that each call reaches
	 * the server, and no read timeout is set.
	 */
	private HttpURLConnection getConnection(String service, Definitions.RequestMethod requestMethod) 
	throws URISyntaxException, IOException{
		
		URI requestUri = new URI("https", HOST_ADDRESS, service, null);
		URL requestAddress = requestUri.toURL();
		HttpURLConnection connection = (HttpURLConnection) requestAddress.openConnection();
		connection.setConnectTimeout(20000);

		connection.setDoInput(true);
		// Only a POST has output: HttpURLConnection turns a GET with output into a POST.
		connection.setDoOutput(requestMethod == Definitions.RequestMethod.POST);
		connection.setUseCaches(false);
		switch (requestMethod){
			case GET:
				connection.setRequestMethod("GET");
				break;
			case POST:
				connection.setRequestMethod("POST");
				break;
		}
		return connection;
	}
	
	/**
	 * For {name=Ann} this gives "--*****", CRLF, the Content-Disposition line for name, a blank
	 * line, "Ann", CRLF, then "--*****--" and CRLF. Values are not escaped, and a null value is
	 * written as the text "null". An empty map gives only the closing delimiter.
	 */
	private String paramsToMultipartDataString(Map<String, String> params){
		StringBuffer bodyBuf = new StringBuffer();
		Set<String> paramsKeys = params.keySet();
		for (String key:paramsKeys){
			bodyBuf.append(twoHyphens).append(boundary).append(lineEnd);
			bodyBuf.append("Content-Disposition: form-data; name=\"" + key + "\"").append(lineEnd).append(lineEnd);
			bodyBuf.append(params.get(key) + lineEnd);
		}
		bodyBuf.append(twoHyphens).append(boundary).append(twoHyphens).append(lineEnd);
		return bodyBuf.toString();
	}
	
	private String paramsToSimpleDataString(Map<String, String> params) throws UnsupportedEncodingException{
		StringBuffer paramsBuff = new StringBuffer();
		Set<String> paramKeys = params.keySet();
		for (String key:paramKeys){
			// Form encoded, so a value such as "a&b=c d+" reaches the server as it was typed.
			paramsBuff.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8")).append("&");
		}
		// Drops the trailing "&": {a=1, b=2} gives "a=1&b=2&" and becomes "a=1&b=2"; an empty map
		// gives an empty body. Order follows the map's iteration order.
		return paramsBuff.length() == 0 ? "" : paramsBuff.substring(0, paramsBuff.length()-1);
	}
	
	/**
	 * Reads the whole stream one line at a time and rejoins the lines with the platform line
	 * separator. A non-empty result therefore always ends in a separator, and CRLF breaks in the
	 * reply become that separator. Bytes are decoded with the platform default charset.
	 */
	private String getResponseBodyString(HttpURLConnection connection, int resultCode)
	throws IOException{
		InputStream answerDataStream;
		// Any 2xx code reads the normal stream; other codes read the error stream, which
		// HttpURLConnection returns as null when there is no error body, and the reader then fails.
		switch (resultCode / 100){
			case 2:
				answerDataStream = connection.getInputStream();
				break;
			default:
				answerDataStream = connection.getErrorStream();
				break;
		}
		BufferedReader buffReader = new BufferedReader(new InputStreamReader(answerDataStream));
		StringBuffer response = new StringBuffer();
		for (String line; (line = buffReader.readLine()) != null; ) {
			response.append(line);
			response.append(System.getProperty("line.separator"));
	    }
		buffReader.close();
		return response.toString();
	}
	
	/**
	 * Changes the object in place: any string value wrapped in {} or [] is parsed and stored in
	 * its place, recursively through checkJSONString. For example {"a":"{\"b\":\"[1]\"}"} becomes
	 * {"a":{"b":[1]}}. Values that are already objects or arrays are not walked. If a string fails
	 * to parse, the stack trace is printed, the string stays, and the loop goes on with the next
	 * key.
	 */
	private JSONObject prepareJSONObject(JSONObject someObject){
		Iterator<?> JSONKeys = someObject.keys();
		while (JSONKeys.hasNext()){
			try {
				String JSONKey = (String) JSONKeys.next();
				if (someObject.get(JSONKey) instanceof String){
					String someString = someObject.getString(JSONKey);					
					Object objectByString = checkJSONString(someString);
					someObject.put(JSONKey, objectByString);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return someObject;
	}
	
	/**
	 * Works like prepareJSONObject but by index: put(i, ...) replaces the string element at
	 * position i.
	 */
	private JSONArray prepareJSONArray(JSONArray someArray) {
		for (int i=0;i < someArray.length();i++){
			try {
				if (someArray.get(i) instanceof String){
					String someString = someArray.getString(i);
					Object objectByString = checkJSONString(someString);
					someArray.put(i, objectByString);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return someArray;
	}
	
	/**
	 * Decides only by the first and last characters, so "{x}" throws JSONException, and the
	 * calling loop then keeps the string as it was. Any other string, including an empty one, is
	 * returned unchanged.
	 */
	private Object checkJSONString(String s) throws JSONException{
		Object o = s;
		if (s.startsWith("{") && s.endsWith("}")){
			JSONObject objectByString = new JSONObject(s);
			o = prepareJSONObject(objectByString);
		} else if (s.startsWith("[") && s.endsWith("]")) {
			JSONArray arrayByString = new JSONArray(s);
			o = prepareJSONArray(prepareJSONArray(arrayByString));
		}
		return o;
	}

}
