/*
 * Shows the current user's profile as an editable list built from an XML resource, and sends the
 * edits to the server. onCreate loads the values from the user manager into buffer fields, builds
 * the edit dialogs from them, then parses the menu XML into maps that an adapter renders row by
 * row. A tap on a row opens a text dialog, the date picker, a choice dialog or another activity,
 * or toggles a checkbox; edits write a buffer field, may clear an error flag and refresh the list.
 * The send action validates the buffers and flags bad rows; if all pass, it hands them to the
 * application manager, whose callbacks run on the UI thread through reflection.
 */
package com.branorel.idrive.profile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.user.UserManager;
import com.branorel.idrive.util.FormatValidator;
import com.branorel.utils.ASLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyProfileActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, 
																	DatePickerDialog.OnDateSetListener {
	private ListView menu;
	private ApplicationManager appManager;
	/**
	 * Holds the birthday being edited. It starts at the current time, takes the parsed stored
	 * birthday in initDialogs, and changes only when onDateSet accepts a picked date;
	 * isCorrectData checks it.
	 */
	private Calendar calendar;
	/**
	 * Created in initDialogs and used both to parse the stored birthday and to format picked ones,
	 * so the shown and sent birthday use the pattern "dd MMMM yyyy" in the device locale.
	 */
	private SimpleDateFormat dateFormat;
	private AlertDialog chooseRoleDialog;
	private DatePickerDialog datePickerDialog;
	private AlertDialog editTextDialog, chooseGenderDialog;
	private ProgressDialog progressDialog;
	private ArrayAdapter<Map<String, String>> menuAdapter;
	/**
	 * Both are set as soon as an item is tapped in their choice dialogs, not when OK is pressed.
	 */
	private Definitions.Gender userGender;
	private Definitions.UserRole rememberedRole;
	/**
	 * The buff fields hold the edited values; they leave this activity only through sendData.
	 */
	private String buffName;
	private String buffSurname;
	private String buffPhone;
	private String buffBirthday;
	/**
	 * Flipped by the checkbox row and written to the user manager when sending.
	 */
	private boolean isNeedToRequirePassword;
	
	/**
	 * Compared with the position attribute of each XML menu item, not with the row index.
	 */
	private final int POSITION_NAME = 0;
	private final int POSITION_SURNAME = 1;
	private final int POSITION_PHONE_NUMBER = 2;
	private final int POSITION_BIRTHDAY = 3;
	private final int POSITION_GENDER = 4;
	private final int POSITION_REMEMBER_ROLE = 5;
	private final int POSITION_REQUIRE_PASSWORD = 6;
	private final int POSITION_CHANGE_PASSWORD = 7;
	private final int POSITION_CHANGE_AVATAR = 8;
	
	/**
	 * Each key is both a map key of a menu item and the XML tag name whose text getMenuList copies
	 * under it.
	 */
	private final String KEY_TITLE = "title";
	private final String KEY_DESCRIPTION = "description";
	private final String KEY_POSITION = "position";
	private final String KEY_EDIT_TYPE = "edit_type";
	
	/**
	 * The edit_type text of a menu item is parsed into one of these codes to choose the row
	 * layout; only CHECK_BOX gets the second layout.
	 */
	public enum EditType {
		DIALOG(1), CHECK_BOX(2), INTENT(3);
		
		private Integer editTypeCode;
		
		EditType(Integer editTypeCode) {
			this.editTypeCode = editTypeCode;
		}
		
		public Integer getEditTypeCode() {
			return editTypeCode;
		}
		
		/**
		 * Linear scan over the constants; a code that matches none throws a RuntimeException.
		 */
		public static EditType getEditTypeByCode(Integer editTypeCode) {
			EditType[] editTypes = EditType.values();
			for (EditType someType: editTypes) {
				if (someType.getEditTypeCode() == editTypeCode) {
					return someType;
				}
			}
			throw new RuntimeException("unknown type");
		}
	}
	
	/**
	 * Set by isCorrectData and cleared only by an edit that yields a valid value; getView shows
	 * the error icon while a flag is true.
	 */
	private boolean isNullName = false;
	private boolean isNullSurname = false;
	private boolean isWrongPhone = false;
	private boolean isWrongDate = false;
	
	/**
	 * 16 × 365 × 86,400,000 ms = 504,576,000,000 ms. Leap days are not counted, so this is about
	 * four days short of 16 calendar years.
	 */
	private final long sixteenYearInMillis = 504576000000L;
	
	/**
	 * The single edit field serves all three text rows, so one of these types is applied each time
	 * it opens.
	 */
	private final int INPUT_TYPE_PERSON_NAME = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
	private final int INPUT_TYPE_NUMBER = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_profile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		appManager = ApplicationManager.getInstance();
		calendar = Calendar.getInstance();
		
		// findViewsById must run before initMenu, which sets the list's adapter, and
		// getInitialData before initDialogs, which reads the loaded birthday, gender and role.
		findViewsById();
		getInitialData();
		initDialogs();
		
		// Built for this activity on every start, also on a restart, since the menu reads this
		// activity's fields; the list has its adapter before its state is restored.
		try {
			initMenu();
		} catch (Exception e) {
			// If the XML cannot be read, the failure is only logged and the list gets no adapter.
			ASLog.defaultWarning(e);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_filters, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturnValue = true;
		switch (item.getItemId()) {
		// The up arrow leaves without sending anything.
		case android.R.id.home:
			finish();
			break;
		case R.id.send:
			// Data is sent only when every check passes; otherwise isCorrectData has already
			// flagged the bad rows.
			if (isCorrectData()) {
				sendData();
			}
			break;
		default:
			toReturnValue = super.onOptionsItemSelected(item);
		}
		return toReturnValue;
	}
	
	private void initDialogs() {
		// One dialog is inflated once and shared by the name, surname and phone rows. Its positive
		// button gets a null listener here and a real one in showEditTextForPosition.
		View editTextDialogView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
		
		editTextDialog = new AlertDialog.Builder(this).setCancelable(true).setView(editTextDialogView)
				.setPositiveButton(R.string.ok, null).create();
		
		// the picker starts 18 years back only when the stored birthday cannot be parsed
		int restrictionOnAge = 0;
		try {
			// For example, "05 March 1990" parses and moves calendar to that day. A null birthday
			// or one in another format throws, leaving calendar at the current time.
			dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
			Date date = dateFormat.parse(buffBirthday);
			calendar.setTime(date);
		} catch (Exception e) {
			ASLog.defaultWarning("Cannot parse date string: " + buffBirthday, e);
			restrictionOnAge = 18;
		} finally {
			// Runs in finally, so the picker is built whether or not parsing succeeded.
			datePickerDialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR) - restrictionOnAge,
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", new Message());
		}
		
		// Shared by the item taps and the OK button. A tap gives the item index 0 or 1, while OK
		// gives the negative BUTTON_POSITIVE constant. A tap stores the gender at once, so closing
		// the dialog another way still keeps it.
		DialogInterface.OnClickListener chooseGenderDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					menuAdapter.notifyDataSetChanged();
					dialog.dismiss();
					break;
				default:
					userGender = Definitions.Gender.getGenderByValue(which);
					break;
				}
			}
		};
		
		// The checked item comes from the gender's value, with -1 meaning none is checked; the
		// order man, woman must match the values getGenderByValue expects.
		chooseGenderDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.gender)
						.setSingleChoiceItems(new String[] { getString(R.string.man),
											getString(R.string.woman) },
											userGender != null ? userGender.getGenderValue()
																.intValue() : -1,
											chooseGenderDialogListener)
						.setPositiveButton(R.string.ok, chooseGenderDialogListener)
						.create();
		
		DialogInterface.OnClickListener chooseRememberedRoleDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					menuAdapter.notifyDataSetChanged();
					dialog.dismiss();
					break;
				default:
					rememberedRole = Definitions.UserRole.getRoleByValue(which);
					break;
				}
			}
		};
		
		// Item indexes 0, 1 and 2 (none, passenger, driver) are passed to getRoleByValue as role
		// values.
		chooseRoleDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.my_role)
						.setSingleChoiceItems(new String[] { getString(R.string.none),
											getString(R.string.passenger),
											getString(R.string.driver) },
											rememberedRole != null ? rememberedRole.getRoleValue()
																		.intValue() : -1,
											chooseRememberedRoleDialogListener)
						.setPositiveButton(R.string.ok, chooseRememberedRoleDialogListener)
						.create();
		
		// Not cancelable; it closes through the success callback or through showAlertWithMessage.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.wait));
		progressDialog.setCancelable(false);
		
	}
	
	/**
	 * Read once per creation; later changes in the user manager are not picked up while the
	 * activity lives.
	 */
	private void getInitialData() {
		UserManager userManager = appManager.getUserManager();
		
		buffName = userManager.getName();
		buffSurname = userManager.getSurname();
		buffPhone = userManager.getPhoneNumber();
		buffBirthday = userManager.getBirthday();
		isNeedToRequirePassword = userManager.isNeedToRequestPassword();
		rememberedRole = userManager.getCurrentRole();
		userGender = userManager.getGender();
		
	}
	
	private void findViewsById() {
		menu = (ListView) findViewById(R.id.menuView);
	}
	
	private void initMenu() throws XmlPullParserException, IOException {
		final LayoutInflater inflater = getLayoutInflater();
		final List<Map<String, String>> menuList = getMenuList();
		
		ASLog.defaultInformation(menuList);
		
		menuAdapter = new ArrayAdapter<Map<String, String>>(this, R.layout.item_listview_my_profile_1, menuList) {
			
			class ViewHolder {
				protected TextView title;
				protected TextView description;
				protected ImageView accessibilityIndicator;
				protected ImageView errorIndicator;
			}
			
			// Keeps one view per position for the adapter's lifetime and ignores convertView. A
			// row view is therefore only ever reused for its own position, so checkbox and default
			// layouts never mix.
			Map<Integer, View> viewCache = new HashMap<Integer, View>();
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View viewToReturn = null;
				ViewHolder viewHolder = null;
				final Map<String, String> currentItem = getItem(position);
				
				if (!viewCache.containsKey(position)) {
					// initialize view here
					Integer editTypeCode = Integer.parseInt(currentItem.get(KEY_EDIT_TYPE));
					EditType editType = EditType.getEditTypeByCode(editTypeCode);
					
					viewHolder = new ViewHolder();
					
					switch (editType) {
					case CHECK_BOX:
						// This layout sets only title and description, so the indicator fields
						// stay null. Any position whose item has edit type CHECK_BOX must not
						// touch the indicators, and its description must be a CheckedTextView.
						viewToReturn = inflater.inflate(R.layout.item_listview_my_profile_2, null);
						viewHolder.title = (TextView) viewToReturn.findViewById(R.id.titleView);
						viewHolder.description = (CheckedTextView) viewToReturn
								.findViewById(R.id.subtitleView);
						break;
					default:
						viewToReturn = inflater.inflate(R.layout.item_listview_my_profile_1, null);
						viewHolder.title = (TextView) viewToReturn.findViewById(R.id.titleView);
						viewHolder.description = (TextView) viewToReturn
								.findViewById(R.id.subtitleView);
						viewHolder.accessibilityIndicator = (ImageView) viewToReturn
								.findViewById(R.id.accessibilityIndicator);
						viewHolder.errorIndicator = (ImageView) viewToReturn
								.findViewById(R.id.errorIndicator);
						break;
					}
					
					viewToReturn.setTag(viewHolder);
					viewCache.put(position, viewToReturn);
				} else {
					viewToReturn = viewCache.get(position);
					viewHolder = (ViewHolder) viewToReturn.getTag();
				}
				
				// Rebinding on every call, cached or not, is what lets notifyDataSetChanged show
				// the current buffers and flags.
				viewHolder.title.setText(currentItem.get(KEY_TITLE));
				
				switch (Integer.parseInt(currentItem.get(KEY_POSITION))) {
				case POSITION_NAME:
					// A null or empty value falls back to the placeholder description from the
					// XML.
					if (buffName != null && buffName.length() != 0) {
						viewHolder.description.setText(buffName);
					} else {
						viewHolder.description.setText(currentItem.get(KEY_DESCRIPTION));
					}
					viewHolder.accessibilityIndicator.setVisibility(View.GONE);
					if (isNullName) {
						viewHolder.errorIndicator.setVisibility(View.VISIBLE);
					} else {
						viewHolder.errorIndicator.setVisibility(View.GONE);
					}
					break;
				
				case POSITION_SURNAME:
					if (buffSurname != null && buffSurname.length() != 0) {
						viewHolder.description.setText(buffSurname);
					} else {
						viewHolder.description.setText(currentItem.get(KEY_DESCRIPTION));
					}
					viewHolder.accessibilityIndicator.setVisibility(View.GONE);
					if (isNullSurname) {
						viewHolder.errorIndicator.setVisibility(View.VISIBLE);
					} else {
						viewHolder.errorIndicator.setVisibility(View.GONE);
					}
					break;
				
				case POSITION_PHONE_NUMBER:
					if (buffPhone != null && buffPhone.length() != 0) {
						viewHolder.description.setText(buffPhone);
					} else {
						viewHolder.description.setText(currentItem.get(KEY_DESCRIPTION));
					}
					viewHolder.accessibilityIndicator.setVisibility(View.GONE);
					if (isWrongPhone) {
						viewHolder.errorIndicator.setVisibility(View.VISIBLE);
					} else {
						viewHolder.errorIndicator.setVisibility(View.GONE);
					}
					break;
				
				case POSITION_BIRTHDAY:
					if (buffBirthday != null && buffBirthday.length() != 0) {
						viewHolder.description.setText(buffBirthday);
					} else {
						viewHolder.description.setText(currentItem.get(KEY_DESCRIPTION));
					}
					viewHolder.accessibilityIndicator.setVisibility(View.GONE);
					if (isWrongDate) {
						viewHolder.errorIndicator.setVisibility(View.VISIBLE);
					} else {
						viewHolder.errorIndicator.setVisibility(View.GONE);
					}
					break;
				
				case POSITION_GENDER:
					// With no gender chosen, the placeholder text is shown.
					if (userGender == null) {
						viewHolder.description.setText(currentItem.get(KEY_DESCRIPTION));
					} else {
						switch (userGender) {
						case MALE:
							viewHolder.description.setText(R.string.man);
							break;
						
						case FEMALE:
							viewHolder.description.setText(R.string.woman);
							break;
						}
					}
					viewHolder.accessibilityIndicator.setVisibility(View.GONE);
					viewHolder.errorIndicator.setVisibility(View.GONE);
					break;
				
				case POSITION_REMEMBER_ROLE:
					switch (rememberedRole) {
					case PASSENGER:
						viewHolder.description.setText(R.string.passenger);
						break;
					
					case DRIVER:
						viewHolder.description.setText(R.string.driver);
						break;
					
					default:
						viewHolder.description.setText(currentItem.get(KEY_DESCRIPTION));
						break;
					}
					viewHolder.errorIndicator.setVisibility(View.GONE);
					viewHolder.accessibilityIndicator.setVisibility(View.GONE);
					break;
				
				case POSITION_REQUIRE_PASSWORD:
					// Relies on this position's item having edit type CHECK_BOX, so that
					// description is a CheckedTextView.
					viewHolder.description.setText(currentItem.get(KEY_DESCRIPTION));
					((CheckedTextView) viewHolder.description)
							.setChecked(isNeedToRequirePassword);
					break;
				
				case POSITION_CHANGE_PASSWORD:
					viewHolder.description.setText(currentItem.get(KEY_DESCRIPTION));
					viewHolder.accessibilityIndicator.setVisibility(View.VISIBLE);
					viewHolder.errorIndicator.setVisibility(View.GONE);
					break;
				
				case POSITION_CHANGE_AVATAR:
					viewHolder.description.setText(currentItem.get(KEY_DESCRIPTION));
					viewHolder.accessibilityIndicator.setVisibility(View.VISIBLE);
					viewHolder.errorIndicator.setVisibility(View.GONE);
					break;
				
				default:
					ASLog.defaultWarning("Unexpected item position");
					break;
				}
				return viewToReturn;
			}
		};
		menu.setOnItemClickListener(this);
		// The click listener is attached before the adapter, so rows are clickable as soon as they
		// appear.
		menu.setAdapter(menuAdapter);
		
	}
	
	private List<Map<String, String>> getMenuList() throws XmlPullParserException, IOException {
		List<Map<String, String>> menuList = new ArrayList<Map<String, String>>();
		// Pull parsing of the compiled XML resource: the loop reads the current event and advances
		// at the end of each pass until END_DOCUMENT.
		XmlPullParser menuParser = getResources().getXml(R.xml.profile_preferences_menu);
		Map<String, String> currentItem = null;
		String tagName = null;
		
		while (menuParser.getEventType() != XmlPullParser.END_DOCUMENT) {
			switch (menuParser.getEventType()) {
			case XmlPullParser.START_TAG:
				tagName = menuParser.getName();
				if (tagName.equals("item")) {
					currentItem = new HashMap<String, String>();
					// The first attribute of an item is taken as its position, whatever its name,
					// so it must be the position number.
					currentItem.put(KEY_POSITION, menuParser.getAttributeValue(0));
				}
				break;
			case XmlPullParser.END_TAG:
				tagName = menuParser.getName();
				if (tagName.equals("item")) {
					// An item is added at its end tag, so the list keeps the order of the XML.
					menuList.add(currentItem);
				}
				break;
			case XmlPullParser.TEXT:
				// Text goes under the key equal to the name of the last tag seen.
				if (tagName.equals(KEY_TITLE)) {
					currentItem.put(KEY_TITLE, menuParser.getText());
				}
				if (tagName.equals(KEY_DESCRIPTION)) {
					currentItem.put(KEY_DESCRIPTION, menuParser.getText());
				}
				if (tagName.equals(KEY_EDIT_TYPE)) {
					currentItem.put(KEY_EDIT_TYPE, menuParser.getText());
				}
				break;
			}
			menuParser.next();
		}
		return menuList;
	}
	
	@Override
	public void onDateSet(DatePicker picker, int year, int month, int day) {
		Calendar pickedDate = Calendar.getInstance();
		// Only the date is set; pickedDate keeps the current time of day.
		pickedDate.set(year, month, day);
		Date currentDate = new Date();
		// A birthday later than now minus 16 × 365 days is rejected, and the previous birthday
		// and its calendar date are kept.
		if (pickedDate.getTimeInMillis() > currentDate.getTime() - sixteenYearInMillis) {
			showAlertWithMessage(getString(R.string.wrong_birth_date));
		} else {	
			// Accepted: calendar moves, the error clears and the label is rebuilt. For example,
			// year 1990, month 1, day 3 (months start at 0) gives "03 February 1990" in an English
			// locale.
			calendar.set(year, month, day);
			isWrongDate = false;
			buffBirthday = dateFormat.format(calendar.getTime());
			menuAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View item, final int position, long itemId) {
		Intent intent;
		Map<String, String> parsedItem = menuAdapter.getItem(position);
		
		// The action is chosen from the item's position attribute, not from the row index.
		switch (Integer.parseInt(parsedItem.get(KEY_POSITION))) {
		case POSITION_NAME:
		case POSITION_SURNAME:
		case POSITION_PHONE_NUMBER:
			// The row index is passed on, and showEditTextForPosition compares it with the
			// POSITION constants.
			showEditTextForPosition(position);
			break;
		
		case POSITION_BIRTHDAY:
			datePickerDialog.show();
			break;
		
		case POSITION_GENDER:
			chooseGenderDialog.show();
			break;
		
		case POSITION_REMEMBER_ROLE:
			chooseRoleDialog.show();
			break;
		
		case POSITION_REQUIRE_PASSWORD:
			((CheckedTextView) item.findViewById(R.id.subtitleView))
					.setChecked(!isNeedToRequirePassword);
			isNeedToRequirePassword = !isNeedToRequirePassword;
			break;
		
		case POSITION_CHANGE_PASSWORD:
			// The password and avatar screens are separate activities, and no result from them is
			// read here.
			intent = new Intent(this, ChangePasswordActivity.class);
			startActivity(intent);
			break;
		
		case POSITION_CHANGE_AVATAR:
			intent = new Intent(this, ChangeAvatarActivity.class);
			startActivity(intent);
			break;

		default:
			ASLog.defaultWarning("Unexpected item position");
			break;
		}
	}
	
	private void showEditTextForPosition(final int position) {
		final int title, hint;
		switch (position) {
		case POSITION_NAME:
			title = R.string.name;
			hint = R.string.your_name;
			break;
		
		case POSITION_SURNAME:
			title = R.string.surname;
			hint = R.string.your_surname;
			break;
		
		case POSITION_PHONE_NUMBER:
			title = R.string.phone_number;
			hint = R.string.phone_pattern;
			break;
		
		default:
			throw new RuntimeException("Unexpected position");
		}
		
		editTextDialog.setTitle(title);
		// show() comes before findViewById and getButton, because the dialog's content view and
		// buttons exist only once the dialog has been created by showing it.
		editTextDialog.show();
		final EditText inputField = (EditText) editTextDialog.findViewById(R.id.editText);
		
		switch (position) {
		case POSITION_NAME:
			if (buffName != null) {
				inputField.setText(buffName);
			}
			inputField.setInputType(INPUT_TYPE_PERSON_NAME);
			break;
		
		case POSITION_SURNAME:
			if (buffSurname != null) {
				inputField.setText(buffSurname);
			}
			inputField.setInputType(INPUT_TYPE_PERSON_NAME);
			break;
		
		case POSITION_PHONE_NUMBER:
			if (buffPhone != null) {
				inputField.setText(buffPhone);
			}
			inputField.setInputType(INPUT_TYPE_NUMBER);
			break;
		}
		
		inputField.setHint(hint);
		Button dialogButton = editTextDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// A new listener is set each time the dialog opens, capturing this position and field. A
		// listener set on the button itself replaces the default dismiss, so the dialog closes
		// only through the dismiss below.
		dialogButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (position) {
				case POSITION_NAME:
					// The text is stored even when empty; the flag is cleared only for a valid
					// value, and setting it is left to isCorrectData.
					buffName = inputField.getText().toString();
					if (buffName.length() > 0) {
						isNullName = false;
					}
					break;
				
				case POSITION_SURNAME:
					buffSurname = inputField.getText().toString();
					if (buffSurname.length() > 0) {
						isNullSurname = false;
					}
					break;
				
				case POSITION_PHONE_NUMBER:
					buffPhone = inputField.getText().toString();
					if (FormatValidator.phoneNumberIsCorrect(buffPhone)) {
						isWrongPhone = false;
					}
					break;
				
				default:
					throw new RuntimeException("Unexpected position");
				}
				editTextDialog.dismiss();
				// Refreshes the rows so the new value shows and a cleared error icon disappears.
				menuAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void sendData() {
		showProgressDialog(getResources().getString(R.string.sending_data));
		
		// Saved locally before the request, so the setting stays even if sending fails.
		appManager.getUserManager().setIsNeedToRequestPassword(isNeedToRequirePassword);
		
		appManager.sendNewProfileData(buffName, buffSurname, buffPhone, buffBirthday, userGender,
				rememberedRole, new ResponseHandler() {
					
					@Override
					public void toProcessResponse(NetRequester.Request request, JSONObject response)
							throws JSONException {
						
						// The reset-search broadcast is sent straight from the callback; only the
						// UI calls below go through runInMainThread.
						Intent intent = new Intent(Definitions.ACTION_RESET_SEARCH);
						sendBroadcast(intent);
						
						// Both calls are queued in order on the UI thread, so the progress dialog
						// closes before the activity finishes.
						runInMainThread(progressDialog, false, "dismiss");
						runInMainThread(MyProfileActivity.this, false, "finish");
					}
					
					@Override
					public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request request) {
						String errorMessage;
						// Several error codes share a message; any code not listed gets the
						// unknown-error text.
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
						// isPrivateMethod is true because showAlertWithMessage is private and
						// needs getDeclaredMethod. The String argument's class matches its
						// declared parameter type.
						runInMainThread(MyProfileActivity.this, true,
								"showAlertWithMessage", errorMessage);
					}
				});
	}
	
	private boolean isCorrectData() {
		boolean isCorrectData = true;
		// The three checks run one after another without stopping early, so every bad field is
		// flagged in one pass.
		if (buffName == null || buffName.length() == 0) {
			isCorrectData = false;
			isNullName = true;
		}
		if (buffSurname == null || buffSurname.length() == 0) {
			isCorrectData = false;
			isNullSurname = true;
		}
		if (buffPhone == null || !FormatValidator.phoneNumberIsCorrect(buffPhone)) {
			isCorrectData = false;
			isWrongPhone = true;
		}
		
		Date currentDate = new Date();
		// Flags the birthday row when calendar lies within 16 × 365 days of now. For example, a
		// stored birthday that failed to parse leaves calendar at the moment of creation, so the
		// row is flagged.
		if (calendar.getTimeInMillis() > currentDate.getTime() - sixteenYearInMillis) {
			isWrongDate = true;
		}
		
		// The list is refreshed only on failure, to show the new error icons.
		if (!isCorrectData) {
			menuAdapter.notifyDataSetChanged();
		}
		return isCorrectData;
	}
	
	private void showProgressDialog(String progressMessage) {
		progressDialog.setMessage(progressMessage);
		// The guard keeps repeated calls from showing it again; only the message is updated.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	private void showAlertWithMessage(String message) {
		// The progress dialog is closed first, since it cannot be cancelled and would otherwise
		// stay up behind the alert.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.attention)).setMessage(message)
				.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int buttonIndex) {
							switch (buttonIndex) {
							case DialogInterface.BUTTON_POSITIVE:
								dialog.dismiss();
								break;
							default:
								break;
							}
						}
					})
				.show();
	}
	
	/**
	 * 
	 * @param invoker
	 *            Object invoking method
	 * @param isPrivateMethod
	 *            true if method is private (method "methodName" must have
	 *            previously written declaration, as wrote further), false if
	 *            method is public
	 * @param methodName
	 *            Name of method
	 * @param parameters
	 *            Parameters of methods represented in Object type. INT has
	 *            to be Integer, FLOAT has to be Float, CHAR has to be
	 *            Character, DOUBLE has to be Double and LONG has to be Long
	 * 
	 */
	private void runInMainThread(final Object invoker, final boolean isPrivateMethod,
		final String methodName, final Object... parameters) {

		// runOnUiThread runs the task at once when called on the UI thread and posts it otherwise.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// get parameter types of runnable var "parameters"
					Class<?>[] parameterTypes = new Class<?>[parameters.length];
					for (int i = 0; i < parameters.length; i++) {
						// Lookup uses each argument's runtime class, so a declared parameter type
						// must equal that class exactly. A null argument throws here and is caught
						// below.
						parameterTypes[i] = parameters[i].getClass();
					}

					// getDeclaredMethod searches only the invoker's own class, while getMethod
					// finds public methods that are also inherited. For example, ProgressDialog's
					// public dismiss is found through getMethod.
					Method method = isPrivateMethod
										? invoker.getClass()
												.getDeclaredMethod(methodName, parameterTypes)
										: invoker.getClass().getMethod(methodName, parameterTypes);
					// Needed for private methods to be invoked through reflection.
					method.setAccessible(true);
					method.invoke(invoker, parameters);

				} catch (Exception e) {
					// Any failure, including an exception thrown by the invoked method, is only
					// printed and logged, and the caller is never told.
					e.printStackTrace();
					ASLog.defaultWarning(e);
				}
			}
		});
	}
	
}
