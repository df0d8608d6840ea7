/*
 * Shows a trip offer passed in through Intent extras and lets the user answer it with a
 * counter-bid or ignore its sender. onCreate binds views, builds the progress dialog, fills the
 * route, passenger count, interval, price and payment method from the extras, and shows a notice
 * instead of the reply option when canAnswer rejects. Choosing reply starts an action mode that
 * swaps the read-only price and time labels for edit fields. Its go item validates the fields and
 * sends the offer through ApplicationManager, and its ignore item asks for confirmation first.
 * Network callbacks reach dialogs and the activity through runInMainThread, which posts to the UI
 * thread and finds the target method by name through reflection.
 */
package com.branorel.idrive.map;

import android.app.AlertDialog;
import android.app.Dialog;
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

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.core.FellowTraveler;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.timers.TimerForDriverActivity;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverTradeActivity extends ActionBarActivity implements ActionMode.Callback, View.OnFocusChangeListener {


    /* Private UI fields */
    private TextView arrivalTime;
    private TextView timeUnit;
    private EditText arrivalTimeField;
    private TextView ownOfferNotification;
    private TextView tripCost;
    private EditText tripCostField;
    /**
     * Last EditText that gained focus, set by onFocusChange; onDestroyActionMode takes its window
     * token to hide the keyboard.
     */
    private EditText focusField;

    /**
     * Shared by both requests: shown while sending, dismissed on success or by
     * showAlertWithMessage when an error alert appears.
     */
    private ProgressDialog progressDialog;

    /* Private managers */
    private ApplicationManager appManager;

    /* Private other */
    private Integer participantUserId;
    /**
     * Sender role value from the "currentSender" extra (default 0), compared in canAnswer against
     * the current user's role value.
     */
    private Integer participantRoleValue;
    /**
     * Defaults to -1 when the extra is absent, so canAnswer then depends only on the current role
     * being DRIVER.
     */
    private Integer orderStatus;

    /** Activity lifecycle methods **/
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_trade);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appManager = ApplicationManager.getInstance();

        // Views must be bound before fillData writes to them, and fillData must run before
        // canAnswer, which reads participantRoleValue and orderStatus.
        findViewsByIds();
        initDialogs();
        fillData();
        setListeners();

        if (!canAnswer()) ownOfferNotification.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offer_details, menu);
        MenuItem replyItem = menu.findItem(R.id.reply);
        // Same test as in onCreate, so a user who cannot answer never gets the action mode that
        // holds the bidding and ignore items.
        if (!canAnswer()) replyItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem senderItem) {
        boolean consume = true;

        switch (senderItem.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.reply:
                // This activity is its own ActionMode.Callback, so the bidding menu and the later
                // restore of the labels come from the callbacks below.
                startSupportActionMode(this);

                tripCost.setVisibility(View.GONE);
                tripCostField.setVisibility(View.VISIBLE);

                arrivalTime.setVisibility(View.GONE);
                timeUnit.setVisibility(View.GONE);
                arrivalTimeField.setVisibility(View.VISIBLE);

                // Focusing the time field fires onFocusChange, which sets focusField before
                // onDestroyActionMode needs it.
                arrivalTimeField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(arrivalTimeField, InputMethodManager.SHOW_IMPLICIT);
                break;
            default:
                consume = super.onOptionsItemSelected(senderItem);
                break;
        }

        return consume;
    }

    private void setListeners () {
        tripCostField.setOnFocusChangeListener(this);
        arrivalTimeField.setOnFocusChangeListener(this);
    }

    private void initDialogs () {
        progressDialog = new ProgressDialog(DriverTradeActivity.this);
        progressDialog.setTitle(getResources().getString(R.string.wait));
        progressDialog.setCancelable(false);
    }

    private void fillData () {
        Intent providerIntent = getIntent();

        // Defaults to 0 when absent; this id is what sendOffer and ignoreUser send for the other
        // participant.
        participantUserId = providerIntent.getIntExtra("userid", 0);
        ((TextView) findViewById(R.id.fromDestination)).setText(providerIntent.getStringExtra("from"));
        ((TextView) findViewById(R.id.toDestination)).setText(providerIntent.getStringExtra("to"));
        ((TextView) findViewById(R.id.passengerQuantity)).setText(String.valueOf(providerIntent.getIntExtra("count", 0)));
        arrivalTime.setText(String.valueOf(providerIntent.getIntExtra("interval", 0)));
        // Labels and edit fields get the same starting values, so opening the reply mode starts
        // from the current offer.
        arrivalTimeField.setText(String.valueOf(providerIntent.getIntExtra("interval", 0)));
        tripCost.setText(String.valueOf(providerIntent.getIntExtra("price", 0)));
        tripCostField.setText(String.valueOf(providerIntent.getIntExtra("price", 0)));

        // Any value that getMethodByValue does not map to CASH or CREDITS is shown as the
        // unknown-error text.
        Definitions.PaymentMethod paymentMethod =
                Definitions.PaymentMethod.getMethodByValue(providerIntent.getIntExtra("paidtype", 0));
        String methodName = null;
        switch (paymentMethod) {
            case CASH:
                methodName = getString(R.string.by_cash);
                break;
            case CREDITS:
                methodName = getString(R.string.by_credits);
                break;
            default:
                methodName = getString(R.string.error_unknown);
                break;
        }
        ((TextView) findViewById(R.id.paymentMethod)).setText(methodName);

        participantRoleValue = providerIntent.getIntExtra("currentSender", 0);
        orderStatus = providerIntent.getIntExtra("orderStatus", -1);
    }

    private void findViewsByIds () {
        arrivalTime = (TextView) findViewById(R.id.arrivalTime);
        timeUnit = (TextView) findViewById(R.id.timeUnit);
        arrivalTimeField = (EditText) findViewById(R.id.arrivalTimeField);
        ownOfferNotification = (TextView) findViewById(R.id.ownOfferNotification);
        tripCost = (TextView) findViewById(R.id.tripCost);
        tripCostField = (EditText) findViewById(R.id.tripCostField);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gains of focus by EditTexts are kept; losing focus leaves the last field in place.
        if ((view instanceof EditText) && hasFocus) focusField = (EditText) view;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem senderItem) {
        boolean consume = true;

        switch (senderItem.getItemId()) {
            case R.id.go:
                // Parsing below relies on isFieldsCorrect having already stripped both fields to
                // digits and checked they parse.
                if (isFieldsCorrect()) {
                    showProgressDialog(getString(R.string.sending_data));

                    appManager.sendOffer(participantUserId, Double.parseDouble(tripCostField.getText().toString()),
                                         Integer.parseInt(arrivalTimeField.getText().toString()), new ResponseHandler() {
                                            @Override
                                            public void toProcessResponse(NetRequester.Request responseCode, JSONObject response)
                                                    throws JSONException {
                                                // A positive initDeal opens the timer screen with
                                                // dealId passed as "offerId"; either way the dialog
                                                // is then dismissed and the activity finished, and
                                                // runOnUiThread keeps these calls in the order
                                                // issued.
                                                if (response.getInt("initDeal") > 0) {
                                                    Intent toTimerActivity = new Intent(DriverTradeActivity.this, TimerForDriverActivity.class);
                                                    toTimerActivity.putExtra("offerId", response.getInt("dealId"));
                                                    // Passed false because startActivity is public and
                                                    // inherited, which getMethod finds but
                                                    // getDeclaredMethod on this class would not.
                                                    runInMainThread(DriverTradeActivity.this, false, "startActivity", toTimerActivity);
                                                }
                                                runInMainThread(progressDialog, false, "dismiss");
                                                runInMainThread(DriverTradeActivity.this, false, "finish");
                                            }
                                            @Override
                                            public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
                                                String errorMessage = null;
                                                // The same error-to-text mapping is used in
                                                // ignoreUser; several codes share one message.
                                                switch (errorCode) {
                                                    case HTTP_CLIENT_ERROR:
                                                    case REQUEST_EXCEPTION:
                                                        errorMessage = getString(R.string.http_client_error);
                                                        break;
                                                    case HTTP_CLIENT_NOT_FOUND:
                                                        errorMessage = getString(R.string.http_not_found);
                                                        break;
                                                    case HTTP_CLIENT_TIMEOUT:
                                                        errorMessage = getString(R.string.http_timeout);
                                                        break;
                                                    case HTTP_SERVER_ERROR:
                                                        errorMessage = getString(R.string.http_server_error);
                                                        break;
                                                    case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
                                                    case SERVER_REQUEST_UNSUCCESS:
                                                        errorMessage = getString(R.string.unsuccess_response);
                                                        break;
                                                    case PROCESSING_ANSWER:
                                                        errorMessage = getString(R.string.error_json_parse);
                                                        break;
                                                    default:
                                                        errorMessage = getString(R.string.error_unknown);
                                                        break;
                                                }
                                                // Passed true because showAlertWithMessage is
                                                // private; it also dismisses the progress dialog, so
                                                // this path needs no separate dismiss.
                                                runInMainThread(DriverTradeActivity.this, true, "showAlertWithMessage", errorMessage);
                                            }
                                        });
                }
                break;
            case R.id.ignoreUser:
                // Clears any dialog left from an earlier go request before the confirmation
                // appears.
                if (progressDialog.isShowing()) progressDialog.dismiss();

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonIndex) {
                        switch (buttonIndex) {
                            case Dialog.BUTTON_POSITIVE:
                                // No break here: after ignoreUser starts the request, control
                                // falls into the negative case so the dialog is dismissed too.
                                ignoreUser();
                            case Dialog.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this).setTitle(R.string.attention).setMessage(R.string.ingore_confirmation)
                                             .setPositiveButton(R.string.yes, dialogListener).setNegativeButton(R.string.no, dialogListener)
                                             .show();

                break;
            default:
                ASLog.defaultWarning("Unexpected senderItem: " + senderItem.getTitle());
                consume = false;
                break;
        }

        return consume;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning true lets the mode start with the go and ignore items from this menu.
        getMenuInflater().inflate(R.menu.offer_bidding, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the token of the last focused field, then swaps the edit fields
        // back to the labels even if the bid was not sent.
        imm.hideSoftInputFromWindow(focusField.getWindowToken(), 0);

        tripCost.setVisibility(View.VISIBLE);
        tripCostField.setVisibility(View.GONE);

        arrivalTime.setVisibility(View.VISIBLE);
        timeUnit.setVisibility(View.VISIBLE);
        arrivalTimeField.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        actionMode.setTitle(R.string.bidding);
        return true;
    }

    private boolean isFieldsCorrect () {
        // isAlertShown makes sure at most one alert appears per check; the time field still gets
        // its inline error when the price already raised an alert.
        boolean isCorrect = true, isAlertShown = false;
        Double priceValue = null;
        Integer timeValue = null;
        /* Processing tripCostField: the price is whole, so a decimal point or comma ends it */
        String replacedFieldString = tripCostField.getText().toString().replaceFirst("[.,].*", "").replaceAll("[^\\d]", "");
        // The cleaned text is written back, so the user sees what was parsed; for example "12,50
        // rub" becomes "12", and "abc" becomes "", which fails to parse below.
        tripCostField.setText(replacedFieldString);
        // The one-pass loop lets each failing branch leave with break.
        do {
            try {
                priceValue = Double.parseDouble(replacedFieldString);
                // With credit payment the price must not exceed the whole part of the balance:
                // price 150 against balance 120.7 compares 150 > 120 and is rejected, and price
                // 120 passes.
                if (appManager.getUserManager().getPassengerProfile().getPaymentMethod() == Definitions.PaymentMethod.CREDITS &&
                        priceValue > appManager.getUserManager().getCreditBalance().intValue()) {
                    String errorMessage = getString(R.string.trip_price_above_wallet);
                    tripCostField.setError(errorMessage);
                    showAlertWithMessage(errorMessage);
                    isCorrect = false; isAlertShown = true;
                    break;
                }
            } catch (Exception e) {
                ASLog.defaultWarning(e);
                String errorMessage = getString(R.string.wrong_price);
                tripCostField.setError(errorMessage);
                showAlertWithMessage(errorMessage);
                isCorrect = false; isAlertShown = true;
                break;
            }
        } while (false);

        /* Processing arrivalTimeField */
        replacedFieldString = arrivalTimeField.getText().toString().replaceAll("[^\\d]", "");
        arrivalTimeField.setText(replacedFieldString);
        try {
            timeValue = Integer.parseInt(replacedFieldString);
            // Zero is rejected, as in "0" or "000".
            if (timeValue.intValue() < 1) {
                String errorMessage = getString(R.string.wrong_arrival_time);
                arrivalTimeField.setError(errorMessage);
                if (!isAlertShown) showAlertWithMessage(errorMessage);
                isCorrect = false;
            }
        } catch (Exception e) {
            ASLog.defaultWarning(e);
            String errorMessage = getString(R.string.wrong_arrival_time);
            arrivalTimeField.setError(errorMessage);
            if (!isAlertShown) showAlertWithMessage(errorMessage);
            isCorrect = false;
        }

        return isCorrect;
    }

    private void showProgressDialog (CharSequence message) {
        progressDialog.setMessage(message);
        // Only the message changes if the dialog is already up, so repeated calls do not show it
        // twice.
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    // Takes String so that the reflective lookup in runInMainThread finds it by the argument's runtime class
    private void showAlertWithMessage (String message) {
        // Any running progress dialog is closed first, so an error alert ends the waiting state.
        if (progressDialog.isShowing()) progressDialog.dismiss();

        CharSequence title = getResources().getText(R.string.attention);
        CharSequence positiveOption = getResources().getText(R.string.ok);

        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                                     .setPositiveButton(positiveOption, new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int buttonIndex) {
                                             switch (buttonIndex) {
                                                 case Dialog.BUTTON_POSITIVE:
                                                     dialog.cancel();
                                                     break;
                                                 default:
                                                     break;
                                             }
                                         }
                                     }).show();
    }

    private boolean canAnswer () {
        // True only when the current role value differs from the sender's and either the order
        // status is 1 or the current role is DRIVER; for example a passenger viewing a status -1
        // offer cannot answer.
        return (appManager.getUserManager().getCurrentRole().getRoleValue() != participantRoleValue) &&
                (orderStatus == 1 || appManager.getUserManager().getCurrentRole() == Definitions.UserRole.DRIVER);
    }

    /* Invokes the named method on the UI thread; parameter types are taken from the arguments' runtime classes */
    private void runInMainThread (final Object object, final boolean isPrivate, final String methodName, final Object... parameters) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // A null argument would throw here; like a missing method, it is caught and
                    // logged, and the call does nothing.
                    Class[] parameterTypes = new Class[parameters.length];
                    for (int i = 0; i < parameters.length; i++)
                        parameterTypes[i] = parameters[i].getClass();

                    Method methodObject = null;
                    // getDeclaredMethod looks only in the object's own class, including private
                    // members; getMethod finds public methods, including inherited ones such as
                    // ProgressDialog.dismiss.
                    if (isPrivate) methodObject = object.getClass().getDeclaredMethod(methodName, parameterTypes);
                    else methodObject = object.getClass().getMethod(methodName, parameterTypes);

                    // Needed so private targets like showAlertWithMessage can be invoked from the
                    // Runnable.
                    methodObject.setAccessible(true);
                    methodObject.invoke(object, parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                    ASLog.defaultWarning(e);

                }
            }
        });
    }

    private void ignoreUser () {
        // The dialog is shown before the role check, so an unexpected role throws while it is
        // still on screen.
        showProgressDialog(getString(R.string.sending_data));
        Definitions.UserRole userRole = null;
        // The ignored participant is given the role opposite to the current user's: a passenger
        // ignores a driver and a driver ignores a passenger.
        switch (appManager.getUserManager().getCurrentRole()) {
            case PASSENGER:
                userRole = Definitions.UserRole.DRIVER;
                break;
            case DRIVER:
                userRole = Definitions.UserRole.PASSENGER;
                break;
            default:
                throw new RuntimeException("Illegal role");
        }
        // The last two constructor arguments are passed as empty strings.
        FellowTraveler traveler = new FellowTraveler(participantUserId, userRole, Definitions.UserMark.IGNORE, "", "");
        appManager.ignoreUser(traveler, new ResponseHandler() {
            @Override
            public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) throws JSONException {
                // On success only the dialog is dismissed and the screen closed; the response body
                // is not read.
                runInMainThread(progressDialog, false, "dismiss");
                runInMainThread(DriverTradeActivity.this, false, "finish");
            }
            @Override
            public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
                String errorMessage = null;
                switch (errorCode) {
                    case HTTP_CLIENT_ERROR:
                    case REQUEST_EXCEPTION:
                        errorMessage = getString(R.string.http_client_error);
                        break;
                    case HTTP_CLIENT_NOT_FOUND:
                        errorMessage = getString(R.string.http_not_found);
                        break;
                    case HTTP_CLIENT_TIMEOUT:
                        errorMessage = getString(R.string.http_timeout);
                        break;
                    case HTTP_SERVER_ERROR:
                        errorMessage = getString(R.string.http_server_error);
                        break;
                    case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
                    case SERVER_REQUEST_UNSUCCESS:
                        errorMessage = getString(R.string.unsuccess_response);
                        break;
                    case PROCESSING_ANSWER:
                        errorMessage = getString(R.string.error_json_parse);
                        break;
                    default:
                        errorMessage = getString(R.string.error_unknown);
                        break;
                }
                // As with the offer request, the alert also dismisses the progress dialog, and the
                // screen stays open so the user can retry.
                runInMainThread(DriverTradeActivity.this, true, "showAlertWithMessage", errorMessage);
            }
        });
    }
}
