/*
 * Lets a driver view and edit their car details (model, plate number, color, year, capacity) and
 * their driver type or taxicab company, then send them to the server. Values are copied from the
 * stored driver profile into buffer fields, changed only through dialogs, and read again each time
 * a menu row is drawn. The menu rows come from an XML resource, parsed into pairs of a
 * MenuPosition and a map of that item's texts. The send action checks every buffer, marks invalid
 * rows and alerts about the first failure, and only then calls updateDriverProfile. Network
 * callbacks reach the UI thread through runOnUiThread and a reflective method call.
 */
package com.branorel.idrive.profile;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.internal.widget.CompatTextView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.core.Dispatcher;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.user.DriverProfile;
import com.branorel.idrive.user.DriverProfile.DriverType;
import com.branorel.utils.ASLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the click listener for its own menu list; setListeners registers it so onItemClick
 * opens the editor for the tapped row.
 */
public class MyAutoActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * Built once on the first company-dialog opening, then reused by every later dialog, so it
	 * keeps the last loaded dispatchers between openings.
	 */
	private ArrayAdapter<Dispatcher> dispatcherListAdapter;
	/**
	 * Activity-wide flag for whether the company list or its progress indicator is showing; it
	 * outlives each company dialog, while the views it controls are re-bound on every opening.
	 */
	private boolean listIsShown = false;
	/**
	 * Together with privateDriver, emptyView, content and progressContainer, always points at the
	 * views of the most recently opened company dialog, because onItemClick looks them up again
	 * after each show().
	 */
	private ListView taxyCabCompanyList;
	private ListView menu;
	private ArrayAdapter<Pair<MenuPosition, Map<String, Object>>> menuAdapter;
	private ApplicationManager appManager;

	private AlertDialog editTextDialog;
	private ProgressDialog progressDialog;
	private AlertDialog warningDialog;

	/**
	 * The buffer fields hold the edited values. They are filled from the stored profile in
	 * fillData and passed to updateDriverProfile in sendData, and nothing in this class writes
	 * them back to the profile directly.
	 */
	private String bufferModel;
	private String bufferNumber;
	private String bufferColor;
	private Integer bufferYear;
	private Integer bufferCapacity;
	private DriverType bufferDriverType;
	private Dispatcher bufferTaxiCabCompany;

	private CheckedTextView privateDriver;
	private CompatTextView emptyView;
	private FrameLayout content;
	private LinearLayout progressContainer;

	/**
	 * Map keys for a menu item; title and value come from tags of the same name in the menu XML,
	 * while error is added at run time to drive the row's error icon.
	 */
	private static final String KEY_ERROR = "error";
	private static final String KEY_VALUE = "value";
	private static final String KEY_TITLE = "title";
	private static final String KEY_ALIAS = "alias";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_auto);

		appManager = ApplicationManager.getInstance();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run before initMenuAdapter, which sets the adapter on the menu ListView found here.
		findViewsById();

		// If the XML cannot be parsed, or holds an alias no MenuPosition matches, the exception is
		// only logged, and the menu adapter is left unset.
		try {
			initMenuAdapter();
		} catch (Exception e) {
			ASLog.defaultWarning(e);
		}

		initDialogs();

		setListeners();

		// Filling the buffers after the adapter is created is enough, because getView reads them
		// each time a row is drawn, and drawing happens after onCreate returns.
		fillData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_auto, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.send:
			// Validation marks every bad row and shows an alert itself, so nothing is sent until
			// all fields pass.
			if (isDataCorrect())
				sendData();
			break;

		default:
			ASLog.defaultWarning("Unexpected menu option select");
			break;

		}
		// Every case falls through to the superclass result, including Up and send, which are
		// already handled here.
		return super.onOptionsItemSelected(item);
	}

	private void initDialogs() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.wait));
		// Cannot be dismissed by the user; only a server response, or an alert from
		// showAlertWithMessage, closes it.
		progressDialog.setCancelable(false);

		Builder warningDialogBuilder = new Builder(this);
		warningDialogBuilder.setTitle(R.string.attention_title);
		warningDialogBuilder.setCancelable(true);
		warningDialogBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		warningDialog = warningDialogBuilder.create();

		View editTextDialogView = getLayoutInflater().inflate(
				R.layout.dialog_edit_text, null);
		// One edit dialog is shared by all text rows. Its positive button gets a null listener
		// here because showEditTextForPosition puts its own click listener on the button, and that
		// listener dismisses the dialog explicitly.
		editTextDialog = new AlertDialog.Builder(this).setCancelable(true)
				.setView(editTextDialogView).setPositiveButton(R.string.ok,
						null).create();
	}

	private void findViewsById() {
		menu = (ListView) findViewById(R.id.menuView);
	}

	private void setListeners() {
		menu.setOnItemClickListener(this);
	}

	private void fillData() {
		// Copies the stored values into the buffers, so edits stay local until they are sent.
		DriverProfile driveProfile = appManager.getUserManager()
				.getDriverProfile();
		bufferModel = driveProfile.getModel();
		bufferNumber = driveProfile.getNumber();
		bufferColor = driveProfile.getColor();
		bufferYear = driveProfile.getYear();
		bufferCapacity = driveProfile.getCapacity();
		bufferDriverType = driveProfile.getDriverType();
		bufferTaxiCabCompany = driveProfile.getTaxicabCompany();
		ASLog.defaultDebug(bufferTaxiCabCompany);
	}

	private void initMenuAdapter() throws XmlPullParserException, IOException {
		menuAdapter = new ArrayAdapter<Pair<MenuPosition, Map<String, Object>>>(
				this, R.layout.item_listview_my_profile_1, getMenuList()) {
			private LayoutInflater inflater = getLayoutInflater();

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView;
				ViewHolder viewHolder;
				if (convertView == null) {
					itemView = inflater.inflate(
							R.layout.item_listview_my_profile_1, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.title = (TextView) itemView
							.findViewById(R.id.titleView);
					viewHolder.subtitle = (TextView) itemView
							.findViewById(R.id.subtitleView);
					viewHolder.error = (ImageView) itemView
							.findViewById(R.id.errorIndicator);
					itemView.setTag(viewHolder);
				} else {
					itemView = convertView;
					viewHolder = (ViewHolder) itemView.getTag();
				}

				// The row's map supplies the title, the error flag and the value text; that value
				// text is shown as the subtitle when the field has no value yet.
				Map<String, Object> itemData = getItem(position).second;

				viewHolder.title.setText((String) itemData.get(KEY_TITLE));

				// Rows with no error key yet show no icon, so every row starts without an error
				// marker until validation or an edit sets the flag.
				if (itemData.containsKey(KEY_ERROR)) {
					Boolean isHasError = (Boolean) itemData.get(KEY_ERROR);
					if (isHasError) {
						viewHolder.error.setVisibility(View.VISIBLE);
					} else {
						viewHolder.error.setVisibility(View.GONE);
					}
				} else {
					viewHolder.error.setVisibility(View.GONE);
				}

				switch (getItem(position).first) {
				case MODEL:
					// The empty check covers both null and "", so a model saved as an empty string
					// shows the XML prompt too. The other string fields work the same way.
					if (TextUtils.isEmpty(bufferModel)) {
						viewHolder.subtitle.setText((String) itemData
								.get(KEY_VALUE));
					} else {
						viewHolder.subtitle.setText(getString(
								R.string.placeholder_model, bufferModel));
					}
					break;

				case NUMBER:
					if (TextUtils.isEmpty(bufferNumber)) {
						viewHolder.subtitle.setText((String) itemData
								.get(KEY_VALUE));
					} else {
						viewHolder.subtitle.setText(getString(
								R.string.placeholder_number, bufferNumber));
					}
					break;

				case COLOR:
					if (TextUtils.isEmpty(bufferColor)) {
						viewHolder.subtitle.setText((String) itemData
								.get(KEY_VALUE));
					} else {
						viewHolder.subtitle.setText(getString(
								R.string.placeholder_color, bufferColor));
					}
					break;

				case YEAR:
					// Numbers are only checked for null; an out-of-range value such as 0 still
					// appears through the placeholder string until validation flags it.
					if (bufferYear == null) {
						viewHolder.subtitle.setText((String) itemData
								.get(KEY_VALUE));
					} else {
						viewHolder.subtitle.setText(getString(
								R.string.placeholder_year, bufferYear));
					}
					break;

				case CAPACITY:
					if (bufferCapacity == null) {
						viewHolder.subtitle.setText((String) itemData
								.get(KEY_VALUE));
					} else {
						viewHolder.subtitle.setText(getString(
								R.string.placeholder_capacity, bufferCapacity));
					}
					break;

				case COMPANY:
					// This row shows the driver type and the company together: a private driver
					// gets a fixed text, a company driver gets the company name, and a type that
					// is missing or UNDEFINDED gets the XML prompt.
					if (bufferDriverType == null
							|| bufferDriverType == DriverType.UNDEFINDED) {
						viewHolder.subtitle.setText((String) itemData
								.get(KEY_VALUE));
					} else {
						switch (bufferDriverType) {
						case PRIVATE:
							viewHolder.subtitle
									.setText(getString(R.string.you_are_a_private_driver));
							break;
						case COMPANY:
							if (bufferTaxiCabCompany == null) {
								viewHolder.subtitle
										.setText((String) itemData.get(KEY_VALUE));
							} else {
								viewHolder.subtitle
										.setText(bufferTaxiCabCompany.getName());
							}
							break;
						default:
							ASLog.defaultWarning("Unexpected driver type: "
									+ bufferDriverType.toString());
							break;
						}
					}
					break;

				default:
					ASLog.defaultWarning("Unexpected item position: "
							+ getItem(position).first.toString());
					break;

				}

				return itemView;
			}

			class ViewHolder {
				private TextView title;
				private TextView subtitle;
				private ImageView error;
			}
		};

		menu.setAdapter(menuAdapter);
	}

	/**
	 * Reads the menu XML in one pass and returns one pair per item element. Each item is built
	 * from the text of its child tags.
	 */
	private List<Pair<MenuPosition, Map<String, Object>>> getMenuList()
			throws XmlPullParserException, IOException {
		List<Pair<MenuPosition, Map<String, Object>>> menuList = new ArrayList<Pair<MenuPosition, Map<String, Object>>>();

		XmlPullParser menuParser = getResources().getXml(R.xml.my_auto_menu);

		MenuPosition currentItemPosition = null;
		Map<String, Object> currentItemValue = null;
		// Holds the name of the most recent start or end tag, so any text event is filed under the
		// tag that came just before it.
		String tagName = null;

		int eventType = menuParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tagName = menuParser.getName();
				// A new map starts at each item, so texts from earlier items never leak into the
				// next one.
				if (tagName.equals("item")) {
					currentItemValue = new HashMap<String, Object>();
				}
				break;

			case XmlPullParser.END_TAG:
				tagName = menuParser.getName();
				if (tagName.equals("item")) {
					// The position pairs with whichever alias was read most recently; an item
					// without its own alias tag reuses the previous item's position.
					menuList.add(Pair.create(currentItemPosition,
							currentItemValue));
				}
				break;

			case XmlPullParser.TEXT:
				// The alias text picks the enum constant, so an alias with no matching constant
				// throws here. Any other child text, such as title or value, is stored under its
				// tag name.
				if (tagName.equals(KEY_ALIAS)) {
					currentItemPosition = MenuPosition.getPositionByAlias(menuParser.getText());
				} else {
					currentItemValue.put(tagName, menuParser.getText());
				}
				break;

			default:
				break;

			}
			eventType = menuParser.next();
		}

		return menuList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		final Pair<MenuPosition, Map<String, Object>> selectedItem = menuAdapter
				.getItem(position);

		final MenuPosition selectedPosition = selectedItem.first;
		// The five text fields share one edit dialog, while the company row builds a new dialog on
		// every tap.
		switch (selectedPosition) {
		case MODEL:
		case NUMBER:
		case COLOR:
		case YEAR:
		case CAPACITY:
			showEditTextForPosition(selectedItem);
			break;

		case COMPANY:
			Builder builder = new Builder(this);
			LinearLayout defaultListLayout = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.dialog_taxicab_company_list, null);
			builder.setView(defaultListLayout);

			builder.setTitle(R.string.choose_taxicab_company);

			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The positive case has no break, so after it saves the choice it falls
					// through to dismiss, just as cancel does.
					switch (which) {
					case Dialog.BUTTON_POSITIVE:
						// If private is unchecked, the company is taken from the list's checked
						// position; with no row checked yet, the saved company stays.
						if (privateDriver.isChecked()) {
							bufferDriverType = DriverType.PRIVATE;
						} else {
							bufferDriverType = DriverType.COMPANY;
							if (taxyCabCompanyList.getCheckedItemPosition() != ListView.INVALID_POSITION) {
								bufferTaxiCabCompany = dispatcherListAdapter
										.getItem(taxyCabCompanyList
												.getCheckedItemPosition());
							}
						}
						setErrorForPosition(MenuPosition.COMPANY, false);
						menuAdapter.notifyDataSetChanged();
					case Dialog.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;

					default:
						ASLog.defaultWarning("Unexpected sender " + which);
						break;
					}
				}
			};
			builder.setPositiveButton(R.string.done, clickListener);
			builder.setNegativeButton(R.string.cancel, clickListener);

			final AlertDialog dialog = builder.create();
			// show() comes first, because the dialog's button and its inflated child views are
			// only created when it is shown; the lookups below would return null before that.
			dialog.show();

			final Button positiveButton = dialog
					.getButton(AlertDialog.BUTTON_POSITIVE);

			// With no driver type chosen yet, done stays disabled until the user either checks
			// private or picks a company.
			if (bufferDriverType == null
					|| bufferDriverType == DriverType.UNDEFINDED) {
				positiveButton.setEnabled(false);
			}

			progressContainer = (LinearLayout) dialog
					.findViewById(R.id.progressContainer);
			content = (FrameLayout) dialog.findViewById(R.id.listContainer);
			taxyCabCompanyList = (ListView) dialog.findViewById(android.R.id.list);
			emptyView = (CompatTextView) dialog.findViewById(android.R.id.empty);
			privateDriver = (CheckedTextView) dialog
					.findViewById(R.id.privateDriver);
			final FrameLayout listContent = (FrameLayout) dialog
					.findViewById(R.id.listContnet);

			// Toggles the check state by hand. Checking private hides the company list and allows
			// done. Unchecking shows the list again, and disables done only when no company is
			// checked.
			privateDriver.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View sender) {
					privateDriver.setChecked(!privateDriver.isChecked());
					if (privateDriver.isChecked()) {
						if (!positiveButton.isEnabled()) {
							positiveButton.setEnabled(true);
						}
						listContent.setVisibility(View.GONE);
					} else {
						if (taxyCabCompanyList.getCheckedItemPosition() == ListView.INVALID_POSITION) {
							positiveButton.setEnabled(false);
						}
						listContent.setVisibility(View.VISIBLE);
					}
				}

			});

			// Restores the saved choice: if the saved type is PRIVATE, the dialog opens with
			// private checked and the list hidden.
			privateDriver
					.setChecked(bufferDriverType == DriverType.PRIVATE);
			if (privateDriver.isChecked()) {
				listContent.setVisibility(View.GONE);
			}

			// Redrawing the list is needed because the adapter's getView draws each row's check
			// mark from the list's checked position; any pick also enables done.
			taxyCabCompanyList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							dispatcherListAdapter.notifyDataSetChanged();
							positiveButton.setEnabled(true);
						}
					});

			if (dispatcherListAdapter == null) {
				initDispatcherAdapter();
			}
			taxyCabCompanyList.setAdapter(dispatcherListAdapter);
			// Reloads the companies on every opening, even when the adapter already holds data
			// from an earlier dialog.
			updateDispatcherList();
			break;

		default:
			ASLog.defaultWarning("Unexpected selected position: "
					+ selectedPosition.toString());
			break;

		}
	}

	/**
	 * Shows the shared edit dialog for one text field: it sets the title and hint from the item
	 * map, fills in the current buffer value, and attaches a new save listener for this field.
	 */
	private void showEditTextForPosition(
			final Pair<MenuPosition, Map<String, Object>> selectedItem) {
		String title = (String) selectedItem.second.get(KEY_TITLE);
		String hint = (String) selectedItem.second.get(KEY_VALUE);
		editTextDialog.setTitle(title);
		// Shown before the lookups below, because the EditText and the positive button only exist
		// once the dialog is shown.
		editTextDialog.show();

		final EditText inputField = (EditText) editTextDialog
				.findViewById(R.id.editText);
		inputField.setHint(hint);
		// The input type is set per field so that year and capacity open a numeric keyboard; a
		// null buffer leaves the field empty rather than keeping the previous field's text.
		switch (selectedItem.first) {
		case MODEL:
			inputField.setInputType(InputType.TYPE_CLASS_TEXT);
			if (bufferModel != null) {
				inputField.setText(bufferModel);
			} else {
				inputField.setText("");
			}
			break;

		case NUMBER:
			inputField.setInputType(InputType.TYPE_CLASS_TEXT);
			if (bufferNumber != null) {
				inputField.setText(bufferNumber);
			} else {
				inputField.setText("");
			}
			break;

		case COLOR:
			inputField.setInputType(InputType.TYPE_CLASS_TEXT);
			if (bufferColor != null) {
				inputField.setText(bufferColor);
			} else {
				inputField.setText("");
			}
			break;

		case YEAR:
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			if (bufferYear != null) {
				inputField.setText(bufferYear.toString());
			} else {
				inputField.setText("");
			}
			break;

		case CAPACITY:
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			if (bufferCapacity != null) {
				inputField.setText(bufferCapacity.toString());
			} else {
				inputField.setText("");
			}
			break;

		default:
			ASLog.defaultWarning("Unexpected position: "
					+ selectedItem.first);
			break;

		}

		Button dialogButton = editTextDialog.getButton(Dialog.BUTTON_POSITIVE);
		// Replacing the listener each time means a click always saves into the field that opened
		// the dialog, even though the same button is reused.
		dialogButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View sender) {
				switch (selectedItem.first) {
				case MODEL:
					bufferModel = inputField.getText().toString();
					break;

				case NUMBER:
					bufferNumber = inputField.getText().toString();
					break;

				case COLOR:
					bufferColor = inputField.getText().toString();
					break;

				case YEAR:
					// Any text that does not parse, such as "" or "19a5", sets the year to null,
					// so the row shows its prompt again and validation rejects it.
					try {
						bufferYear = Integer.parseInt(inputField.getText()
								.toString());
					} catch (Exception e) {
						bufferYear = null;
					}
					break;

				case CAPACITY:
					try {
						bufferCapacity = Integer.parseInt(inputField.getText()
								.toString());
					} catch (Exception e) {
						bufferCapacity = null;
					}
					break;

				default:
					ASLog.defaultWarning("Unexpected position: "
							+ selectedItem.first);
					break;

				}

				selectedItem.second.put(KEY_ERROR, false);

				editTextDialog.dismiss();
				menuAdapter.notifyDataSetChanged();
			}

		});
	}

	/**
	 * Does nothing when given null; otherwise it hides the soft keyboard for the window that holds
	 * the field.
	 */
	private void hideKeyboard(EditText focusField) {
		if (focusField != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(focusField.getWindowToken(), 0);
		}
	}

	/**
	 * Sends the edited car fields together with the search radius, conditioner and smoking values
	 * taken unchanged from the stored profile, so those settings stay as they were.
	 */
	private void sendData() {
		showProgressDialog(getResources().getString(R.string.sending_data));

		DriverProfile driverProfile = appManager.getUserManager()
				.getDriverProfile();

		appManager.updateDriverProfile(driverProfile.getSearchRadius(),
				bufferModel, bufferNumber, bufferColor, bufferYear,
				bufferCapacity, driverProfile.isHaveConditioner(),
				driverProfile.isAllowSmoke(), bufferDriverType,
				bufferTaxiCabCompany, new ResponseHandler() {

					@Override
					public void toProcessResponse(NetRequester.Request responseCode,
							JSONObject response) throws JSONException {
						// Dismisses the progress dialog before finishing, so the activity does not
						// close with the dialog still showing.
						runInMainThread(progressDialog, false, "dismiss");
						runInMainThread(MyAutoActivity.this, false, "finish");
					}

					@Override
					public void toProcessError(Definitions.RequestError errorCode,
							NetRequester.Request responseCode) {
						String errorMessage;

						// Groups the request errors into a few user messages; any code not listed
						// here falls back to the unknown-error text.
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
						case UNKNOWN:
						default:
							errorMessage = getString(R.string.error_unknown);
							break;
						}

						// showAlertWithMessage also dismisses the progress dialog, so a failure
						// leaves the user on this screen with the alert open.
						runInMainThread(MyAutoActivity.this, true,
								"showAlertWithMessage", errorMessage);
					}

				});
	}

	/**
	 * Checks every field instead of stopping at the first failure, so every invalid row gets its
	 * error icon. Only the first failure in order (model, number, color, year, capacity, type) is
	 * shown as an alert.
	 */
	private boolean isDataCorrect() {
		boolean alertAlreadyShowed = false;
		boolean fieldsIsValid = true;

		if (TextUtils.isEmpty(bufferModel)) {
			String errorString = getResources().getString(
					R.string.car_model_required);

			setErrorForPosition(MenuPosition.MODEL, true);

			showAlertWithMessage(errorString);

			alertAlreadyShowed = true;
			fieldsIsValid = false;
		}

		if (TextUtils.isEmpty(bufferNumber)) {
			String errorString = getResources().getString(
					R.string.license_plate_required);

			setErrorForPosition(MenuPosition.NUMBER, true);

			if (!alertAlreadyShowed) {
				showAlertWithMessage(errorString);

				alertAlreadyShowed = true;
			}
			fieldsIsValid = false;
		}

		if (TextUtils.isEmpty(bufferColor)) {
			String errorString = getResources().getString(
					R.string.car_color_required);

			setErrorForPosition(MenuPosition.COLOR, true);

			fieldsIsValid = false;

			if (!alertAlreadyShowed) {
				showAlertWithMessage(errorString);

				alertAlreadyShowed = true;
			}
		}

		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		// Accepts years from 1900 up to the current calendar year: with the current year as the
		// limit, 1899 and next year are both rejected, while 1900 and this year pass.
		if (bufferYear == null || bufferYear < 1900
				|| bufferYear > currentYear) {
			String errorString = getResources().getString(
					R.string.wrong_release_in);

			setErrorForPosition(MenuPosition.YEAR, true);

			fieldsIsValid = false;

			if (!alertAlreadyShowed) {
				showAlertWithMessage(errorString);

				alertAlreadyShowed = true;
			}
		}

		// Capacity must lie from 1 to 10 inclusive, so 0 and 11 fail, as does an unparsed null.
		if (bufferCapacity == null || bufferCapacity < 1 || bufferCapacity > 10) {
			String errorString = getResources().getString(
					R.string.wrong_capacity);

			setErrorForPosition(MenuPosition.CAPACITY, true);

			fieldsIsValid = false;

			if (!alertAlreadyShowed) {
				showAlertWithMessage(errorString);

				alertAlreadyShowed = true;
			}
		}

		if (bufferDriverType == null
				|| bufferDriverType == DriverType.UNDEFINDED) {
			String errorString = getResources().getString(
					R.string.wrong_driver_type);

			setErrorForPosition(MenuPosition.COMPANY, true);

			fieldsIsValid = false;

			// This is the last check, so alertAlreadyShowed does not need updating after it.
			if (!alertAlreadyShowed) {
				showAlertWithMessage(errorString);

			}
		}

		// A single refresh after all checks redraws every row whose error flag changed.
		menuAdapter.notifyDataSetChanged();

		return fieldsIsValid;
	}

	private void showProgressDialog(String progressMessage) {
		progressDialog.setMessage(progressMessage);
		// Only the message is updated if the dialog is already showing, so repeated calls never
		// stack dialogs.
		if (!progressDialog.isShowing())
			progressDialog.show();
	}

	private void showAlertWithMessage(String message) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		warningDialog.setMessage(message);
		warningDialog.show();
	}

	/**
	 * Finds the first item with the given position and changes its map in place; the caller must
	 * refresh the adapter for the icon to change.
	 */
	private void setErrorForPosition(MenuPosition position,
			boolean isHasError) {
		for (int i = 0; i < menuAdapter.getCount(); i++) {
			Pair<MenuPosition, Map<String, Object>> item = menuAdapter
					.getItem(i);
			if (item.first == position) {
				item.second.put(KEY_ERROR, isHasError);
				break;
			}
		}
	}

	/**
	 * Runs a method by name on the UI thread. For private methods it looks up methods declared on
	 * the invoker's own runtime class; otherwise it looks up public methods, which includes
	 * inherited ones.
	 */
	private void runInMainThread(final Object invoker,
			final boolean isPrivateMethod, final String methodName, final Object... parameters) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// The parameter types are taken from each argument's runtime class, so every
					// argument must be non-null and its class must match the declared parameter
					// exactly; for example, a String message matches showAlertWithMessage(String).
					Class<?>[] parameterTypes = new Class[parameters.length];
					for (int i = 0; i < parameters.length; i++) {
						parameterTypes[i] = parameters[i].getClass();
					}

					Method method;
					if (isPrivateMethod) {
						method = invoker.getClass().getDeclaredMethod(
								methodName, parameterTypes);
					} else {
						method = invoker.getClass().getMethod(methodName,
								parameterTypes);
					}
					
					method.setAccessible(true);
					method.invoke(invoker, parameters);
				} catch (Exception exception) {
					exception.printStackTrace();
					ASLog.defaultWarning(exception);
					// Any lookup or invocation failure is reported to the user as an unknown
					// error.
					showAlertWithMessage(getString(R.string.error_unknown));
				}
			}
		});
	}

	private void updateDispatcherList() {
		// Switches an open list back to its progress indicator while the request runs.
		if (listIsShown) {
			setListShown(false, true);
		}
		appManager.updateDispatcherList(new ResponseHandler() {

			@Override
			public void toProcessResponse(NetRequester.Request responseCode,
					JSONObject response) throws JSONException {
				ASLog.defaultDebug(response.toString(4));
				// Both success and failure go on to fill the list, so the dialog always leaves the
				// loading state and shows whatever getDispatcherList returns.
				runInMainThread(MyAutoActivity.this, true,
						"fillDispatcherList");
			}

			@Override
			public void toProcessError(Definitions.RequestError errorCode,
					NetRequester.Request responseCode) {
				runInMainThread(MyAutoActivity.this, true,
						"fillDispatcherList");
			}
		});
	}

	/**
	 * Control whether the list is being displayed. You can make it not
	 * displayed if you are waiting for the initial data to show in it. During
	 * this time an indeterminant progress indicator will be shown instead.
	 * 
	 * @param show
	 *            Whether the list should be shown (true) or the progress
	 *            indicator (false).
	 * @param animate
	 *            If true, an animation will be used to transition to the new
	 *            state.
	 */
	public void setListShown(boolean show, boolean animate) {
		// A call with the current state returns at once. Since the flag starts false, the first
		// request to hide the list changes nothing and leaves the views as the layout inflated
		// them.
		if (listIsShown == show) {
			return;
		}
		listIsShown = show;
		if (show) {
			if (animate) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(
						this, android.R.anim.fade_out));
				content.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
			}
			progressContainer.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(
						this, android.R.anim.fade_in));
				content.startAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out));
			}
			progressContainer.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the dispatcher list off the UI thread, then keeps only taxicab companies and
	 * re-selects the buffered company by id.
	 */
	private void fillDispatcherList() {
		final AsyncTask<Void, Void, List<Dispatcher>> getDispatcherTask = new AsyncTask<Void, Void, List<Dispatcher>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setListShown(false, true);
			}

			@Override
			protected List<Dispatcher> doInBackground(Void... params) {
				List<Dispatcher> dispatcherList;
				try {
					// Any failure while loading is logged and treated as an empty list, so the
					// dialog shows its empty view rather than staying in progress.
					dispatcherList = appManager.getDispatcherList();
				} catch (Exception e) {
					ASLog.defaultWarning(e);
					dispatcherList = new ArrayList<Dispatcher>();
				}
				return dispatcherList;
			}

			@Override
			protected void onPostExecute(List<Dispatcher> dispatcherList) {
				dispatcherListAdapter.clear();
				int checkedItem = ListView.INVALID_POSITION;
				for (Dispatcher dispatcher : dispatcherList) {
					if (dispatcher.isTaxicabCompany()) {
						dispatcherListAdapter.add(dispatcher);
					}
					// getPosition returns -1 when the matching dispatcher was not added as a
					// company, so the check position only points at a company that is shown in the
					// list.
					if (bufferTaxiCabCompany != null && bufferTaxiCabCompany.getId() == dispatcher.getId()) {
						checkedItem = dispatcherListAdapter
								.getPosition(dispatcher);
					}
				}
				if (dispatcherListAdapter.isEmpty()) {
					taxyCabCompanyList.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					taxyCabCompanyList.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
				
				// The check is set after the adapter has been filled, so the position refers to
				// the filtered list.
				taxyCabCompanyList.setItemChecked(checkedItem, true);
				setListShown(true, true);
			}
		};
		getDispatcherTask.execute();
	}

	/**
	 * Draws each company as a checked text row; the check mark comes from the list's checked
	 * position rather than from the adapter.
	 */
	private void initDispatcherAdapter() {
		dispatcherListAdapter = new ArrayAdapter<Dispatcher>(this,
				R.layout.item_listview_dispatcher, new ArrayList<Dispatcher>()) {

			/** Provide a reference to views for each data item */
			class ViewHolder {
				protected CheckedTextView title;
			}

			LayoutInflater inflater = getLayoutInflater();

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView;
				ViewHolder viewHolder;

				// Initiate the View.
				if (convertView == null) {
					// Nothing to reuse. Generate a new view.
					itemView = inflater.inflate(
							R.layout.item_listview_dispatcher, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.title = (CheckedTextView) itemView
							.findViewById(R.id.title);
					itemView.setTag(viewHolder);
				} else {
					// A view is already generated: just fill in the new data.
					itemView = convertView;
					viewHolder = (ViewHolder) itemView.getTag();
				}

				Dispatcher itemData = this.getItem(position);

				viewHolder.title.setText(itemData.getName());
				// Reads the list's current checked position on every draw, which is why the item
				// click handler calls notifyDataSetChanged.
				viewHolder.title.setChecked(taxyCabCompanyList
						.getCheckedItemPosition() == position);

				return itemView;
			}
		};
	}

	/**
	 * Each constant stands for one menu row, and its alias must match the alias text of one item
	 * in the menu XML.
	 */
	public enum MenuPosition {
		MODEL("model"),
		NUMBER("number"),
		COLOR("color"),
		YEAR("year"),
		CAPACITY("capacity"),
		COMPANY("company");
		
		private String itemAlias;
		
		private MenuPosition(String itemAlias) {
			this.itemAlias = itemAlias;
		}
		
		public String getItemAlias() {
			return this.itemAlias;
		}
		
		/**
		 * Searches the constants in order by exact alias; a null or unknown alias matches nothing
		 * and throws.
		 */
		public static MenuPosition getPositionByAlias(String itemAlias) {
			for (MenuPosition somePosition : values()) {
				if (somePosition.itemAlias.equals(itemAlias)) return somePosition;
			}
			throw new RuntimeException("unknown type");
		}
	}

}
