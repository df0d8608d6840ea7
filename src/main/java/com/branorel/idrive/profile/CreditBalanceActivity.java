/*
 * Lets the user view their credit balance and buy credit packs through in-app billing. The billing
 * helper is set up in onCreate, and its setup callback starts an inventory query. A purchase runs
 * this way: options menu, then performPurchase, then the billing flow, then onActivityResult, then
 * onIabPurchaseFinished, then consumeAsync, then onConsumeFinished, which sends the pack's credit
 * value to the application manager. selectedPurchase and lastVerificationCode carry state between
 * launching a purchase and its callbacks. Server responses update the UI through the reflective
 * runInMainThread helper.
 */
package com.branorel.idrive.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.util.IabHelper;
import com.branorel.idrive.util.IabResult;
import com.branorel.idrive.util.Inventory;
import com.branorel.idrive.util.Purchase;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditBalanceActivity extends ActionBarActivity implements View.OnClickListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {


    private TextView balanceView;
    private TextView descriptionView;
    private ApplicationManager appManager;

    /**
     * Created in prepareMHelper and disposed and nulled in onDestroy; every purchase, consume and
     * activity-result call goes through it.
     */
    private IabHelper mHelper;

    /**
     * The pack chosen in the last performPurchase; both billing callbacks compare the returned SKU
     * against its purchaseId.
     */
    private PurchaseEntity selectedPurchase;
    /**
     * Fresh random value for each launch, sent as the developer payload and checked again in
     * verifyDeveloperPayload.
     */
    private UUID lastVerificationCode;

    private final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_credit_balance);
	appManager = ApplicationManager.getInstance();

	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	findViewsById();
	setListeners();
	fillData();

	// Setup is asynchronous, so onIabSetupFinished reports the outcome later, not this call.
	prepareMHelper();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.credit_balance, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Each credit menu item starts the billing flow for its pack; ids not handled here go to the
	// superclass.
	boolean returnValue = true;
	switch (item.getItemId()) {
	case android.R.id.home:
	    finish();
	    break;

	case R.id.cred50:
	    performPurchase(PurchaseEntity.CRED_50);
	    break;

	case R.id.cred100:
	    performPurchase(PurchaseEntity.CRED_100);
	    break;

	case R.id.cred200:
	    performPurchase(PurchaseEntity.CRED_200);
	    break;

	case R.id.cred500:
	    performPurchase(PurchaseEntity.CRED_500);
	    break;

	case R.id.cred1000:
	    performPurchase(PurchaseEntity.CRED_1000);
	    break;

	default:
	    returnValue = super.onOptionsItemSelected(item);
	    break;
	}
	return returnValue;
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// The helper is released only if it was created, then the field is cleared so no later
	// callback reuses a disposed helper.
	if (mHelper != null)
	    mHelper.dispose();
	mHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	ASLog.defaultDebug("RequestCode: " + requestCode + " ResultCode: " + resultCode + " Data:" + String.valueOf(data));

	// Hands the billing activity result back to the helper, which then calls onIabPurchaseFinished
	// for the flow started with request code 10001.
	mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private void findViewsById() {
	balanceView = (TextView) findViewById(R.id.balanceTitle);
	descriptionView = (TextView) findViewById(R.id.descriptionView);
    }

    private void setListeners() {
	Button btnBuy = (Button) findViewById(R.id.upBalanceButton);
	btnBuy.setOnClickListener(this);
    }

    private void fillData() {
	// The title string is formatted with the current balance, so calling this again (as the
	// consume callback does) refreshes the displayed amount.
	balanceView.setText(getString(R.string.title_my_balance, appManager.getUserManager().getCreditBalance()));
	Definitions.UserRole role = appManager.getUserManager().getCurrentRole();
	switch (role) {
	case NONE:
	    descriptionView.setText(getString(R.string.default_credits_description));
	    break;

	case PASSENGER:
	    descriptionView.setText(getString(R.string.passenger_credits_description));
	    break;

	case DRIVER:
	    descriptionView.setText(getString(R.string.driver_credits_description));
	    break;

	// Any other role logs a warning and leaves the description text as it was.
	default:
	    ASLog.defaultWarning("Unexpected role: " + role.toString());
	    break;
	}
    }

    @Override
    public void onClick(View sender) {
	switch (sender.getId()) {

	// This button opens the alternative payment screen and does not use in-app billing.
	case R.id.upBalanceButton: {
	    Intent toAnotherPayment = new Intent(this, AnotherPaymentMethods.class);
	    startActivity(toAnotherPayment);
	    break;
	}

	default:
	    break;
	}
    }

    private void performPurchase(PurchaseEntity selectedPurchase) {
	this.selectedPurchase = selectedPurchase;
	// A new UUID per attempt means a payload from an earlier purchase fails verification for this
	// one.
	lastVerificationCode = UUID.randomUUID();
	mHelper.launchPurchaseFlow(this, this.selectedPurchase.getPurchaseId(), 10001, this, lastVerificationCode.toString());
    }

    private void prepareMHelper() {
	mHelper = new IabHelper(this, base64EncodedPublicKey);
	// Debug logging is turned on for every setup.
	mHelper.enableDebugLogging(true);

	mHelper.startSetup(this);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
	if (!result.isSuccess()) {
	    ASLog.defaultWarning("Unsuccess setting in-app billing: " + result);
	} else {
	    ASLog.defaultDebug("Setting in-app billing succesfull");
	    // Inventory is queried only after setup succeeds; onQueryInventoryFinished just logs the
	    // outcome.
	    mHelper.queryInventoryAsync(this);
	}
    }

    /**
     * Nothing from the inventory is used; only success or failure is logged.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

	if (result.isFailure()) {
	    ASLog.defaultWarning("Failed to query inventory: " + result);
	    return;
	} else {
	    ASLog.defaultInformation("Query inventory was successful.");
	}
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	if (result.isFailure()) {
	    String s = (purchase == null) ? "null" : purchase.toString();
	    ASLog.defaultWarning("Purchase result is failure", "Result: " + result.toString(), "Purchase: " + s);
	} else if (!verifyDeveloperPayload(purchase)) {
	    ASLog.defaultWarning("Verification result is failure");
	} else if (purchase.getSku().equals(selectedPurchase.getPurchaseId())) {
	    mHelper.consumeAsync(purchase, this);
	}
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
	if (result.isFailure()) {
	    ASLog.defaultWarning("Failed to consume purchase. Result: " + result.toString());
	    return;
	} else {
	    // Credits are granted only after a successful consume of the selected SKU; for CRED_200
	    // that passes 200 to setCreditBalance.
	    if (purchase.getSku().equals(selectedPurchase.getPurchaseId())) {
		appManager.setCreditBalance(selectedPurchase.getPurchaseValue(), true, new ResponseHandler() {

		    @Override
		    public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) throws JSONException {
			// On success the balance title is re-rendered by calling the private fillData on the
			// UI thread.
			runInMainThread(CreditBalanceActivity.this, true, "fillData");

			ASLog.defaultInformation("Get credits successed");
		    }

		    @Override
		    public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
			String errorMessage = null;
			// Maps each request error to a user-facing string; both client and exception errors
			// share one message, and unlisted codes get the unknown-error text.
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

			runInMainThread(CreditBalanceActivity.this, true, "showAlertWithMessage", errorMessage);
		    }
		});

	    }
	}
    }

    boolean verifyDeveloperPayload(Purchase purchase) {
	// The payload may be null, and the comparison then fails.
	String payload = (purchase.getDeveloperPayload() == null) ? null : purchase.getDeveloperPayload().toString();
	ASLog.defaultDebug("VerificationCode: " + lastVerificationCode, "PurchasePayLoad: " + payload);
	// False before any purchase was launched, since lastVerificationCode is still null; otherwise
	// the payload must equal the UUID string exactly.
	return lastVerificationCode != null && lastVerificationCode.toString().equals(payload);
    }

    private void showAlertWithMessage(String message) {
	new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.attention)).setMessage(message)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int buttonIndex) {
			switch (buttonIndex) {

			// Only the positive button is wired, and it cancels the dialog.
			case AlertDialog.BUTTON_POSITIVE:
			    dialog.cancel();
			    break;

			default:
			    break;
			}

		    }
		}).show();
    }

    /*
     * Method for reflection. Invoke method in main thread
     */
    private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {

	// Posting to the UI thread lets the response handlers update views whatever thread calls them.
	runOnUiThread(new Runnable() {

	    @Override
	    public void run() {
		try {
		    // Parameter types come from each argument's runtime class, so the target method must
		    // declare exactly those classes; a String argument matches
		    // showAlertWithMessage(String).
		    Class<?>[] parameterTypes = new Class<?>[parameters.length];
		    for (int i = 0; i < parameters.length; i++) {
			parameterTypes[i] = parameters[i].getClass();
		    }

		    Method methodToRun = null;
		    // getDeclaredMethod looks only at methods declared on the invoker's own class, private
		    // ones included, while getMethod finds public methods, inherited ones too.
		    if (isPrivateMethod) {
			methodToRun = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
		    } else {
			methodToRun = invoker.getClass().getMethod(methodName, parameterTypes);
		    }

		    // Needed so that private methods such as fillData can be invoked.
		    methodToRun.setAccessible(true);
		    methodToRun.invoke(invoker, parameters);
		} catch (Exception e) {
		    e.printStackTrace();
		    ASLog.defaultWarning(e);
		}
	    }
	});
    }

    /**
     * Each constant pairs a billing SKU with the number of credits it adds; CRED_500, for example,
     * uses SKU "com.branorel.idrive.credits_500" and value 500.
     */
    private enum PurchaseEntity {

	CRED_50("com.branorel.idrive.credits", 50), CRED_100("com.branorel.idrive.credits_100", 100), CRED_200("com.branorel.idrive.credits_200", 200), CRED_500(
		"com.branorel.idrive.credits_500", 500), CRED_1000("com.branorel.idrive.credits_1000", 1000);

	private final String purchaseId;
	private final Integer purchaseValue;

	private PurchaseEntity(String purchaseId, Integer purchaseValue) {
	    this.purchaseId = purchaseId;
	    this.purchaseValue = purchaseValue;
	}

	public String getPurchaseId() {
	    return purchaseId;
	}

	public Integer getPurchaseValue() {
	    return purchaseValue;
	}
    }
}
