/*
 * Acts as the process-wide hub of the app. When the Application is created, it registers itself
 * for GPS and network location updates, opens the LocalStorage and NetRequester singletons and
 * builds a pool of ten low-priority threads. Each public request method queues a task on that pool
 * and sends one request through NetRequester. An anonymous NetResponseHandler then turns HTTP
 * status codes, JSON flags and exceptions into RequestError values for the caller's
 * ResponseHandler. Signing in is a chain: signIn or registrationUser, then springAuthorization,
 * then updateProfile, which creates the UserManager that most later callbacks read and change.
 * Three repeating pollers (state verifier, map updater and deal status listener) are kept in
 * netFutures under fixed keys, and launching one cancels the future already stored under its key.
 * Lists fetched from the server are written to LocalStorage, and synchronous getters read them
 * back as grouped, sorted lists.
 */
package com.branorel.idrive.singletones;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.core.Dispatcher;
import com.branorel.idrive.core.FellowTraveler;
import com.branorel.idrive.core.Trip;
import com.branorel.idrive.interfaces.NetResponseHandler;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.user.DriverProfile;
import com.branorel.idrive.user.PassengerProfile;
import com.branorel.idrive.user.UserManager;
import com.branorel.idrive.util.Base64;
import com.branorel.utils.ASLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Application, so the platform creates one instance per process. It implements
 * LocationListener so location fixes reach this object directly. Other classes reach it through
 * getInstance, which only returns it once prepareManager has run.
 */
public class ApplicationManager extends Application implements LocationListener {


    /**
     * Static reference assigned near the end of prepareManager. Until onCreate has prepared
     * storage, requester, futures map and executor, getInstance returns null.
     */
    private static ApplicationManager instance;
    /**
     * Stays null until updateProfile receives a 200 profile response. onLocationChanged checks it
     * for null. Most request callbacks, launchMapUpdater and setNeedToLaunchMapUpdater dereference
     * it without a check, so they need a completed sign-in chain first.
     */
    private UserManager userManager;
    /**
     * Shared LocalStorage singleton. It holds the preferences (login, password, request-password
     * flag), the cached photos and the SQL tables for trips, fellow travelers and dispatchers.
     */
    private LocalStorage localStorage;
    /**
     * Runs every one-shot network task and all three repeating pollers. finishApplicationProcess
     * shuts it down and sets it to null, so no request or launch method may be called after that.
     */
    private ScheduledExecutorService netTaskExecutorService;
    /**
     * Obtained in prepareManager and used for the update registrations, the GPS check and the
     * last-known-location lookup in updateProfile.
     */
    private LocationManager locationManager;


    /**
     * Shared NetRequester singleton. Every request method hands its parameters and an anonymous
     * NetResponseHandler to it, and the handler's methods are how results come back.
     */
    private NetRequester netRequester;

    /**
     * Set false at the start of onCreate and true only as the last step of prepareManager. Callers
     * can therefore check isPrepared to learn whether every field has been initialised.
     */
    private boolean isPrepared;
    /**
     * A pending request to start the map updater once a location fix exists.
     * setNeedToLaunchMapUpdater sets it when there is no fix yet, and onLocationChanged consumes
     * it on the next fix. While it is set, updateSearch skips cancelling the map updater.
     */
    private boolean isNeedToLaunchMapUpdater;
    /**
     * Holds the most recent future for each FUTURE_KEY_* constant. Entries are replaced or
     * cancelled but never removed, so containsKey stays true after a cancel and only shows whether
     * that poller was ever launched.
     */
    private Map<String, ScheduledFuture<?>> netFutures;
    /**
     * Read when each map answer arrives, not captured when the updater is scheduled. A later
     * setNeedToLaunchMapUpdater call therefore redirects results of an already running map updater
     * to the new handler.
     */
    private ResponseHandler mapUpdateHandler;

    /**
     * Thread count of the shared scheduled pool. The three repeating pollers and every one-shot
     * request draw from these same ten threads.
     */
    private final int NET_THREAD_POOL_SIZE = 10;

    /**
     * Keys into netFutures, one per repeating poller. Each launch method cancels the future
     * already stored under its key before storing the new one.
     */
    final String FUTURE_KEY_STATE_VERIFIER = "stateVerifier";
    final String FUTURE_KEY_MAP_UPDATER = "mapUpdater";
    final String FUTURE_KEY_TRIP_STATUS_LISTENER = "tripStatusListener";


    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared before prepareManager runs, so isPrepared still reports false if preparation
        // throws part way through.
        isPrepared = false;
        prepareManager();
    }

    @Override
    public void onLowMemory() {
        // The process goes on after low memory, so its storage, executor and requester stay.
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // On production Android devices the platform does not call onTerminate, so this clean-up
        // runs only where an emulated process environment invokes it.
        finishApplicationProcess();
    }


    private void finishApplicationProcess() {
        // The database connection is closed first, while localStorage is still non-null. Shutdown
        // then accepts no new tasks, and with the default ScheduledThreadPoolExecutor policy the
        // periodic pollers stop rescheduling.
        localStorage.finishDBConnection();
        netTaskExecutorService.shutdown();
        // References are dropped after the shutdown. A callback still arriving afterwards finds
        // these fields null, which is why nothing may use this manager once clean-up has run.
        userManager = null;
        localStorage = null;
        netTaskExecutorService = null;
        netRequester = null;
    }

    /**
     * Synchronized only around reading the static field; it does not wait for onCreate. A caller
     * that runs before prepareManager has assigned the field gets null.
     */
    public static synchronized ApplicationManager getInstance() {
        return instance;
    }

    private void prepareManager() {
        // Location updates are requested before anything else. A fix that arrives before sign-in
        // is only dropped, because onLocationChanged does nothing while userManager is null.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers report to this object, each at most every 5000 ms and only after at least
        // 5 metres of movement. onLocationChanged therefore receives GPS and network fixes
        // interleaved, and the latest one of either kind wins.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this);
        // LocalStorage is a shared singleton that another component may already have prepared. It
        // is only prepared here when it reports that it is not, using the application context
        // rather than this object.
        localStorage = LocalStorage.getInstance();
        if (!localStorage.isPrepared())
            localStorage.prepareStorage(getApplicationContext());
        netRequester = NetRequester.getInstance();
        // Created before any launch method can run, since every launch method reads and writes
        // this map.
        netFutures = new HashMap<String, ScheduledFuture<?>>();
        // All request tasks and pollers share this pool. The factory only builds plain threads at
        // the lowest priority, so network work competes less with the UI thread.
        netTaskExecutorService = Executors.newScheduledThreadPool(NET_THREAD_POOL_SIZE, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread service = new Thread(runnable);
                service.setPriority(Thread.MIN_PRIORITY);
                return service;
            }
        });
        // Published after storage, requester, futures map and executor exist. Callers that get the
        // instance from getInstance find those fields ready.
        instance = this;
        // No map-updater launch is pending at start-up; only setNeedToLaunchMapUpdater can request
        // one.
        isNeedToLaunchMapUpdater = false;
        isPrepared = true;
    }

    /**
     * True once prepareManager has completed. Nothing in this class sets it back to false
     * afterwards, not even finishApplicationProcess.
     */
    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Stores each fix on the user's location object once a profile exists. A pending map-updater
     * request starts on the first fix after it was set: a demo map when the user's role is NONE,
     * and a work map otherwise.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (userManager != null) {
            userManager.getUserLocation().setCurrentLocation(location);
            // The flag is cleared right after launching, so later fixes only refresh the stored
            // location. launchMapUpdater reads that location anew on every tick and needs no
            // restart.
            if (isNeedToLaunchMapUpdater) {
                launchMapUpdater(userManager.getCurrentRole() == Definitions.UserRole.NONE);
                isNeedToLaunchMapUpdater = false;
            }
        }
    }

    /**
     * Provider status changes are only logged, together with the extras bundle. Registrations and
     * stored locations are not changed here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        ASLog.defaultInformation(provider + "status changed: " + status, "Extras: " + extras.toString());

    }

    /**
     * Enabling or disabling a provider is only logged. The update registrations made in
     * prepareManager stay in place either way.
     */
    @Override
    public void onProviderEnabled(String provider) {
        ASLog.defaultInformation(provider + "is enabled");

    }

    @Override
    public void onProviderDisabled(String provider) {
        ASLog.defaultInformation(provider + "is disabled");
    }

    /**
     * Returns true for a network that is still connecting as well as a connected one. Returns
     * false when the system reports no active network at all.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Reads only the size bits of screenLayout: masking with SCREENLAYOUT_SIZE_MASK drops the
     * other layout flags. A large or xlarge size class counts as a tablet, and small or normal
     * does not.
     */
    public boolean isTablet() {
        boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Checks only the GPS provider, although prepareManager also registers for network updates. A
     * device with only network location switched on reports false here.
     */
    public boolean isLocationProvidersEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * First step of the sign-in chain: POSTs the credentials and, on a successful answer, hands
     * them to springAuthorization, which in turn queues updateProfile. This step itself never
     * calls toProcessResponse; on success answerHandler gets callbacks from the later steps
     * (SPRING_AUTHORIZATION, GET_PROFILE and possibly DOWNLOAD_IMAGE). Every failure of this step
     * arrives as an error tagged AUTHORIZATION.
     */
    public void signIn(final String login, final String password, final ResponseHandler answerHandler) {
        // Used only to tag the error callbacks; the request itself is passed below as the same
        // constant written out in full.
        final NetRequester.Request requestCode = NetRequester.Request.AUTHORIZATION;


        // The request runs on a pool thread, so signIn returns at once and results only arrive
        // through answerHandler.
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh map is built inside the task for each call; login and password are sent
                // under the field names username and password.
                Map<String, String> credentials = new HashMap<String, String>();
                credentials.put("username", login);
                credentials.put("password", password);
                netRequester.simpleJSONRequest(
                        NetRequester.Request.AUTHORIZATION,
                        credentials,
                        Definitions.RequestMethod.POST,
                        new NetResponseHandler() {
                            @Override
                            public void toProcessResponse(int statusCode, JSONObject response) {
                                try {
                                    // Only HTTP 200 counts as an answer. Any other status that
                                    // NetRequester passes to this success callback is logged and
                                    // reported as UNKNOWN.
                                    if (statusCode == HttpURLConnection.HTTP_OK) {
                                        // getBoolean throws JSONException when success is missing
                                        // or not a boolean. The catch below turns that into
                                        // PROCESSING_ANSWER.
                                        if (response.getBoolean("success")) {
                                            // The same login and password are reused for the
                                            // second authorization step. This first response is
                                            // carried along so that updateProfile can pass it to
                                            // the new UserManager.
                                            springAuthorization(login, password, response, answerHandler);
                                        } else {
                                            // On a refused login, the server's numeric error field
                                            // selects the RequestError. If getErrorByCode throws
                                            // for a code it does not know, the catch reports
                                            // PROCESSING_ANSWER instead.
                                            Definitions.RequestError requestError = Definitions.RequestError.getErrorByCode(response.getInt("error"));
                                            answerHandler.toProcessError(requestError, requestCode);
                                        }
                                    } else {
                                        ASLog.defaultWarning("Unexpected response code: " + statusCode);
                                        answerHandler.toProcessError(Definitions.RequestError.UNKNOWN, requestCode);
                                    }
                                } catch (Exception e) {
                                    // Catches everything, including exceptions from queueing
                                    // springAuthorization or thrown by answerHandler itself, and
                                    // reports each as a failure to process the answer.
                                    ASLog.defaultWarning(e);
                                    answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                                }
                            }

                            @Override
                            public void toProcessResponse(int statusCode, Bitmap response) {
                                // This handler is only given to simpleJSONRequest, so a bitmap
                                // answer is not expected and is rejected outright.
                                throw new UnsupportedOperationException();
                            }

                            @Override
                            public void toProcessError(int statusCode, String response) {
                                // Maps a failed HTTP status to a RequestError. A code that
                                // getErrorByCode knows is used as is. A code it rejects with the
                                // message unknown type falls back to ranges: an unmapped 503 gives
                                // HTTP_SERVER_ERROR, an unmapped 404 or 600 gives
                                // HTTP_CLIENT_ERROR, and an unmapped 302 gives UNKNOWN.
                                ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                                Definitions.RequestError error;
                                try {
                                    error = Definitions.RequestError.getErrorByCode(statusCode);
                                } catch (RuntimeException e) {
                                    if (e.getMessage().equals("unknown type")) {
                                        // The 500–599 range is tested first, so the else-if branch
                                        // catches 400–499 and also every code from 600 upwards.
                                        if (statusCode >= 500 && statusCode < 600) {
                                            error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                        } else if (statusCode >= 400) {
                                            error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                        } else {
                                            error = Definitions.RequestError.UNKNOWN;
                                        }
                                    } else {
                                        // A RuntimeException with any other message is not treated
                                        // as a lookup miss and becomes UNKNOWN, whatever the
                                        // status code.
                                        error = Definitions.RequestError.UNKNOWN;
                                    }
                                }
                                answerHandler.toProcessError(error, requestCode);
                            }

                            @Override
                            public void toProcessError(Throwable exception) {
                                ASLog.defaultWarning(exception);
                                // Timeouts and refused connections are both reported as
                                // HTTP_CLIENT_TIMEOUT, an unresolvable host as
                                // HTTP_CLIENT_NOT_FOUND, and any other throwable as
                                // REQUEST_EXCEPTION.
                                if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                                    answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                                } else if (exception instanceof UnknownHostException) {
                                    answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                                } else {
                                    answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                                }
                            }
                        }
                );
            }
        });
    }


    /**
     * Creates an account from login, password, email and phone number. On success it continues
     * exactly like signIn, through springAuthorization with the same login and password, so a
     * completed registration leaves the user signed in and the profile loaded.
     */
    public void registrationUser(final String login, final String password, final String email, final String phoneNumber, final ResponseHandler answerHandler) {
        // This code is passed to the request and also tags every error of this step; later success
        // callbacks carry the codes of the following steps.
        final NetRequester.Request requestCode = NetRequester.Request.REGISTRATION;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // The server receives the registration as the fields username, password, email and
                // phone, built fresh inside the task.
                Map<String, String> registrationData = new HashMap<String, String>();
                registrationData.put("username", login);
                registrationData.put("password", password);
                registrationData.put("email", email);
                registrationData.put("phone", phoneNumber);
                netRequester.simpleJSONRequest(requestCode, registrationData, Definitions.RequestMethod.POST, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            // Same acceptance rule as signIn: HTTP 200 with success true continues
                            // the chain, success false maps the server's error field, and any
                            // other status becomes UNKNOWN.
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                if (response.getBoolean("success")) {
                                    springAuthorization(login, password, response, answerHandler);
                                } else {
                                    // For example, if the answer carries error 3 and
                                    // getErrorByCode maps 3, that mapped value reaches the caller.
                                    // An unmapped 3 throws and ends in the catch as
                                    // PROCESSING_ANSWER.
                                    Definitions.RequestError error = Definitions.RequestError.getErrorByCode(response.getInt("error"));
                                    answerHandler.toProcessError(error, requestCode);
                                }
                            } else {
                                ASLog.defaultWarning("Unexpected response code: " + statusCode);
                                answerHandler.toProcessError(Definitions.RequestError.UNKNOWN, requestCode);
                            }
                        } catch (Exception e) {
                            // Missing JSON fields and exceptions from the next chain step or from
                            // answerHandler all arrive here.
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // Same status mapping as every other handler. For example, an unmapped 409
                        // skips the 500 branch, passes the 400 test and becomes HTTP_CLIENT_ERROR.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network-level failures of registration are classified the same way as
                        // those of signIn.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Second sign-in step: posts j_username, j_password and ajaxrequest. On success it stores the
     * password, reports SPRING_AUTHORIZATION to answerHandler and queues updateProfile with the
     * first step's response. It does not store the login; only the password is written here.
     */
    public void springAuthorization(final String login, final String password, final JSONObject authrozationData, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.SPRING_AUTHORIZATION;
        // Queued as its own task even when called from the first step's callback, so that callback
        // returns without waiting for this request.
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> springAuthroizationParams = new HashMap<String, String>();
                springAuthroizationParams.put("j_username", login);
                springAuthroizationParams.put("j_password", password);
                // The flag is sent as the string 1, built from the integer through String.valueOf.
                springAuthroizationParams.put("ajaxrequest", String.valueOf(1));
                netRequester.simpleJSONRequest(requestCode, springAuthroizationParams, Definitions.RequestMethod.POST, new NetResponseHandler() {

                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                // A 200 answer still needs a boolean success field; without it
                                // getBoolean throws and the step ends as PROCESSING_ANSWER.
                                if (response.getBoolean("success")) {
                                    // Saved only after the server accepts the credentials, so a
                                    // refused second step leaves the stored password unchanged.
                                    setUserPassword(password);
                                    // The caller is told before the profile request is queued, so
                                    // SPRING_AUTHORIZATION arrives first and the GET_PROFILE and
                                    // DOWNLOAD_IMAGE callbacks follow.
                                    answerHandler.toProcessResponse(requestCode, response);
                                    // If answerHandler throws just before this call, updateProfile
                                    // is never queued, and the catch then sends PROCESSING_ANSWER
                                    // after the success callback already sent.
                                    updateProfile(authrozationData, answerHandler);
                                } else {
                                    ASLog.defaultWarning("Server response is unsuccess");
                                    // The server gives no error code for this step, so any success
                                    // false becomes SERVER_REQUEST_UNSUCCESS.
                                    answerHandler.toProcessError(Definitions.RequestError.SERVER_REQUEST_UNSUCCESS, requestCode);
                                }
                            } else {
                                ASLog.defaultWarning("Unexpected response code: " + statusCode);
                                answerHandler.toProcessError(Definitions.RequestError.UNKNOWN, requestCode);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 401 here becomes HTTP_CLIENT_ERROR, and an unmapped 502
                        // becomes HTTP_SERVER_ERROR, following the same range rule as the other
                        // handlers.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Connection failures of the second step are tagged SPRING_AUTHORIZATION,
                        // so the caller can tell which step of the chain failed.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches a photo by its server-relative address and caches it under user_photo_<id>.jpeg, the
     * name that getPhotoForUser and getPhotoThumbnailForUser read. The caller is told
     * DOWNLOAD_IMAGE with a null response, so it must read the picture back from storage.
     */
    public void downloadPhotoForUserId(final Integer userId, final String photoAddress, final ResponseHandler answerHandler) {
        // Used only to tag the callbacks; simpleBitmapRequest takes a path instead of a request
        // code.
        final NetRequester.Request request = NetRequester.Request.DOWNLOAD_IMAGE;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // The address is prefixed with /idrive/, so an address of photo/12.jpeg is
                // requested as /idrive/photo/12.jpeg. It is sent with POST like the JSON calls.
                netRequester.simpleBitmapRequest("/idrive/" + photoAddress, Definitions.RequestMethod.POST, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        // Only the bitmap callback is meaningful for an image request, so a JSON
                        // answer is rejected.
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        try {
                            // A non-200 status skips saving, so an earlier cached photo for this
                            // id stays in place.
                            if (statusCode == HttpURLConnection.HTTP_OK) {

                                // The file name is built from the id, so user 42 is cached as
                                // user_photo_42.jpeg, the same name the photo getters look up.
                                localStorage.savePhotoInStorage(response, "user_photo_" + userId.toString() + ".jpeg");
                                ASLog.defaultInformation("Photo of user " + String.valueOf(userId) + " is downloaded");
                                // No JSON accompanies an image, so the caller receives null and
                                // has to read the picture back through getPhotoForUser.
                                answerHandler.toProcessResponse(request, null);
                            } else {
                                ASLog.defaultWarning("Unexpected response code: " + statusCode);
                                // Unlike the JSON requests, a non-200 answer here is reported as
                                // HTTP_CLIENT_ERROR rather than UNKNOWN.
                                answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_ERROR, request);
                            }
                        } catch (Exception ex) {
                            // Failures while saving or while notifying the caller are reported as
                            // REQUEST_EXCEPTION rather than PROCESSING_ANSWER.
                            ASLog.defaultWarning(ex);
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, request);
                        }
                    }


                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // For example, an unmapped 403 on the image path becomes
                        // HTTP_CLIENT_ERROR, and the caller sees it tagged DOWNLOAD_IMAGE.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, request);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Because several downloads may be queued at once (one per fellow
                        // traveler), each failure reaches the shared answerHandler tagged
                        // DOWNLOAD_IMAGE, without the user id.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, request);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, request);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, request);
                        }
                    }
                });
            }
        });
    }

    /**
     * Third sign-in step. It loads the profile, replaces userManager with one built from the
     * profile and the authorization response, and seeds its location from the last known fix. Then
     * it queues the avatar download and reports GET_PROFILE.
     */
    public void updateProfile(final JSONObject authrozationData, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.GET_PROFILE;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // No parameters are sent; the request carries only its code and the POST method.
                netRequester.simpleJSONRequest(requestCode, null, Definitions.RequestMethod.POST, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                // Each successful call builds a new UserManager from the profile
                                // response and the first step's response, replacing any earlier
                                // object.
                                userManager = new UserManager(ApplicationManager.this, response, authrozationData);
                                // Providers are tried in the order getAllProviders returns them,
                                // and the loop stops at the first non-null last known location.
                                // The first provider with any fix wins, even if another provider
                                // holds a newer one.
                                for (String provider : locationManager.getAllProviders()) {
                                    Location location = locationManager.getLastKnownLocation(provider);
                                    if (location != null) {
                                        ASLog.defaultInformation("Get last know location from provied: " + provider,
                                                "Latitude: " + location.getLatitude(), "Longitude: " + location.getLongitude());
                                        // Giving the new user a location at once lets
                                        // setNeedToLaunchMapUpdater start the map updater
                                        // immediately instead of waiting for onLocationChanged.
                                        userManager.getUserLocation().setCurrentLocation(location);
                                        break;
                                    }
                                }
                                // A photo value of exactly one space counts as no photo; any other
                                // string is passed on as the photo address.
                                if (response.has("photo") && !response.getString("photo").equals(" ")) {
                                    // The download is only queued, so its DOWNLOAD_IMAGE callback
                                    // reaches the same answerHandler later, independently of the
                                    // GET_PROFILE callback.
                                    downloadPhotoForUserId(userManager.getUserId(), response.getString("photo"), answerHandler);
                                }
                                // If answerHandler throws here, userManager is already replaced
                                // but the caller also receives PROCESSING_ANSWER through the
                                // catch.
                                answerHandler.toProcessResponse(requestCode, response);
                            } else {
                                ASLog.defaultWarning("Unexpected response code: " + statusCode);
                                // A non-200 profile answer leaves userManager as it was, so a
                                // first sign-in that ends here leaves it null.
                                answerHandler.toProcessError(Definitions.RequestError.UNKNOWN, requestCode);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 here becomes HTTP_SERVER_ERROR, and the caller sees
                        // GET_PROFILE as the failed step.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Timeouts while loading the profile are reported as HTTP_CLIENT_TIMEOUT,
                        // with the same classification as the earlier steps.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the favorite and ignore lists and stores each in the fellow-traveler table with its
     * mark. It then reports GET_FAVORITE and queues one avatar download per listed user, and those
     * report DOWNLOAD_IMAGE to the same handler.
     */
    public void updateFellowTravelersList(final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.GET_FAVORITE;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                netRequester.simpleJSONRequest(requestCode, null, Definitions.RequestMethod.POST, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                // Logs the whole response, indented by four spaces, at warning
                                // level.
                                ASLog.defaultWarning(response.toString(4));
                                JSONArray favoritesList = response.getJSONArray("favorite");
                                // The favorites are stored before the ignore array is even read. A
                                // response missing ignore therefore leaves the favorites saved
                                // while the caller gets PROCESSING_ANSWER.
                                localStorage.insertFellowTravelerList(favoritesList, Definitions.UserMark.FAVORITE);
                                JSONArray ignoreList = response.getJSONArray("ignore");
                                localStorage.insertFellowTravelerList(ignoreList, Definitions.UserMark.IGNORE);

                                // The caller is notified before any avatar is requested. A
                                // malformed entry found afterwards makes the catch send
                                // PROCESSING_ANSWER as a second callback.
                                answerHandler.toProcessResponse(requestCode, response);
                                getFellowTravelersAvatar(favoritesList);
                                getFellowTravelersAvatar(ignoreList);

                            } else {
                                ASLog.defaultWarning("Unexpected response code: " + statusCode);
                                answerHandler.toProcessError(Definitions.RequestError.UNKNOWN, requestCode);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    // For each entry whose avatar is missing or JSON null, nothing is queued.
                    // Otherwise downloadPhotoForUserId is queued with the entry's id, so that
                    // avatar is cached as user_photo_<id>.jpeg.
                    private void getFellowTravelersAvatar(JSONArray fellowTravelersData) throws JSONException {
                        for (int i = 0; i < fellowTravelersData.length(); i++) {
                            JSONObject someUserData = fellowTravelersData.getJSONObject(i);
                            if (!someUserData.isNull("avatar")) {
                                downloadPhotoForUserId(someUserData.getInt("id"), someUserData.getString("avatar"), answerHandler);
                            }
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 504 becomes HTTP_SERVER_ERROR, and nothing is written to
                        // local storage on this path.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // The inner parentheses change nothing; the classification matches the
                        // other handlers.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if ((exception instanceof UnknownHostException)) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads fellow travelers from local storage, groups them by the first character of the name,
     * and sorts both the groups and their members by name, ignoring case. An empty result throws
     * RuntimeException with the message Empty Data instead of returning an empty list, so callers
     * must catch it.
     */
    public List<List<FellowTraveler>> getFellowTravelersList(Definitions.UserMark userMark) {
        // Logs the requested mark, or null, at warning level.
        ASLog.defaultWarning(userMark);
        Map<String, String> whereClauses = new HashMap<String, String>();
        // A given mark selects rows with exactly that mark value; null selects every row whose
        // mark is anything but 0.
        if (userMark != null) {
            whereClauses.put("f_traveler_mark=?", userMark.getMarkValue().toString());
        } else {
            whereClauses.put("f_traveler_mark!=?", String.valueOf(0));
        }
        Cursor usersData = localStorage.getSimpleSqlData(LocalStorage.SQLTableName.FELLOW_TRAVELERS, whereClauses);
        // moveToFirst also positions the cursor on the first row for the do-while loop below, so
        // every row, including the first, is read once.
        if (!usersData.moveToFirst()) {
            throw new RuntimeException("Empty Data");
        }
        List<List<FellowTraveler>> fellowTravelerList = new ArrayList<List<FellowTraveler>>();
        do {
            // Each traveler is built from the cursor's current row, so the cursor must not move
            // before this line.
            FellowTraveler fellowTraveler = new FellowTraveler(usersData);
            // Grouping searches the groups built so far in order and compares initials exactly, so
            // a and A start different groups.
            boolean isLetterFound = false;
            for (List<FellowTraveler> someLetterList : fellowTravelerList) {
                try {
                    // A group is identified by the initial of its first member, which is the first
                    // traveler seen with that initial in cursor order.
                    char currentListNameInitial = someLetterList.get(0).getName().charAt(0);
                    char currentTravelerNameInitial = fellowTraveler.getName().charAt(0);
                    if (currentListNameInitial == currentTravelerNameInitial) {
                        someLetterList.add(fellowTraveler);
                        isLetterFound = true;
                        break;
                    }
                } catch (Exception ex) {
                    // a name may be missing or empty, so it has no initial to compare
                    ASLog.defaultWarning(ex);
                }
            }
            // A traveler that matches no group starts a new group of its own; this includes one
            // whose name threw above.
            if (!isLetterFound) {
                List<FellowTraveler> someLetterList = new ArrayList<FellowTraveler>();
                someLetterList.add(fellowTraveler);
                fellowTravelerList.add(someLetterList);
            }
        } while (usersData.moveToNext());
        // Closed only after every row has been turned into a FellowTraveler, because those objects
        // are read from the cursor.
        usersData.close();

        //Sort series by alphabet
        Collections.sort(fellowTravelerList, new Comparator<List<FellowTraveler>>() {
            @Override
            public int compare(List<FellowTraveler> lhs, List<FellowTraveler> rhs) {
                // Groups are ordered by their first member's whole name, ignoring case. For
                // example, groups starting ab, Ac and Bd come out as ab, Ac, Bd, even though a and
                // A stay separate groups.
                return lhs.get(0).getName().compareToIgnoreCase(rhs.get(0).getName());
            }
        });

        //Sort elements inside series alphabetically
        for (List<FellowTraveler> someLetterList : fellowTravelerList) {
            // Members of one group use the same case-insensitive order, so Bz, Ba and Bm become
            // Ba, Bm, Bz.
            Collections.sort(someLetterList, new Comparator<FellowTraveler>() {
                @Override
                public int compare(FellowTraveler lhs, FellowTraveler rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
        }
        // The result is a list of non-empty groups. Initials in different cases, such as a and A,
        // appear as separate neighbouring groups.
        return fellowTravelerList;
    }

    /**
     * Reads the same file name as getPhotoForUser, so both methods return the same cached photo
     * for a given id.
     */
    public Bitmap getPhotoThumbnailForUser(Integer userId) {
        return localStorage.getPhotoFromStorage("user_photo_" + userId.toString() + ".jpeg");
    }

    /**
     * Returns whatever LocalStorage yields for user_photo_<id>.jpeg; the file only exists after
     * downloadPhotoForUserId or changeAvatar has saved it.
     */
    public Bitmap getPhotoForUser(Integer userId) {
        return localStorage.getPhotoFromStorage("user_photo_" + userId.toString() + ".jpeg");
    }

    /**
     * Fetches the user's trips and passes the trips array to LocalStorage.insertTripList, then
     * reports GET_TRIPS. getTripList reads the stored rows back afterwards.
     */
    public void updateTripList(final ResponseHandler answerHandler) {
        final NetRequester.Request request = NetRequester.Request.GET_TRIPS;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                netRequester.simpleJSONRequest(request, null, Definitions.RequestMethod.POST, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                // A response without a trips array makes getJSONArray throw.
                                // Nothing is stored, and the caller gets PROCESSING_ANSWER.
                                JSONArray tripListData = response.getJSONArray("trips");
                                localStorage.insertTripList(tripListData);
                                answerHandler.toProcessResponse(request, response);
                            } else {
                                ASLog.defaultWarning("Unexpected response code: " + statusCode);
                                answerHandler.toProcessError(Definitions.RequestError.UNKNOWN, request);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, request);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 429 becomes HTTP_CLIENT_ERROR, and stored trips stay as they
                        // were.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, request);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures leave the local trip table untouched, so getTripList
                        // still returns the previously stored trips.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, request);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, request);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, request);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads trips from local storage, optionally only recent ones, and groups them by calendar
     * day. Days and the trips inside each day are sorted newest first. No rows throws
     * RuntimeException with the message Empty Data.
     */
    public List<List<Trip>> getTripList(boolean onlyLastTrips) throws JSONException {
        Map<String, String> whereClauses = new HashMap<String, String>();
        // 2592000000 ms is 30 × 24 × 3600 × 1000. For example, at a current time of
        // 3,000,000,000,000 ms, only rows with trip_date above 2,997,408,000,000 match; the value
        // is passed to the query as a string.
        if (onlyLastTrips) {
            // only trips from the last 30 days
            whereClauses.put("trip_date>?",
                    Long.valueOf(System.currentTimeMillis() - 2592000000L).toString());
        }
        // An empty map, used when onlyLastTrips is false, asks LocalStorage.getTripList for trips
        // without a date limit.
        Cursor tripListData = localStorage.getTripList(whereClauses);
        if (!tripListData.moveToFirst()) {
            throw new RuntimeException("Empty Data");
        }
        // One Calendar in the default time zone is reused for both dates of every comparison, so
        // days are split at local midnight.
        Calendar calendar = Calendar.getInstance();
        List<List<Trip>> tripList = new ArrayList<List<Trip>>();
        do {
            Trip trip = new Trip(tripListData);
            boolean isDayFound = false;
            // Each new trip is compared with the first trip of every existing day until one
            // matches, so grouping cost grows with the number of distinct days.
            for (List<Trip> someDay : tripList) {
                calendar.setTime(someDay.get(0).getDate());
                int currentListYear = calendar.get(Calendar.YEAR);
                int currentListDay = calendar.get(Calendar.DAY_OF_YEAR);
                calendar.setTime(trip.getDate());
                int currentTripYear = calendar.get(Calendar.YEAR);
                int currentTripDay = calendar.get(Calendar.DAY_OF_YEAR);
                // Year and day of year must both match, since day 64 of one year and day 64 of the
                // next share the same DAY_OF_YEAR.
                if (currentTripYear == currentListYear && currentTripDay == currentListDay) {
                    someDay.add(trip);
                    isDayFound = true;
                    break;
                }
            }
            if (!isDayFound) {
                List<Trip> someDay = new ArrayList<Trip>();
                someDay.add(trip);
                tripList.add(someDay);
            }
        } while (tripListData.moveToNext());

        // The cursor is closed only after every Trip has been built from it.
        tripListData.close();

        //Sort days by date, descendant order
        Collections.sort(tripList, new Comparator<List<Trip>>() {
            @Override
            public int compare(List<Trip> lhs, List<Trip> rhs) {
                // Days are ordered by the date of the first trip stored in each, newest first.
                // Every trip of a day shares its calendar day, so this orders days correctly even
                // before the trips inside are sorted.
                return rhs.get(0).getDate().compareTo(lhs.get(0).getDate());
            }
        });

        //Sort trips inside each day by date, descendant order
        for (List<Trip> someDay : tripList) {
            Collections.sort(someDay, new Comparator<Trip>() {
                @Override
                public int compare(Trip lhs, Trip rhs) {
                    // Arguments are swapped (rhs before lhs) to get descending order: a trip at
                    // 18:00 comes before one at 09:00 on the same day.
                    return rhs.getDate().compareTo(lhs.getDate());
                }
            });
        }
        // Both the outer list and each inner list are sorted newest first.
        return tripList;
    }


    /**
     * Deletes the local rows whose trip_id equals the trip's id and returns
     * LocalStorage.removeData's int result. No server request is sent.
     */
    public int removeTripFromLocalStorage(Trip trip) {
        return localStorage.removeData("trip_id",
                trip.getId().toString(),
                LocalStorage.SQLTableName.TRIPS);
    }


    /**
     * Sends only the login, to ask the server to remind the user of the password. Success is read
     * from an integer field named succes that must equal 1, unlike the boolean success flag the
     * other calls read.
     */
    public void remindPassword(final String login, final ResponseHandler answerHandler) {

        final NetRequester.Request requestCode = NetRequester.Request.REMIND_PASSWORD;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // The login is sent under the field name username, the same name signIn uses.
                Map<String, String> credentials = new HashMap<String, String>();
                credentials.put("username", login);
                netRequester.simpleJSONRequest(
                        requestCode,
                        credentials,
                        Definitions.RequestMethod.POST,
                        new NetResponseHandler() {
                            @Override
                            public void toProcessResponse(int statusCode, JSONObject response) {
                                try {
                                    if (statusCode == HttpURLConnection.HTTP_OK) {
                                        // A missing succes field throws and is reported as
                                        // PROCESSING_ANSWER. Any value other than 1, such as 0,
                                        // becomes SERVER_REQUEST_UNSUCCESS.
                                        if (response.getInt("succes") == 1) {
                                            answerHandler.toProcessResponse(requestCode, response);
                                        } else {
                                            ASLog.defaultWarning("Server response is unsuccess");
                                            answerHandler.toProcessError(Definitions.RequestError.SERVER_REQUEST_UNSUCCESS, requestCode);
                                        }
                                    } else {
                                        ASLog.defaultWarning("Unexpected response code: " + statusCode);
                                        answerHandler.toProcessError(Definitions.RequestError.UNKNOWN, requestCode);
                                    }
                                } catch (Exception e) {
                                    ASLog.defaultWarning(e);
                                    answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                                }
                            }

                            @Override
                            public void toProcessResponse(int statusCode, Bitmap response) {
                                throw new UnsupportedOperationException();
                            }

                            @Override
                            public void toProcessError(int statusCode, String response) {
                                // An unmapped 500 here becomes HTTP_SERVER_ERROR and is tagged
                                // REMIND_PASSWORD.
                                ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                                Definitions.RequestError error;
                                try {
                                    error = Definitions.RequestError.getErrorByCode(statusCode);
                                } catch (RuntimeException e) {
                                    if (e.getMessage().equals("unknown type")) {
                                        if (statusCode >= 500 && statusCode < 600) {
                                            error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                        } else if (statusCode >= 400) {
                                            error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                        } else {
                                            error = Definitions.RequestError.UNKNOWN;
                                        }
                                    } else {
                                        error = Definitions.RequestError.UNKNOWN;
                                    }
                                }
                                answerHandler.toProcessError(error, requestCode);
                            }

                            @Override
                            public void toProcessError(Throwable exception) {
                                ASLog.defaultWarning(exception);
                                // Network failures are classified like the sign-in steps, so the
                                // caller can show the same connection messages.
                                if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                                    answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                                } else if (exception instanceof UnknownHostException) {
                                    answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                                } else {
                                    answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Starts polling VALID_TIMER at once and then again after each run, reporting every answer to
     * answerHandler tagged GET_PROFILE. The poller stops itself once the server reports initDeal
     * above 0, and a second call replaces an earlier poller.
     */
    public void launchStateVerifier(final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.GET_PROFILE;
        // The old poller is cancelled with interruption before the new one is scheduled, so only
        // the newest verifier stays stored under the key.
        if (netFutures.containsKey(FUTURE_KEY_STATE_VERIFIER)) {
            netFutures.get(FUTURE_KEY_STATE_VERIFIER).cancel(true);
        }
        // With scheduleWithFixedDelay, the 10 seconds run from the end of one run to the start of
        // the next. An exception escaping run suppresses all later runs.
        ScheduledFuture<?> stateVerifierFuture = netTaskExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                netRequester.simpleJSONRequest(
                        NetRequester.Request.VALID_TIMER,
                        null,
                        Definitions.RequestMethod.POST,
                        new NetResponseHandler() {
                            @Override
                            public void toProcessResponse(int statusCode, JSONObject response) {
                                try {
                                    if (statusCode == HttpURLConnection.HTTP_OK) {
                                        // Once initDeal is positive, the verifier cancels itself
                                        // by looking up its own future in the map, as stored by
                                        // launchStateVerifier.
                                        if (response.getInt("initDeal") > 0) {
                                            netFutures.get(FUTURE_KEY_STATE_VERIFIER).cancel(true);
                                            // Without a location fix no map updater was scheduled.
                                            if (netFutures.containsKey(FUTURE_KEY_MAP_UPDATER))
                                                netFutures.get(FUTURE_KEY_MAP_UPDATER).cancel(true);
                                            // A status of 4 leaves the current role unchanged.
                                            // Otherwise, including when status is absent, the role
                                            // is taken from the userRole field.
                                            if (!response.has("status") || (response.getInt("status") != 4)) {
                                                userManager.setCurrentRole(Definitions.UserRole.getRoleByValue(response.getInt("userRole")));
                                            }
                                        }
                                        // Every 200 answer, including the one that stopped the
                                        // polling, is forwarded, so the caller sees each tick.
                                        answerHandler.toProcessResponse(requestCode, response);
                                    } else {
                                        ASLog.defaultWarning("Unexpected response code: " + statusCode);
                                        answerHandler.toProcessError(Definitions.RequestError.UNKNOWN, requestCode);
                                    }
                                } catch (Exception e) {
                                    ASLog.defaultWarning(e);
                                    answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                                }
                            }

                            @Override
                            public void toProcessResponse(int statusCode, Bitmap response) {
                                throw new UnsupportedOperationException();
                            }

                            @Override
                            public void toProcessError(int statusCode, String response) {
                                // An unmapped 500 from a poll tick reaches the caller as
                                // HTTP_SERVER_ERROR. The poller keeps running and tries again
                                // after 10 seconds.
                                ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                                Definitions.RequestError error;
                                try {
                                    error = Definitions.RequestError.getErrorByCode(statusCode);
                                } catch (RuntimeException e) {
                                    if (e.getMessage().equals("unknown type")) {
                                        if (statusCode >= 500 && statusCode < 600) {
                                            error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                        } else if (statusCode >= 400) {
                                            error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                        } else {
                                            error = Definitions.RequestError.UNKNOWN;
                                        }
                                    } else {
                                        error = Definitions.RequestError.UNKNOWN;
                                    }
                                }
                                answerHandler.toProcessError(error, requestCode);
                            }

                            @Override
                            public void toProcessError(Throwable exception) {
                                ASLog.defaultWarning(exception);
                                // A timeout on one tick is reported and the schedule continues, so
                                // a caller may receive one HTTP_CLIENT_TIMEOUT every 10 seconds
                                // while offline.
                                if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                                    answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                                } else if (exception instanceof UnknownHostException) {
                                    answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                                } else {
                                    answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                                }
                            }
                        });
            }
        }, 0, 10, TimeUnit.SECONDS);
        netFutures.put(FUTURE_KEY_STATE_VERIFIER, stateVerifierFuture);
    }

    /**
     * Polls map data for the user's current location: demo data when isDemoMap is true, work data
     * otherwise. Every result or error goes to the mapUpdateHandler field, and a new launch
     * cancels the previous updater.
     */
    public void launchMapUpdater(boolean isDemoMap) {
        // The request kind is fixed at launch, so a role change needs a new launch to switch
        // between demo and work data.
        final NetRequester.Request request = isDemoMap ? NetRequester.Request.DEMO_MAP_DATA : NetRequester.Request.WORK_MAP_DATA;
        if (netFutures.containsKey(FUTURE_KEY_MAP_UPDATER)) {
            netFutures.get(FUTURE_KEY_MAP_UPDATER).cancel(true);
        }
        // The interval is read once from userManager.getMapUpdateInterval() at scheduling time, in
        // seconds, so a changed interval only takes effect on the next launch.
        ScheduledFuture<?> mapUpdateFuture = netTaskExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // A new handler is built on every tick, but it reads mapUpdateHandler only when
                // the answer arrives.
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            try {
                                // The map handler may throw while consuming the answer; that is
                                // reported back to it as PROCESSING_ANSWER.
                                mapUpdateHandler.toProcessResponse(request, response);
                            } catch (Exception e) {
                                ASLog.defaultWarning(e);
                                mapUpdateHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, request);
                            }
                        } else {
                            ASLog.defaultWarning("Unexpected response code: " + statusCode);
                            mapUpdateHandler.toProcessError(Definitions.RequestError.UNKNOWN, request);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // Errors go to mapUpdateHandler, not to any per-call handler. An unmapped
                        // 503, for example, reaches it as HTTP_SERVER_ERROR tagged with the demo
                        // or work request.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        mapUpdateHandler.toProcessError(error, request);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // A network failure on one tick is reported and the schedule continues
                        // with the next tick.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            mapUpdateHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, request);
                        } else if (exception instanceof UnknownHostException) {
                            mapUpdateHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, request);
                        } else {
                            mapUpdateHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, request);
                        }
                    }
                };
                // The location is read on every tick, so fixes stored by onLocationChanged change
                // the next request. A current location must exist, which is why
                // setNeedToLaunchMapUpdater defers the launch until one does.
                Map<String, String> requestParams = new HashMap<String, String>();
                Location userLocation = userManager.getUserLocation().getCurrentLocation();
                requestParams.put("Lat", String.valueOf(userLocation.getLatitude()));
                requestParams.put("Lng", String.valueOf(userLocation.getLongitude()));
                // Lat and Lng are sent as decimal strings through String.valueOf, so 52.5 and 13.4
                // become 52.5 and 13.4 in text.
                netRequester.multipartJSONRequest(request, requestParams, netResponseHandler);
            }
        }, 0, userManager.getMapUpdateInterval(), TimeUnit.SECONDS);
        netFutures.put(FUTURE_KEY_MAP_UPDATER, mapUpdateFuture);
    }


    /**
     * Packs the car details into FIND parameters and runs updateSearch for the driver role. The
     * booleans are unboxed, so they must be non-null.
     */
    public void updateSearchForDriver(String model, String number, String color, String releaseYear, String capacity, Boolean haveConditioner,
                                      Boolean allowToSmoke, ResponseHandler answerHandler) {
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("model", model);
        requestParams.put("number", number);
        requestParams.put("color", color);
        requestParams.put("year", releaseYear);
        requestParams.put("capacity", capacity);
        // Flags are sent as 1 when true and 0 when false, so a car that allows smoking and has no
        // conditioner sends smoking 1 and aircond 0.
        requestParams.put("smoking", (allowToSmoke ? "1" : "0"));
        requestParams.put("aircond", (haveConditioner ? "1" : "0"));
        updateSearch(requestParams, Definitions.UserRole.DRIVER, answerHandler);
    }

    /**
     * Packs the route and preferences into FIND parameters for the passenger role. The arrival
     * time is sent under the key interval, and the payment method as its numeric value under
     * paidtype.
     */
    public void updateSearchForPassenger(String fromDestination, String toDestination, String passengerQuantity, String price,
                                         String arrivalTime, Definitions.PaymentMethod selectedMethod,
                                         Boolean needConditioner, Boolean allowToSmoke, ResponseHandler answerHandler) {
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("from", fromDestination);
        requestParams.put("to", toDestination);
        requestParams.put("interval", arrivalTime);
        requestParams.put("count", passengerQuantity);
        requestParams.put("price", price);
        // selectedMethod must be non-null, since its method value is turned into text here on the
        // calling thread.
        requestParams.put("paidtype", selectedMethod.getMethodValue().toString());
        requestParams.put("smoking", (allowToSmoke ? "1" : "0"));
        requestParams.put("aircond", (needConditioner ? "1" : "0"));
        updateSearch(requestParams, Definitions.UserRole.PASSENGER, answerHandler);
    }

    /**
     * Cancels the current map updater unless a launch is pending, adds the role to the parameters,
     * and POSTs FIND as multipart. On success it may switch the user's role, and it copies the
     * parameters into that role's profile.
     */
    private void updateSearch(final Map<String, String> requestParams, final Definitions.UserRole requiredRole, final ResponseHandler answerHandler) {
        final NetRequester.Request request = NetRequester.Request.FIND;
        // No map updater may have been scheduled yet.
        if (!isNeedToLaunchMapUpdater && netFutures.containsKey(FUTURE_KEY_MAP_UPDATER)) {
            netFutures.get(FUTURE_KEY_MAP_UPDATER).cancel(true);
        }
        // The role is added to the caller's map, which is then sent and later handed to the
        // profile as well, so the profile also receives the role entry.
        requestParams.put("role", requiredRole.getRoleValue().toString());

        // The map is filled before the task is queued and is not changed afterwards, so the
        // background request sees the complete parameter set.
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                netRequester.multipartJSONRequest(request, requestParams, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            try {
                                // The server's success flag decides whether anything changes
                                // locally; a 200 with success false leaves role and profile
                                // untouched.
                                if (response.getBoolean("success")) {
                                    // With retain-last-role set, the role stays as it is, so a
                                    // search sent for the other role keeps the remembered role.
                                    if (!userManager.isRetainLastRole()) {
                                        userManager.setCurrentRole(requiredRole);
                                    }
                                    // The profile chosen is that of the requested role, not the
                                    // current one. NONE or any other role stores no parameters.
                                    switch (requiredRole) {
                                        case PASSENGER:
                                            userManager.getPassengerProfile().setParamsByRequestMap(requestParams);
                                            break;
                                        case DRIVER:
                                            userManager.getDriverProfile().setParamsByRequestMap(requestParams);
                                            break;
                                        default:
                                            break;
                                    }
                                    // The caller is told only after the role and profile have been
                                    // updated, so it can read them straight away.
                                    answerHandler.toProcessResponse(request, response);
                                } else {
                                    ASLog.defaultWarning("Unsuccess response!");
                                    answerHandler.toProcessError(Definitions.RequestError.SERVER_REQUEST_UNSUCCESS, request);
                                }
                            } catch (Exception e) {
                                ASLog.defaultWarning(e);
                                answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, request);
                            }
                        } else {
                            ASLog.defaultWarning("Unexpected response code: " + statusCode);
                            answerHandler.toProcessError(Definitions.RequestError.UNKNOWN, request);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 400 from FIND becomes HTTP_CLIENT_ERROR, and the role and
                        // profile stay as they were.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, request);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // A failed search leaves the map updater cancelled, since the cancel
                        // happened before the request was sent.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, request);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, request);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, request);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends STOP_FIND. On HTTP 200 the role is set to NONE before the caller is told, whatever the
     * body says; the map updater is not touched here.
     */
    public void resetUserRole(final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.STOP_FIND;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                netRequester.simpleJSONRequest(requestCode, null, Definitions.RequestMethod.POST, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            // Done outside the try, so the role is already NONE even when
                            // answerHandler throws and PROCESSING_ANSWER follows.
                            userManager.setCurrentRole(Definitions.UserRole.NONE);
                            try {
                                answerHandler.toProcessResponse(requestCode, response);
                            } catch (Exception e) {
                                ASLog.defaultWarning(e);
                                answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                            }
                        } else {
                            ASLog.defaultWarning("Unexpected response code: " + statusCode);
                            answerHandler.toProcessError(Definitions.RequestError.UNKNOWN, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // A failed stop request leaves the current role as it was.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Connection failures are reported as usual, and the role stays unchanged
                        // on every error path.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends CANCEL_DEAL for a deal id and forwards any JSON answer without checking the status
     * code or a success flag. Unlike cancelDeal, it leaves the deal status listener and the role
     * untouched.
     */
    public void confirmCancellationDeal(final Integer dealId, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.CANCEL_DEAL;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // The deal id is sent as text under the key id.
                params.put("id", dealId.toString());
                netRequester.multipartJSONRequest(requestCode, params, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            // Any JSON answer, whatever its status or content, goes straight to
                            // the caller; only an exception from the caller turns into
                            // PROCESSING_ANSWER.
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 410 becomes HTTP_CLIENT_ERROR tagged CANCEL_DEAL.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures of the cancellation are classified like all other
                        // requests.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests GET_ORDER_DETAILS for one offer id and forwards any JSON answer to the caller
     * without a status or success check.
     */
    public void getOfferDetails(final Integer offerId, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.GET_ORDER_DETAILS;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // The offer id is sent as text under the key id, as multipart form data.
                params.put("id", offerId.toString());
                netRequester.multipartJSONRequest(requestCode, params, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 becomes HTTP_SERVER_ERROR tagged GET_ORDER_DETAILS.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Timeouts on the detail request reach the caller as HTTP_CLIENT_TIMEOUT.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends SEND_ORDER_ANSWER to another user with a price and a timer. If the server reports that
     * a deal has started, it stops the state verifier and the map updater before telling the
     * caller.
     */
    public void sendOffer(final Integer receiverId, final Double tripCost, final Integer arrivalTime, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.SEND_ORDER_ANSWER;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // The receiver's id is sent under the key activeuserid.
                params.put("activeuserid", receiverId.toString());
                // The price is cut to its whole part with intValue, so 149.99 is sent as 149, not
                // rounded to 150.
                params.put("price", String.valueOf(tripCost.intValue()));
                params.put("timer", arrivalTime.toString());
                netRequester.multipartJSONRequest(requestCode, params, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {

                            // Both futures are fetched with get and no presence check, so the
                            // state verifier and the map updater must both have been launched
                            // before. A missing entry makes get return null, and the caller gets
                            // PROCESSING_ANSWER.
                            if (response.getInt("initDeal") > 0) {
                                netFutures.get(FUTURE_KEY_STATE_VERIFIER).cancel(true);
                                netFutures.get(FUTURE_KEY_MAP_UPDATER).cancel(true);
                            }
                            // The answer is forwarded whatever initDeal says, so the caller
                            // decides what to do with an offer that did not start a deal.
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 409 becomes HTTP_CLIENT_ERROR, and the pollers keep running.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // On a network failure no poller is cancelled, since only a JSON answer
                        // can carry initDeal.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends IGNORE_USER with the traveler's id. Only on success true is the traveler stored
     * locally with the IGNORE mark, so getFellowTravelersList for that mark shows them without
     * reloading.
     */
    public void ignoreUser(final FellowTraveler traveler, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.IGNORE_USER;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", traveler.getId().toString());
                netRequester.multipartJSONRequest(requestCode, params, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                // Stored before the caller is told, so the caller can read the
                                // updated list right away.
                                localStorage.insertFellowTravelerWithMark(traveler, Definitions.UserMark.IGNORE);
                                answerHandler.toProcessResponse(requestCode, response);
                            } else {
                                ASLog.defaultWarning("Server response is unsuccess");
                                answerHandler.toProcessError(Definitions.RequestError.SERVER_REQUEST_UNSUCCESS, requestCode);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 404 becomes HTTP_CLIENT_ERROR, and the local mark stays
                        // unchanged.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // A failed request leaves local storage unchanged.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests GET_TRIP_DETAILS for a deal id and forwards any JSON answer to the caller
     * unchecked.
     */
    public void getTripData(final Integer offerId, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.GET_TRIP_DETAILS;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // The deal id is sent under the key id, as in the other deal requests.
                params.put("id", offerId.toString());
                netRequester.multipartJSONRequest(requestCode, params, new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 becomes HTTP_SERVER_ERROR tagged GET_TRIP_DETAILS.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures of the detail request are classified like the others.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                });
            }
        });
    }

    /**
     * Polls CHECK_DEAL for one deal, starting at once and again 5 seconds after each run. When the
     * deal status becomes 2 or 4, it stops itself and either resubmits the remembered search or
     * clears the role. A second call replaces an earlier listener.
     */
    public void launchDealStatusListener(final Integer dealId, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.CHECK_DEAL;
        // The previous listener is cancelled with interruption first, so only one deal is watched
        // at a time.
        if (netFutures.containsKey(FUTURE_KEY_TRIP_STATUS_LISTENER)) {
            netFutures.get(FUTURE_KEY_TRIP_STATUS_LISTENER).cancel(true);
        }
        ScheduledFuture<?> tripStatusListenerFuture = netTaskExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            // An answer without statusDeal changes nothing locally and is only
                            // forwarded.
                            if (response.has("statusDeal")) {
                                int tripStatus = response.getInt("statusDeal");
                                // the deal is over, stop listening
                                if (tripStatus == 2 || tripStatus == 4) {
                                    // The listener finds its own future through the map entry that
                                    // launchDealStatusListener stores.
                                    netFutures.get(FUTURE_KEY_TRIP_STATUS_LISTENER).cancel(true);
                                    // With retain-last-role set, the previous search is
                                    // resubmitted from the stored profile; otherwise the role
                                    // drops to NONE.
                                    if (userManager.isRetainLastRole()) {
                                        relaunchSearchOnPermanentRole();
                                    } else {
                                        userManager.setCurrentRole(Definitions.UserRole.NONE);
                                    }
                                }
                            }
                            // Every answer is forwarded, including the terminal one, so the caller
                            // sees the final status too.
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // A failed tick is reported and the listener keeps polling every 5
                        // seconds.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // A timeout on one tick is reported as HTTP_CLIENT_TIMEOUT, and the next
                        // tick runs as scheduled.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                // A new map with the same deal id is built on every tick.
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("id", dealId.toString());
                netRequester.multipartJSONRequest(requestCode, requestParams, netResponseHandler);
            }
        }, 0, 5, TimeUnit.SECONDS);
        netFutures.put(FUTURE_KEY_TRIP_STATUS_LISTENER, tripStatusListenerFuture);
    }

    /**
     * Resubmits the last search for the current role, using the values kept in that role's profile
     * and a handler that only logs. Each resubmission goes through updateSearch, which also
     * cancels the map updater unless a launch is pending.
     */
    private void relaunchSearchOnPermanentRole() {
        // Nobody else receives the outcome of the resubmission; success and failure are only
        // written to the log.
        ResponseHandler updateSearchHandler = new ResponseHandler() {
            @Override
            public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) throws JSONException {
                ASLog.defaultInformation("Search is updated: " + response.toString(4));
            }

            @Override
            public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
                ASLog.defaultInformation("Fail to update the search: " + errorCode.toString());
            }
        };
        switch (userManager.getCurrentRole()) {
            case PASSENGER:
                PassengerProfile passengerProfile = userManager.getPassengerProfile();
                // The price is cut to its whole part, so 120.7 is sent as 120. Quantity, price and
                // arrival time are converted with toString or intValue, so all three must be
                // non-null in the profile.
                updateSearchForPassenger(passengerProfile.getFromDestination(), passengerProfile.getToDestination(), passengerProfile.getPassengersQuantity().toString(),
                        String.valueOf(passengerProfile.getPrice().intValue()), passengerProfile.getArrivalTime().toString(), passengerProfile.getPaymentMethod(), passengerProfile.isNeedConditioner(),
                        passengerProfile.isWantToSmoke(), updateSearchHandler);
                break;
            case DRIVER:
                DriverProfile driverProfile = userManager.getDriverProfile();
                // Year and capacity are turned into text with toString, so the driver profile must
                // hold both.
                updateSearchForDriver(driverProfile.getModel(), driverProfile.getNumber(), driverProfile.getColor(),
                        driverProfile.getYear().toString(), driverProfile.getCapacity().toString(), driverProfile.isHaveConditioner(), driverProfile.isAllowSmoke(), updateSearchHandler);
                break;
            // NONE and any other role leave the search alone and only log a warning.
            default:
                ASLog.defaultWarning("Unexpected role");
        }
    }

    /**
     * Sends FM_CANCEL for a deal id. Only on success true does it stop the deal status listener
     * and either resubmit the remembered search or clear the role before telling the caller.
     */
    public void cancelDealInForceMajeure(final Integer dealId, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.FM_CANCEL;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                // Fetched with get and no presence check, so a deal status
                                // listener must have been launched before; otherwise the caller
                                // gets PROCESSING_ANSWER.
                                netFutures.get(FUTURE_KEY_TRIP_STATUS_LISTENER).cancel(true);
                                if (userManager.isRetainLastRole()) {
                                    relaunchSearchOnPermanentRole();
                                } else {
                                    userManager.setCurrentRole(Definitions.UserRole.NONE);
                                }
                                // The caller is told after the role has been renewed or cleared.
                                answerHandler.toProcessResponse(requestCode, response);
                            } else {
                                ASLog.defaultWarning("Server response is unsuccess");
                                answerHandler.toProcessError(Definitions.RequestError.SERVER_REQUEST_UNSUCCESS, requestCode);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 leaves the deal listener running and the role unchanged.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // On a network failure the deal stays watched, since nothing was
                        // cancelled.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> requestParams = new HashMap<String, String>();
                // The deal id is sent under the key id.
                requestParams.put("id", dealId.toString());
                netRequester.multipartJSONRequest(requestCode, requestParams, netResponseHandler);
            }
        });
    }

    /**
     * Sends REJECT_DEAL for a deal id. Any JSON answer, success or not, stops the deal status
     * listener and renews or clears the role before the caller is told.
     */
    public void cancelDealInLostConnection(final Integer dealId, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.REJECT_DEAL;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {

                            // Logs the whole answer indented by four spaces; the body's content is
                            // not checked.
                            ASLog.defaultInformation(response.toString(4));
                            // Looked up with get and no presence check, so the listener must have
                            // been launched for this deal before.
                            netFutures.get(FUTURE_KEY_TRIP_STATUS_LISTENER).cancel(true);
                            if (userManager.isRetainLastRole()) {
                                relaunchSearchOnPermanentRole();
                            } else {
                                userManager.setCurrentRole(Definitions.UserRole.NONE);
                            }
                            answerHandler.toProcessResponse(requestCode, response);


                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 502 becomes HTTP_SERVER_ERROR, and the deal listener keeps
                        // polling.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Connection failures leave the listener running, so polling continues
                        // after a failed rejection.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> requestParams = new HashMap<String, String>();
                // The deal id goes under id, as multipart form data.
                requestParams.put("id", dealId.toString());
                netRequester.multipartJSONRequest(requestCode, requestParams, netResponseHandler);
            }
        });
    }

    /**
     * Sends CANCEL_DEAL, the same request code as confirmCancellationDeal. Here, though, any JSON
     * answer also stops the deal status listener and renews or clears the role.
     */
    public void cancelDeal(final Integer dealId, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.CANCEL_DEAL;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            // Done before the role change; with no listener ever launched, get
                            // returns null and the caller gets PROCESSING_ANSWER.
                            netFutures.get(FUTURE_KEY_TRIP_STATUS_LISTENER).cancel(true);
                            if (userManager.isRetainLastRole()) {
                                relaunchSearchOnPermanentRole();
                            } else {
                                userManager.setCurrentRole(Definitions.UserRole.NONE);
                            }
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 403 becomes HTTP_CLIENT_ERROR, and the deal listener keeps
                        // running.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // A network failure leaves listener and role unchanged.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> requestParams = new HashMap<String, String>();
                // The deal id is sent under id.
                requestParams.put("id", dealId.toString());
                netRequester.multipartJSONRequest(requestCode, requestParams, netResponseHandler);
            }
        });
    }

    /**
     * Stops the deal status listener at once on the calling thread, before the request is even
     * queued, so polling stays stopped even if COMPLETE_DEAL fails. The role is renewed or cleared
     * only when a JSON answer arrives.
     */
    public void completeDeal(final Trip trip, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.COMPLETE_DEAL;
        // This get has no presence check, so a deal status listener must have been launched before
        // completeDeal is called.
        netFutures.get(FUTURE_KEY_TRIP_STATUS_LISTENER).cancel(true);
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            // Runs on any JSON answer, without a status or success check.
                            if (userManager.isRetainLastRole()) {
                                relaunchSearchOnPermanentRole();
                            } else {
                                userManager.setCurrentRole(Definitions.UserRole.NONE);
                            }
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 becomes HTTP_SERVER_ERROR. The listener is already
                        // stopped and the role stays unchanged.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // After a timeout the listener stays stopped and the role is left as it
                        // was.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> requestParams = new HashMap<String, String>();
                // The trip's id is sent as the deal id under the key id.
                requestParams.put("id", trip.getId().toString());
                netRequester.multipartJSONRequest(requestCode, requestParams, netResponseHandler);
            }
        });
    }

    /**
     * Requests GET_FM for a deal id and forwards the answer only when the server reports success
     * true.
     */
    public void getForceMajeureDetails(final Integer dealId, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.GET_FM;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            // A missing success field throws and becomes PROCESSING_ANSWER;
                            // success false becomes SERVER_REQUEST_UNSUCCESS.
                            if (response.getBoolean("success")) {
                                answerHandler.toProcessResponse(requestCode, response);
                            } else {
                                ASLog.defaultWarning("Server response is unsuccess");
                                answerHandler.toProcessError(Definitions.RequestError.SERVER_REQUEST_UNSUCCESS, requestCode);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 404 becomes HTTP_CLIENT_ERROR tagged GET_FM.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures are classified like the other deal requests.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> requestParams = new HashMap<String, String>();
                // The deal id is sent under id.
                requestParams.put("id", dealId.toString());
                netRequester.multipartJSONRequest(requestCode, requestParams, netResponseHandler);
            }
        });
    }

    /**
     * Sends SEND_FM with the deal id, a text message and whether to cancel the deal, sent as
     * cancel 1 or 0. It forwards the answer only on success true.
     */
    public void sendForceMajeureDetails(final Integer dealId, final String message, final boolean isNeedToCancelDeal, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.SEND_FM;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            // The role is cleared before success is checked, so with cancel
                            // requested it becomes NONE even when the server answers success
                            // false. The deal status listener is not stopped here.
                            if (isNeedToCancelDeal) {
                                userManager.setCurrentRole(Definitions.UserRole.NONE);
                            }

                            if (response.getBoolean("success")) {
                                answerHandler.toProcessResponse(requestCode, response);
                            } else {
                                ASLog.defaultWarning("Server response is unsuccess");
                                answerHandler.toProcessError(Definitions.RequestError.SERVER_REQUEST_UNSUCCESS, requestCode);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 becomes HTTP_SERVER_ERROR, and the role stays unchanged
                        // on this path.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures leave the role unchanged, even when cancel was
                        // requested.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("id", dealId.toString());
                requestParams.put("text", message);
                // For example, isNeedToCancelDeal true sends cancel 1, and false sends cancel 0.
                requestParams.put("cancel", String.valueOf(isNeedToCancelDeal ? 1 : 0));
                netRequester.multipartJSONRequest(requestCode, requestParams, netResponseHandler);
            }
        });
    }

    /**
     * Sends FM_CONTINUE for a deal id and forwards the answer only on success true. It changes no
     * local state and no poller.
     */
    public void continueDealFromForceMajeure(final Integer dealId, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.FM_CONTINUE;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {

                            // A missing success field throws and becomes PROCESSING_ANSWER.
                            if (response.getBoolean("success")) {
                                answerHandler.toProcessResponse(requestCode, response);
                            } else {
                                ASLog.defaultWarning("Server response is unsuccess");
                                answerHandler.toProcessError(Definitions.RequestError.SERVER_REQUEST_UNSUCCESS, requestCode);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 409 becomes HTTP_CLIENT_ERROR tagged FM_CONTINUE.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures are classified like the other requests.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> requestParams = new HashMap<String, String>();
                // The deal id is sent under id.
                requestParams.put("id", dealId.toString());
                netRequester.multipartJSONRequest(requestCode, requestParams, netResponseHandler);
            }
        });
    }

    /**
     * Sends MARK_TRIP with the trip's id and mark. On any JSON answer it writes the mark to the
     * local trip row and to the fellow traveler's row first, and only then checks the server's
     * success flag.
     */
    public void markTrip(final Trip trip, final Definitions.UserMark tripMark, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.MARK_TRIP;

        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {

                            // The mark's numeric value is written to the trip_mark column of the
                            // row whose trip_id matches.
                            ContentValues tripData = new ContentValues();
                            tripData.put("trip_mark", tripMark.getMarkValue());
                            localStorage.updateData(
                                    tripData,
                                    LocalStorage.SQLTableName.TRIPS,
                                    "trip_id=?",
                                    new String[]{trip.getId().toString()}
                            );

                            //the fellow traveler is updated too, since it keeps only one mark
                            ContentValues userData = new ContentValues();
                            // The traveler row is matched by both id and role, so the same person
                            // stored once as driver and once as passenger keeps two separate
                            // marks.
                            userData.put("f_traveler_mark", tripMark.getMarkValue());
                            localStorage.updateData(
                                    userData,
                                    LocalStorage.SQLTableName.FELLOW_TRAVELERS,
                                    "f_traveler_id=? AND f_traveler_role=?",
                                    new String[]{
                                            trip.getFellowTraveler().getId().toString(),
                                            trip.getFellowTraveler().getRole().getRoleValue().toString()
                                    });

                            // Local rows are already updated here, so success false leaves the new
                            // mark stored locally while the caller gets SERVER_REQUEST_UNSUCCESS.
                            if (response.getBoolean("success")) {
                                answerHandler.toProcessResponse(requestCode, response);
                            } else {
                                ASLog.defaultWarning("Server response is unsuccess");
                                answerHandler.toProcessError(Definitions.RequestError.SERVER_REQUEST_UNSUCCESS, requestCode);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 becomes HTTP_SERVER_ERROR, and no local row has been
                        // changed on this path.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Local rows change only when a JSON answer arrives, so a network failure
                        // leaves them as they were.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> requestParams = new HashMap<String, String>();
                // The trip id is sent under the key dealid, and the mark's numeric value as text
                // under mark.
                requestParams.put("dealid", trip.getId().toString());
                requestParams.put("mark", tripMark.getMarkValue().toString());
                netRequester.multipartJSONRequest(requestCode, requestParams, netResponseHandler);
            }
        });
    }

    /**
     * Sends the user's location and stores the dispatchers array from the answer in local storage,
     * where getDispatcherList reads it back.
     */
    public void updateDispatcherList(final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.GET_DISPATCHER_LIST;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            // There is no status or success check here; a response without
                            // dispatchers makes getJSONArray throw and becomes PROCESSING_ANSWER.
                            localStorage.insertDispatcherList(response.getJSONArray("dispatchers"));
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 becomes HTTP_SERVER_ERROR, and the stored dispatchers
                        // stay as they were.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures leave the dispatcher table unchanged.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> params = new HashMap<String, String>();
                // Needs a signed-in user with a current location, since latitude and longitude are
                // read without a null check.
                Location userLocation = userManager.getUserLocation().getCurrentLocation();
                params.put("Lat", String.valueOf(userLocation.getLatitude()));
                params.put("Lng", String.valueOf(userLocation.getLongitude()));
                netRequester.multipartJSONRequest(requestCode, params, netResponseHandler);
            }
        });

    }

    /**
     * Reads every dispatcher row in cursor order and builds one Dispatcher per row. No rows closes
     * the cursor and throws RuntimeException with the message Empty Data.
     */
    public List<Dispatcher> getDispatcherList() throws RuntimeException {
        Cursor dispatcherListData = localStorage.getSimpleSqlData(LocalStorage.SQLTableName.DISPATCHERS, null);
        if (!dispatcherListData.moveToFirst()) {
            dispatcherListData.close();
            throw new RuntimeException("Empty Data");
        }
        List<Dispatcher> dispatcherList = new ArrayList<Dispatcher>();
        do {
            // Each Dispatcher is built from the cursor's current row, before the cursor moves on.
            Dispatcher dispatcher = new Dispatcher(dispatcherListData);
            dispatcherList.add(dispatcher);
        } while (dispatcherListData.moveToNext());
        dispatcherListData.close();
        return dispatcherList;
    }

    /**
     * Looks up the dispatcher with the given id and builds it from the first matching row; no
     * match closes the cursor and throws Empty Data.
     */
    public Dispatcher getDispatcherForId(int id) throws RuntimeException {
        Map<String, String> whereClause = new HashMap<String, String>();
        // The id is bound as a string parameter, so id 7 becomes the argument 7 for
        // dispatcher_id=?.
        whereClause.put("dispatcher_id=?", String.valueOf(id));

        Cursor dispatcherData = localStorage.getSimpleSqlData(LocalStorage.SQLTableName.DISPATCHERS, whereClause);
        if (!dispatcherData.moveToFirst()) {
            dispatcherData.close();
            throw new RuntimeException("Empty Data");
        }
        Dispatcher dispatcher = new Dispatcher(dispatcherData);
        dispatcherData.close();
        return dispatcher;
    }


    /**
     * Sends the search radius and two display filters, each encoded as 2 when on and 1 when off.
     * It stores the server's echoed flags and the given radius in the user's profiles before
     * telling the caller.
     */
    public void updateMapFilters(final Integer searchRadius, final boolean isShowOnlyFavorite, final boolean isShowFree, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.CHANGE_MAP_FILTER;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            // The flags are read back from the response, not from the arguments,
                            // so the server's values win; only favorite equal to 2 turns the
                            // favorites-only view on.
                            userManager.setOnlyFavoriteToShow((response.getInt("favorite") == 2));
                            // The free flag goes to the driver profile whatever the current role
                            // is.
                            userManager.getDriverProfile().setShowFree(response.getInt("free") == 2);
                            // The radius comes from the argument and is stored for the current
                            // role only; NONE stores no radius but still reaches the caller.
                            switch (userManager.getCurrentRole()) {
                                case PASSENGER:
                                    userManager.getPassengerProfile().setSearchRadius(searchRadius);
                                    break;
                                case DRIVER:
                                    userManager.getDriverProfile().setSearchRadius(searchRadius);
                                    break;
                                default:
                                    ASLog.defaultWarning("Unexpected user role");
                            }
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 400 becomes HTTP_CLIENT_ERROR, and no filter is stored.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures leave the stored filters unchanged.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> params = new HashMap<String, String>();
                params.put("radius", searchRadius.toString());
                // For example, isShowOnlyFavorite true sends favorite 2, and false sends 1; free
                // uses the same encoding.
                params.put("favorite", String.valueOf((isShowOnlyFavorite ? 2 : 1)));
                params.put("free", String.valueOf(isShowFree ? 2 : 1));
                netRequester.multipartJSONRequest(requestCode, params, netResponseHandler);
            }
        });
    }


    /**
     * Sends the message text as SEND_FEEDBACK and forwards any JSON answer without a status or
     * success check.
     */
    public void sendFeedback(final String message, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.SEND_FEEDBACK;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 becomes HTTP_SERVER_ERROR tagged SEND_FEEDBACK.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures are classified like the other requests.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> params = new HashMap<String, String>();
                // The text goes under the key message, unchanged.
                params.put("message", message);
                netRequester.multipartJSONRequest(requestCode, params, netResponseHandler);
            }
        });

    }

    /**
     * Adds to or subtracts from the credit balance on the server. On any JSON answer it applies
     * the same change to the locally kept balance and then tells the caller.
     */
    public void setCreditBalance(final Integer difference, final boolean isAddition, final ResponseHandler answerHandler) {
        // Logs the sign and amount, so a removal of 30 is logged as -30.
        ASLog.loggingInformation(ASLog.LOG_TAG_3, "Set credit balance for " + ((isAddition) ? "+" : "-") + difference);
        final NetRequester.Request requestCode = NetRequester.Request.CREDIT_BALANCE;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        // Applied outside the try and before the caller is told, on any JSON
                        // answer. With a balance of 100 and a removal of 30, the local balance
                        // becomes 70.
                        userManager.setCreditBalance((isAddition) ?
                                userManager.getCreditBalance() + difference :
                                userManager.getCreditBalance() - difference
                        );
                        try {
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 becomes HTTP_SERVER_ERROR, and the local balance stays
                        // unchanged.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // On a network failure the local balance is not changed.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> params = new HashMap<String, String>();
                // Only one key is sent: addtobalance for an addition, removefrombalance for a
                // subtraction. The amount is always the positive difference.
                if (isAddition) {
                    params.put("addtobalance", difference.toString());
                } else {
                    params.put("removefrombalance", difference.toString());
                }
                netRequester.multipartJSONRequest(requestCode, params, netResponseHandler);
            }
        });
    }

    /**
     * Saves the driver's search radius, car details, driver type and taxicab company. On any JSON
     * answer it copies the same values into the local driver profile before telling the caller.
     */
    public void updateDriverProfile(final Integer radius, final String model, final String number, final String color, final Integer year, final Integer capacity,
                                    final Boolean aircond, final Boolean smoking, final DriverProfile.DriverType driverType, final Dispatcher taxicabCompany, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.DRIVER_SAVE;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        // Applied outside the try and without a status or success check, so any
                        // JSON answer updates the local profile.
                        DriverProfile driverProfile = userManager.getDriverProfile();
                        driverProfile.setSearchRadius(radius);
                        driverProfile.setModel(model);
                        driverProfile.setNumber(number);
                        driverProfile.setColor(color);
                        driverProfile.setYear(year);
                        driverProfile.setCapacity(capacity);
                        driverProfile.setAllowSmoke(smoking);
                        driverProfile.setHaveConditioner(aircond);
                        driverProfile.setDriverType(driverType);
                        driverProfile.setTaxicabCompany(taxicabCompany);
                        try {
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 400 becomes HTTP_CLIENT_ERROR, and the local driver profile
                        // stays unchanged.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures leave the local driver profile as it was.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> params = new HashMap<String, String>();
                // radius, aircond, smoking and driverType are dereferenced here, so they must be
                // non-null; year and capacity may be null.
                params.put("radius", radius.toString());
                params.put("model", model);
                params.put("number", number);
                params.put("color", color);
                // A null year or capacity is put into the map as a null value, and NetRequester
                // decides how to send it.
                params.put("year", year != null ? year.toString() : null);
                params.put("capacity", capacity != null ? capacity.toString() : null);
                params.put("aircond", String.valueOf(aircond ? 1 : 0));
                params.put("smoking", String.valueOf(smoking ? 1 : 0));
                params.put("status", driverType.getStatusCode().toString());
                // No taxicab company is sent as taxifleetid 0; otherwise the company's id is sent.
                params.put("taxifleetid", String.valueOf(taxicabCompany != null ? taxicabCompany.getId() : 0));
                netRequester.multipartJSONRequest(requestCode, params, netResponseHandler);
            }
        });
    }

    /**
     * Saves the passenger's search radius and smoking and air-conditioning wishes. On any JSON
     * answer it copies them into the local passenger profile before telling the caller.
     */
    public void updatePassengerProfile(final Integer radius, final boolean isWantToSmoke, final boolean isNeedConditioneer, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.PASSENGER_SAVE;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        // Applied without a status or success check, before the caller's handler
                        // runs.
                        PassengerProfile passengerProfile = userManager.getPassengerProfile();
                        passengerProfile.setSearchRadius(radius);
                        passengerProfile.setIsNeedConditioner(isNeedConditioneer);
                        passengerProfile.setIsWantSmoke(isWantToSmoke);
                        try {
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 becomes HTTP_SERVER_ERROR, and the local passenger
                        // profile stays unchanged.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures leave the passenger profile unchanged.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> params = new HashMap<String, String>();
                params.put("radius", radius.toString());
                // Flags are sent as 1 or 0, so a passenger who wants air conditioning but no
                // smoking sends aircond 1 and smoking 0.
                params.put("aircond", String.valueOf(isNeedConditioneer ? 1 : 0));
                params.put("smoking", String.valueOf(isWantToSmoke ? 1 : 0));
                netRequester.multipartJSONRequest(requestCode, params, netResponseHandler);
            }
        });
    }

    /**
     * Asks the server to remove the mark on a fellow traveler and, on any JSON answer, resets that
     * traveler's local mark to NONE.
     */
    public void removeMarkForUser(final FellowTraveler fellowTraveler, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.DELETE_MARK;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            ContentValues fellowTravelerData = new ContentValues();
                            // The row is matched by id and role, so only the traveler's entry for
                            // that role loses its mark.
                            fellowTravelerData.put("f_traveler_mark", Definitions.UserMark.NONE.getMarkValue());
                            localStorage.updateData(
                                    fellowTravelerData,
                                    LocalStorage.SQLTableName.FELLOW_TRAVELERS,
                                    "f_traveler_id=? and f_traveler_role=?",
                                    new String[]{
                                            fellowTraveler.getId().toString(),
                                            fellowTraveler.getRole().getRoleValue().toString()
                                    });
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 404 becomes HTTP_CLIENT_ERROR, and the local mark stays.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures leave the local mark in place.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", fellowTraveler.getId().toString());
                String myRole;
                // myRole is the opposite of the traveler's role: a PASSENGER traveler sends the
                // DRIVER value, and a DRIVER traveler sends the PASSENGER value.
                switch (fellowTraveler.getRole()) {
                    case PASSENGER:
                        myRole = Definitions.UserRole.DRIVER.getRoleValue().toString();
                        break;
                    case DRIVER:
                        myRole = Definitions.UserRole.PASSENGER.getRoleValue().toString();
                        break;
                    default:
                        // Any other role throws inside the task before a request is sent, so
                        // answerHandler receives no callback at all.
                        throw new RuntimeException("Wrong role");
                }
                params.put("myRole", myRole);
                netRequester.multipartJSONRequest(requestCode, params, netResponseHandler);
            }
        });
    }

    /**
     * Saves name, surname, phone, birthday, gender and remembered role. On any JSON answer it
     * copies them into UserManager and sets the retain-last-role flag and current role to match.
     */
    public void sendNewProfileData(final String name, final String surname, final String phoneNumber, final String birthDay,
                                   final Definitions.Gender gender, final Definitions.UserRole rememberedRole, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.PROFILE_SAVE;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            userManager.setBirthday(birthDay);
                            userManager.setName(name);
                            userManager.setSurname(surname);
                            userManager.setPhoneNumber(phoneNumber);
                            userManager.setGender(gender);
                            // A remembered role other than NONE turns retain-last-role on and
                            // makes that role current. NONE turns the flag off and clears the
                            // role.
                            if (rememberedRole != Definitions.UserRole.NONE) {
                                userManager.setIsRetainLastRole(true);
                                userManager.setCurrentRole(rememberedRole);
                            } else {
                                userManager.setIsRetainLastRole(false);
                                userManager.setCurrentRole(Definitions.UserRole.NONE);
                            }
                            answerHandler.toProcessResponse(requestCode, response);
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 500 becomes HTTP_SERVER_ERROR, and the local profile stays
                        // as it was.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures leave UserManager unchanged.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                // The surname is sent under the key soname as it stands.
                params.put("soname", surname);
                params.put("phone", phoneNumber);
                params.put("birthday", birthDay);
                // rememberedRole and gender are dereferenced here, so both must be non-null; the
                // role is sent as its numeric value under lastrole.
                params.put("lastrole", rememberedRole.getRoleValue().toString());
                params.put("sex", String.valueOf(gender.getGenderValue()));
                netRequester.multipartJSONRequest(requestCode, params, netResponseHandler);
            }
        });
    }

    /**
     * Sends the new password. On success true it stores it in the preferences, so later sign-ins
     * read the new one; on success false it maps the server's error field.
     */
    public void changePassword(final String newPassword, final ResponseHandler answerHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.NEW_PASSWORD;
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final NetResponseHandler netResponseHandler = new NetResponseHandler() {
                    @Override
                    public void toProcessResponse(int statusCode, JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                // Stored before the caller is told, and only after the server
                                // accepts it.
                                setUserPassword(newPassword);
                                answerHandler.toProcessResponse(requestCode, response);
                            } else {
                                // A code unknown to getErrorByCode throws and ends as
                                // PROCESSING_ANSWER.
                                Definitions.RequestError requestError = Definitions.RequestError.getErrorByCode(response.getInt("error"));
                                answerHandler.toProcessError(requestError, requestCode);
                            }
                        } catch (Exception e) {
                            ASLog.defaultWarning(e);
                            answerHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                        }
                    }

                    @Override
                    public void toProcessResponse(int statusCode, Bitmap response) {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void toProcessError(int statusCode, String response) {
                        // An unmapped 401 becomes HTTP_CLIENT_ERROR, and the stored password stays
                        // unchanged.
                        ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                        Definitions.RequestError error;
                        try {
                            error = Definitions.RequestError.getErrorByCode(statusCode);
                        } catch (RuntimeException e) {
                            if (e.getMessage().equals("unknown type")) {
                                if (statusCode >= 500 && statusCode < 600) {
                                    error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                } else if (statusCode >= 400) {
                                    error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                } else {
                                    error = Definitions.RequestError.UNKNOWN;
                                }
                            } else {
                                error = Definitions.RequestError.UNKNOWN;
                            }
                        }
                        answerHandler.toProcessError(error, requestCode);
                    }

                    @Override
                    public void toProcessError(Throwable exception) {
                        ASLog.defaultWarning(exception);
                        // Network failures leave the stored password unchanged.
                        if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                        } else if (exception instanceof UnknownHostException) {
                            answerHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                        } else {
                            answerHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                        }
                    }
                };
                Map<String, String> params = new HashMap<String, String>();
                // The new password is sent under the key newpass.
                params.put("newpass", newPassword);
                netRequester.multipartJSONRequest(requestCode, params, netResponseHandler);
            }
        });
    }

    /**
     * Reads a picture file, decodes it downscaled, compresses it to JPEG and uploads it in the
     * encoded form produced by Base64.encode. On success true it tells the caller and then caches
     * the picture under the user's own photo file name.
     */
    public void changeAvatar(final String picturePath, final ResponseHandler responseHandler) {
        final NetRequester.Request requestCode = NetRequester.Request.UPDATE_PHOTO;
        // Logs the chosen file path at warning level.
        ASLog.defaultWarning(picturePath);
        netTaskExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing or unreadable file throws here and is reported as
                    // REQUEST_EXCEPTION by the outer catch.
                    FileInputStream stream = new FileInputStream(picturePath);

                    BitmapFactory.Options bitmapDecoderOptions = new BitmapFactory.Options();
                    // Only decode the dimensions of the file
                    bitmapDecoderOptions.inJustDecodeBounds = true;
                    // RGB_565 stores two bytes per pixel, which is the bytesPerPixel used in the
                    // size estimate below.
                    bitmapDecoderOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    // With inJustDecodeBounds set, this call fills only outWidth and outHeight and
                    // returns no pixels.
                    BitmapFactory.decodeStream(stream, null, bitmapDecoderOptions);
                    // The stream is only used for the bounds; the full decode below reopens the
                    // file by path.
                    stream.close();

                    int desiredSize = 524288;   // 512 KB
                    int scale = 1;
                    int bytesPerPixel = 2;      // RGB_565 = 16 bits = 2 bytes per pixel
                    int bitmapSizeInPixels = bitmapDecoderOptions.outHeight * bitmapDecoderOptions.outWidth;
                    int bitmapRawSize = bytesPerPixel * bitmapSizeInPixels;

                    // downscale so that the longer side is about 512 pixels
                    if (desiredSize < bitmapRawSize) {
                        // For example, 800 × 600 gives 960,000 bytes, above 524,288, and the wider
                        // side gives round(800 / 512) = 2. A 500 × 500 image gives 500,000 bytes
                        // and keeps scale 1. A 3000 × 4000 image gives round(4000 / 512) = 8.
                        if (bitmapDecoderOptions.outWidth < bitmapDecoderOptions.outHeight) {
                            scale = Math.round((float) bitmapDecoderOptions.outHeight / 512f);
                        } else {
                            scale = Math.round((float) bitmapDecoderOptions.outWidth / 512f);
                        }
                    }
                    // BitmapFactory samples by powers of two, so a scale of 8 yields 375 × 500
                    // from 3000 × 4000. A computed scale of 3 is rounded down to 2.
                    bitmapDecoderOptions.inSampleSize = scale;
                    bitmapDecoderOptions.inJustDecodeBounds = false;

                    // Decoded from the path with the same options, now with inJustDecodeBounds
                    // cleared and the sample size applied.
                    Bitmap imageData = BitmapFactory.decodeFile(picturePath, bitmapDecoderOptions);

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // JPEG quality 60 trades image detail for a smaller upload.
                    imageData.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);

                    // The compressed bytes are encoded with the project's Base64 before sending,
                    // as UPDATE_PHOTO.
                    netRequester.multipartBitmapRequest(
                            requestCode,
                            Base64.encode(outputStream.toByteArray()),
                            new NetResponseHandler() {
                                @Override
                                public void toProcessResponse(int statusCode, JSONObject response) {
                                    try {
                                        // Closing a FileInputStream that is already closed has no
                                        // effect.
                                        stream.close();
                                        if (response.getBoolean("success")) {
                                            responseHandler.toProcessResponse(requestCode, response);
                                            // Cached under user_photo_<id>.jpeg for the signed-in
                                            // user, so getPhotoForUser returns the new picture.
                                            // This happens after the caller has been told.
                                            localStorage.savePhotoInStorage(imageData, "user_photo_" + userManager.getUserId().toString() + ".jpeg");
                                        } else {
                                            // success false leaves the previously cached photo in
                                            // place.
                                            responseHandler.toProcessError(Definitions.RequestError.SERVER_REQUEST_UNSUCCESS, requestCode);
                                        }
                                    } catch (Exception e) {
                                        ASLog.defaultWarning(e);
                                        responseHandler.toProcessError(Definitions.RequestError.PROCESSING_ANSWER, requestCode);
                                    }
                                }

                                @Override
                                public void toProcessResponse(int statusCode, Bitmap response) {
                                    throw new UnsupportedOperationException();
                                }

                                @Override
                                public void toProcessError(int statusCode, String response) {
                                    // An unmapped 413 becomes HTTP_CLIENT_ERROR, and no photo is
                                    // cached.
                                    ASLog.defaultWarning("Fail to get response. StatusCode: " + statusCode);
                                    Definitions.RequestError error;
                                    try {
                                        error = Definitions.RequestError.getErrorByCode(statusCode);
                                    } catch (RuntimeException e) {
                                        if (e.getMessage().equals("unknown type")) {
                                            if (statusCode >= 500 && statusCode < 600) {
                                                error = Definitions.RequestError.HTTP_SERVER_ERROR;
                                            } else if (statusCode >= 400) {
                                                error = Definitions.RequestError.HTTP_CLIENT_ERROR;
                                            } else {
                                                error = Definitions.RequestError.UNKNOWN;
                                            }
                                        } else {
                                            error = Definitions.RequestError.UNKNOWN;
                                        }
                                    }
                                    responseHandler.toProcessError(error, requestCode);
                                }

                                @Override
                                public void toProcessError(Throwable exception) {
                                    ASLog.defaultWarning(exception);
                                    // Network failures of the upload leave the cached photo
                                    // unchanged.
                                    if (exception instanceof SocketTimeoutException || exception instanceof ConnectException) {
                                        responseHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_TIMEOUT, requestCode);
                                    } else if (exception instanceof UnknownHostException) {
                                        responseHandler.toProcessError(Definitions.RequestError.HTTP_CLIENT_NOT_FOUND, requestCode);
                                    } else {
                                        responseHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                                    }
                                }
                            }
                    );
                } catch (Exception e) {
                    // Covers file, decode and compression failures before or during the upload
                    // call, all reported as REQUEST_EXCEPTION.
                    responseHandler.toProcessError(Definitions.RequestError.REQUEST_EXCEPTION, requestCode);
                    ASLog.defaultWarning(e);
                }
            }
        });
    }

    public void shadowAuthorization() {
    }

    /**
     * Treats the presence of a stored login preference as an existing user, whatever its value.
     */
    public boolean isUserAlreadyExist() {
        return localStorage.isExistPreference(Definitions.PREFERENCES_KEY_LOGIN);
    }

    /**
     * Returns the login preference from LocalStorage; nothing in this class stores it during
     * sign-in, only setUserLogin does.
     */
    public String getUserLogin() {
        return localStorage.getStringValueFromUserSetting(Definitions.PREFERENCES_KEY_LOGIN);
    }

    public void setUserLogin(String userLogin) {
        localStorage.putUserSettingsValue(Definitions.PREFERENCES_KEY_LOGIN, userLogin);
    }

    /**
     * Returns the password that springAuthorization or changePassword stored after server
     * acceptance, or whatever setUserPassword last saved.
     */
    public String getUserPassword() {
        return localStorage.getStringValueFromUserSetting(Definitions.PREFERENCES_KEY_PASSWORD);
    }

    /**
     * Written to the preferences after a successful second sign-in step and after a successful
     * password change.
     */
    public void setUserPassword(String userPassword) {
        localStorage.putUserSettingsValue(Definitions.PREFERENCES_KEY_PASSWORD, userPassword);
    }

    /**
     * When the preference has never been written, false is stored first, so the read below always
     * finds a value and the default is false.
     */
    public boolean isNeedToRequestPassword() {
        if (!localStorage.isExistPreference(Definitions.PREFERENCES_KEY_NEED_TO_REQUEST_PASS)) {
            setIsNeedToRequestPassword(false);
        }
        return localStorage.getBoolValueFromUserSetting(Definitions.PREFERENCES_KEY_NEED_TO_REQUEST_PASS);
    }

    public void setIsNeedToRequestPassword(boolean isNeedToRequestPassword) {
        localStorage.putUserSettingsValue(Definitions.PREFERENCES_KEY_NEED_TO_REQUEST_PASS, isNeedToRequestPassword);
    }

    /**
     * Null until updateProfile has loaded a profile, and set to null again by
     * finishApplicationProcess.
     */
    public UserManager getUserManager() {
        return userManager;
    }

    public boolean isNeedToLaunchMapUpdater() {
        return isNeedToLaunchMapUpdater;
    }

    /**
     * Stores the map handler first, so any running updater reports to it from now on. Passing
     * false, or true while no location is known, only records the flag; onLocationChanged acts on
     * a true flag at the next fix. Passing true with a known location launches the updater at once
     * and leaves the flag as it was.
     */
    public void setNeedToLaunchMapUpdater(boolean isNeedToLaunchMapUpdater, ResponseHandler mapUpdateHandler) {
        this.mapUpdateHandler = mapUpdateHandler;
        // userManager is dereferenced here, so this needs a completed sign-in; passing false does
        // not cancel an updater that is already running.
        if (!isNeedToLaunchMapUpdater || userManager.getUserLocation().getCurrentLocation() == null) {
            this.isNeedToLaunchMapUpdater = isNeedToLaunchMapUpdater;
        } else {
            launchMapUpdater(userManager.getCurrentRole() == Definitions.UserRole.NONE);
        }
    }

}
