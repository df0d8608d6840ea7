/*
 * Runs the app's main screen: a four-page ViewPager (map, role, profile, help) kept in step with
 * four action-bar tabs. Selecting a tab moves the pager, and selecting a page updates the tab, the
 * title, currentPosition and the options menu. The menu's visible items depend on the page, the
 * user's current role and a new-offers count. Two broadcast receivers, registered in onCreate and
 * unregistered in onDestroy, reset the role page and update that count. Feedback is sent through
 * ApplicationManager, and its network callbacks are sent back to the UI thread by reflective calls
 * in runInMainThread.
 */
package com.branorel.idrive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.branorel.idrive.authentication.SplashScreenActivity;
import com.branorel.idrive.help.InfoFragment;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.map.MapFragment;
import com.branorel.idrive.map.MapSettingsActivity;
import com.branorel.idrive.profile.ProfileMenuFragment;
import com.branorel.idrive.roles.ChooseRoleFragment;
import com.branorel.idrive.roles.DriverRoleActivity;
import com.branorel.idrive.roles.DriverRoleFragment;
import com.branorel.idrive.roles.PassengerRoleActivity;
import com.branorel.idrive.roles.PassengerRoleFragment;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Request code for opening the system location settings; onActivityResult matches it to check
	 * the location providers again.
	 */
	private final int GPS_SETTINGS_RESULT_CODE = 41716;
	
	/**
	 * Page indices; they must match the order in which prepareTabs adds tabs and the cases in
	 * MyPagerAdapter, because tab position and pager index are used interchangeably.
	 */
	private final int MENU_POSITION_MAP = 0;
	
	private final int MENU_POSITION_ROLE = 1;
	
	private final int MENU_POSITION_PROFILE = 2;
	
	private final int MENU_POSITION_HELP = 3;
	
	/**
	 * Index of the selected page, set only in onPageSelected; it starts at 0 (the map) and decides
	 * which menu items are shown.
	 */
	private int currentPosition;
	
	private ViewPager fragmentPager;
	
	private ApplicationManager appManager;
	
	private MyPagerAdapter pagesAdapter;
	
	private ActionBar actionBar;
	
	private String mapTitile;
	
	private String roleTitle;

	private String profileTitle;
	
	private String infoTitle;

	private ProgressDialog progressDialog;
	
	private AlertDialog feedBackDialog;
	
	private BroadcastReceiver resetRoleReceiver;
	
	private BroadcastReceiver offersCountReceiver;
	
	/**
	 * Last count received by offersCountReceiver; any value above zero shows the badge item, and a
	 * role reset sets it back to 0.
	 */
	private Integer offersCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		appManager = ApplicationManager.getInstance();
		
		mapTitile = getResources().getString(R.string.map);
		roleTitle = getResources().getString(R.string.my_role);
		profileTitle = getResources().getString(R.string.my_profile);
		infoTitle = getResources().getString(R.string.help);
		
		// findViewsById must run first because prepareTabs uses actionBar and initFragmentPager
		// uses fragmentPager. Receivers registered without a handler deliver on the main thread,
		// so they cannot fire before the pager adapter exists.
		findViewsById();
		initDialogs();
		initFeedbackDialog();
		prepareTabs();
		initReceivers();
		initFragmentPager();
	} 
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Without a user manager no role can be resolved, so the activity opens the splash screen
		// and closes itself.
		if(appManager.getUserManager() == null) {
			Intent toSplash = new Intent(this, SplashScreenActivity.class);
			startActivity(toSplash);
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Sends the clear-task broadcast each time the screen returns to the foreground, then
		// refreshes the subtitle, since the role may have changed meanwhile.
		Intent clearTask = new Intent(Definitions.ACTION_CLEAR_TASK);
		sendBroadcast(clearTask);
		updateRoleSubtitle();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Both receivers are registered in onCreate, so both are registered by the time this runs.
		unregisterReceiver(resetRoleReceiver);
		unregisterReceiver(offersCountReceiver);
		// A feedback request still running leaves its dialog up; it goes with the screen.
		progressDialog.dismiss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem registrationItem = menu.findItem(R.id.choose_role);
		MenuItem editSearchItem = menu.findItem(R.id.edit_search);
		
		// Net result of both blocks: choose_role is visible only when the role is NONE and the
		// role page is not selected. edit_search is shown on the role page and hidden elsewhere
		// when a role is set, and left as inflated when the role is NONE. Example: DRIVER on page
		// 1 shows edit_search and hides choose_role.
		if(appManager.getUserManager() != null) {
			if(currentPosition == MENU_POSITION_ROLE) {
				if(appManager.getUserManager().getCurrentRole() == Definitions.UserRole.NONE) {
					registrationItem.setVisible(false);
				}
				else {
					editSearchItem.setVisible(true);
				}
			}
			else {
				if(appManager.getUserManager().getCurrentRole() == Definitions.UserRole.NONE) {
					registrationItem.setVisible(true);
				}
				else {
					editSearchItem.setVisible(false);
				}
			}
			
			// This block runs after the one above, so its choice for registrationItem is the one
			// that holds.
			if(appManager.getUserManager().getCurrentRole() == Definitions.UserRole.NONE) {
				if (currentPosition == MENU_POSITION_ROLE) {
					registrationItem.setVisible(false);
				} else {
					registrationItem.setVisible(true);
				}
			} else {
				registrationItem.setVisible(false);
			}
		}
		
		MenuItem feedbackItem = menu.findItem(R.id.feedback);
		// The feedback action is offered only on the help page.
		if(currentPosition == MENU_POSITION_HELP) {
			feedbackItem.setVisible(true);
		}
		else {
			feedbackItem.setVisible(false);
		}
		
		MenuItem counterItem = menu.findItem(R.id.new_offers_badge);
		View badgeLayout = MenuItemCompat.getActionView(counterItem);
		
		Button counter = (Button)badgeLayout.findViewById(R.id.counterView);
		// With a count of 3 the badge button shows "3", and clicking it reaches onClick, which
		// jumps to the map page; a count of 0 hides the item.
		if(offersCount > 0) {
			if(!counterItem.isVisible()) {
				counterItem.setVisible(true);
			}
			counter.setOnClickListener(this);
			counter.setText(offersCount.toString());
		}
		else {
			counterItem.setVisible(false);
		}
		
		return true;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// If providers are off, the alert shows once the screen is built; onActivityResult shows
		// it again until providers are enabled or the user declines.
		if(!appManager.isLocationProvidersEnabled()) {
			showGPSAlertRequirement();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;
		
		switch (item.getItemId()) {
			case R.id.choose_role:
				if(currentPosition != MENU_POSITION_ROLE) {
					fragmentPager.setCurrentItem(MENU_POSITION_ROLE, true);
				}
				break;
			
			case R.id.set_up_filters_button:
				Intent toMapSettings = new Intent(this, MapSettingsActivity.class);
				startActivity(toMapSettings);
				break;
			
			// Opens the editor for the current role, using the request code that onActivityResult
			// expects; for any other role only a warning is logged.
			case R.id.edit_search:
				if(appManager.getUserManager() != null) {
					switch (appManager.getUserManager().getCurrentRole()) {
						case PASSENGER:
							Intent toPassengerRole = new Intent(this, PassengerRoleActivity.class);
							startActivityForResult(toPassengerRole, Definitions.ACTIVITY_RESULT_CODE_CHOOSE_ROLE_REQUEST);
							break;
							
						case DRIVER:
							Intent toDriverRole = new Intent(this, DriverRoleActivity.class);
							startActivityForResult(toDriverRole, Definitions.ACTIVITY_RESULT_CODE_CHOOSE_ROLE_REQUEST);
							break;
	
						default:
							ASLog.defaultWarning("Unexpected role: " + appManager.getUserManager().getCurrentRole().toString());
							break;
					}
				}
				break;
				
			case R.id.feedback:
				showFeedbackDialog();
				break;

			default:
				toReturn = super.onOptionsItemSelected(item);
				break;
		}
		
		return toReturn;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// When a role editor returns OK, the menu is rebuilt, the pager returns to the map,
			// and the role page is replaced with the fragment for the role that is now current.
			case Definitions.ACTIVITY_RESULT_CODE_CHOOSE_ROLE_REQUEST:
				if(resultCode == RESULT_OK) {
					supportInvalidateOptionsMenu();
					fragmentPager.setCurrentItem(MENU_POSITION_MAP, true);
					resetRoleFragment();
				}
				break;
				
			case GPS_SETTINGS_RESULT_CODE:
				// Coming back from settings with providers still off shows the alert again, so the
				// user loops until they enable them or leave.
				if(!appManager.isLocationProvidersEnabled()) {
					showGPSAlertRequirement();
				}
				break;
				
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	private void initDialogs() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.wait));
		// Not cancelable, so the user cannot dismiss it while feedback is sending; the response
		// callbacks close it.
		progressDialog.setCancelable(false);
	}
	
	/**
	 * Fills the title_current_role format with the role name, and NONE or any other role gives the
	 * "none" text; nothing changes without a user manager.
	 */
	private void updateRoleSubtitle() {
		if(appManager.getUserManager() != null) {
			String currentRoleTitle;
			switch(appManager.getUserManager().getCurrentRole()) {
				case PASSENGER:
					currentRoleTitle = getString(R.string.passenger);
					break;

				case DRIVER:
					currentRoleTitle = getString(R.string.driver);
					break;

				default:
					currentRoleTitle = getString(R.string.none);
					break;
			}
			getSupportActionBar().setSubtitle(getString(R.string.title_current_role, currentRoleTitle));
		}
	}
	
	private void initFeedbackDialog() {
		// The layout and dialog are built once and reused, so text typed into the field stays
		// between openings. The positive button's null listener is replaced in showFeedbackDialog.
		View feedBackDialogView = getLayoutInflater().inflate(R.layout.dialog_feedback, null);
		feedBackDialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(feedBackDialogView)
			.setTitle(getResources().getString(R.string.feedback))
			.setPositiveButton(R.string.send, null)
			.create();
	}
	
	private void initReceivers() {
		// On the reset-search broadcast: swaps the role page, clears the offers count (hiding the
		// badge), rebuilds the menu and refreshes the subtitle.
		resetRoleReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				resetRoleFragment();
				offersCount = 0;
				supportInvalidateOptionsMenu();
				updateRoleSubtitle();
			}
		};
		
		IntentFilter resetSearchFilter = new IntentFilter(Definitions.ACTION_RESET_SEARCH);
		registerReceiver(resetRoleReceiver, resetSearchFilter);
		
		offersCountReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra yields 0, which hides the badge.
				offersCount = intent.getIntExtra(Definitions.KEY_OFFERS_COUNT, 0);
				supportInvalidateOptionsMenu();
			}
		};
		
		IntentFilter updateOffersFilter = new IntentFilter(Definitions.ACTION_UPDATE_OFFERS_COUNT);
		registerReceiver(offersCountReceiver, updateOffersFilter);
	}
	
	/**
	 * NONE or any unlisted role gets ChooseRoleFragment. The menu is rebuilt even when there is no
	 * user manager and nothing was swapped.
	 */
	private void resetRoleFragment() {
		if(appManager.getUserManager() != null) {
			switch (appManager.getUserManager().getCurrentRole()) {
				case PASSENGER:
					pagesAdapter.switchRoleFragment(new PassengerRoleFragment());
					break;
					
				case DRIVER:
					pagesAdapter.switchRoleFragment(new DriverRoleFragment());
					break;
					
				default:
					pagesAdapter.switchRoleFragment(new ChooseRoleFragment());
					break;
			}
		}
		
		supportInvalidateOptionsMenu();
	}

	private void prepareTabs() {
		// Tabs are added in MENU_POSITION order, so tab.getPosition() is also the pager index.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		ActionBar.Tab map = actionBar.newTab();
		map.setIcon(R.drawable.ic_action_map);
		map.setTabListener(this);
		actionBar.addTab(map);

		ActionBar.Tab role = actionBar.newTab();
		role.setIcon(R.drawable.user4_white);
		role.setTabListener(this);
		actionBar.addTab(role);
		
		ActionBar.Tab profile = actionBar.newTab();
		profile.setIcon(R.drawable.vcard_white);
		profile.setTabListener(this);
		actionBar.addTab(profile);

		ActionBar.Tab help = actionBar.newTab();
		help.setIcon(R.drawable.info_white);
		help.setTabListener(this);
		actionBar.addTab(help);
	}
	
	private void initFragmentPager() {
		pagesAdapter = new MyPagerAdapter(getSupportFragmentManager());
		// An offscreen limit equal to the page count (4) keeps every page alive, so no fragment is
		// destroyed while swiping.
		fragmentPager.setOffscreenPageLimit(pagesAdapter.getCount());
		fragmentPager.setAdapter(pagesAdapter);
		fragmentPager.setOnPageChangeListener(this);
	}
	
	private void findViewsById() {
		actionBar = getSupportActionBar();
		fragmentPager = (ViewPager) findViewById(R.id.view_pager);
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		// The pager then calls onPageSelected, which updates the title, currentPosition and the
		// menu.
		fragmentPager.setCurrentItem(tab.getPosition(), true);
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		// Keeps the selected tab in step when the user swipes instead of tapping a tab.
		actionBar.setSelectedNavigationItem(position);
		actionBar.setTitle(fragmentPager.getAdapter().getPageTitle(position));
		currentPosition = position;
		supportInvalidateOptionsMenu();
	}
	
	private void showGPSAlertRequirement() {
		AlertDialog.Builder GPSRequirementBuilder = new AlertDialog.Builder(this);
		GPSRequirementBuilder.setTitle(R.string.attention_title);
		GPSRequirementBuilder.setMessage(R.string.gps_requirement);
		
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes opens location settings with the request code that onActivityResult checks;
				// No closes the activity. The dialog is not cancelable, so one of the two must be
				// chosen.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						dialog.dismiss();
						Intent toGPSSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(toGPSSettings, GPS_SETTINGS_RESULT_CODE);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						finish();
						break;

					default:
						break;
				}
			}
		};
		
		GPSRequirementBuilder.setPositiveButton(R.string.yes, dialogListener);
		GPSRequirementBuilder.setNegativeButton(R.string.no, dialogListener);
		GPSRequirementBuilder.setCancelable(false);
		GPSRequirementBuilder.create().show();
	}
	
	/**
	 * Map, profile and help pages are created fresh in getItem, while the role page is whatever
	 * roleFragment holds; switchRoleFragment and getItemPosition together let that page be
	 * replaced.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter {
		private final int PAGE_COUNT = 4;
		
		/**
		 * Chosen in the constructor from the current role; it stays null when there is no user
		 * manager or the role matches no case, and getItem then returns null for page 1.
		 */
		private Fragment roleFragment;
		
		/**
		 * One-shot flag: set by switchRoleFragment and consumed by the next getItemPosition call
		 * for a role fragment.
		 */
		private boolean isNeedToSwitchRoleFragment;
		
		private FragmentManager fragmentManager;
		
		public MyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			this.fragmentManager = fragmentManager;
			isNeedToSwitchRoleFragment = false;
			
			if(appManager.getUserManager() != null) {
				switch (appManager.getUserManager().getCurrentRole()) {
					case NONE:
						roleFragment = new ChooseRoleFragment();
						break;
						
					case PASSENGER:
						roleFragment = new PassengerRoleFragment();
						break;
						
					case DRIVER:
						roleFragment = new DriverRoleFragment();
						break;

					default:
						break;
				}
			}
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence toRet = null;
			switch (position) {
				case MENU_POSITION_MAP:
					toRet = mapTitile;
					break;
					
				case MENU_POSITION_ROLE:
					toRet = roleTitle;
					break;
					
				case MENU_POSITION_PROFILE:
					toRet = profileTitle;
					break;

				case MENU_POSITION_HELP:
					toRet = infoTitle;
					break;

				default:
					String errorMessage = "Unexpected tab number: " + position;
					ASLog.defaultWarning(errorMessage);
					throw new RuntimeException(errorMessage);
			}
			
			return toRet;
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment toRet = null;
			switch (position) {
				case MENU_POSITION_MAP:
					toRet = new MapFragment();
					break;
					
				case MENU_POSITION_ROLE:
					toRet = roleFragment;
					break;
					
				case MENU_POSITION_PROFILE:
					toRet = new ProfileMenuFragment();
					break;
					
				case MENU_POSITION_HELP:
					toRet = new InfoFragment();
					break;
					
				default:
					String errorMessage = "Unexpected tab number: " + position;
					ASLog.defaultWarning(errorMessage);
					throw new RuntimeException(errorMessage);
			}
			
			return toRet;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	    
	    @Override
	    public int getItemPosition(Object object) {
	        // After notifyDataSetChanged the pager asks each page for its position. The first
	        // role-type fragment seen gets POSITION_NONE and clears the flag, so the pager drops
	        // it and calls getItem(1), which returns the new roleFragment; all other pages stay.
	        if (object instanceof DriverRoleFragment || object instanceof ChooseRoleFragment || object instanceof PassengerRoleFragment) {
	        	if(isNeedToSwitchRoleFragment) {
	        		isNeedToSwitchRoleFragment = false;
	        		return POSITION_NONE;
	        	}
	        	else {
	        		return POSITION_UNCHANGED;
	        	}
	        }
	        else {
	            return POSITION_UNCHANGED;
	        }
	    }
	    
	    public void switchRoleFragment(Fragment newFragment) {
	    	// The old fragment is removed explicitly. commitAllowingStateLoss lets this run after
	    	// the state is saved, e.g. when the broadcast arrives in the background, but the
	    	// removal is lost if that state is later restored.
	    	if(roleFragment != null) {
		        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		        fragmentTransaction.remove(roleFragment);
		        fragmentTransaction.commitAllowingStateLoss();
	    	}
	        
	    	// Must be set before notifyDataSetChanged, because getItem(1) reads roleFragment
	    	// during that call.
	    	roleFragment = newFragment;
	        isNeedToSwitchRoleFragment = true;
	        this.notifyDataSetChanged();
	    }
	}
	
	/**
	 * Repeated calls only replace the message of an already showing dialog, never stacking a
	 * second one.
	 */
	private void showProgressDialog(String progressMessage) {
		progressDialog.setMessage(progressMessage);
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	@SuppressWarnings("unused")
	private void showAlertWithMessage(String message) {
		// Closes any progress dialog first so the alert does not sit behind it.
		if(progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// A screen that has finished or been destroyed can show no alert any more.
		if(isFinishing() || getSupportFragmentManager().isDestroyed()) {
			return;
		}
		
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.attention))
			.setMessage(message)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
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
	
	private void showFeedbackDialog() {
		// show() must come first: the dialog's content and buttons exist only once it has been
		// created, so findViewById and getButton would find nothing before it.
		feedBackDialog.show();
		
		final EditText feedBackMessage = (EditText)feedBackDialog.findViewById(R.id.feedBackField);
		
		Button dialogButton = feedBackDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Setting the button's own listener replaces the dialog's default click handling, so this
		// handler dismisses the dialog itself before showing progress and sending.
		dialogButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				feedBackDialog.dismiss();
				showProgressDialog(getString(R.string.sending_data));
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(feedBackMessage.getWindowToken(), 0);
				
				appManager.sendFeedback(feedBackMessage.getText().toString(), new ResponseHandler() {
					
					@Override
					public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) throws JSONException {
						// Callbacks may run off the main thread, so dismiss is invoked through
						// runInMainThread; it is looked up as a public method, hence false.
						runInMainThread(progressDialog, false, "dismiss");
					}
					
					@Override
					public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
						String errorMessage;
						// Errors not listed fall to the unknown-error text.
						switch (errorCode) {
							case HTTP_CLIENT_NOT_FOUND:
								errorMessage = getString(R.string.http_not_found);
								break;
								
							case HTTP_CLIENT_TIMEOUT:
								errorMessage = getString(R.string.http_timeout);
								break;

							case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
							case SERVER_REQUEST_UNSUCCESS:
								errorMessage = getString(R.string.unsuccess_response);
								break;
								
							case HTTP_CLIENT_ERROR:
							case REQUEST_EXCEPTION:
								errorMessage = getString(R.string.http_client_error);
								break;
								
							case PROCESSING_ANSWER:
								errorMessage = getString(R.string.error_json_parse);
								break;
								
							case HTTP_SERVER_ERROR:
								errorMessage = getString(R.string.http_server_error);
								break;

							default:
								errorMessage = getString(R.string.error_unknown);
								break;
						}
						
						// showAlertWithMessage is private, so true selects getDeclaredMethod on
						// this activity's class.
						runInMainThread(MainActivity.this, true, "showAlertWithMessage", errorMessage);
					}
				});
			}
		});
	}
	
	/**
	 * Builds parameter types from the arguments' runtime classes, e.g. one String gives
	 * [String.class], looks the method up by name on invoker's class, and invokes it on the UI
	 * thread. The runtime classes must equal the declared parameter types exactly.
	 */
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Class<?>[] parameterTypes = new Class[parameters.length];
					for (int i=0; i<parameters.length; i++) {
						parameterTypes[i] = parameters[i].getClass(); 
					}
					
					Method currentInvokerMethod;
					if(isPrivateMethod) {
						currentInvokerMethod = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
					}
					else {
						currentInvokerMethod = invoker.getClass().getMethod(methodName, parameterTypes);
					}
					// Needed so a private method found by getDeclaredMethod can be invoked.
					currentInvokerMethod.setAccessible(true);
					
					currentInvokerMethod.invoke(invoker, parameters);
				}
				catch (Exception exception) {
					exception.printStackTrace();
					ASLog.defaultWarning(exception);
					
					showAlertWithMessage(getString(R.string.error_unknown));
				}
			}
		});
	}
	
	@Override
	public void onClick(View sender) {
		// Only the badge button registers this listener; it jumps to page 0, the map.
		switch (sender.getId()) {
			case R.id.counterView:
				fragmentPager.setCurrentItem(MENU_POSITION_MAP);
				break;

			default:
				ASLog.defaultWarning("Unexpected sender id");
				break;
		}
	}

}
