/*
 * Shows the details of a ride offer passed in through the launching Intent and lets the user
 * answer it with a counter-price or ignore its sender. onCreate binds the views, builds the
 * progress dialog and fills the screen from the Intent extras; canAnswer then decides whether the
 * reply menu item is hidden and the own-offer notice shown. Choosing reply opens an action mode
 * that swaps the price label for an editable field; its "go" item checks the price and sends the
 * offer, and its ignore item asks for confirmation before reporting the user. Network callbacks
 * reach the UI only through runInMainThread, which looks up and invokes methods by name on the UI
 * thread.
 */
package com.branorel.idrive.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.branorel.idrive.Definitions.PaymentMethod;
import com.branorel.idrive.Definitions.RequestError;
import com.branorel.idrive.Definitions.UserMark;
import com.branorel.idrive.Definitions.UserRole;
import com.branorel.idrive.R;
import com.branorel.idrive.core.Dispatcher;
import com.branorel.idrive.core.FellowTraveler;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester.Request;
import com.branorel.idrive.timers.TimerForPassengerActivity;
import com.branorel.ui.ASTextView;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerTradeActivity extends ActionBarActivity implements ActionMode.Callback {
    /**
     * Name of the private alert method that the error callbacks invoke by reflection, so it must
     * match showAlertWithMessage exactly.
     */
    private static final String METHOD_SHOW_ALERT_WITH_MESSAGE = "showAlertWithMessage";
    private TextView tripCost;
    private TextView ownOfferNotification;
    private EditText tripCostField;
    private ProgressDialog progressDialog;
    /**
     * Id of the other party, read from the "userid" extra; it becomes the recipient of a sent
     * offer and the subject of an ignore request.
     */
    private Integer participantUserId;
    private Integer arrivalTime;
    /**
     * Role value of whoever sent the shown offer, from the "currentSender" extra; canAnswer
     * compares it with the current user's role.
     */
    private Integer participantRoleValue;
    /**
     * Comes from the "orderStatus" extra with -1 as the default, so a missing extra never counts
     * as status 1 in canAnswer.
     */
    private Integer orderStatus;
    private ApplicationManager appManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_trade);
        appManager = ApplicationManager.getInstance();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The views must be bound before fillData, which writes into tripCost and tripCostField.
        findViewsByIds();
        initDialogs();
        fillData();
        // canAnswer needs appManager and the extras loaded by fillData, so this check comes last.
        if (!canAnswer()) {
            ownOfferNotification.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard if the price field still has focus when the screen loses the
        // foreground.
        if (tripCostField.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tripCostField.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offer_details, menu);
        MenuItem reply = menu.findItem(R.id.reply);
        if (!canAnswer()) {
            reply.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.reply:
                // Opens the bidding action mode with this activity as its callback, then swaps the
                // read-only price for the editable field and asks for the keyboard;
                // onDestroyActionMode undoes the swap.
                startSupportActionMode(this);
                tripCost.setVisibility(View.GONE);
                tripCostField.setVisibility(View.VISIBLE);
                tripCostField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(tripCostField, InputMethodManager.SHOW_IMPLICIT);
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
        }
        return eventConsumed;
    }

    private void initDialogs() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.wait));
        progressDialog.setCancelable(false);
    }

    private void fillData() {
        Intent intent = getIntent();
        // Missing int extras fall back to 0, so an absent price shows and pre-fills "0".
        participantUserId = intent.getIntExtra("userid", 0);
        ((TextView) findViewById(R.id.carModel)).setText(intent.getStringExtra("model"));
        ((TextView) findViewById(R.id.carNumber)).setText(intent.getStringExtra("number"));
        ((TextView) findViewById(R.id.carColour)).setText(intent.getStringExtra("color"));
        ((TextView) findViewById(R.id.carProductionYear)).setText(String.valueOf(intent.getIntExtra("year", 0)));
        ((TextView) findViewById(R.id.carCapacity)).setText(String.valueOf(intent.getIntExtra("capacity", 0)));
        arrivalTime = intent.getIntExtra("timer", 0);
        ((TextView) findViewById(R.id.arrivalTime)).setText(arrivalTime.toString());
        tripCost.setText(String.valueOf(intent.getIntExtra("price", 0)));
        // The editable field starts with the offered price so a counter-offer only needs editing.
        tripCostField.setText(String.valueOf(intent.getIntExtra("price", 0)));
        // Any payment value other than CASH or CREDITS is shown as the unknown-error text.
        final PaymentMethod selectedMethod = PaymentMethod.getMethodByValue(intent.getIntExtra("paidtype", 0));
        String method;
        switch (selectedMethod) {
            case CASH:
                method = getString(R.string.by_cash);
                break;
            case CREDITS:
                method = getString(R.string.by_credits);
                break;
            default:
                method = getString(R.string.error_unknown);
        }
        ((TextView) findViewById(R.id.paymentMethod)).setText(method);
        participantRoleValue = intent.getIntExtra("currentSender", 0);
        orderStatus = intent.getIntExtra("orderStatus", -1);
        final ASTextView taxiCabCompany = (ASTextView) findViewById(R.id.taxiCabCompany);
        // The company label appears only when the extra exists and the dispatcher lookup and
        // formatting succeed; any exception in that block is logged and the label hidden.
        if (intent.hasExtra("taxiCabCompanyId")) {
            try {
                taxiCabCompany.setVisibility(View.VISIBLE);
                int dispatcherId = intent.getIntExtra("taxiCabCompanyId", -1);
                Dispatcher dispatcher = ApplicationManager.getInstance().getDispatcherForId(dispatcherId);
                taxiCabCompany.setText(getString(R.string.placeholder_driver_of_company, dispatcher.getName()));
            } catch (final Exception e) {
                ASLog.defaultWarning(e);
                taxiCabCompany.setVisibility(View.GONE);
            }
        } else {
            taxiCabCompany.setVisibility(View.GONE);
        }
    }

    private void findViewsByIds() {
        tripCost = (TextView) findViewById(R.id.tripCost);
        ownOfferNotification = (TextView) findViewById(R.id.ownOfferNotification);
        tripCostField = (EditText) findViewById(R.id.tripCostField);
    }

    @Override
    public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem senderItem) {
        boolean eventConsumed = true;
        switch (senderItem.getItemId()) {
            case R.id.go:
                // isFieldsCorrect rewrites the field and shows its own alert when it fails, so a
                // failed check sends nothing and leaves the action mode open.
                if (isFieldsCorrect()) {
                    // This parses the field again; isFieldsCorrect has already reduced it to
                    // digits, so the parse succeeds.
                    appManager.sendOffer(participantUserId, Double.parseDouble(tripCostField.getText().toString()), arrivalTime,
                            new ResponseHandler() {

                                @Override
                                public void toProcessResponse(final Request responseCode, final JSONObject response) throws JSONException {
                                    // When the response carries a positive initDeal, the timer
                                    // screen is opened with dealId passed as "offerId"; in every
                                    // success case this screen then finishes.
                                    if (response.getInt("initDeal") > 0) {
                                        Intent toTimerActivity = new Intent(PassengerTradeActivity.this, TimerForPassengerActivity.class);
                                        toTimerActivity.putExtra("offerId", response.getInt("dealId"));
                                        // startActivity is public and inherited, so it is looked
                                        // up with isPrivateMethod false; both calls are posted to
                                        // the UI thread in order, so the timer screen is started
                                        // before finish runs.
                                        runInMainThread(PassengerTradeActivity.this, false, "startActivity", toTimerActivity);
                                    }
                                    runInMainThread(PassengerTradeActivity.this, false, "finish");
                                }

                                @Override
                                public void toProcessError(final RequestError errorCode, final Request responseCode) {
                                    String errorString;
                                    // Maps each request error to a message string; both
                                    // client-side failures share one text, as do the two
                                    // unsuccessful-server cases, and any other value gets the
                                    // unknown-error text.
                                    switch (errorCode) {
                                        case HTTP_CLIENT_ERROR:
                                        case REQUEST_EXCEPTION:
                                            errorString = getString(R.string.http_client_error);
                                            break;
                                        case HTTP_CLIENT_NOT_FOUND:
                                            errorString = getString(R.string.http_not_found);
                                            break;
                                        case HTTP_CLIENT_TIMEOUT:
                                            errorString = getString(R.string.http_timeout);
                                            break;
                                        case HTTP_SERVER_ERROR:
                                            errorString = getString(R.string.http_server_error);
                                            break;
                                        case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
                                        case SERVER_REQUEST_UNSUCCESS:
                                            errorString = getString(R.string.unsuccess_response);
                                            break;
                                        case PROCESSING_ANSWER:
                                            errorString = getString(R.string.error_json_parse);
                                            break;
                                        default:
                                            errorString = getString(R.string.error_unknown);
                                    }
                                    // The alert method is private to this class, so the lookup
                                    // must use the declared-method path (true).
                                    runInMainThread(PassengerTradeActivity.this, true, METHOD_SHOW_ALERT_WITH_MESSAGE, errorString);
                                }
                            });
                }
                break;
            case R.id.ignoreUser:
                // Closes any progress dialog still showing so it does not stay over the
                // confirmation dialog.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive branch has no break: it runs ignoreUser and then falls into
                        // dismiss, while the negative button only dismisses.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ignoreUser();
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                        }
                    }
                };
                new AlertDialog.Builder(this).setTitle(R.string.attention).setMessage(R.string.ingore_confirmation).setPositiveButton(R.string.yes, dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
                break;
            default:
                // Unknown items are reported as not consumed and logged by title.
                eventConsumed = false;
                ASLog.defaultWarning("Unexpected senderItem: " + senderItem.getTitle());
        }
        return eventConsumed;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Supplies the action-mode menu that holds the go and ignore items handled in
        // onActionItemClicked.
        getMenuInflater().inflate(R.menu.offer_bidding, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the action mode ends, whether by a finished send or by the user closing it,
        // and restores the read-only price view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tripCostField.getWindowToken(), 0);
        tripCost.setVisibility(View.VISIBLE);
        tripCostField.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(R.string.bidding);
        return true;
    }

    private boolean isFieldsCorrect() {
        boolean isCorrect = true;
        // The price is whole: a decimal point or comma ends it, then every other non-digit is
        // removed, so "1 200,50" becomes "1200". Input with no digits leaves an empty string,
        // which makes parseDouble throw and leads to the wrong_price path.
        String price = tripCostField.getText().toString().replaceFirst("[.,].*", "").replaceAll("[^\\d]", "");
        // The field is overwritten with the reduced text even when the check then fails, so the
        // user sees what was actually checked.
        tripCostField.setText(price);
        try {
            Double requiredPayment = Double.parseDouble(price);
            // The wallet limit applies only when the passenger pays by credits: with a price of
            // 200 and a balance of 150, 200 > 150 fails. Fractions of the balance are dropped
            // first, so a balance of 150.9 still allows at most 150.
            if (appManager.getUserManager().getPassengerProfile().getPaymentMethod() == PaymentMethod.CREDITS && requiredPayment > appManager.getUserManager().getCreditBalance().intValue()) {
                String message = getString(R.string.trip_price_above_wallet);
                tripCostField.setError(message);
                showAlertWithMessage(message);
                isCorrect = false;
            }
        } catch (Exception e) {
            ASLog.defaultWarning(e);
            String message = getString(R.string.wrong_price);
            tripCostField.setError(message);
            showAlertWithMessage(message);
            isCorrect = false;
        }
        return isCorrect;
    }

    private void ignoreUser() {
        // The progress dialog shown here is dismissed on success by the reflective dismiss call,
        // or on error by showAlertWithMessage.
        showProgressDialog(getString(R.string.sending_data));
        UserRole participantRole;
        // The ignored party is taken to hold the opposite role of the current user; any role other
        // than passenger or driver throws, before any request is sent.
        switch (appManager.getUserManager().getCurrentRole()) {
            case PASSENGER:
                participantRole = UserRole.DRIVER;
                break;
            case DRIVER:
                participantRole = UserRole.PASSENGER;
                break;
            default:
                throw new RuntimeException("Illegal role");
        }
        // Builds the report with the IGNORE mark and empty text fields, keyed by the participant
        // id read in fillData.
        FellowTraveler fellowTraveler = new FellowTraveler(participantUserId, participantRole, UserMark.IGNORE, "", "");
        appManager.ignoreUser(fellowTraveler, new ResponseHandler() {

            @Override
            public void toProcessResponse(final Request responseCode, final JSONObject response) throws JSONException {
                // Reaches the ProgressDialog's public dismiss through reflection on that dialog's
                // class, then closes this screen.
                runInMainThread(progressDialog, false, "dismiss");
                runInMainThread(PassengerTradeActivity.this, false, "finish");
            }

            @Override
            public void toProcessError(final RequestError errorCode, final Request responseCode) {
                String errorString;
                // Same error-to-message mapping as the send-offer callback; a change to one
                // normally needs the same change in the other.
                switch (errorCode) {
                    case HTTP_CLIENT_ERROR:
                    case REQUEST_EXCEPTION:
                        errorString = getString(R.string.http_client_error);
                        break;
                    case HTTP_CLIENT_NOT_FOUND:
                        errorString = getString(R.string.http_not_found);
                        break;
                    case HTTP_CLIENT_TIMEOUT:
                        errorString = getString(R.string.http_timeout);
                        break;
                    case HTTP_SERVER_ERROR:
                        errorString = getString(R.string.http_server_error);
                        break;
                    case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
                    case SERVER_REQUEST_UNSUCCESS:
                        errorString = getString(R.string.unsuccess_response);
                        break;
                    case PROCESSING_ANSWER:
                        errorString = getString(R.string.error_json_parse);
                        break;
                    default:
                        errorString = getString(R.string.error_unknown);
                }
                runInMainThread(PassengerTradeActivity.this, true, METHOD_SHOW_ALERT_WITH_MESSAGE, errorString);
            }
        });
    }

    // Takes String so that the reflective lookup in runInMainThread finds it by the argument's runtime class.
    private void showAlertWithMessage(final String message) {
        // Any pending progress dialog is closed first, so an error alert also ends the sending
        // state started by ignoreUser.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        final CharSequence alertTitle = getResources().getText(R.string.attention);
        final CharSequence alertButtonTitle = getResources().getText(R.string.ok);
        new AlertDialog.Builder(PassengerTradeActivity.this).setTitle(alertTitle).setMessage(message).setPositiveButton(alertButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the single positive button is set, so its press cancels the dialog and any
                // other value is ignored.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.cancel();
                        break;
                }
            }
        }).show();
    }

    private boolean canAnswer() {
        // The user may answer only offers sent by the other side: if the current role value equals
        // the sender's role value, the offer is their own.
        boolean notCurrentSender = (appManager.getUserManager().getCurrentRole().getRoleValue() != participantRoleValue);
        // A driver may answer at any status, while a passenger may answer only when the order
        // status is exactly 1.
        boolean acceptableOrderStatus = orderStatus == 1 || appManager.getUserManager().getCurrentRole() == UserRole.DRIVER;
        return notCurrentSender && acceptableOrderStatus;
    }

    private void showProgressDialog(final CharSequence progressMessage) {
        // The message is updated even when the dialog is already visible; show is skipped in that
        // case so it is not shown twice.
        progressDialog.setMessage(progressMessage);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    // Invokes the named method on the invoker via reflection on the UI thread, matching parameter types by the arguments' runtime classes.
    private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Method method;
                    Class<?>[] parameterTypes = new Class<?>[parameters.length];
                    // Parameter types come from each argument's runtime class, so a call with an
                    // Intent matches startActivity(Intent), and a call with no arguments matches a
                    // no-argument method such as finish.
                    for (int i = 0; i != parameters.length; i++) {
                        parameterTypes[i] = parameters[i].getClass();
                    }
                    // The declared-method path finds private methods of the invoker's own class
                    // only; the public path also finds inherited public methods, which is why
                    // startActivity and finish use it.
                    if (isPrivateMethod) {
                        method = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
                    } else {
                        method = invoker.getClass().getMethod(methodName, parameterTypes);
                    }
                    // Needed so that private methods such as showAlertWithMessage can be invoked
                    // from the posted Runnable.
                    method.setAccessible(true);
                    method.invoke(invoker, parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                    ASLog.defaultWarning(e);
                }
            }
        });
    }
}
