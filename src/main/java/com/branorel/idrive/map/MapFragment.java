/*
 * Shows a Google map of nearby users and their ride offers, keeps it refreshed through two server
 * callbacks, and sends the user on to trade, timer or dispatcher screens. Views are inflated once
 * when the fragment attaches, the map is set up in onCreate, and each resume, refresh tap or
 * reset-search broadcast calls launchUpdaters. That method registers a state-verifier handler,
 * which may open a timer screen or a deal-cancelled alert, and a map-updater handler, which
 * rebuilds the markers and the sliding offers list. Handler code passes each UI change to
 * runInMainThread, which calls members by name on the UI thread. The two error flags,
 * warningMessage and the per-offer notification map are shared by these handlers.
 */
package com.branorel.idrive.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.timers.TimerForDriverActivity;
import com.branorel.idrive.timers.TimerForPassengerActivity;
import com.branorel.idrive.user.DriverProfile;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the buttons, the drawer, list item taps, marker info-window
 * taps and location changes, so each of these lands in a method of this class.
 */
public class MapFragment extends Fragment implements View.OnClickListener, GoogleMap.OnInfoWindowClickListener,
                                                                  SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener,
                                                                  AdapterView.OnItemClickListener, GoogleMap.OnMyLocationChangeListener {

    /**
     * Keys of the small per-offer maps stored in notificationList: the sound type to play next,
     * whether a sound is due, and the sender role seen on the last map update.
     */
    private static final String KEY_NOTIFICATION_TYPE = "notificationType",
                                          KEY_IS_NEED_NOTIFY  = "isNeedNotify",
                                          KEY_LAST_ROLE       = "lastRole";

    private ApplicationManager appManager;

    private LayoutInflater inflater;

    private MapView mapView;
    private GoogleMap map;

    private ImageButton updateButton, dispatcherButton,
                               offersLever, warningIndicator;
    private ProgressBar mapUdpateIndicator;

    /**
     * isMapUpdating mirrors which of the refresh button and the progress indicator is showing, and
     * setUpdatingStatus compares against it. isCamAlreadyFocused stops the camera from following
     * the user after the first location fix.
     */
    private boolean isMapUpdating, isCamAlreadyFocused = false;

    private ArrayAdapter<JSONObject> offersListAdapter;

    /**
     * One flag per updater callback. The warning indicator is hidden only when both are false, so
     * a success from one updater never hides a warning raised by the other.
     */
    private boolean stateVerifierError = false,
                            mapUpdateError = false;

    /**
     * Shared by both error handlers, so the toast shows whichever error was reported last.
     */
    private String warningMessage;

    private ListView offersListView;
    private SlidingDrawer offerSlider;
    private RelativeLayout rootView;

    /**
     * Keyed by offer id. Entries are only added by processWorkMapData and are only removed all at
     * once by the reset-search broadcast, so notification state for an offer lasts across map
     * refreshes.
     */
    private Map<Integer, Map<String, Object>> notificationList  = new HashMap<Integer, Map<String, Object>>();
    private MediaPlayer notificationPlayer;

    private ProgressDialog progressDialog;

    private BroadcastReceiver resetSearchReceiver;

    @Override
    public void onAttach(Activity activity) {

        // The root view and its children are built here rather than in onCreateView because
        // onCreate already needs mapView, and onCreateView only hands back the view built now.
        super.onAttach(activity);

        appManager = ApplicationManager.getInstance();

        inflater = LayoutInflater.from(activity);

        // Runs first because setListeners, initListView and initDialogs all work on views or the
        // activity that this step prepares.
        findViewsById();
        
        initDialogs();

        setListeners();

        // The receiver registered here is unregistered in onDestroy, so attach and destroy must
        // stay paired.
        initReceiver();
        
        initListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // MapView needs its lifecycle calls forwarded by hand; onCreate must reach it before
        // initMap asks it for a map.
        mapView.onCreate(savedInstanceState);

        initMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returns the layout inflated in onAttach; no new view is inflated here, so the same
        // rootView is shown each time.
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        mapView.onResume();
        
        // Each resume starts a fresh state check and map update, so the data is current after the
        // user comes back from another screen.
        launchUpdaters();
    }

    @Override
    public void onPause() {

        super.onPause();

        mapView.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Releases the map and the last notification sound player before the broadcast receiver is
        // removed.
        mapView.onDestroy();

        if (notificationPlayer != null)
            notificationPlayer.release();

        getActivity().unregisterReceiver(resetSearchReceiver);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

        mapView.onLowMemory();
    }

    /**
     * Builds the list of priced offers shown in the sliding drawer. Rows are filled only from
     * offer JSON added by addOffer, so each item has a price and a markerId.
     */
    private void initListView() {
    
        offersListAdapter = new ArrayAdapter<JSONObject>(getActivity(), R.layout.item_listview_offers, new ArrayList<JSONObject>()) {

            public class ViewHolder {

                protected TextView offerTitle,
                                           tripPrice;
                protected ImageView favoriteView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder viewHolder;
                View itemView;

                // Standard view-holder reuse: a new row is inflated and its child views cached in
                // a tag; a recycled row gets its holder back from that tag.
                if (convertView == null) {

                    itemView = ((LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)))
                            .inflate(R.layout.item_listview_offers, parent, false);

                    viewHolder = new ViewHolder();
                    viewHolder.offerTitle = (TextView) itemView.findViewById(R.id.titleView);
                    viewHolder.tripPrice = (TextView) itemView.findViewById(R.id.subtitleView);
                    viewHolder.favoriteView = (ImageView) itemView.findViewById(R.id.favoriteIcon);
                    itemView.setTag(viewHolder);

                } else {

                    itemView = convertView;
                    viewHolder = (ViewHolder) itemView.getTag();
                }

                try {

                    JSONObject senderUser = getItem(position);

                    // The sender field gives the role of whoever made the last offer, which
                    // decides below whose offer the price is.
                    Definitions.UserRole senderUserRole = Definitions.UserRole.getRoleByValue(senderUser.getInt("sender"));

                    Integer price = senderUser.has("price") ? senderUser.getInt("price") : null;
                    viewHolder.tripPrice.setText(price.toString());

                    // Missing favorite or free fields count as false; any positive number counts
                    // as true.
                    Boolean favoriteUser = senderUser.has("favorite") ? senderUser.getInt("favorite") > 0 : false;

                    if (favoriteUser)
                        viewHolder.favoriteView.setVisibility(View.VISIBLE);
                    else
                        viewHolder.favoriteView.setVisibility(View.GONE);

                    Boolean free = senderUser.has("free") ? senderUser.getInt("free") > 0 : false;

                    // A free request with price 0 shows the free-ride text and hides the price; a
                    // free request with a non-zero price falls through to the normal price
                    // display.
                    if (free && price.intValue() == 0) {

                        viewHolder.offerTitle.setText(getResources().getString(R.string.request_ride_free));
                        viewHolder.offerTitle.setTextColor(getResources().getColor(R.color.custom_blue));
                        viewHolder.tripPrice.setVisibility(View.GONE);

                    } else {

                        viewHolder.tripPrice.setVisibility(View.VISIBLE);

                        // If the sender's role differs from the current user's role the price was
                        // offered to this user and is shown green; if it matches, this user made
                        // the offer and it is shown red.
                        if (appManager.getUserManager().getCurrentRole() != senderUserRole) {

                            viewHolder.offerTitle.setText(getResources().getString(R.string.cost_offered_to_you_title));
                            viewHolder.offerTitle.setTextColor(getResources().getColor(R.color.deep_green));
                            viewHolder.tripPrice.setTextColor(getResources().getColor(R.color.deep_green));

                        } else {

                            viewHolder.offerTitle.setText(getResources().getString(R.string.you_offered_price_title));
                            viewHolder.offerTitle.setTextColor(getResources().getColor(R.color.deep_red));
                            viewHolder.tripPrice.setTextColor(getResources().getColor(R.color.deep_red));
                        }
                    }
                    
                } catch (Exception exception) {

                    // Any JSON or lookup failure is only logged and the row is returned as filled
                    // so far.
                    ASLog.defaultWarning(exception);
                }

                return itemView;
            }
        };

        offersListView.setAdapter(offersListAdapter);
        offersListView.setOnItemClickListener(this);
    }

    private void initReceiver() {

        resetSearchReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Clearing the notification state makes every offer seen after the reset count as
                // new again, so its sound can play again.
                notificationList.clear();

                launchUpdaters();
            }
        };

        IntentFilter broadcastFilter = new IntentFilter(Definitions.ACTION_RESET_SEARCH);
        getActivity().registerReceiver(resetSearchReceiver, broadcastFilter);
    }

    private void findViewsById() {

        // getView is still null during onAttach, so the layout is inflated without a real parent
        // and not attached to one.
        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_map, (ViewGroup) getView(), false);

        mapView = (MapView) rootView.findViewById(R.id.map);

        updateButton = (ImageButton) rootView.findViewById(R.id.updateButton);
        dispatcherButton = (ImageButton) rootView.findViewById(R.id.dispatcherButton);
        offersLever = (ImageButton) rootView.findViewById(R.id.offersListLever);
        warningIndicator = (ImageButton) rootView.findViewById(R.id.warningIndicator);

        mapUdpateIndicator = (ProgressBar) rootView.findViewById(R.id.updateIndicator);

        offersListView = (ListView) rootView.findViewById(R.id.offersList);
        offerSlider = (SlidingDrawer) rootView.findViewById(R.id.offersSlider);
    }

    private void setListeners() {

        updateButton.setOnClickListener(this);
        dispatcherButton.setOnClickListener(this);
        warningIndicator.setOnClickListener(this);

        offerSlider.setOnDrawerOpenListener(this);
        offerSlider.setOnDrawerCloseListener(this);
    }

    /**
     * Initializes the maps library and, only when Play services report SUCCESS, takes the map and
     * sets up its look, gestures and listeners. On any other result map stays null, which
     * onMyLocationChange checks for.
     */
    private void initMap() {

        try {

            MapsInitializer.initialize(getActivity());

            int connectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

            switch (connectionResult)
            {

                 case ConnectionResult.SUCCESS:

                     map = mapView.getMap();

                    updateButton.setColorFilter(getResources().getColor(R.color.google_map_button_icon_color));
                    dispatcherButton.setColorFilter(getResources().getColor(R.color.google_map_button_icon_color));

                    // Rotation and tilt gestures are turned off and the compass is hidden, so the
                    // map stays north-up and flat; scroll, zoom and the my-location button stay
                    // on.
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    map.setMyLocationEnabled(true);

                    UiSettings mapSettings = map.getUiSettings();

                    mapSettings.setCompassEnabled(false);
                    mapSettings.setRotateGesturesEnabled(false);
                    mapSettings.setTiltGesturesEnabled(false);
                    mapSettings.setScrollGesturesEnabled(true);
                    mapSettings.setMyLocationButtonEnabled(true);
                    mapSettings.setZoomControlsEnabled(true);
                    mapSettings.setZoomGesturesEnabled(true);

                    map.setOnInfoWindowClickListener(this);
                    map.setOnMyLocationChangeListener(this);

                    break;

                // An outdated Play services install gets an alert that offers to open its store
                // page.
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:

                    showGooglePlayServicesRequirement(getString(R.string.google_play_services_need_update));
                    break;

                // Any other availability code is only logged, leaving the map unset.
                default:

                    ASLog.defaultWarning("Unexpected result: "+connectionResult);
                    break;
            }

        } catch (Exception exception) {

            ASLog.defaultWarning(exception);

            // Only the not-available exception leads to an alert; other failures are only logged.
            if (exception instanceof GooglePlayServicesNotAvailableException)
                showGooglePlayServicesRequirement(getString(R.string.google_play_services_requirement));
        }
    }

    /**
     * One progress dialog is reused by every request; it cannot be dismissed by the user, so each
     * request path must close it.
     */
    private void initDialogs() {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getResources().getString(R.string.wait));
        progressDialog.setCancelable(false);
    }

    public void onMyLocationChange(Location location) {

        // Acts only on the first fix after the map exists: the camera moves to that point at zoom
        // level 11 and the flag stops later fixes from moving it again.
        if (!isCamAlreadyFocused && map != null) {

            LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 11));
            isCamAlreadyFocused = true;
        }
    }

    public void onItemClick(AdapterView<?> adapter, View itemView, int itemPosition, long itemId) {

        // The list position maps straight to the adapter item, which is the offer JSON stored by
        // addOffer.
        JSONObject selectedOffer = offersListAdapter.getItem(itemPosition);
        showOfferDetails(selectedOffer);
    }

    public void onInfoWindowClick(Marker sender) {

        // Finds the offer whose markerId, saved in addOffer, equals the tapped marker's id. A
        // marker with no matching offer in the list reaches the RuntimeException, which the catch
        // only logs.
        if (!offersListAdapter.isEmpty()) {

            try {

                for (int i = 0; i < offersListAdapter.getCount(); i++) {

                    JSONObject someOffer = offersListAdapter.getItem(i);

                    if (someOffer.getString("markerId").equals(sender.getId())) {

                        showOfferDetails(someOffer);
                        return;
                    }
                }

                throw new RuntimeException("Nonexistent Offer");

            } catch (Exception exception) {

                ASLog.defaultWarning(exception);
            }
        }
    }

    @Override
    public void onClick(View sender) {

        // Buttons are told apart by view id; dispatcherButton opens the dispatcher list,
        // updateButton starts a refresh, and warningIndicator shows the last stored error text.
        switch (sender.getId()) {

            case R.id.dispatcherButton:
                
                Intent toTaxiServiceList = new Intent(getActivity(), DispatcherListActivity.class);
                startActivity(toTaxiServiceList);
                break;

            case R.id.updateButton:
                
                launchUpdaters();
                break;

            case R.id.warningIndicator:
                
                // Shows warningMessage, the text set by whichever updater reported an error last.
                Toast toast = Toast.makeText(getActivity(), warningMessage, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDrawerOpened() {

        // The lever arrow points down while the drawer is open and up while it is closed.
        offersLever.setImageResource(R.drawable.arrow_down6);
    }

    @Override
    public void onDrawerClosed() {

        offersLever.setImageResource(R.drawable.arrow_up6);
    }

    /**
     * Declared with boxed Boolean parameters so that runInMainThread, which looks methods up by
     * argument classes, can find it when passed false and true.
     */
    public void setUpdatingStatus(Boolean shown, Boolean animate) {

        // Does nothing if the requested state is already shown, so repeated calls do not restart
        // the animations.
        if (isMapUpdating != shown) {

            // Assigns and tests in one step. With shown true the refresh button fades out and the
            // spinner fades in; with false the two swap back.
            if ((isMapUpdating = shown)) {

                if (animate) {

                    updateButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                    mapUdpateIndicator.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                }

                updateButton.setVisibility(View.GONE);
                mapUdpateIndicator.setVisibility(View.VISIBLE);

            } else {

                if (animate) {

                    updateButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                    mapUdpateIndicator.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                }

                updateButton.setVisibility(View.VISIBLE);
                mapUdpateIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the progress dialog, asks the server for the full offer by its id, then opens the
     * passenger or driver trade screen with the details as intent extras. On error the alert path
     * closes the dialog.
     */
    private void showOfferDetails(final JSONObject selectedOffer) {

        showProgressDialog(getString(R.string.sending_data));

        try {

            appManager.getOfferDetails(selectedOffer.getInt("id"), new ResponseHandler() {

                @Override
                public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) throws JSONException {

                    ASLog.defaultDebug(response.toString(4));
                    JSONObject requestData = response.getJSONObject("request");

                    // The current role, not the offer's sender, decides which trade screen opens
                    // and which parts of the response are read.
                    switch (appManager.getUserManager().getCurrentRole()) {

                        case PASSENGER:

                            JSONObject carData = response.getJSONObject("car");

                            Intent toPassengerTrade = new Intent(getActivity(), PassengerTradeActivity.class);
                            DriverProfile.DriverType type = DriverProfile.DriverType.getStatusByCode(carData.getInt("status"));
                            // Only a company car adds a taxiCabCompanyId extra; private and
                            // undefined drivers add nothing, and other types are logged and left
                            // out.
                            switch (type) {

                                case UNDEFINDED: case PRIVATE:
                                    break;

                                case COMPANY:
                                    toPassengerTrade.putExtra("taxiCabCompanyId", carData.getInt("taxifleetid"));
                                    break;

                                default:
                                    ASLog.defaultWarning("Unexpected driver type: " + type.toString());
                            }

                            toPassengerTrade.putExtra("model", carData.getString("model"));
                            toPassengerTrade.putExtra("number", carData.getString("number"));
                            toPassengerTrade.putExtra("color", carData.getString("color"));
                            toPassengerTrade.putExtra("year", carData.getInt("year"));
                            toPassengerTrade.putExtra("capacity", carData.getInt("capacity"));
                            toPassengerTrade.putExtra("price", response.getInt("price"));
                            toPassengerTrade.putExtra("timer", response.getInt("timer"));
                            toPassengerTrade.putExtra("userid", response.getInt("userid"));
                            toPassengerTrade.putExtra("paidtype", requestData.getInt("paidtype"));
                            // The status and sender come from the list entry the user tapped, not
                            // from the detail response.
                            toPassengerTrade.putExtra("orderStatus", selectedOffer.getInt("status"));
                            toPassengerTrade.putExtra("currentSender", selectedOffer.getInt("sender"));
                            startActivity(toPassengerTrade);
                            break;

                        case DRIVER:

                            Intent toDriverTrade = new Intent(getActivity(), DriverTradeActivity.class);
                            toDriverTrade.putExtra("to", requestData.getString("to"));
                            toDriverTrade.putExtra("from", requestData.getString("from"));
                            toDriverTrade.putExtra("price", response.getInt("price"));
                            toDriverTrade.putExtra("interval", response.getInt("timer"));
                            toDriverTrade.putExtra("count", requestData.getInt("count"));
                            toDriverTrade.putExtra("paidtype", requestData.getInt("paidtype"));
                            toDriverTrade.putExtra("userid", response.getInt("userid"));
                            toDriverTrade.putExtra("orderStatus", selectedOffer.getInt("status"));
                            toDriverTrade.putExtra("currentSender", selectedOffer.getInt("sender"));
                            startActivity(toDriverTrade);
                            break;

                        default:
                            // A role other than passenger or driver throws, so neither trade
                            // screen opens.
                            throw new RuntimeException("Unexpected user role: " + appManager.getUserManager().getCurrentRole().toString());
                    }

                    // The dialog is closed only after the trade screen is started; called by name
                    // on the dialog object, so the public method lookup is used.
                    runInMainThread(progressDialog, false, "dismiss");
                }

                @Override
                public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {

                    // Each request error maps to one user message; errors without their own case
                    // fall to the unknown-error text.
                    String errorMessage = "";

                    switch (errorCode) {

                        case HTTP_CLIENT_NOT_FOUND: errorMessage += getString(R.string.http_not_found);
                            break;

                        case HTTP_CLIENT_TIMEOUT: errorMessage += getString(R.string.http_timeout);
                            break;

                        case HTTP_SERVER_ERROR: errorMessage += getString(R.string.http_server_error);
                            break;

                        case HTTP_CLIENT_ERROR: case REQUEST_EXCEPTION: errorMessage += getString(R.string.http_client_error);
                            break;

                        case SERVER_REQUEST_UNSUCCESS: case SERVER_AUTHORIZATION_REGISTRATION_ERROR: errorMessage += getString(R.string.unsuccess_response);
                            break;

                        case PROCESSING_ANSWER: errorMessage += getString(R.string.error_json_parse);
                            break;

                        default: errorMessage += getString(R.string.error_unknown);
                            break;
                    }

                    // showAlertWithMessage also closes the progress dialog if it is still showing.
                    runInMainThread(MapFragment.this, true, "showAlertWithMessage", errorMessage);
                }
            });

        } catch (Exception exception) {

            ASLog.defaultWarning(exception);
        }
    }

    /**
     * Shows the spinner, then sets up two server callbacks whose results may arrive in any order.
     * Both touch the shared warning flags and text, and only the map updater sets the spinner back
     * to the refresh button.
     */
    private void launchUpdaters() {

        setUpdatingStatus(true, true);

        appManager.launchStateVerifier(new ResponseHandler() {

            @Override
            public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) {

                try {

                    stateVerifierError = false;

                    // Hides the warning only if the map updater has no error of its own and the
                    // warning is not already hidden.
                    if (!mapUpdateError && warningIndicator.getVisibility() != View.GONE)
                        runInMainThread(MapFragment.this, true, "toggleViewVisibleWithAnimation", warningIndicator);

                    // A positive initDeal means the user is already in a deal. Status 4 leads to
                    // the deal-cancelled alert; any other status switches the role to the one sent
                    // by the server and opens the timer screen for that deal.
                    if (response.getInt("initDeal") > 0) {

                        if (response.has("status") && response.getInt("status") == 4)
                            runInMainThread(MapFragment.this, true, "showCancelDealNotification", response.getInt("dealId"));

                        else {

                            // The role must be set before pushTimerActivity, which picks the timer
                            // screen from the current role.
                            appManager.getUserManager().setCurrentRole(Definitions.UserRole.getRoleByValue(response.getInt("userRole")));
                            pushTimerActivity(response.getInt("dealId"));
                        }
                    }

                } catch (Exception exception) {

                    // A malformed answer counts as a processing error and shows the warning
                    // indicator.
                    reportAnError(Definitions.RequestError.PROCESSING_ANSWER);

                    ASLog.defaultWarning(exception);
                }
            }

            @Override
            public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {

                reportAnError(errorCode);
            }

            // Sets this updater's error flag, stores the message for the warning toast, and shows
            // the indicator if it is not already visible.
            private void reportAnError(Definitions.RequestError errorCode) {

                stateVerifierError = true;

                switch (errorCode) {

                    case HTTP_CLIENT_NOT_FOUND: warningMessage = getString(R.string.http_not_found);
                        break;

                    case HTTP_CLIENT_TIMEOUT: warningMessage = getString(R.string.http_timeout);
                        break;

                    case HTTP_SERVER_ERROR: warningMessage = getString(R.string.http_server_error);
                        break;

                    case HTTP_CLIENT_ERROR: case REQUEST_EXCEPTION: warningMessage = getString(R.string.http_client_error);
                        break;

                    case SERVER_REQUEST_UNSUCCESS: case SERVER_AUTHORIZATION_REGISTRATION_ERROR: warningMessage = getString(R.string.unsuccess_response);
                        break;

                    case PROCESSING_ANSWER: warningMessage = getString(R.string.error_json_parse);
                        break;

                    default: warningMessage = getString(R.string.error_unknown);
                        break;
                }

                if (warningIndicator.getVisibility() != View.VISIBLE)
                    runInMainThread(MapFragment.this, true, "toggleViewVisibleWithAnimation", warningIndicator);
            }

            // Picks the timer screen for the current role and passes the deal id as offerId. Roles
            // other than passenger and driver throw.
            private void pushTimerActivity(Integer tripId) throws JSONException {

                Class<? extends Activity> timerActivityClass;

                switch (appManager.getUserManager().getCurrentRole()) {

                    case PASSENGER: timerActivityClass = TimerForPassengerActivity.class;
                        break;

                    case DRIVER: timerActivityClass = TimerForDriverActivity.class;
                        break;

                    default: throw new RuntimeException("Unexpected role");
                }

                Intent toTimerActivity = new Intent(getActivity(), timerActivityClass);
                toTimerActivity.putExtra("offerId", tripId);
                // Calls the fragment's public startActivity by name, so the public lookup flag is
                // used.
                runInMainThread(MapFragment.this, false, "startActivity", toTimerActivity);
            }
        });

        // The handler given here runs when the map data arrives; its success and error paths both
        // put the spinner back to the refresh button.
        appManager.setNeedToLaunchMapUpdater(true, new ResponseHandler() {

            @Override
            public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) {

                mapUpdateError = false;

                // Checked so the spinner is switched off only while it is showing.
                if (isMapUpdating)
                    runInMainThread(MapFragment.this, true, "setUpdatingStatus", false, true);

                // Hides the warning only if the state verifier has no error and the warning is not
                // already hidden.
                if (!stateVerifierError && warningIndicator.getVisibility() != View.GONE)
                    runInMainThread(MapFragment.this, true, "toggleViewVisibleWithAnimation", warningIndicator);

                try {

                    ASLog.loggingDebug(ASLog.LOG_TAG_3, response.toString(4));

                    // Queued before any addOffer or addMarker call, so the old markers and list
                    // entries are gone before the new ones are added, since calls reach the UI
                    // thread in the order issued.
                    runInMainThread(MapFragment.this, true, "clearOffersData");

                    JSONArray userList = response.getJSONArray("users");

                    // Role NONE shows a plain demo map of users; any other role shows real offers
                    // with prices and notifications.
                    if (appManager.getUserManager().getCurrentRole() == Definitions.UserRole.NONE) {

                        processDemoMapData(userList);

                    } else {

                        processWorkMapData(userList);
                    }

                } catch (Exception exception) {

                    ASLog.defaultWarning(exception);
                    reportAnError(Definitions.RequestError.PROCESSING_ANSWER);
                }
            }

            @Override
            public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {

                if (isMapUpdating)
                    runInMainThread(MapFragment.this, true, "setUpdatingStatus", false, true);

                reportAnError(errorCode);
            }

            // Same message mapping as the state verifier's handler, but it sets the map updater's
            // own error flag.
            private void reportAnError(Definitions.RequestError errorCode) {

                mapUpdateError = true;

                switch (errorCode) {

                    case HTTP_CLIENT_NOT_FOUND: warningMessage = getString(R.string.http_not_found);
                        break;

                    case HTTP_CLIENT_TIMEOUT: warningMessage = getString(R.string.http_timeout);
                        break;

                    case HTTP_SERVER_ERROR: warningMessage = getString(R.string.http_server_error);
                        break;

                    case HTTP_CLIENT_ERROR: case REQUEST_EXCEPTION: warningMessage = getString(R.string.http_client_error);
                        break;

                    case SERVER_REQUEST_UNSUCCESS: case SERVER_AUTHORIZATION_REGISTRATION_ERROR: warningMessage = getString(R.string.unsuccess_response);
                        break;

                    case PROCESSING_ANSWER: warningMessage = getString(R.string.error_json_parse);
                        break;

                    default: warningMessage = getString(R.string.error_unknown);
                        break;
                }

                if (warningIndicator.getVisibility() != View.VISIBLE)
                    runInMainThread(MapFragment.this, true, "toggleViewVisibleWithAnimation", warningIndicator);
            }

            // Turns each offer into a marker with a title, price text and an icon chosen by role,
            // status and favorite flag, and queues it for addOffer. Sounds are queued up in
            // notificationList, then at most one is played.
            private void processWorkMapData(JSONArray offersListData) throws JSONException {

                Definitions.UserRole myRole = appManager.getUserManager().getCurrentRole();

                for (int i = 0; i < offersListData.length(); i++) {

                    JSONObject offerData = offersListData.getJSONObject(i);

                    Integer offerId = offerData.getInt("id");
                    Map<String, Object> notifyEntity;

                    // A new offer gets an entry set to the first-offer sound, with no sound yet
                    // due.
                    if (!notificationList.containsKey(offerId)) {

                        notifyEntity = new HashMap<String, Object>();
                        notifyEntity.put(KEY_NOTIFICATION_TYPE, NotificationType.INITIAL_OFFER);
                        notifyEntity.put(KEY_IS_NEED_NOTIFY, false);

                        notificationList.put(offerId, notifyEntity);

                    } else
                        notifyEntity = notificationList.get(offerId);

                    LatLng userPosition = new LatLng(offerData.getDouble("Lat"), offerData.getDouble("Lng"));

                    Definitions.UserRole userRole = Definitions.UserRole.getRoleByValue(offerData.getInt("sender"));
                    // A missing price counts as 0.0; prices are shown as whole numbers through
                    // intValue.
                    Double price = offerData.has("price") ? offerData.getDouble("price") : 0.0;
                    int userStatus = offerData.getInt("status");
                    boolean isFavoriteUser = offerData.has("favorite") ? offerData.getInt("favorite") > 0 : false;
                    boolean isFreeloader = offerData.has("free") ? offerData.getInt("free") > 0 : false;

                    StringBuffer iconName = new StringBuffer();
                    String title,
                                subTitle;

                    // A passenger sees drivers, with a company or private icon; any other role
                    // sees passengers, with a freebie or passenger icon.
                    if (myRole == Definitions.UserRole.PASSENGER) {

                        // Unknown driver types are logged and leave the icon name empty at this
                        // stage.
                        DriverProfile.DriverType type = DriverProfile.DriverType.getStatusByCode(offerData.getInt("taxistatus"));

                        switch (type) {

                            case UNDEFINDED: case PRIVATE: iconName.append("driver_marker");
                                break;

                            case COMPANY: iconName.append("marker_company_driver");
                                break;

                            default:
                                ASLog.defaultWarning("Unexpected driver type: " + type.toString());
                        }

                        title = getResources().getString(R.string.driver);

                        if (myRole != userRole) {

                            // Status 0 with a driver as sender means the driver has not answered
                            // yet, so no price is shown and no sound is due.
                            if (userStatus == 0)
                                subTitle = getResources().getString(R.string.not_yet_responded);
                            else {

                                subTitle = getResources().getString(R.string.cost_offered_to_you, price.intValue());

                                // A sound is due only when the other side made the last offer and
                                // the previous update's sender role differs. On an offer's first
                                // sighting the stored role is null, so a priced offer from the
                                // other side plays at once.
                                if (notifyEntity.get(KEY_LAST_ROLE) != userRole)
                                    notifyEntity.put(KEY_IS_NEED_NOTIFY, true);
                            }

                        } else
                            subTitle = getResources().getString(R.string.you_offered_price, price.intValue());

                    } else {

                        title = getResources().getString(R.string.passenger);

                        // A free request counts as a freebie only when its price is exactly 0;
                        // otherwise it is shown as a normal priced request.
                        if (isFreeloader && price.doubleValue() == 0.0) {

                            iconName.append("freebie");
                            subTitle = getResources().getString(R.string.request_ride_free);

                        } else {

                            iconName.append("pass_marker");

                            if (myRole != userRole) {

                                subTitle = getResources().getString(R.string.cost_offered_to_you, price.intValue());

                                if (notifyEntity.get(KEY_LAST_ROLE) != userRole)
                                    notifyEntity.put(KEY_IS_NEED_NOTIFY, true);

                            } else {

                                subTitle = getResources().getString(R.string.you_offered_price, price.intValue());
                            }
                        }
                    }

                    // Recorded after the checks above so the next update compares against this
                    // update's sender.
                    notifyEntity.put(KEY_LAST_ROLE, userRole);

                    // Status 1 adds a suffix: "_q" when this user made the last offer, "_a" when
                    // the other side did. For example a driver seeing a favorite passenger whose
                    // offer has status 1 gets "pass_marker_a_s".
                    if (userStatus == 1) {

                        if (myRole == userRole)
                            iconName.append("_q");
                        else
                            iconName.append("_a");
                    }

                    if (isFavoriteUser)
                        iconName.append("_s");

                    // The built name is looked up as a drawable in the app package, so every name
                    // that can be built must exist as a drawable.
                    BitmapDescriptor pinIcon = BitmapDescriptorFactory.fromResource(getResources().getIdentifier(iconName.toString(), "drawable", getActivity().getPackageName()));
                    MarkerOptions markerOptions = new MarkerOptions().position(userPosition).title(title).snippet(subTitle).icon(pinIcon);

                    // addOffer runs on the UI thread and adds the marker, and also adds the offer
                    // to the list if it has a price.
                    runInMainThread(MapFragment.this, true, "addOffer", offerData, markerOptions);
                }

                // Queued after all addOffer calls, so the broadcast count includes every offer
                // added in this pass.
                runInMainThread(MapFragment.this, true, "sendNewOffersCountNotice");
                notifyIfNeed();
            }

            // Demo mode: each user gets the same generic marker titled by role, with no list entry
            // and no notifications.
            private void processDemoMapData(JSONArray userList) throws JSONException {

                for (int i = 0; i < userList.length(); i++) {

                    JSONObject user = userList.getJSONObject(i);

                    LatLng someUserPosition = new LatLng(user.getDouble("Lat"), user.getDouble("Lng"));
                    Definitions.UserRole someUserRole = Definitions.UserRole.getRoleByValue(user.getInt("role"));
                    // Roles other than passenger and driver leave the title null.
                    String title = null;

                    switch (someUserRole) {

                        case PASSENGER: title = getResources().getString(R.string.passenger);
                            break;

                        case DRIVER: title = getResources().getString(R.string.driver);
                            break;

                        default: break;
                    }

                    BitmapDescriptor pinIcon = BitmapDescriptorFactory.fromResource(R.drawable.common_marker);
                    MarkerOptions markerOptions = new MarkerOptions().position(someUserPosition).title(title).icon(pinIcon);

                    // Called directly on the GoogleMap by name, so the public method lookup is
                    // used and no marker id is kept.
                    runInMainThread(map, false, "addMarker", markerOptions);
                }
            }
        });
    }

    /**
     * Tells the server the user has seen the cancelled deal; on success the progress dialog closes
     * and a fresh state check and map update run.
     */
    private void confirmCancellationDeal(final Integer tripId) {

        showProgressDialog(getString(R.string.sending_data));

        appManager.confirmCancellationDeal(tripId, new ResponseHandler() {

            @Override
            public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) {

                runInMainThread(progressDialog, false, "dismiss");
                runInMainThread(MapFragment.this, true, "launchUpdaters");
            }

            @Override
            public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {

                String errorMessage = "";

                switch (errorCode) {

                    case HTTP_CLIENT_NOT_FOUND: errorMessage += getString(R.string.http_not_found);
                        break;

                    case HTTP_CLIENT_TIMEOUT: errorMessage += getString(R.string.http_timeout);
                        break;

                    case HTTP_SERVER_ERROR: errorMessage += getString(R.string.http_server_error);
                        break;

                    case HTTP_CLIENT_ERROR: case REQUEST_EXCEPTION: errorMessage += getString(R.string.http_client_error);
                        break;

                    case SERVER_REQUEST_UNSUCCESS: case SERVER_AUTHORIZATION_REGISTRATION_ERROR: errorMessage += getString(R.string.unsuccess_response);
                        break;

                    case PROCESSING_ANSWER: errorMessage += getString(R.string.error_json_parse);
                        break;

                    default: errorMessage += getString(R.string.error_unknown);
                        break;
                }

                runInMainThread(MapFragment.this, true, "showAlertWithMessage", errorMessage);
            }
        });
    }

    /**
     * Must run on the UI thread since it changes the map and the adapter. Every offer gets a
     * marker, but only offers with a price are put in the list, tagged with their marker's id so
     * info-window taps can find them.
     */
    private void addOffer(JSONObject offerData, MarkerOptions markerOptions) throws JSONException {

        String markerId = map.addMarker(markerOptions).getId();

        if (offerData.has("price")) {

            offerData.put("markerId", markerId);
            offersListAdapter.add(offerData);
        }

        ASLog.defaultDebug(offerData.toString(4));
    }

    /**
     * Plays the sound of the first flagged entry found, then sets that offer to the follow-up
     * sound and clears its flag. The break means at most one sound per update; other flagged
     * offers wait for a later pass, in HashMap order.
     */
    private void notifyIfNeed() {

        for (Map.Entry<Integer, Map<String, Object>> someEntry : notificationList.entrySet())
            if ((Boolean) someEntry.getValue().get(KEY_IS_NEED_NOTIFY)) {

                try {

                    NotificationType type = (NotificationType) someEntry.getValue().get(KEY_NOTIFICATION_TYPE);
                    // The previous sound's player is released before it is replaced; onDestroy
                    // releases the most recent one.
                    if (notificationPlayer != null)
                        notificationPlayer.release();
                    // The sound is picked from the entry's type: the first sound for an offer is
                    // the initial one and later ones use the dialog sound.
                    notificationPlayer = MediaPlayer.create(getActivity(), type.getSoundResourceId());
                    notificationPlayer.start();

                } catch (Exception exception) {

                    ASLog.defaultWarning(exception);
                }

                someEntry.getValue().put(KEY_NOTIFICATION_TYPE, NotificationType.DIALOG_OFFER);
                someEntry.getValue().put(KEY_IS_NEED_NOTIFY, false);

                break;
            }
    }

    private void showAlertWithMessage(String message) {

        // Closes any open progress dialog first so the alert is not hidden behind it, which lets
        // request error paths rely on this call to end the wait.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        CharSequence alertTitle = getResources().getString(R.string.attention),
                             alertButtonTitle = getResources().getString(R.string.ok);

        new AlertDialog.Builder(getActivity())
        .setTitle(alertTitle)
        .setMessage(message)
        .setPositiveButton(alertButtonTitle, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Non-cancelable yes/no alert; yes opens the Play services store page and no closes it.
     */
    private void showGooglePlayServicesRequirement(String message) {

        AlertDialog.Builder googlePlayServicesAlertBuilder = new AlertDialog.Builder(getActivity());

        googlePlayServicesAlertBuilder.setTitle(R.string.attention_title);
        googlePlayServicesAlertBuilder.setMessage(message);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which)
                {

                case DialogInterface.BUTTON_POSITIVE:

                    try {

                        // Tries the store app's market scheme first.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));

                    } catch (ActivityNotFoundException activityNotFound) {

                        // Falls back to the web store page when no app handles the market scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
                    }

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    
                    dialog.dismiss();
                    break;

                default:
                        
                    ASLog.defaultWarning("Unexpected key id");
                    break;
                }
            }
        };

        googlePlayServicesAlertBuilder.setPositiveButton(R.string.yes, onClickListener);
        googlePlayServicesAlertBuilder.setNegativeButton(R.string.no, onClickListener);

        googlePlayServicesAlertBuilder.setCancelable(false);
        googlePlayServicesAlertBuilder.create().show();
    }

    /**
     * Tells the user the deal was cancelled. The alert has only an OK button and cannot be
     * dismissed otherwise, so the user must confirm, which sends the cancellation acknowledgement.
     */
    private void showCancelDealNotification(final Integer tripId) {

        AlertDialog.Builder cancelDealAlertBuilder = new AlertDialog.Builder(getActivity());

        cancelDealAlertBuilder.setTitle(R.string.attention_title);
        cancelDealAlertBuilder.setMessage(R.string.the_deal_was_canceled);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        
                        dialog.dismiss();
                        confirmCancellationDeal(tripId);
                        break;

                    default:

                        ASLog.defaultWarning("Unexpected key id");
                        break;
                }
            }
        };

        cancelDealAlertBuilder.setPositiveButton(R.string.ok, onClickListener);

        cancelDealAlertBuilder.setCancelable(false);
        cancelDealAlertBuilder.create().show();
    }

    /**
     * Fades the view in if it is gone and out otherwise, so an invisible view is also sent to
     * gone. Callers check its state first, so each call acts as an explicit show or hide.
     */
    private void toggleViewVisibleWithAnimation(ImageButton view) {

        if (view.getVisibility() == View.GONE) {

            view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            view.setVisibility(View.VISIBLE);

        } else {

            view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            view.setVisibility(View.GONE);
        }
    }

    private void clearOffersData() {

        // Removes every marker, including demo markers that are not in the list, together with all
        // list entries.
        map.clear();

        offersListAdapter.clear();
    }

    /**
     * Broadcasts how many priced offers are in the list so other screens can show the count.
     */
    private void sendNewOffersCountNotice() {

        Intent intent = new Intent(Definitions.ACTION_UPDATE_OFFERS_COUNT);
        intent.putExtra(Definitions.KEY_OFFERS_COUNT, offersListAdapter.getCount());

        getActivity().sendBroadcast(intent);
    }

    private void showProgressDialog(String progressMessage) {

        progressDialog.setMessage(progressMessage);

        // Only the message changes when the dialog is already showing, so back-to-back requests
        // share one dialog.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    // Invokes the named method on the UI thread via reflection; parameter types are taken from the runtime classes of the arguments.
    @SuppressWarnings("rawtypes")
    private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {
        
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Method someMethod;

                try {

                    // Uses the arguments' exact runtime classes, so a target must declare boxed or
                    // exact types such as Boolean, Integer or ImageButton; a primitive parameter
                    // is never matched, and a null argument throws here and is logged.
                    Class[] parameterTypes = new Class[parameters.length];

                    for (int i = 0; i < parameters.length; i++)
                        parameterTypes[i] = parameters[i].getClass();

                    // getDeclaredMethod finds private methods declared on the invoker's own class;
                    // getMethod finds public ones, including inherited ones such as startActivity
                    // on the fragment or dismiss on the dialog.
                    if (isPrivateMethod)
                        someMethod = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
                    else
                        someMethod = invoker.getClass().getMethod(methodName, parameterTypes);

                    // Needed for private targets; otherwise invoke would fail with an access
                    // error. Failures, including exceptions thrown by the target, are only logged.
                    someMethod.setAccessible(true);
                    someMethod.invoke(invoker, parameters);

                } catch (Exception exception) {

                    exception.printStackTrace();
                    ASLog.defaultWarning(exception);
                }
            }
        });
    }

    /**
     * Sound types for offer notifications: an offer starts as INITIAL_OFFER and after its first
     * sound is set to DIALOG_OFFER for all later ones.
     */
    private enum NotificationType {

        INITIAL_OFFER(R.raw.initial_notif_sound),
        DIALOG_OFFER(R.raw.dialog_notif_sound);

        /**
         * Raw resource id handed to MediaPlayer.create in notifyIfNeed.
         */
        private final Integer soundResourceId;

        NotificationType(Integer soundResourceId) {

            this.soundResourceId = soundResourceId;
        }

        public Integer getSoundResourceId() {

            return soundResourceId;
        }
    }
}
