/*
 * Shows a form where a passenger sets up a trip search, then sends it to the server. On creation
 * the fields are filled from a PassengerProfile, either passed in the "repeatData" intent extra or
 * read from the user manager. The launch menu item runs isValidFields, and only if every field
 * passes does launchSearch send the raw field text through
 * ApplicationManager.updateSearchForPassenger. The response callbacks use the reflective
 * runInMainThread helper to dismiss the progress dialog and then either finish the activity or
 * show an error alert. The last focused text field is kept so the soft keyboard can be hidden in
 * onStop.
 */
package com.branorel.idrive.roles;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.user.PassengerProfile;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class PassengerRoleActivity extends ActionBarActivity implements View.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener {

    private EditText tripCost;
    private EditText fromDestination;
    private EditText toDestination;
    private EditText passengerQuantity;
    private EditText arrivalTime;
    private TextView creditBalance;
    private ToggleButton paymentMethod;
    /**
     * The last EditText that gained focus, set by onFocusChange. It stays null until a field is
     * focused, and onStop checks for that.
     */
    private EditText focusField;

    private ApplicationManager appManager;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the view fields must be looked up before the dialogs, listeners and
        // prefill use them, and appManager must be set before fillData reads the user manager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_role);

        appManager = ApplicationManager.getInstance();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewsByIds();
        initDialogs();
        setListeners();
        fillData();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hide KeyBoard;
        if (focusField != null) {
            // The keyboard is hidden using the window token of the last focused field; if no field
            // ever got focus, this step is skipped.
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusField.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.role, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. The search item sends data only when every field is valid;
        // otherwise the validation alert is already showing.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.launch_search:
                if (isValidFields()) {
                    launchSearch();
                }
                break;
            default:
                ASLog.defaultWarning("Unexpected menu option select");
                break;
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private void initDialogs() {
        // One non-cancelable dialog is reused for every request, so the user cannot dismiss it
        // while a search is pending. It closes only when a response arrives or an error alert
        // replaces it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.wait));
        progressDialog.setCancelable(false);
    }

    private void findViewsByIds() {
        tripCost = (EditText) findViewById(R.id.price_field);
        fromDestination = (EditText) findViewById(R.id.from_field);
        toDestination = (EditText) findViewById(R.id.to_field);
        passengerQuantity = (EditText) findViewById(R.id.passenger_quantity_field);
        arrivalTime = (EditText) findViewById(R.id.arrival_time_field);
        creditBalance = (TextView) findViewById(R.id.credit_balance);
        paymentMethod = (ToggleButton) findViewById(R.id.payment_method_toggle);
    }

    private void fillData() {
        // With a "repeatData" extra the form repeats an earlier search from the serialized
        // profile; without it, the current passenger profile is used.
        boolean isRepeatData = getIntent().hasExtra(Definitions.EXTRA_KEY_REPEAT_DATA);
        PassengerProfile passengerProfile;

        if (isRepeatData) {
            passengerProfile = (PassengerProfile) getIntent().getSerializableExtra(Definitions.EXTRA_KEY_REPEAT_DATA);
        } else {
            passengerProfile = appManager.getUserManager().getPassengerProfile();
        }

        // From where passenger are going.
        try {
            // The current location's short address is preferred. Any exception while reading it
            // makes the field fall back to the profile's stored departure instead.
            fromDestination.setText(appManager.getUserManager().getUserLocation()
                    .getShortStringAddress());
        } catch (Exception e) {
            fromDestination.setText(passengerProfile.getFromDestination());
            ASLog.defaultWarning(e);
        }

        // To destination.
        toDestination.setText(passengerProfile.getToDestination());

        // Passengers quantity.
        passengerQuantity.setText(String.valueOf(passengerProfile.getPassengersQuantity()));

        // Arrival time to pick passenger up.
        arrivalTime.setText(String.valueOf(passengerProfile.getArrivalTime()));

        // Credit balance.
        creditBalance.setText(getString(R.string.title_my_balance, appManager.getUserManager()
                .getCreditBalance()));

        // Start price is filled only for the passenger role or repeated data.
        if (appManager.getUserManager().getCurrentRole() == Definitions.UserRole.PASSENGER || isRepeatData) {
            // The price is cut to a whole number, so 150.75 is shown as "150". Outside the
            // passenger role, with no repeated data, the field keeps its layout default.
            tripCost.setText(String.valueOf(passengerProfile.getPrice().intValue()));
        }

        // The toggle is checked exactly when the profile's method is CASH; every other method
        // leaves it unchecked.
        paymentMethod.setChecked(passengerProfile.getPaymentMethod() == Definitions.PaymentMethod.CASH);
    }

    private void setListeners() {
        passengerQuantity.setOnFocusChangeListener(this);
        fromDestination.setOnFocusChangeListener(this);
        toDestination.setOnFocusChangeListener(this);
        tripCost.setOnFocusChangeListener(this);
        arrivalTime.setOnFocusChangeListener(this);
        paymentMethod.setOnCheckedChangeListener(this);
    }

    @Override
    public void onFocusChange(View sender, boolean focus) {
        // Only gaining focus is recorded. Losing focus keeps the previous field, so focusField
        // always points at the last field the user entered.
        if (sender instanceof EditText && focus) {
            focusField = (EditText) sender;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton sender, boolean isChecked) {
        // A checked toggle fades out and hides the credit balance; unchecked fades it back in. The
        // balance is shown only while paying with credits is possible.
        switch (sender.getId()) {
            case R.id.payment_method_toggle:
                if (isChecked) {
                    creditBalance.startAnimation(AnimationUtils.loadAnimation(this,
                            android.R.anim.fade_out));
                    creditBalance.setVisibility(View.GONE);
                } else {
                    creditBalance.startAnimation(AnimationUtils.loadAnimation(this,
                            android.R.anim.fade_in));
                    creditBalance.setVisibility(View.VISIBLE);
                }
                break;
            default:
                ASLog.defaultWarning("Unexpected sender: "
                        + sender.toString());
                break;
        }
    }

    private void showProgressDialog(String progressMessage) {
        // The message is replaced each time, and show is called only when the dialog is not
        // already visible, so repeated calls reuse one dialog.
        progressDialog.setMessage(progressMessage);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void showAlertWithMessage(String message) {
        // The progress dialog is dismissed first so it cannot stay on screen, non-cancelable, over
        // the alert.
        if (progressDialog.isShowing()) progressDialog.dismiss();

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.attention))
                .setMessage(message)
                .setPositiveButton(
                        getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int buttonIndex) {
                                switch (buttonIndex) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.cancel();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).show();
    }

    /**
     * Every field is checked, and each invalid one gets an inline error. Only the first failure,
     * in the order departure, destination, passengers, price against balance, arrival time, shows
     * an alert and takes focus. The result is false if any check failed.
     */
    private boolean isValidFields() {
        boolean fieldsIsValid = true;
        boolean alertAlreadyShowed = false;

        // From destination verifying.
        if (fromDestination.getText().toString().isEmpty()) {
            String errorString = getResources().getString(R.string.departure_required);

            showAlertWithMessage(errorString);
            alertAlreadyShowed = true;
            fieldsIsValid = false;
            fromDestination.setError(errorString);
            fromDestination.requestFocus();
        }

        // To destination verifying.
        if (toDestination.getText().toString().isEmpty()) {
            String errorString = getResources().getString(R.string.destination_required);
            fieldsIsValid = false;
            toDestination.setError(errorString);

            if (!alertAlreadyShowed) {

                showAlertWithMessage(errorString);
                alertAlreadyShowed = true;
                toDestination.requestFocus();
            }
        }

        // Passenger quantity.
        Integer passengersNumber;
        try {
            // Empty or non-numeric text becomes 0, which fails the 1 to 10 range. For example "3"
            // passes, while "11" or "" fails.
            passengersNumber = Integer.valueOf(passengerQuantity.getText().toString());
        } catch (Exception e) {
            passengersNumber = 0;
        }
        if (passengersNumber == null || passengersNumber < 1 || passengersNumber > 10) {
            String errorString = getResources().getString(R.string.wrong_passengers_number);
            fieldsIsValid = false;
            passengerQuantity.setError(errorString);

            if (!alertAlreadyShowed) {
                showAlertWithMessage(errorString);
                alertAlreadyShowed = true;
                passengerQuantity.requestFocus();
            }
        }

        // Trip price.
        Float selectedTripPrice;
        try {
            // Unparseable price text is treated as 0 and the field is reset to "0", so the balance
            // check below then passes.
            selectedTripPrice = Float.valueOf(tripCost.getText().toString());
        } catch (Exception e) {
            selectedTripPrice = 0.0f;
            tripCost.setText("0");
        }
        // Payment method.
        Definitions.PaymentMethod selectedPaymentMethod = Definitions.PaymentMethod.getMethodByValue((paymentMethod
                .isChecked()) ? 0 : 1);
        // The balance is cut to an integer before the comparison. With a balance of 100.9 and a
        // price of 120, 120 > 100 fails; with a price of 100 it passes.
        if (selectedPaymentMethod == Definitions.PaymentMethod.CREDITS
                && selectedTripPrice > appManager.getUserManager().getCreditBalance().intValue()) {
            fieldsIsValid = false;
            String errorString = getResources().getString(R.string.trip_price_above_wallet);
            tripCost.setError(errorString);

            if (!alertAlreadyShowed) {
                showAlertWithMessage(errorString);
                alertAlreadyShowed = true;
                tripCost.requestFocus();
            }
        }

        // Arrival time value verifying.
        Integer arrivalTimeValue;
        try {
            // As with passengers, unparseable text becomes 0. The accepted range is 1 to 720
            // inclusive.
            arrivalTimeValue = Integer.valueOf(arrivalTime.getText().toString());
        } catch (Exception e) {
            arrivalTimeValue = 0;
        }
        if (arrivalTimeValue == null || arrivalTimeValue < 1 || arrivalTimeValue > 720) {
            String errorString = getResources().getString(R.string.wrong_arrival_time);
            fieldsIsValid = false;
            arrivalTime.setError(errorString);

            if (!alertAlreadyShowed) {
                showAlertWithMessage(errorString);
                alertAlreadyShowed = true;
                arrivalTime.requestFocus();
            }
        }

        return fieldsIsValid;
    }

    /**
     * Posts a reflective call to the UI thread. The method is found by name and by the runtime
     * classes of the arguments, so parameter types must match exactly: a String argument finds a
     * (String) method.
     */
    private void runInMainThread(final Object invoker, final boolean isPrivateMethod,
                                 final String methodName, final Object... parameters) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class[] parameterTypes = new Class[parameters.length];
                    for (int i = 0; i < parameters.length; i++) {
                        // A null argument throws here. The exception is caught below and only
                        // logged, and the call is skipped.
                        parameterTypes[i] = parameters[i].getClass();
                    }

                    Method invokMethod;
                    // getDeclaredMethod sees only methods declared on the invoker's own runtime
                    // class, including private ones. getMethod finds public ones, including
                    // inherited ones such as the dialog's dismiss().
                    if (isPrivateMethod) {
                        invokMethod = invoker.getClass().getDeclaredMethod(methodName,
                                parameterTypes);
                    } else {
                        invokMethod = invoker.getClass().getMethod(methodName, parameterTypes);
                    }

                    // Making the method accessible is what lets a private method such as
                    // showAlertWithMessage be invoked.
                    invokMethod.setAccessible(true);
                    invokMethod.invoke(invoker, parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                    ASLog.defaultWarning(e);
                }
            }
        });
    }

    /**
     * This runs only after isValidFields has passed. The values are sent as the raw field text,
     * not as the parsed numbers used for validation.
     */
    private void launchSearch() {
        // Show progress dialog.
        showProgressDialog(getString(R.string.sending_data));

        // From destination.
        String fromDestination = this.fromDestination.getText().toString();

        // To destination.
        String toDestination = this.toDestination.getText().toString();

        // Trip price value getting.
        String price = tripCost.getText().toString();

        // Passengers number getting.
        String passengersCount = passengerQuantity.getText().toString();

        // Arrival time value getting.
        String arrivalTimeText = arrivalTime.getText().toString();

        // Payment method.
        Definitions.PaymentMethod selectedPaymentMethod = (paymentMethod.isChecked()) ? Definitions.PaymentMethod.CASH : Definitions.PaymentMethod.CREDITS;

        // Air conditioning and smoking options are always sent as false.
        Boolean isNeedConitioner=false;
        Boolean isWantToSmoke = false;

        // The callbacks route all dialog and lifecycle calls through runInMainThread, so they run
        // on the UI thread whichever thread delivers the response.
        appManager.updateSearchForPassenger(fromDestination, toDestination, passengersCount, price,
                arrivalTimeText, selectedPaymentMethod,isNeedConitioner, isWantToSmoke, new ResponseHandler() {
            @Override
            public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) {
                // Set result depend on activity were started this activity.
                if (getIntent().hasExtra(Definitions.EXTRA_KEY_REPEAT_DATA)) {
                    // A repeated search tells other components to reset through a broadcast. A new
                    // search instead reports RESULT_OK to the activity that started this one;
                    // setResult comes before finish so the caller receives it.
                    Intent resetSearch = new Intent(Definitions.ACTION_RESET_SEARCH);
                    sendBroadcast(resetSearch);
                } else {
                    setResult(RESULT_OK);
                }

                // Dismiss progress dialog.
                runInMainThread(progressDialog, false, "dismiss");

                // Close this activity.
                runInMainThread(PassengerRoleActivity.this, false, "finish");
            }

            @Override
            public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
                String errorMessage;
                // Transport and request errors share one message, as do authorization and
                // unsuccessful-response errors. Any code not listed falls through to the
                // unknown-error message.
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

                // Show alert dialog.
                runInMainThread(PassengerRoleActivity.this, true,
                        "showAlertWithMessage", errorMessage);
            }
        });
    }
}
