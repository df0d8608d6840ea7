/*
 * Runs the screen a participant watches while a deal is under way. It reads an offer id from the
 * starting intent, loads the trip from the server, counts down the seconds the server returns, and
 * then keeps a deal status listener whose updates move the screen through normal, force majeure,
 * lost connection and completed states. The shared currentDealStatus field decides which menu
 * items show, what back and cancel do, which cancel request is sent, and whether the end of the
 * countdown completes the deal. Network callbacks hand work to the UI thread through
 * runInMainThread, which calls methods by name, so several private methods have no direct callers.
 * Completing opens a rating action mode, and closing that mode ends the activity.
 */
package com.branorel.idrive.timers;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ActionMode.Callback;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.Definitions.RequestError;
import com.branorel.idrive.R;
import com.branorel.idrive.core.Trip;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.LocalStorage;
import com.branorel.idrive.singletones.NetRequester.Request;
import com.branorel.idrive.user.DriverProfile;
import com.branorel.idrive.user.UserManager;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerForDriverActivity extends ActionBarActivity {
	private ApplicationManager appManager;
	private TextView timeLeftView;
	private TextView warningView;
	private ProgressDialog progressDialog;
	private AlertDialog forceMajeureDialog;
	private AlertDialog forceMajeureSendedDialog;
	private AlertDialog callParticipantDialog;
	/**
	 * Created in onCreate, acquired in onStart and released in onStop, so it is held only while
	 * the screen is visible.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * The countdown to the arrival deadline. It is replaced on each launchCountDownTimer call and
	 * stays null until the trip data first arrives.
	 */
	private CountDownTimer arrivedTimer;
	/**
	 * Volatile because network callbacks write it directly while methods run on the UI thread also
	 * read and write it. initTimer sets it to NORMAL before any menu is built, because the menu
	 * switches on it.
	 */
	private volatile Definitions.DealStatus currentDealStatus;
	private Trip currentTrip;
	/**
	 * Taken from the phone field of the trip response and dialed by the call dialog.
	 */
	private String participantPhone;
	/**
	 * Set when the call dialog starts a phone call, so onPause skips the reset-search broadcast
	 * for that pause. onResume clears it.
	 */
	private boolean isCalledFromPhone;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_for_driver);
        
        appManager = ApplicationManager.getInstance();
        
        // Order matters here: initTimer reads timeLeftView and warningView and shows
        // progressDialog, so the views and dialogs must exist first.
        prepareActionBar();
    	findViewsById();
    	initDialogs();
        initTimer();        
        
        // The wake lock is only created here. onStart and onStop acquire and release it in pairs.
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

    	wakeLock.acquire();
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Cleared on every return, so only a call started during this visit suppresses the
    	// broadcast.
    	isCalledFromPhone = false;
    	
    	Typeface font = Typeface.createFromAsset(getAssets(), "fonts/digital_7_mono.ttf");
    	timeLeftView.setTypeface(font);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Any pause other than the one caused by the outgoing call sends a search reset, for
    	// example leaving the app or opening another screen.
    	if (!isCalledFromPhone) {
    		Intent resetSearchBroadcast = new Intent(Definitions.ACTION_RESET_SEARCH);
    		sendBroadcast(resetSearchBroadcast);
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	wakeLock.release();
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// The countdown goes on while the screen is away, as the deal does, and ends with the
    	// screen. The timer can still be null if the trip data never arrived.
    	if (arrivedTimer != null) {
    		arrivedTimer.cancel();
    	}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.deal_timer, menu);
    	
    	// Only the driver role gets the in-position item, which completes the deal by hand.
    	if (appManager.getUserManager().getCurrentRole() != Definitions.UserRole.DRIVER) {
    		MenuItem inPosition = menu.findItem(R.id.inPosition);
    		inPosition.setVisible(false);
    	}
    	
    	MenuItem callParticipant = menu.findItem(R.id.callParticipant);
    	// The call item shows only once the deal is completed or canceled, or the participant has
    	// lost connection. initTimer and showConnectionLossNotice call
    	// supportInvalidateOptionsMenu so the menu is rebuilt when the status changes.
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
        boolean result = true;
        switch (item.getItemId()){
        case R.id.forceMajeure:
        	showForceMajeureDialog();
        	break;
        case R.id.inPosition:
        	// Manual arrival completes with a server request, the same path the countdown's end
        	// takes in NORMAL status.
        	completeDeal(true);
        	break;
        case R.id.callParticipant:
        	showCallParticipantDialog();
        	break;
        // The up arrow acts like back: it goes through the status-based cancel choice instead of
        // leaving at once.
        case android.R.id.home:
            showCancelDealAlert();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch ( keyCode ) {
        // Back is consumed here and never reaches the default handler, so the screen only closes
        // through the choice made in showCancelDealAlert.
        case KeyEvent.KEYCODE_BACK:
        	showCancelDealAlert();
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        
        return result;
    }
    
    /**
     * Called by name from the trip-data callback after currentTrip is set. The cost is shown
     * truncated to a whole number, so 149.9 shows as 149.
     */
    private void fillViews() {
    	((TextView)findViewById(R.id.fromDestination)).setText(currentTrip.getFromDestination());
        ((TextView)findViewById(R.id.toDestination)).setText(currentTrip.getToDestination());
        ((TextView)findViewById(R.id.passengerQuantity)).setText(currentTrip.getPassengerQuantity().toString());
        
        String paymentMethodTitle;
        switch (currentTrip.getPaymentMethod()) {
		case CASH:
			paymentMethodTitle = getString(R.string.by_cash);
			break;
		case CREDITS:
			paymentMethodTitle = getString(R.string.by_credits);
			break;
		default:
			// Any payment method other than cash or credits throws here instead of leaving the
			// label empty.
			throw new RuntimeException("Unexpected payment method");
		}
        ((TextView)findViewById(R.id.paymentMethod)).setText(paymentMethodTitle);
        
        ((TextView)findViewById(R.id.tripCost)).setText(String.valueOf(currentTrip.getCost().intValue()));
    }
    
    /**
     * Shows the up arrow and hides the title. The up arrow is handled as cancel in
     * onOptionsItemSelected.
     */
    private void prepareActionBar() {
    	ActionBar actionBar = getSupportActionBar();
    	
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setDisplayShowTitleEnabled(false);
	}
    
    /**
     * Builds these dialogs once so hideAllDialogs can dismiss them by reference. Alerts made
     * elsewhere with new builders are not tracked there.
     */
    private void initDialogs() {
    	progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.wait));
        progressDialog.setCancelable(false);
        
        LayoutInflater layoutInflater = getLayoutInflater();
		View forceMajeureView = layoutInflater.inflate(R.layout.dialog_force_majeure, null);
		// The send button gets no listener here. showForceMajeureDialog attaches one after show,
		// when getButton can return the button.
		forceMajeureDialog = new Builder(this)
			.setCancelable(true)
			.setView(forceMajeureView)
			.setTitle(getResources().getString(R.string.force_majeure))
			.setPositiveButton(R.string.send, null)
			.create();
		
		View callParticipantView = layoutInflater.inflate(R.layout.dialog_call_participant, null);
		callParticipantDialog = new Builder(this)
			.setCancelable(true)
			.setView(callParticipantView)
			.setTitle(getResources().getString(R.string.call_participant))
			.setPositiveButton(R.string.call, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					String uri = "tel:" + participantPhone;
		            Intent intent = new Intent(Intent.ACTION_CALL);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		            intent.setData(Uri.parse(uri));
		            
		            startActivity(intent);
		            
		            // Set after startActivity but still inside this click, so the flag is already
		            // true when the activity pauses for the call.
		            isCalledFromPhone = true;
				}
			})
			.create();
		
		// Shown while waiting for the passenger's answer to a force majeure sent from this side.
		// It cannot be canceled, and its only button cancels the deal.
		forceMajeureSendedDialog = new Builder(this)
			.setCancelable(false)
			.setTitle(getString(R.string.attention))
			.setMessage(getString(R.string.wait_for_passenger_response))
			.setPositiveButton(R.string.cancel_deal, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancelDeal();
				}
			})
			.create();
    }
    
    /**
     * Resets the screen to NORMAL and loads the deal again. It runs from onCreate and, by name,
     * when the server reports code 8 or a lost participant comes back. Each run fetches the
     * remaining seconds again and starts a fresh countdown.
     */
    private synchronized void initTimer() {
        currentDealStatus = Definitions.DealStatus.NORMAL;
        
        timeLeftView.setTextColor(getResources().getColor(android.R.color.black));
        
        if (warningView.getVisibility() != View.GONE) {
        	warningView.setVisibility(View.GONE);
        }
        
        // The id comes from the offerId extra. A missing extra gives -1, which falls to the error
        // alert below and closes the screen; 0 does the same.
        Integer dealId = getIntent().getIntExtra("offerId", -1);
        
        showProgressDialog(getString(R.string.sending_data));
        // Rebuilds the menu so the call item hides again now that the status is NORMAL.
        supportInvalidateOptionsMenu();
        if (dealId.intValue() > 0) {
        	appManager.getTripData(dealId, new ResponseHandler() {
            	@Override
            	public void toProcessResponse(Request responseCode, JSONObject response) throws JSONException {
            		// currentTrip and participantPhone are set before anything is posted, so
            		// fillViews and the call dialog can read them.
            		currentTrip = new Trip(response);
            		participantPhone = response.getString("phone");
            		// Posted in this order: the countdown starts, the views fill, then the
            		// progress dialog goes. getLong's value is boxed to Long, which matches the
            		// parameter type of launchCountDownTimer because runInMainThread looks methods
            		// up by the runtime class of each argument.
            		runInMainThread(TimerForDriverActivity.this, true, "launchCountDownTimer", response.getLong("second"));
            		runInMainThread(TimerForDriverActivity.this, true, "fillViews");
            		runInMainThread(progressDialog, false, "dismiss");
            		
            		// From here on, status updates drive the state changes below. Each update is
            		// ignored once the deal is completed or canceled.
            		appManager.launchDealStatusListener(currentTrip.getId(), new ResponseHandler() {
			            @Override
			            public void toProcessResponse(Request responseCode, JSONObject response) throws JSONException {
			            	// A live value of 0 leads to the connection-loss notice and 1 restores
			            	// the deal from it. statusDeal is optional and reads as 0 when absent,
			            	// which lets the live flag decide.
			            	Integer passengerStatus = response.getInt("live");
			            	Integer dealStatus = response.has("statusDeal") ? response.getInt("statusDeal") : 0;
			            	
		                	// A positive deal code takes precedence over the live flag, so only
		                	// one branch runs for each update.
		                	if (currentDealStatus != Definitions.DealStatus.DEAL_CANCELED && currentDealStatus != Definitions.DealStatus.DEAL_COMPLETED) {
		                    	if (dealStatus > 0) {
		                    		// Deal status codes sent by the server
		                    		switch (dealStatus) {
	                    			// Code 2 completes locally with needRequestToComplete false,
	                    			// so only the credit balance call is made. false is boxed to
	                    			// Boolean, which completeDeal's parameter type must match for
	                    			// the lookup.
	                    			case 2:
	                    				runInMainThread(TimerForDriverActivity.this, true, "completeDeal", false);
	                    				break;
	                    			// Code 4 runs the same cancel path as the user's confirmation,
	                    			// and the request is chosen by the current status.
	                    			case 4:
	                    				runInMainThread(TimerForDriverActivity.this, true, "cancelDeal");
	                    				break;
	                    			// With code 7 the WAITING check below makes repeated code 7
	                    			// updates fetch the details only once while the status stays
	                    			// WAITING.
	                    			case 7:
	                    				if (currentDealStatus != Definitions.DealStatus.FORCE_MAJEURE_SENDED) {
	                    					runInMainThread(forceMajeureSendedDialog, false, "dismiss");
	                        			}
	                    				
	        		                    if (currentDealStatus != Definitions.DealStatus.FORCE_MAJEURE_WAITING) {
	        		                    	currentDealStatus = Definitions.DealStatus.FORCE_MAJEURE_WAITING;
	        		                    	
	        		                    	appManager.getForceMajeureDetails(currentTrip.getId(), new ResponseHandler() {
	        		                    		@Override
	        		                    		public void toProcessResponse(Request responseCode, JSONObject response) throws JSONException {
	        		                    			// A missing text field leaves the message empty.
	        		                    			String participantMessage = new String();
	        		                        		if (response.has("text")) {
	        		                        			participantMessage = response.getString("text");
	        		                        		}
	
	        		                        		// A cancel value of 0 asks the driver whether to
	        		                        		// cancel. Any other value announces that the deal is
	        		                        		// being canceled and offers only OK.
	        		                        		if (response.getInt("cancel") == 0) {
	        		                        			runInMainThread(TimerForDriverActivity.this, true, "showForseMajeureNotice", participantMessage);	
	        		                        		} else {
	        		                        			runInMainThread(TimerForDriverActivity.this, true, "showCancelForseMajeureNotice", participantMessage);
	        		                        		}
	        		                    		}
	        		                    		
	        		                    		@Override
	        		                    		public void toProcessError(RequestError errorCode, Request responseCode) {
	        		                    			// SERVER_REQUEST_UNSUCCESS switches to SENDED and
	        		                    			// shows the waiting dialog. Other errors change
	        		                    			// nothing, and because the status is already
	        		                    			// WAITING, later code 7 updates do not fetch again.
	        		                    			if (errorCode == Definitions.RequestError.SERVER_REQUEST_UNSUCCESS) {
	        		                    				currentDealStatus = Definitions.DealStatus.FORCE_MAJEURE_SENDED;
	        		                    				runInMainThread(forceMajeureSendedDialog, false, "show");
	        		                    			}
	        		                    		}
	        		                    	});
	        		                    	
	        		                    }
	                    				break;
	                    			// Code 8 resumes the deal: the waiting dialog closes if it was
	                    			// up, and initTimer reloads the trip and restarts the
	                    			// countdown from the server's seconds.
	                    			case 8:
	                    				ASLog.defaultWarning("Current Status:" + currentDealStatus.toString());
	                    				
	                    				if (currentDealStatus == Definitions.DealStatus.FORCE_MAJEURE_SENDED) {
	                    					runInMainThread(forceMajeureSendedDialog, false, "dismiss");
	        		                    }
	                    				runInMainThread(TimerForDriverActivity.this, true, "initTimer");
	                    				break;
	                    			default:	
	                    				ASLog.defaultInformation("Unknown deal status: " + dealStatus);
	                    				break;
		                    	}
		                    } else if (passengerStatus == 0 && currentDealStatus != Definitions.DealStatus.PARTICIPANT_HAS_LOST_CONNECTION) {
		                    	runInMainThread(TimerForDriverActivity.this, true, "showConnectionLossNotice");
		                    } else if (passengerStatus == 1 && currentDealStatus == Definitions.DealStatus.PARTICIPANT_HAS_LOST_CONNECTION) {
		                    	runInMainThread(TimerForDriverActivity.this, true, "initTimer");
		                    }
		                }
		            }
			            
			            // Errors from the status listener are dropped, and the screen keeps its
			            // last state.
			            @Override
			            public void toProcessError(RequestError errorCode, Request responseCode) {
			            }
		            });  
            	}
            	
            	// If the trip fails to load, the mapped message is shown and OK closes the screen.
            	// The same error-to-message mapping repeats in each handler below.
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
    				runInMainThread(TimerForDriverActivity.this, true, "showAlertWithFinishActivity", errorMessage);
            	}
            });
        } else {
        	// Called directly because initTimer already runs on the UI thread, whether from
        	// onCreate or through runInMainThread.
        	showAlertWithFinishActivity(getString(R.string.fail_to_get_offer_id));
        }
    }
    
    /**
     * Called only by name through runInMainThread, hence the unused warning. The parameter must
     * stay Long for that lookup to match.
     */
    @SuppressWarnings("unused")
	private void launchCountDownTimer(Long secondsLeft) {
    	// Cancels any earlier countdown so a restart from initTimer does not leave two timers
    	// writing to the same view.
    	if (arrivedTimer != null) {
        	arrivedTimer.cancel();
        }
    	// Any remaining time under 2 seconds, including 0 or a negative value, becomes 2, so the
    	// timer still runs briefly before onFinish.
    	secondsLeft = secondsLeft < 2 ? 2 : secondsLeft;
    	
        arrivedTimer = new CountDownTimer(secondsLeft * 1000L, 1000L) {
            public void onTick(long millisUntilFinished) {
                // For example, 125400 ms left gives 125 s, which is 2 min and 5 s, shown as 02:05.
                // A value of 100 minutes or more shows three minute digits.
                long secondsUntilFinished = millisUntilFinished / 1000L;
                long minutes = secondsUntilFinished / 60;
                long seconds = secondsUntilFinished % 60;
                String secondsData;
                String minutesData; 
                secondsData = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
                minutesData = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                timeLeftView.setText(new StringBuilder(minutesData).append(':').append(secondsData).toString());
            }

            public void onFinish() {
            	// Only the NORMAL status completes the deal when time runs out, and it does so
            	// with a server request. In force majeure, lost connection or after completion,
            	// the end does nothing.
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
    	timeLeftView = (TextView)findViewById(R.id.needArrivedAfter);
    	warningView = (TextView)findViewById(R.id.warning);    	
	}
    
    /**
     * In the NORMAL, force majeure waiting and lost connection statuses it asks for confirmation
     * and then cancels. In any other status, for example after completion or while a sent force
     * majeure awaits an answer, it just closes the screen with no request.
     */
    private void showCancelDealAlert() {
    	hideAllDialogs();
		switch (currentDealStatus) {
		case NORMAL:
		case FORCE_MAJEURE_WAITING:
		case PARTICIPANT_HAS_LOST_CONNECTION:
			new Builder(this)
	    		.setTitle(getString(R.string.attention))
	    		.setMessage(getString(R.string.warning_cancel_the_deal))
	    		.setPositiveButton(getString(R.string.yes), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelDeal();
					}
				})
				.setNegativeButton(getString(R.string.no), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
	    		.show();
			break;
		default:
			this.finish();
			break;
		}
	}
    
    /**
     * Updates the message even when the dialog is already up, so consecutive steps can reuse one
     * dialog.
     */
    private void showProgressDialog(CharSequence progressMessage) {
    	progressDialog.setMessage(progressMessage);
    	if (!progressDialog.isShowing())
        	progressDialog.show();
	}
    
    private void showForceMajeureDialog() {
    	hideAllDialogs();		
    			
        // show must come before the lookups below, because the dialog's views and positive button
        // are found only once it has been shown.
        forceMajeureDialog.show();
        
        final EditText forceMajeureText = (EditText)forceMajeureDialog.findViewById(R.id.remindPasswordLoginField);
        forceMajeureText.setHint(getString(R.string.message_for, getString(R.string.passenger)));
        final CheckBox cancelDealFlag = (CheckBox)forceMajeureDialog.findViewById(R.id.cancelDeal);
        
        Button dialogButton = forceMajeureDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        
        // Replaces the button's listener each time the dialog opens. A click dismisses the dialog,
        // hides the keyboard, and sends the text together with the cancel checkbox state.
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
            	forceMajeureDialog.dismiss();
            	
            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(forceMajeureText.getWindowToken(), 0);
	            
		        showProgressDialog(getString(R.string.sending_data));
		        
		        appManager.sendForceMajeureDetails(currentTrip.getId(), forceMajeureText.getText().toString(), cancelDealFlag.isChecked(), new ResponseHandler() {
					@Override
					public void toProcessResponse(Request responseCode, JSONObject response) throws JSONException {
						runInMainThread(progressDialog, false, "dismiss");
						// The checkbox is read again when the reply arrives. If checked, the
						// screen closes; if unchecked, the status moves to SENDED and the waiting
						// dialog appears.
						if (cancelDealFlag.isChecked()) {
							runInMainThread(TimerForDriverActivity.this, false, "finish");
						} else {
							currentDealStatus = Definitions.DealStatus.FORCE_MAJEURE_SENDED;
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
						runInMainThread(TimerForDriverActivity.this, true, "showAlertWithMessage", errorMessage);
					}
				});
            }
        });
	}
    
    /**
     * Fills the dialog after show, using the fellow traveler and the phone loaded with the trip.
     * It is reached from the menu and from the rating action mode.
     */
    private void showCallParticipantDialog() {
    	hideAllDialogs();
    	
    	callParticipantDialog.show();
    	
    	final TextView name = (TextView)callParticipantDialog.findViewById(R.id.name);
        final TextView surname = (TextView)callParticipantDialog.findViewById(R.id.surname);
        final TextView phoneNumber = (TextView)callParticipantDialog.findViewById(R.id.phoneNumber);
        
        name.setText(currentTrip.getFellowTraveler().getName());
        surname.setText(currentTrip.getFellowTraveler().getSurname());
        phoneNumber.setText(participantPhone);
	}
    
    /**
     * Run by name from failure callbacks, and closing it leaves the screen open. Its
     * hideAllDialogs call also clears any progress dialog left by the failed request.
     */
    @SuppressWarnings("unused")
	private void showAlertWithMessage(String message) {
    	hideAllDialogs();
    	
    	CharSequence alertTitle = getResources().getText(R.string.attention);
    	CharSequence alertButtonTitle = getResources().getText(R.string.ok);
    	
    	new Builder(this)
    		.setTitle(alertTitle)
    		.setMessage(message)
    		.setPositiveButton(alertButtonTitle, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						dialog.cancel();
						break;
					default:
						break;
					}
    			}
    		})
    		.show();
    }
    
    @SuppressWarnings("unused")
	private void showAlertWithFinishActivity(String message) {
    	hideAllDialogs();
    	
    	CharSequence alertTitle = getResources().getText(R.string.attention);
    	CharSequence alertButtonTitle = getResources().getText(R.string.ok);
    	
    	new Builder(this)
    		.setTitle(alertTitle)
    		.setMessage(message)
    		.setPositiveButton(alertButtonTitle, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						dialog.cancel();
						finish();
						break;
					default:
						break;
					}
    			}
    		})
    		.show();
    }
    
    /**
     * Run by name when live drops to 0. Setting the status first stops later updates from showing
     * the notice again. The countdown stops here and restarts only through initTimer when live
     * returns to 1.
     */
    @SuppressWarnings("unused")
	private synchronized void showConnectionLossNotice() {
    	hideAllDialogs();
    	
    	currentDealStatus = Definitions.DealStatus.PARTICIPANT_HAS_LOST_CONNECTION;
    	
    	timeLeftView.setTextColor(getResources().getColor(R.color.deep_red));
    	warningView.setText(getString(R.string.passenger_connection_lost));	
    	warningView.setVisibility(View.VISIBLE);
    	
    	arrivedTimer.cancel();
    	// Rebuilds the menu so the call item appears.
    	supportInvalidateOptionsMenu();
    }
    
    @SuppressWarnings("unused")
	private synchronized void showCancelForseMajeureNotice(String participantMessage) {
    	hideAllDialogs();
    	
    	arrivedTimer.cancel();
		
        OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					cancelDeal();
					break;
				default:
					break;
				}
			}
		};
            
        CharSequence alertTitle = getResources().getText(R.string.attention);
        
		new Builder(this)
			.setTitle(alertTitle)
			.setMessage(new StringBuilder(getString(R.string.passenger_force_majeure_cancel)).append(System.getProperty("line.separator")).append(participantMessage).toString())
			.setPositiveButton(getString(R.string.ok), onClickListener)
			.setCancelable(false)
			.show();
	}
    
    @SuppressWarnings("unused")
	private synchronized void showForseMajeureNotice(String participantMessage) {
    	hideAllDialogs();
    	
        OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					cancelDeal();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// No sets NORMAL before sending the continue request, so the countdown end and
					// back behave as in a normal deal even if the request then fails.
					currentDealStatus = Definitions.DealStatus.NORMAL;
					dialog.dismiss();
					
					showProgressDialog(getString(R.string.sending_data));
					appManager.continueDealFromForceMajeure(currentTrip.getId(), new ResponseHandler() {
						@Override
						public void toProcessResponse(Request responseCode, JSONObject response) throws JSONException {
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
							runInMainThread(TimerForDriverActivity.this, true, "showAlertWithMessage", errorMessage);
						}
					});
					break;
				default:
					break;
				}
			}
		};
            
        CharSequence alertTitle = getResources().getText(R.string.attention);
        
		new Builder(this)
			.setTitle(alertTitle)
			.setMessage(new StringBuilder(getString(R.string.passenger_force_majeure)).append(".").append(System.getProperty("line.separator"))
					.append(participantMessage).append(System.getProperty("line.separator"))
					.append(getString(R.string.ask_to_cancel_deal)).toString())
			.setPositiveButton(getString(R.string.yes), onClickListener)
			.setNegativeButton(getString(R.string.no), onClickListener)
			.setCancelable(false)
			.show();
	}
    
    /**
     * Expects the trip and the countdown to exist. The cancel request depends on the status:
     * NORMAL sends a force majeure with a fixed message and the cancel flag set, the force majeure
     * statuses cancel inside it, and lost connection uses its own request. Success closes the
     * screen; failure shows an alert and keeps it open.
     */
    private synchronized void cancelDeal() {
    	hideAllDialogs();
    	
    	arrivedTimer.cancel();
    	showProgressDialog(getString(R.string.sending_data));
    	final ResponseHandler cancelDealCallback = new ResponseHandler() {
			@Override
            public void toProcessResponse(Request responseCode, JSONObject response) throws JSONException {
				runInMainThread(progressDialog, false, "dismiss");
				runInMainThread(TimerForDriverActivity.this, false, "finish");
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
				runInMainThread(TimerForDriverActivity.this, true, "showAlertWithMessage", errorMessage);
			}
    	};
    	
    	switch (currentDealStatus) {
		case NORMAL:
			appManager.sendForceMajeureDetails(currentTrip.getId(), getString(R.string.participant_has_canceled_deal), true, cancelDealCallback);
			break;
		case FORCE_MAJEURE_WAITING:
		case FORCE_MAJEURE_SENDED:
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
    
    /**
     * The parameter is Boolean, not boolean, because runInMainThread looks the method up by the
     * runtime class of its argument.
     */
    private synchronized void completeDeal(Boolean needRequestToComplete) {    	
    	hideAllDialogs();

        // The body runs only once. After the first call the status is COMPLETED, and later calls
        // only hide dialogs.
        if (currentDealStatus != Definitions.DealStatus.DEAL_COMPLETED) {
        	arrivedTimer.cancel();
            
            timeLeftView.setText("00:00");
            
            warningView.setVisibility(View.VISIBLE);
            warningView.setText(getString(R.string.car_arrived));
            
            // Set before any request, so status updates that arrive during the requests are
            // ignored.
            currentDealStatus = Definitions.DealStatus.DEAL_COMPLETED;
            
            Double commission;
            
            DriverProfile.DriverType type = appManager.getUserManager().getDriverProfile().getDriverType();
            switch (type) {
			case PRIVATE:
				// Private drivers pay 20 plus 15 percent of the cost; for example, a cost of 150
				// gives 42.5, sent as 42 after intValue. Company drivers pay a flat 10.
				commission = 20 + 0.15 * currentTrip.getCost();
				break;
			case COMPANY:
				commission = 10D;
				break;
			default:
				throw new RuntimeException("Unexpected driver type: " + type.toString());
			}
            
            // Final copy so the response handler below can use it.
            final Double commissionValue = commission;
            
            Callback completeDealModeCallback = new Callback() {
            	// Remembers the mark chosen on the last tap so the reply handler records that mark
            	// on the trip.
            	protected Definitions.UserMark selectedMark = Definitions.UserMark.NONE;
            	
            	@Override
            	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            		getMenuInflater().inflate(R.menu.deal_complete, menu);
            		
            		return true;
            	}

            	@Override
            	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            		mode.setTitle(R.string.vote_participant);
            		return true;
            	}

            	@Override
            	public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            		boolean eventHandled = true;
            		// On success the mark is stored on the trip and the action mode finishes,
            		// which closes the screen through onDestroyActionMode.
            		final ResponseHandler markTripResponseCallback = new ResponseHandler() {
            			@Override
            			public void toProcessResponse(Request responseCode, JSONObject response) throws JSONException {
            				currentTrip.setMark(selectedMark);
            				
            				runInMainThread(progressDialog, false, "dismiss");
            				runInMainThread(mode, false, "finish");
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
        					runInMainThread(TimerForDriverActivity.this, true, "showAlertWithMessage", errorMessage);
            			}
                	};
            		
                	
            		switch (item.getItemId()) {
					case R.id.like:
						showProgressDialog(getString(R.string.sending_data));
						selectedMark = Definitions.UserMark.FAVORITE;
						appManager.markTrip(currentTrip, selectedMark, markTripResponseCallback);
						break;
					case R.id.dislike:
						showProgressDialog(getString(R.string.sending_data));
						selectedMark = Definitions.UserMark.IGNORE;
						appManager.markTrip(currentTrip, selectedMark, markTripResponseCallback);
						break;
					case R.id.callParticipant:
						showCallParticipantDialog();
						break;
					default:
						eventHandled = false;
						break;
					}
                	
                	return eventHandled;
            	}

            	// Ending the rating mode in any way, by a saved mark or by the user closing it,
            	// finishes the activity.
            	@Override
            	public void onDestroyActionMode(ActionMode mode) {
            		finish();
            	}
            };
            
            // One handler serves two requests, told apart by responseCode. COMPLETE_DEAL leads to
            // the commission call with this same handler, and CREDIT_BALANCE ends the chain and
            // dismisses the progress dialog.
            final ResponseHandler completeDealResponseHandler = new ResponseHandler() {
                @Override
                public void toProcessResponse(Request responseCode, JSONObject response) throws JSONException {
                	switch (responseCode) {
					case COMPLETE_DEAL:
						appManager.setCreditBalance(commissionValue.intValue(), false, this);
						break;
					case CREDIT_BALANCE:
						UserManager userManager = appManager.getUserManager();
						
						// Trips paid in credits add their whole cost to the locally kept balance;
						// for example, a balance of 500 plus a cost of 150 gives 650.
						if (currentTrip.getPaymentMethod() == Definitions.PaymentMethod.CREDITS) {
							userManager.setCreditBalance(userManager.getCreditBalance() + currentTrip.getCost().intValue());
						}
						
						runInMainThread(progressDialog, false, "dismiss");
						break;
					default:
						break;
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
    				runInMainThread(TimerForDriverActivity.this, true, "showAlertWithMessage", errorMessage);
    			}
            };
            
            showProgressDialog(getString(R.string.sending_data));
            // With a request, the chain is complete and then balance. Without one, as for server
            // code 2, it starts at the balance call.
            if (needRequestToComplete) {
            	appManager.completeDeal(currentTrip, completeDealResponseHandler);
            } else {
            	appManager.setCreditBalance(commission.intValue(), false, completeDealResponseHandler);
            }
            // The trip is stored locally right away, not after the requests succeed.
            LocalStorage.getInstance().insertTrip(currentTrip);
            
            // The rating bar starts at once, while the requests are still running.
            startSupportActionMode(completeDealModeCallback);
        }
    }
    
    /**
     * Dismisses only the four dialogs held in fields. Alerts built with new builders stay up.
     */
    private synchronized void hideAllDialogs() {
    	if (forceMajeureSendedDialog.isShowing())
        	forceMajeureSendedDialog.dismiss();
    	
    	if (forceMajeureDialog.isShowing())
        	forceMajeureDialog.dismiss();
    	
    	if (callParticipantDialog.isShowing())
    		callParticipantDialog.dismiss();
    	
    	if (progressDialog.isShowing())
    		progressDialog.dismiss();
    }
    
    // Looks up the named method on the invoker by reflection and calls it on the UI thread
    private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {
    	this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Parameter types come from each argument's runtime class, so target methods
					// must declare boxed types such as Long or Boolean, and a null argument fails
					// at this point.
					Class<?>[] parameterTypes = new Class<?>[parameters.length];
					for (int i = 0; i < parameters.length; i ++) {
						parameterTypes[i] = parameters[i].getClass(); 
					}
					Method runMethod;
					// true finds methods declared on the invoker's own class, private ones
					// included. false finds public methods, inherited ones too, such as show,
					// dismiss or finish on the dialogs, the activity and the action mode.
					if (isPrivateMethod) {
						runMethod = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
					} else {
						runMethod = invoker.getClass().getMethod(methodName, parameterTypes);
					}
					// Needed so private targets can be invoked from this inner class.
					runMethod.setAccessible(true);
					runMethod.invoke(invoker, parameters);
				} catch (Exception ex) {
					ex.printStackTrace();
					ASLog.defaultWarning(ex);
				}
			}
		});
    }
}
