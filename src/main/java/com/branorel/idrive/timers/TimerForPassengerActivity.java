/*
 * Runs the passenger's screen for an accepted deal. It loads the trip named by the "offerId"
 * extra, shows the car and payment details, and counts down the seconds the server reports. It
 * then listens for deal status updates to react to cancellation, completion, force majeure and
 * lost connection. The volatile currentDealStatus field is the shared state that decides which
 * menu items show, what back does, which cancel request cancelDeal sends and whether the
 * countdown's end completes the deal. Network handlers reach UI code through runInMainThread,
 * which invokes methods by name via reflection on the UI thread. A completed deal deducts credits
 * for credit trips, stores the trip locally and opens an action mode for marking the trip, whose
 * closing ends the activity.
 */
package com.branorel.idrive.timers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.Definitions.DealStatus;
import com.branorel.idrive.Definitions.PaymentMethod;
import com.branorel.idrive.Definitions.RequestError;
import com.branorel.idrive.Definitions.UserMark;
import com.branorel.idrive.Definitions.UserRole;
import com.branorel.idrive.R;
import com.branorel.idrive.core.Trip;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.LocalStorage;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.singletones.NetRequester.Request;
import com.branorel.idrive.user.UserManager;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerForPassengerActivity extends ActionBarActivity {

	private TextView timeLeftView;
	private TextView warningView;
	/**
	 * Recreated by each launchCountDownTimer call, which cancels the old one first; stays null
	 * until the first trip response arrives.
	 */
	private CountDownTimer arrivedTimer;
	private ApplicationManager appManager;
	private Trip currentTrip;
	private ProgressDialog progressDialog;
	/**
	 * Set just before the call intent starts so the pause it causes skips the reset-search
	 * broadcast; onResume clears it again.
	 */
	private boolean isCalledFromPhone;
	/**
	 * Volatile because response callbacks read and write it while UI methods change it too; every
	 * decision about the menu, the back key, the cancel request and the countdown's end branches
	 * on it.
	 */
	private volatile DealStatus currentDealStatus;
	/**
	 * Taken from the trip response's "phone" field; used for the tel: URI and shown in the call
	 * dialog.
	 */
	private String participantPhone;
	/**
	 * These dialogs are built once in initDialogs, reused on each show, and closed together by
	 * hideAllDialogs.
	 */
	private AlertDialog forceMajeureDialog;
	private AlertDialog forceMajeureSendedDialog;
	private AlertDialog callParticipantDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_for_passenger);
		appManager = ApplicationManager.getInstance();
		prepareActionBar();
		// Views and dialogs must exist before initTimer, which recolors timeLeftView, hides
		// warningView and shows progressDialog.
		findViewsById();
		initDialogs();
		initTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isCalledFromPhone = false; // for reset this value after call
		// The font is read from the assets again on every resume.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/digital_7_mono.ttf");
		timeLeftView.setTypeface(font);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen for any reason except the outgoing call sends ACTION_RESET_SEARCH;
		// after the call, onResume clears the flag so the next pause broadcasts again.
		if (!isCalledFromPhone){
			Intent resetSearchBroadcast = new Intent(Definitions.ACTION_RESET_SEARCH);
			sendBroadcast(resetSearchBroadcast);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown goes on while the screen is away, as the deal does, and ends with the
		// screen. The timer is still null if the trip data never arrived.
		if (arrivedTimer != null) {
			arrivedTimer.cancel();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.deal_timer, menu);
		// The inPosition item is hidden for every role except DRIVER.
		if (appManager.getUserManager().getCurrentRole() != UserRole.DRIVER) {
			MenuItem inPosition = menu.findItem(R.id.inPosition);
			inPosition.setVisible(false);
		}
		MenuItem callParticipant = menu.findItem(R.id.callParticipant);
		// The call option appears only once the deal has ended or the other side is unreachable;
		// initTimer and showConnectionLossNotice call supportInvalidateOptionsMenu so this switch
		// runs again after those status changes.
		switch (currentDealStatus) {
		case DEAL_COMPLETED:
		case DEAL_CANCELED:
		case PARTICIPANT_HAS_LOST_CONNECTION:
			callParticipant.setVisible(true);
			break;
		default:
			callParticipant.setVisible(false);
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		// The up arrow behaves like the back key; both go through showCancelDealAlert.
		case android.R.id.home:
			showCancelDealAlert();
			break;
		case R.id.callParticipant:
			showCallParticipantDialog();
			break;
		case R.id.forceMajeure:
			showForceMajeureDialog();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	/*
	 * If back pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		switch (keyCode) {
		// Back never reaches super here, so the activity closes only through showCancelDealAlert's
		// paths.
		case KeyEvent.KEYCODE_BACK:
			showCancelDealAlert();
			consumed = true;
			break;
		default:
			consumed = super.onKeyDown(keyCode, event);
			break;
		}
		return consumed;
	}

	private void showCancelDealAlert() {
		// While the deal is live (normal, waiting on force majeure, or the other side
		// unreachable), leaving needs confirmation and a cancel request; in any other status the
		// activity just finishes.
		switch (currentDealStatus) {
		case FORCE_MAJEURE_WAITING:
		case PARTICIPANT_HAS_LOST_CONNECTION:
		case NORMAL:
			new AlertDialog.Builder(this).setTitle(getString(R.string.attention))
					.setMessage(getString(R.string.warning_cancel_the_deal))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cancelDeal();
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			break;
		default:
			finish();
			break;
		}
	}

	private void prepareActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	private void initDialogs() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.wait));
		progressDialog.setCancelable(false);
		View forceMajeureView = getLayoutInflater().inflate(R.layout.dialog_force_majeure, null);
		// The positive button gets a null listener here; its real click handler is attached in
		// showForceMajeureDialog after show(), because AlertDialog creates its buttons only then,
		// and a handler set on the Button itself keeps the dialog from closing on its own.
		forceMajeureDialog = new AlertDialog.Builder(this).setCancelable(true).setView(forceMajeureView)
				.setTitle(getResources().getString(R.string.force_majeure)).setPositiveButton(R.string.send, null)
				.create();
		View callParticipantView = getLayoutInflater().inflate(R.layout.dialog_call_participant, null);
		callParticipantDialog = new AlertDialog.Builder(this).setCancelable(true).setView(callParticipantView)
				.setTitle(getResources().getString(R.string.call_participant))
				.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String uri = "tel:" + participantPhone;
						Intent intent = new Intent(Intent.ACTION_CALL);
						// The flag is set before startActivity so the onPause that the call
						// triggers already sees it.
						isCalledFromPhone = true;
						intent.setData(Uri.parse(uri));
						startActivity(intent);
					}
				}).create();
		// Not cancelable: while it waits for the answer, the only ways out are cancelling the deal
		// or the status handler dismissing it.
		forceMajeureSendedDialog = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(getString(R.string.attention)).setMessage(getString(R.string.wait_for_driver_response))
				.setPositiveButton(R.string.cancel_deal, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelDeal();
					}
				}).create();
	}

	private synchronized void initTimer() {
		// Also serves as the restart path, since the status handler calls it again for status 8
		// and for a regained connection; so it resets the status, color and warning before
		// fetching the trip once more.
		currentDealStatus = DealStatus.NORMAL;
		timeLeftView.setTextColor(getResources().getColor(android.R.color.black));
		if (warningView.getVisibility() != View.GONE) {
			warningView.setVisibility(View.GONE);
		}
		// A missing extra gives -1; zero and below fail the check below and end in an alert that
		// finishes the activity.
		Integer dealId = getIntent().getIntExtra("offerId", -1);
		showProgressDialog(getString(R.string.sending_data));
		// Rebuilds the options menu so the call item is hidden again under NORMAL.
		supportInvalidateOptionsMenu();
		if (dealId > 0) {
			appManager.getTripData(dealId, new ResponseHandler() {
				@Override
				public void toProcessResponse(NetRequester.Request responseCode, JSONObject response)
						throws JSONException {
					// Order matters: the trip and phone must be stored before fillViews, the call
					// dialog and the status listener read them.
					currentTrip = new Trip(response);
					participantPhone = response.getString("phone");
					// getLong is boxed to Long here, which matches launchCountDownTimer(Long) in
					// the exact-class lookup that runInMainThread does.
					runInMainThread(TimerForPassengerActivity.this, true, "launchCountDownTimer",
							response.getLong("second"));
					runInMainThread(TimerForPassengerActivity.this, true, "fillViews");
					runInMainThread(progressDialog, false, "dismiss");
					// The handler below runs for each status update on this trip; once the deal is
					// canceled or completed it ignores every further update.
					appManager.launchDealStatusListener(currentTrip.getId(), new ResponseHandler() {
						@Override
						public void toProcessResponse(NetRequester.Request responseCode, JSONObject response)
								throws JSONException {
							Integer passengerStatus = response.getInt("live");
							// A missing statusDeal counts as 0, which sends the update to the
							// live-flag checks instead of the status switch.
							Integer dealStatus = response.has("statusDeal") ? response.getInt("statusDeal") : 0;
							if (currentDealStatus != DealStatus.DEAL_CANCELED
									&& currentDealStatus != DealStatus.DEAL_COMPLETED) {
								if (dealStatus > 0) {
									switch (dealStatus) {
									// Status 8 closes the waiting dialog if it is up and restarts
									// the screen through initTimer, which reloads the trip and its
									// remaining seconds.
									case 8:
										ASLog.defaultWarning("Current Status:" + currentDealStatus.toString());
										if (currentDealStatus == DealStatus.FORCE_MAJEURE_SENDED) {
											runInMainThread(forceMajeureSendedDialog, false, "dismiss");
										}
										runInMainThread(TimerForPassengerActivity.this, true, "initTimer");
										break;
									case 7:
										if (currentDealStatus == DealStatus.FORCE_MAJEURE_SENDED) {
											runInMainThread(forceMajeureSendedDialog, false, "dismiss");
										}
										// Switching to FORCE_MAJEURE_WAITING before the request
										// means repeated updates with status 7 fetch the details
										// only once. The countdown keeps running on this path.
										if (currentDealStatus != DealStatus.FORCE_MAJEURE_WAITING) {
											currentDealStatus = DealStatus.FORCE_MAJEURE_WAITING;
											appManager.getForceMajeureDetails(currentTrip.getId(),
													new ResponseHandler() {
														@Override
														public void toProcessResponse(NetRequester.Request responseCode,
																JSONObject response) throws JSONException {
															String participantMessage = new String();
															if (response.has("text")) {
																participantMessage = response.getString("text");
															}
															// A cancel value of 0 shows a yes/no notice that
															// lets the passenger cancel or continue; any other
															// value shows a notice whose only button cancels the
															// deal.
															if (response.getInt("cancel") == 0) {
																runInMainThread(TimerForPassengerActivity.this, true,
																		"showForseMajeureNotice", participantMessage);
															} else {
																runInMainThread(TimerForPassengerActivity.this, true,
																		"showCancelForseMajeureNotice",
																		participantMessage);
															}
														}

														@Override
														public void toProcessError(RequestError errorCode,
																Request responseCode) {
															// Only SERVER_REQUEST_UNSUCCESS is acted on, by
															// falling back to the waiting dialog; other errors
															// leave the status at FORCE_MAJEURE_WAITING.
															if (errorCode == RequestError.SERVER_REQUEST_UNSUCCESS) {
																currentDealStatus = DealStatus.FORCE_MAJEURE_SENDED;
																runInMainThread(forceMajeureSendedDialog, false, "show");
															}
														}
													});
										}
										break;
									case 4:
										runInMainThread(TimerForPassengerActivity.this, true, "cancelDeal");
										break;
									case 2:
										// false because the server already reports the deal
										// completed, so completeDeal skips its own completion
										// request and deducts credits locally.
										runInMainThread(TimerForPassengerActivity.this, true, "completeDeal", false);
										break;
									default:
										ASLog.defaultInformation("Unknown deal status: " + dealStatus);
										break;
									}
								} else if (passengerStatus == 0
										&& currentDealStatus != DealStatus.PARTICIPANT_HAS_LOST_CONNECTION) {
									// live 0 shows the loss notice once; the status check above
									// stops repeats while the connection stays lost.
									runInMainThread(TimerForPassengerActivity.this, true, "showConnectionLossNotice");
								} else if (passengerStatus == 1
										&& currentDealStatus == DealStatus.PARTICIPANT_HAS_LOST_CONNECTION) {
									// live 1 after a loss restarts through initTimer, which
									// fetches fresh remaining seconds because the countdown was
									// cancelled when the connection was lost.
									runInMainThread(TimerForPassengerActivity.this, true, "initTimer");
								}
							}
						}

						// Errors from status updates are ignored; the screen keeps its current
						// state.
						@Override
						public void toProcessError(RequestError errorCode, Request responseCode) {
						}
					});
				}

				@Override
				public void toProcessError(RequestError errorCode, Request responseCode) {
					String errorMessage;
					// Maps each RequestError to a string resource, a mapping repeated in the other
					// error handlers of this class. Here every error ends in an alert that
					// finishes the activity, since there is no trip to show.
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
					runInMainThread(TimerForPassengerActivity.this, true, "showAlertWithFinishActivity", errorMessage);
				}
			});
		} else {
			showAlertWithFinishActivity(getString(R.string.fail_to_get_offer_id));
		}
	}

	/**
	 * Runs on the UI thread through runInMainThread, so the CountDownTimer built here posts its
	 * ticks to that thread.
	 */
	private void launchCountDownTimer(Long secondsLeft) {
		if (arrivedTimer != null) {
			arrivedTimer.cancel();
		}
		// Clamped to at least 2 seconds, so a zero or negative value from the server, such as -5,
		// still runs a 2 second countdown and reaches onFinish.
		final Long countDownSeconds = secondsLeft < 2 ? 2L : secondsLeft;
		arrivedTimer = new CountDownTimer(countDownSeconds * 1000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Whole seconds are truncated: 125400 ms gives 125 s, that is 2 minutes and 5
				// seconds, shown as 02:05. Minutes are not capped, so 6000 s shows as 100:00.
				long secondsUntilFinished = millisUntilFinished / 1000L;
				long minutes = secondsUntilFinished / 60;
				long seconds = secondsUntilFinished % 60;
				String secondsData = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
				String minutesData = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
				timeLeftView.setText(minutesData + ":" + secondsData);
			}

			@Override
			public void onFinish() {
				// Only a NORMAL deal completes when time runs out, and it sends a completion
				// request; in force majeure, lost connection or ended states the end is ignored.
				switch (currentDealStatus) {
				case NORMAL:
					timeLeftView.setText("00:00");
					completeDeal(true);
					break;
				default:
					break;
				}
			}
		};
		arrivedTimer.start();
	}

	private void findViewsById() {
		timeLeftView = (TextView) findViewById(R.id.driverArrivedAfter);
		warningView = (TextView) findViewById(R.id.warning);
	}

	private void fillViews() {
		((TextView) findViewById(R.id.carModel)).setText(currentTrip.getCar().getModel());
		((TextView) findViewById(R.id.carNumber)).setText(currentTrip.getCar().getNumber());
		((TextView) findViewById(R.id.carColour)).setText(currentTrip.getCar().getColor());
		((TextView) findViewById(R.id.carCapacity)).setText(currentTrip.getCar().getCapacity().toString());
		((TextView) findViewById(R.id.carProductionYear)).setText(currentTrip.getCar().getProductionYear().toString());
		String paymentMethodTitle;
		// Only CASH and CREDITS have titles. Any other method throws, and because fillViews runs
		// through runInMainThread that exception is caught and logged there, leaving the later
		// fields unfilled.
		switch (currentTrip.getPaymentMethod()) {
		case CASH:
			paymentMethodTitle = getString(R.string.by_cash);
			break;
		case CREDITS:
			paymentMethodTitle = getString(R.string.by_credits);
			break;
		default:
			throw new RuntimeException("Unexpected payment method");
		}
		((TextView) findViewById(R.id.paymentMethod)).setText(paymentMethodTitle);
		((TextView) findViewById(R.id.tripCost)).setText(String.valueOf(currentTrip.getCost().intValue()));
	}

	private void showProgressDialog(CharSequence progressMessage) {
		// The message is updated even when the dialog is already up, so a second call only changes
		// its text.
		progressDialog.setMessage(progressMessage);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private synchronized void showForceMajeureDialog() {
		hideAllDialogs();
		forceMajeureDialog.show();
		// The lookups come after show(), once the dialog's view is attached; the EditText id is
		// used as the layout defines it.
		final EditText forceMajeureText = (EditText) forceMajeureDialog.findViewById(R.id.remindPasswordLoginField);
		forceMajeureText.setHint(getString(R.string.message_for, getString(R.string.driver)));
		final CheckBox cancelDealFlag = (CheckBox) forceMajeureDialog.findViewById(R.id.cancelDeal);
		Button dialogButton = forceMajeureDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View sender) {
				// The dialog is dismissed by hand because this handler replaces the button's
				// default one.
				forceMajeureDialog.dismiss();
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(forceMajeureText.getWindowToken(), 0);
				showProgressDialog(getString(R.string.sending_data));
				appManager.sendForceMajeureDetails(currentTrip.getId(), forceMajeureText.getText().toString(),
						cancelDealFlag.isChecked(), new ResponseHandler() {
							@Override
							public void toProcessResponse(NetRequester.Request responseCode, JSONObject response)
									throws JSONException {
								runInMainThread(progressDialog, false, "dismiss");
								// The checkbox is read again when the response arrives; when it is
								// checked, the cancellation went out with the report and the
								// activity finishes.
								if (cancelDealFlag.isChecked()) {
									runInMainThread(TimerForPassengerActivity.this, false, "finish");
								} else {
									// Otherwise the status becomes FORCE_MAJEURE_SENDED and the
									// non-cancelable waiting dialog shows; the status handler
									// dismisses it on status 8 or 7.
									currentDealStatus = DealStatus.FORCE_MAJEURE_SENDED;
									runInMainThread(forceMajeureSendedDialog, false, "show");
								}
							}

							@Override
							public void toProcessError(RequestError errorCode, Request responseCode) {
								String errorMessage;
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
								runInMainThread(TimerForPassengerActivity.this, true, "showAlertWithMessage",
										errorMessage);
							}
						});
			}
		});
	}

	private void showCallParticipantDialog() {
		hideAllDialogs();
		// Shown before its fields are looked up, since they exist only once the dialog's view is
		// attached; name and surname come from the trip's fellow traveler.
		callParticipantDialog.show();
		TextView name = (TextView) callParticipantDialog.findViewById(R.id.name);
		TextView surname = (TextView) callParticipantDialog.findViewById(R.id.surname);
		TextView phoneNumber = (TextView) callParticipantDialog.findViewById(R.id.phoneNumber);
		name.setText(currentTrip.getFellowTraveler().getName());
		surname.setText(currentTrip.getFellowTraveler().getSurname());
		phoneNumber.setText(participantPhone);
	}

	/**
	 * An alert that only closes itself; used for request errors that leave the deal running.
	 */
	private void showAlertWithMessage(String message) {
		hideAllDialogs();
		CharSequence alertTitle = getResources().getText(R.string.attention);
		CharSequence alertButtonTitle = getResources().getText(R.string.ok);
		new AlertDialog.Builder(this).setTitle(alertTitle).setMessage(message)
				.setPositiveButton(alertButtonTitle, new DialogInterface.OnClickListener() {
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

	/**
	 * An alert whose OK also finishes the activity; used when the screen has no trip to work with.
	 */
	private void showAlertWithFinishActivity(String message) {
		hideAllDialogs();
		CharSequence alertTitle = getResources().getText(R.string.attention);
		CharSequence alertButtonTitle = getResources().getText(R.string.ok);
		new AlertDialog.Builder(this).setTitle(alertTitle).setMessage(message)
				.setPositiveButton(alertButtonTitle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonIndex) {
						switch (buttonIndex) {
						case Dialog.BUTTON_POSITIVE:
							dialog.cancel();
							finish();
							break;
						default:
							break;
						}
					}
				}).show();
	}

	private synchronized void showConnectionLossNotice() {
		hideAllDialogs();
		// The countdown is stopped, not paused; a regained connection restarts everything through
		// initTimer. The menu is rebuilt so the call item appears.
		currentDealStatus = DealStatus.PARTICIPANT_HAS_LOST_CONNECTION;
		timeLeftView.setTextColor(getResources().getColor(R.color.deep_red));
		warningView.setText(getString(R.string.driver_connection_lost));
		warningView.setVisibility(View.VISIBLE);
		arrivedTimer.cancel();
		supportInvalidateOptionsMenu();
	}

	private synchronized void showCancelForseMajeureNotice(final String participantMessage) {
		ASLog.defaultInformation(participantMessage);
		hideAllDialogs();
		// The timer is stopped first. The notice is not cancelable and its only button cancels the
		// deal, which under FORCE_MAJEURE_WAITING goes out as cancelDealInForceMajeure.
		arrivedTimer.cancel();
		Dialog.OnClickListener onClickListener = new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonIndex) {
				switch (buttonIndex) {
				case Dialog.BUTTON_POSITIVE:
					dialog.dismiss();
					cancelDeal();
					break;
				default:
					break;
				}
			}
		};
		CharSequence alertTitle = getResources().getText(R.string.attention);
		new AlertDialog.Builder(this)
				.setTitle(alertTitle)
				.setMessage(getString(R.string.driver_force_majeure_cancel) + System.getProperty("line.separator")
						+ participantMessage)
				.setPositiveButton(getString(R.string.ok), onClickListener).setCancelable(false).show();
	}

	private synchronized void showForseMajeureNotice(final String participantMessage) {
		hideAllDialogs();
		Dialog.OnClickListener onClickListener = new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonIndex) {
				switch (buttonIndex) {
				// Yes cancels; with the status still FORCE_MAJEURE_WAITING, cancelDeal sends
				// cancelDealInForceMajeure.
				case Dialog.BUTTON_POSITIVE:
					dialog.dismiss();
					cancelDeal();
					break;
				case Dialog.BUTTON_NEGATIVE:
					// No sets the status back to NORMAL before the continue request, so the still
					// running countdown completes the deal at its end as usual; a failed request
					// only shows an alert and leaves the status NORMAL.
					currentDealStatus = DealStatus.NORMAL;
					dialog.dismiss();
					showProgressDialog(getString(R.string.sending_data));
					appManager.continueDealFromForceMajeure(currentTrip.getId(), new ResponseHandler() {
						@Override
						public void toProcessResponse(NetRequester.Request responseCode, JSONObject response)
								throws JSONException {
							runInMainThread(progressDialog, false, "dismiss");
						}

						@Override
						public void toProcessError(RequestError errorCode, Request responseCode) {
							String errorMessage;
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
							runInMainThread(TimerForPassengerActivity.this, true, "showAlertWithMessage", errorMessage);
						}
					});
					break;
				default:
					break;
				}
			}
		};
		CharSequence alertTitle = getResources().getText(R.string.attention);
		new AlertDialog.Builder(this)
				.setTitle(alertTitle)
				.setMessage(
						getString(R.string.driver_force_majeure) + "." + System.getProperty("line.separator")
								+ participantMessage + System.getProperty("line.separator")
								+ getString(R.string.ask_to_cancel_deal))
				.setPositiveButton(getString(R.string.yes), onClickListener)
				.setNegativeButton(getString(R.string.no), onClickListener).setCancelable(false).show();
	}

	private synchronized void cancelDeal() {
		// Stopping the countdown first keeps onFinish from completing the deal while the cancel
		// request is in flight.
		arrivedTimer.cancel();
		hideAllDialogs();
		showProgressDialog(getString(R.string.sending_data));
		ResponseHandler cancelDealCallback = new ResponseHandler() {
			@Override
			public void toProcessResponse(NetRequester.Request responseCode, JSONObject response)
					throws JSONException {
				// On success the activity closes; on error it stays open with an alert and the
				// deal status unchanged.
				runInMainThread(progressDialog, false, "dismiss");
				runInMainThread(TimerForPassengerActivity.this, false, "finish");
			}

			@Override
			public void toProcessError(RequestError errorCode, Request responseCode) {
				String errorMessage;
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
				runInMainThread(TimerForPassengerActivity.this, true, "showAlertWithMessage", errorMessage);
			}
		};
		// The status picks the request. A NORMAL deal is cancelled by sending a force majeure
		// report with a fixed message and the cancel flag set; both force majeure states use
		// cancelDealInForceMajeure; a lost connection uses cancelDealInLostConnection. Any other
		// status only logs a warning.
		switch (currentDealStatus) {
		case NORMAL:
			appManager.sendForceMajeureDetails(currentTrip.getId(), getString(R.string.participant_has_canceled_deal),
					true, cancelDealCallback);
			break;
		case FORCE_MAJEURE_SENDED:
		case FORCE_MAJEURE_WAITING:
			appManager.cancelDealInForceMajeure(currentTrip.getId(), cancelDealCallback);
			break;
		case PARTICIPANT_HAS_LOST_CONNECTION:
			appManager.cancelDealInLostConnection(currentTrip.getId(), cancelDealCallback);
			break;
		default:
			ASLog.defaultWarning("Deal already canceled");
			break;
		}
	}

	private synchronized void completeDeal(final Boolean needRequestToComplete) {
		hideAllDialogs();
		arrivedTimer.cancel();
		timeLeftView.setText("00:00");
		warningView.setVisibility(View.VISIBLE);
		warningView.setText(getString(R.string.car_arrived));
		// From here on the status handler ignores updates, back just finishes, and the menu shows
		// the call item.
		currentDealStatus = DealStatus.DEAL_COMPLETED;
		ActionMode.Callback completeDealModeCallback = new ActionMode.Callback() {
			// Holds the last mark chosen; the response handler reads it when the mark request
			// succeeds and stores it on the trip.
			protected UserMark selectedMark = UserMark.NONE;

			@Override
			public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
				boolean handled = true;
				ResponseHandler markTripResponseCallback = new ResponseHandler() {
					@Override
					public void toProcessResponse(NetRequester.Request responseCode, JSONObject response)
							throws JSONException {
						currentTrip.setMark(selectedMark);
						runInMainThread(progressDialog, false, "dismiss");
						// Finishing the action mode triggers onDestroyActionMode, which finishes
						// the activity.
						runInMainThread(actionMode, false, "finish");
					}

					@Override
					public void toProcessError(RequestError errorCode, Request responseCode) {
						String errorMessage;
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
						runInMainThread(TimerForPassengerActivity.this, true, "showAlertWithMessage", errorMessage);
					}
				};
				switch (menuItem.getItemId()) {
				case R.id.like:
					showProgressDialog(getString(R.string.sending_data));
					selectedMark = UserMark.FAVORITE;
					appManager.markTrip(currentTrip, selectedMark, markTripResponseCallback);
					break;
				case R.id.dislike:
					showProgressDialog(getString(R.string.sending_data));
					selectedMark = UserMark.IGNORE;
					appManager.markTrip(currentTrip, selectedMark, markTripResponseCallback);
					break;
				// The call option stays available from the action mode while the trip is being
				// marked.
				case R.id.callParticipant:
					showCallParticipantDialog();
					break;
				default:
					handled = false;
					break;
				}
				return handled;
			}

			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				getMenuInflater().inflate(R.menu.deal_complete, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
				// Closing the mode in any way, whether after a successful mark or by the user,
				// ends the activity.
				finish();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				actionMode.setTitle(R.string.vote_participant);
				return true;
			}

		};
		final UserManager userManager = appManager.getUserManager();
		// true when the local countdown ran out, so the server is told; false when the server
		// already reported completion. Credits are deducted only for CREDITS trips, and on the
		// request path only after a successful response: a balance of 500 and a cost of 120 become
		// 380.
		if (needRequestToComplete) {
			showProgressDialog(getString(R.string.sending_data));
			appManager.completeDeal(currentTrip, new ResponseHandler() {
				@Override
				public void toProcessResponse(NetRequester.Request responseCode, JSONObject response)
						throws JSONException {
					if (currentTrip.getPaymentMethod() == PaymentMethod.CREDITS) {
						userManager.setCreditBalance(userManager.getCreditBalance().intValue()
								- currentTrip.getCost().intValue());
					}
					runInMainThread(progressDialog, false, "dismiss");
				}

				@Override
				public void toProcessError(RequestError errorCode, Request responseCode) {
					// A failed completion request shows a generic error and leaves the balance as
					// it is.
					String errorMessage = getString(R.string.error_unknown);
					runInMainThread(TimerForPassengerActivity.this, true, "showAlertWithMessage", errorMessage);
				}
			});
		} else {
			if (currentTrip.getPaymentMethod() == PaymentMethod.CREDITS) {
				userManager.setCreditBalance(userManager.getCreditBalance().intValue()
						- currentTrip.getCost().intValue());
			}
		}
		// The trip is stored and the marking mode started right away, without waiting for the
		// completion response.
		LocalStorage.getInstance().insertTrip(currentTrip);
		startSupportActionMode(completeDealModeCallback);
	}

	private synchronized void hideAllDialogs() {
		// Only the four held dialogs are closed; alerts built with Builder.show() are not tracked
		// here.
		if (forceMajeureSendedDialog.isShowing()) {
			forceMajeureSendedDialog.dismiss();
		}
		if (forceMajeureDialog.isShowing()) {
			forceMajeureDialog.dismiss();
		}
		if (callParticipantDialog.isShowing()) {
			callParticipantDialog.dismiss();
		}
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/*
	 * Looks up the named method by the runtime classes of the parameters and
	 * invokes it on the UI thread
	 */
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName,
			final Object... parameters) {
		// The lookup matches parameter classes exactly, so the target must declare boxed or exact
		// types, as launchCountDownTimer(Long) and completeDeal(Boolean) do; a null argument fails
		// at getClass().
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Class<?>[] parameterTypes = new Class<?>[parameters.length];
					for (int i = 0; i < parameters.length; i++) {
						parameterTypes[i] = parameters[i].getClass();
					}
					Method declaredMethod;
					// Private targets are this activity's own methods, found with
					// getDeclaredMethod. Public ones such as dismiss, show and finish on dialogs,
					// the action mode or the activity can be inherited, so getMethod is used for
					// them.
					if (isPrivateMethod) {
						declaredMethod = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
					} else {
						declaredMethod = invoker.getClass().getMethod(methodName, parameterTypes);
					}
					// Needed so private methods can be invoked reflectively.
					declaredMethod.setAccessible(true);
					declaredMethod.invoke(invoker, parameters);
				} catch (Exception exception) {
					exception.printStackTrace();
					ASLog.defaultWarning(exception);
				}
			}
		});
	}
}
