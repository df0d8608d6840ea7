/*
 * Shows a saved trip from the "trip" intent extra and lets the user rate it, repeat it as a
 * passenger search, or delete it. onCreate reads the trip, registers a receiver that closes the
 * screen, builds a shared progress dialog and fills the views from the trip. Rating runs through
 * an action mode to appManager.markTrip, whose callbacks post UI work back through
 * runInMainThread. runInMainThread is a reflection helper that calls fillViews, dismiss or
 * showAlertWithMessage by name on the UI thread. Deleting asks for confirmation first and reports
 * success to the caller through the activity result.
 */
package com.branorel.idrive.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.core.Trip;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.roles.PassengerRoleActivity;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.user.PassengerProfile;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as its own ActionMode.Callback, so the mark-editing menu is handled by the callback methods
 * below.
 */
public class TripDetailsActivity extends ActionBarActivity implements ActionMode.Callback {

    private ApplicationManager appManager;
    /**
     * Deserialized from the "trip" extra in onCreate; every other method reads it without a null
     * check.
     */
    private Trip currentTrip;
    /**
     * Kept as a field because fillViews sets both its text and its colour on each redraw.
     */
    private TextView markView;

    /**
     * Created once in initDialogs and reused by markTrip, showAlertWithMessage and the reflective
     * dismiss call.
     */
    private ProgressDialog progressDialog;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private BroadcastReceiver resetRoleReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        appManager = ApplicationManager.getInstance();
        // A missing extra leaves this null, and fillViews then throws a NullPointerException.
        currentTrip = (Trip)getIntent().getSerializableExtra("trip");
        // This is the default result; only a successful deletion in removeTrip replaces it with
        // RESULT_OK.
        setResult(Activity.RESULT_FIRST_USER);

        // Order matters: markView must be found before fillViews uses it, and the progress dialog
        // must exist before any mark request shows it.
        initReceivers();
        initDialogs();
        findViewsById();
        fillViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the receiver registered in initReceivers would stay registered after the
        // activity is gone.
        unregisterReceiver(resetRoleReceiver);
        // A mark request still running leaves its dialog up; it goes with the screen.
        progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.repeatTrip:
                repeatTrip();
                break;
            case R.id.removeTripDetails:
                removeTrip();
                break;
            case R.id.editMark:
                // Opens the action mode whose menu offers like and dislike, with this activity as
                // the callback.
                startSupportActionMode(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trip_details, menu);
        MenuItem repeatTrip = menu.findItem(R.id.repeatTrip);
        // Repeat stays visible only when the fellow traveler was the driver and the user's current
        // role is NONE; any other combination hides it.
        if (currentTrip.getFellowTraveler().getRole() != Definitions.UserRole.DRIVER
                || appManager.getUserManager().getCurrentRole() != Definitions.UserRole.NONE) {
            repeatTrip.setVisible(false);
        }
        return true;
    }

    private void initReceivers() {
        resetRoleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast with this action closes the screen, whatever extras it carries.
                finish();
            }
        };
        IntentFilter resetSearchFilter = new IntentFilter(Definitions.ACTION_RESET_SEARCH);
        registerReceiver(resetRoleReceiver, resetSearchFilter);
    }

    private void initDialogs() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.wait));
        // Not cancelable, so the user cannot dismiss it while a mark request is pending; only the
        // response or error path closes it.
        progressDialog.setCancelable(false);
    }

    private void findViewsById() {
        markView = (TextView)findViewById(R.id.mark);
    }

    /**
     * Called from onCreate and, reflectively by name, after a successful mark, so renaming it
     * breaks the lookup in runInMainThread.
     */
    private void fillViews() throws RuntimeException {
        SimpleDateFormat headerFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        ((TextView)findViewById(R.id.date)).setText(headerFormat.format(currentTrip.getDate()));
        ((TextView)findViewById(R.id.from)).setText(currentTrip.getFromDestination());
        ((TextView)findViewById(R.id.to)).setText(currentTrip.getToDestination());

        // Own role is the opposite of the fellow traveler's role
        String ownRole;
        // Fellow traveler roles other than PASSENGER and DRIVER throw a RuntimeException, which
        // during onCreate takes down the screen.
        switch (currentTrip.getFellowTraveler().getRole()) {
            case PASSENGER:
                ownRole = getString(R.string.driver);
                break;
            case DRIVER:
                ownRole = getString(R.string.passenger);
                break;
            default:
                throw new RuntimeException("Wrong role");
        }
        ((TextView)findViewById(R.id.role)).setText(ownRole);

        String paymentMethod;
        // Only CASH and CREDITS are accepted; any other payment method throws just as the role
        // switch does.
        switch (currentTrip.getPaymentMethod()) {
            case CASH:
                paymentMethod = getString(R.string.by_cash);
                break;
            case CREDITS:
                paymentMethod = getString(R.string.by_credits);
                break;
            default:
                throw new RuntimeException("Wrong payment method");
        }
        ((TextView)findViewById(R.id.paymentMethod)).setText(paymentMethod);
        ((TextView)findViewById(R.id.cost)).setText(String.valueOf(currentTrip.getCost().intValue()));
        ((TextView)findViewById(R.id.name)).setText(String.valueOf(currentTrip.getFellowTraveler().getName()));
        ((TextView)findViewById(R.id.surname)).setText(String.valueOf(currentTrip.getFellowTraveler().getSurname()));

        String tripMark;
        // Any mark other than FAVORITE or IGNORE falls to the default and shows the no-mark text
        // in white. The colour is set on every redraw, so a redraw after marking never keeps the
        // old colour.
        switch (currentTrip.getMark()) {
            case FAVORITE:
                tripMark = getString(R.string.postivie);
                markView.setTextColor(getResources().getColor(R.color.deep_green));
                break;
            case IGNORE:
                tripMark = getString(R.string.negative);
                markView.setTextColor(getResources().getColor(R.color.deep_red));
                break;
            default:
                tripMark = getString(R.string.no_mark);
                markView.setTextColor(getResources().getColor(R.color.white));
        }
        markView.setText(tripMark);

        ((TextView)findViewById(R.id.carModel)).setText(currentTrip.getCar().getModel());
        ((TextView)findViewById(R.id.carNumber)).setText(currentTrip.getCar().getNumber());
        ((TextView)findViewById(R.id.carColour)).setText(currentTrip.getCar().getColor());
        ((TextView)findViewById(R.id.carProductionYear)).setText(currentTrip.getCar().getProductionYear().toString());
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Each choice sends the mark and closes the action mode at once; the shown mark changes
        // only later, when the success response arrives.
        switch (item.getItemId()) {
            case R.id.like:
                markTrip(Definitions.UserMark.FAVORITE);
                mode.finish();
                break;
            case R.id.dislike:
                markTrip(Definitions.UserMark.IGNORE);
                mode.finish();
                break;
            default:
                // Returning false leaves unknown items unhandled and keeps the mode open.
                return false;
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.trip_details_edit_mark, menu);
        // Returning true lets the action mode start with the inflated like and dislike menu.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {}

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Shows the progress dialog, then sends the mark. The handler's UI work is posted through
     * runInMainThread, so it runs on the UI thread whichever thread calls the handler.
     */
    private void markTrip(final Definitions.UserMark mark) {
        showProgressDialog(getResources().getString(R.string.sending_data));
        appManager.markTrip(currentTrip, mark, new ResponseHandler() {

            @Override
            public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) {
                // The local trip changes only on success, so a failed request leaves the previous
                // mark shown.
                currentTrip.setMark(mark);
                // dismiss is public on ProgressDialog, hence isPrivateMethod is false and the
                // lookup goes through getMethod.
                runInMainThread(progressDialog, false, "dismiss");
                runInMainThread(TripDetailsActivity.this, true, "fillViews");
            }

            @Override
            public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
                final String errorMessage;
                // Maps each request error to a user message. Two groups of codes share a message,
                // and codes that are not listed get the generic unknown-error text.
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
                }
                // showAlertWithMessage also closes the progress dialog, so the error path needs no
                // separate dismiss.
                runInMainThread(TripDetailsActivity.this, true, "showAlertWithMessage", errorMessage);
            }
        });
    }

    private void repeatTrip() {
        // The trip's destination is passed before its origin, the reverse of their order in
        // fillViews. Arrival time and the smoking and conditioner preferences come from the stored
        // passenger profile rather than from the trip.
        PassengerProfile basePassengerProfile = appManager.getUserManager().getPassengerProfile();
        PassengerProfile currentPassengerProfile = new PassengerProfile(
                currentTrip.getToDestination(),
                currentTrip.getFromDestination(),
                basePassengerProfile.getArrivalTime(),
                currentTrip.getPassengerQuantity(),
                currentTrip.getCost(),
                basePassengerProfile.isWantToSmoke(),
                basePassengerProfile.isNeedConditioner(),
                currentTrip.getPaymentMethod()
        );
        Intent toPassengerRole = new Intent(this, PassengerRoleActivity.class);
        toPassengerRole.putExtra(Definitions.EXTRA_KEY_REPEAT_DATA, currentPassengerProfile);
        // This activity stays open underneath, and the new screen receives the profile in the
        // repeat-data extra.
        startActivity(toPassengerRole);
    }

    private void removeTrip() {
        // One listener serves both buttons and branches on which one was pressed.
        DialogInterface.OnClickListener removeTripDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        // A return value of 0 counts as failure and keeps the screen open with an
                        // alert; any other value counts as success.
                        int result = appManager.removeTripFromLocalStorage(currentTrip);
                        if (result == 0) {
                            showAlertWithMessage(getString(R.string.remove_trip_fail));
                        } else {
                            // RESULT_OK tells the caller the trip was removed, replacing the
                            // RESULT_FIRST_USER set in onCreate.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.attention))
                .setMessage(R.string.request_to_remove_trip)
                .setPositiveButton(R.string.yes, removeTripDialogClickListener)
                .setNegativeButton(R.string.no, removeTripDialogClickListener)
                .show();
    }

    /**
     * The message is updated even when the dialog is already visible, and show is skipped in that
     * case so the dialog is not shown twice.
     */
    private void showProgressDialog(String progressMessage) {
        progressDialog.setMessage(progressMessage);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void showAlertWithMessage(String message) {
        // Closes a pending progress dialog first so the alert does not appear alongside it.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.attention))
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.cancel();
                                break;
                        }
                    }})
                .show();
    }

    // Invokes the named method on the invoker via reflection on the UI thread
    private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName,
                                 final Object... parameters) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Parameter types come from the arguments' runtime classes, so the target must
                    // declare exactly those types. For example, one String argument finds
                    // showAlertWithMessage(String). A null argument makes getClass throw, and the
                    // catch below logs that.
                    Class[] parameterTypes = new Class[parameters.length];
                    for (int i = 0; i < parameters.length; i++) {
                        parameterTypes[i] = parameters[i].getClass();
                    }
                    Method method;
                    // getDeclaredMethod searches only the invoker's own class but includes private
                    // methods, while getMethod finds public methods only, inherited ones included.
                    if (isPrivateMethod) {
                        method = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
                    } else {
                        method = invoker.getClass().getMethod(methodName, parameterTypes);
                    }
                    // Needed so private targets such as fillViews and showAlertWithMessage can be
                    // invoked through reflection.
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
