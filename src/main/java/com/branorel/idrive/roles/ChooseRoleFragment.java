/*
 * Lets the user pick the passenger or the driver role and opens the matching role activity, asking
 * a first-time driver to choose between private work and a taxicab company. The driver choice is
 * made in an alert dialog whose company list is loaded from the ApplicationManager. The chosen
 * type is sent with updateDriverProfile before the driver activity opens. Network callbacks reach
 * the UI through runInMainThread, which calls the fragment's methods by name on the UI thread, so
 * renaming those methods breaks the calls without a compile error. The dialog's views are stored
 * in fields that each new dialog overwrites.
 */
package com.branorel.idrive.roles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.internal.widget.CompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.core.Dispatcher;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.user.DriverProfile;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is using for choose user role.
 *
 */

public class ChooseRoleFragment extends Fragment
        implements View.OnClickListener{

        /**
         * Built in onActivityCreated and shared by the profile update and the error alert.
         * showAlertWithMessage closes it before showing an error.
         */
        private ProgressDialog progressDialog;
        /**
         * Supplies the user's driver profile, the profile update request and the dispatcher list.
         */
        private ApplicationManager appManager = ApplicationManager.getInstance();
        /**
         * Created once, on the first dialog that needs it, and reused by later dialogs. A new
         * dialog shows the last loaded companies until fillDispatcherList refills it.
         */
        private ArrayAdapter<Dispatcher> dispatcherListAdapter;
        private ListView taxyCabCompanyList;
    private CheckedTextView privateDriver;
    private LinearLayout progressContainer;
        private FrameLayout content;
        /**
         * True while the list content is visible and the progress container hidden. setListShown
         * only changes views when the requested state differs from this flag, and the flag
         * outlives each dialog.
         */
        private boolean listIsShown = false;
        private CompatTextView emptyView;

        /**
         * Inflates the two role buttons and routes their clicks to this fragment's onClick.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RelativeLayout chooseRoleLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_choose_role, container, false);
            setListeners(chooseRoleLayout);
            return chooseRoleLayout;
        }

        /**
         * The progress dialog cannot be cancelled, so it stays up until a response or error
         * callback dismisses it.
         */
        public void onActivityCreated(Bundle savedInstanceState){
            super.onActivityCreated(savedInstanceState);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getResources().getString(R.string.wait));
            progressDialog.setCancelable(false);
        }

        private void setListeners(RelativeLayout chooseRoleLayout) {
            Button passanger = (Button) chooseRoleLayout.findViewById(R.id.passenger_button);
            passanger.setOnClickListener(this);
            Button driver = (Button) chooseRoleLayout.findViewById(R.id.driver_button);
            driver.setOnClickListener(this);
        }

        /**
         * The driver button skips the type dialog when the profile already has a type other than
         * UNDEFINDED. Otherwise it builds the company dialog, wires its controls, then starts
         * loading the list.
         */
        public void onClick(View sender) {
            switch (sender.getId()) {
                case R.id.driver_button:
                    // A driver whose type is already set goes straight to DriverRoleActivity.
                    if (appManager.getUserManager().getDriverProfile().getDriverType() != DriverProfile.DriverType.UNDEFINDED){
                        showDriverSearchSettings();
                    } else {

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        LayoutInflater dialogInflater = getActivity().getLayoutInflater();
                        LinearLayout defaultListLayout = (LinearLayout) dialogInflater.inflate(R.layout.dialog_taxicab_company_list, null);
                        dialogBuilder.setView(defaultListLayout);
                        dialogBuilder.setTitle(R.string.choose_taxicab_company);

                        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        final DriverProfile currentDriver = appManager.getUserManager().getDriverProfile();
                                        // Default dispatcher sent for a private driver. It is
                                        // replaced by the selected list entry when the driver
                                        // works for a company.
                                        Dispatcher newDispatcher = new Dispatcher(0, null, null, null, null, null, true);
                                        DriverProfile.DriverType driverType;
                                        if (privateDriver.isChecked()) {
                                            driverType = DriverProfile.DriverType.PRIVATE;
                                        } else {
                                            driverType = DriverProfile.DriverType.COMPANY;
                                            // The positive button is enabled only after the
                                            // private item is ticked or a list row is clicked, so
                                            // with private unticked a company row is expected to
                                            // be checked here.
                                            newDispatcher = dispatcherListAdapter.getItem(taxyCabCompanyList.getCheckedItemPosition());
                                        }
                                        // The spinner stays up until one of the handler callbacks
                                        // dismisses it through runInMainThread.
                                        showProgressDialog(getString(R.string.sending_data));
                                        // Sends the profile back unchanged except for the new
                                        // driver type and dispatcher.
                                        appManager.updateDriverProfile(currentDriver.getSearchRadius(), currentDriver.getModel(), currentDriver.getNumber(),
                                                currentDriver.getColor(), currentDriver.getYear(), currentDriver.getCapacity(), currentDriver.isHaveConditioner(),
                                                currentDriver.isAllowSmoke(), driverType, newDispatcher, new ResponseHandler() {
                                                    @Override
                                                    public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) throws JSONException {
                                                        // dismiss is public on the dialog class, so this
                                                        // call passes false and looks it up with getMethod,
                                                        // which also finds inherited public methods.
                                                        runInMainThread(progressDialog, false, "dismiss");

                                                        // The driver activity opens only once the server has
                                                        // accepted the new type.
                                                        runInMainThread(ChooseRoleFragment.this, false, "showDriverSearchSettings");
                                                    }

                                                    @Override
                                                    public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
                                                        // Maps each request error to a user message; for
                                                        // example HTTP_CLIENT_TIMEOUT gives
                                                        // R.string.http_timeout, and any value not listed
                                                        // gives R.string.error_unknown.
                                                        String errorMessage;
                                                        switch (errorCode) {
                                                            case PROCESSING_ANSWER:
                                                                errorMessage = getString(R.string.error_json_parse);
                                                                break;
                                                            case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
                                                            case SERVER_REQUEST_UNSUCCESS:
                                                                errorMessage = getString(R.string.unsuccess_response);
                                                                break;
                                                            case HTTP_CLIENT_ERROR:
                                                            case REQUEST_EXCEPTION:
                                                                errorMessage = getString(R.string.http_client_error);
                                                                break;
                                                            case HTTP_CLIENT_TIMEOUT:
                                                                errorMessage = getString(R.string.http_timeout);
                                                                break;
                                                            case HTTP_CLIENT_NOT_FOUND:
                                                                errorMessage = getString(R.string.http_not_found);
                                                                break;
                                                            case HTTP_SERVER_ERROR:
                                                                errorMessage = getString(R.string.http_server_error);
                                                                break;
                                                            default:
                                                                errorMessage = getString(R.string.error_unknown);
                                                                break;
                                                        }
                                                        // showAlertWithMessage is private, so true selects
                                                        // getDeclaredMethod. The String argument makes the
                                                        // lookup search for a method taking a String.
                                                        runInMainThread(ChooseRoleFragment.this, true, "showAlertWithMessage", errorMessage);
                                                    }
                                                });
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        };

                        dialogBuilder.setPositiveButton(R.string.done, buttonHandler);
                        dialogBuilder.setNegativeButton(R.string.cancel, buttonHandler);
                        final AlertDialog chooseDialog = dialogBuilder.create();
                        chooseDialog.show();
                        final Button positiveButton = chooseDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        // Starts disabled; only the private-driver toggle or a click on a company
                        // row enables it.
                        positiveButton.setEnabled(false);
                        // These fields now point at this dialog's views. Later callbacks such as
                        // fillDispatcherList and setListShown act on the most recently built
                        // dialog.
                        progressContainer = (LinearLayout) chooseDialog.findViewById(R.id.progressContainer);
                        content = (FrameLayout) chooseDialog.findViewById(R.id.listContainer);
                        taxyCabCompanyList = (ListView) chooseDialog.findViewById(android.R.id.list);
                        emptyView = (CompatTextView) chooseDialog.findViewById(android.R.id.empty);
                        privateDriver = (CheckedTextView) chooseDialog.findViewById(R.id.privateDriver);

                        // Holds the company list. It is hidden while the private option is ticked.
                        final FrameLayout listContent = (FrameLayout) chooseDialog.findViewById(R.id.listContnet);

                        privateDriver.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The checked state is flipped by hand here rather than left to
                                // the view.
                                privateDriver.setChecked(!privateDriver.isChecked());
                                if (privateDriver.isChecked()){
                                    if (!positiveButton.isEnabled())
                                        positiveButton.setEnabled(true);
                                    listContent.setVisibility(View.GONE);
                                } else {
                                    // Unticking private disables Done again only when no company
                                    // row is checked, so a row chosen earlier keeps the button
                                    // enabled.
                                    if (taxyCabCompanyList.getCheckedItemPosition() == ListView.INVALID_POSITION)
                                        positiveButton.setEnabled(false);
                                    listContent.setVisibility(View.VISIBLE);

                                }
                            }
                        });

                        taxyCabCompanyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Redraws the rows so getView moves the checkmark to the position
                                // the list now reports as checked.
                                dispatcherListAdapter.notifyDataSetChanged();
                                positiveButton.setEnabled(true);
                            }
                        });

                        // Reuses the adapter from an earlier dialog if there is one.
                        if (dispatcherListAdapter == null) {
                            initDispatcherAdapter();
                        }
                        taxyCabCompanyList.setAdapter(dispatcherListAdapter);
                        // Loading starts after the adapter is attached, so fillDispatcherList can
                        // fill it and toggle the list or empty view.
                        updateDispatcherList();
                    }
                    break;
                case R.id.passenger_button:
                    Intent toPassengerRole = new Intent(getActivity(), PassengerRoleActivity.class);
                    // The activity, not the fragment, starts the driver and passenger activities,
                    // so their results arrive in the activity's onActivityResult with its request
                    // code.
                    getActivity().startActivityForResult(toPassengerRole, Definitions.ACTIVITY_RESULT_CODE_CHOOSE_ROLE_REQUEST);
                    break;
                default:
                    ASLog.defaultWarning("Unexpected sender: " + sender.toString());
                    break;
            }
        }

        /**
         * Public so runInMainThread can find it with getMethod when called with isPrivateMethod
         * false. Like the passenger branch, it starts the activity from the host activity with the
         * choose-role request code.
         */
        public void showDriverSearchSettings() {
            Intent toDriverRole = new Intent(getActivity(), DriverRoleActivity.class);
            getActivity().startActivityForResult(toDriverRole, Definitions.ACTIVITY_RESULT_CODE_CHOOSE_ROLE_REQUEST);
        }

        /**
         * Only replaces the text if the dialog is already showing, so repeated calls never stack
         * dialogs.
         */
        private void showProgressDialog(String progressMessage) {
            progressDialog.setMessage(progressMessage);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        /**
         * Reached by reflection from the profile update error callback. The spinner is closed
         * first so the alert is not left under it.
         */
        private void showAlertWithMessage(String message) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(getResources().getString(R.string.attention)).setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonIndex) {
                            switch (buttonIndex) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Done only closes the alert. No other button is set on this
                                    // builder.
                                    dialog.cancel();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    }).show();
        }


        /**
         * On the first call listIsShown is false, so the progress state is left as the layout
         * defines it. Success and error both end in fillDispatcherList, so the list is rebuilt
         * from whatever data the manager holds.
         */
        private void updateDispatcherList() {
            if(listIsShown)
                setListShown(false, true);
            appManager.updateDispatcherList(new ResponseHandler() {
                @Override
                public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) throws JSONException {
                    // toString(4) pretty-prints the reply with four-space indentation for the
                    // debug log.
                    ASLog.defaultDebug(response.toString(4));
                    runInMainThread(ChooseRoleFragment.this, true, "fillDispatcherList");
                }

                @Override
                public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
                    // Errors are not shown to the user; the list is still refreshed, and it may
                    // end up empty, which shows the empty view.
                    runInMainThread(ChooseRoleFragment.this, true, "fillDispatcherList");
                }
            });
        }

        /**
         * Swaps the progress container and the list content of the current dialog. For example,
         * with listIsShown false, setListShown(true, true) fades progress out and content in, then
         * sets them GONE and VISIBLE; a second call with true does nothing.
         */
        public void setListShown(boolean shown, boolean animate) {
            if (listIsShown != shown) {
                listIsShown = shown;
                Activity activity = getActivity();
                if (shown) {
                    if(animate){
                        progressContainer.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                        content.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                    }
                    progressContainer.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                } else {
                    if(animate){
                        progressContainer.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                        content.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                    }
                    progressContainer.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                }
            }
        }

    /**
     * Reads the dispatcher list off the UI thread and rebuilds the adapter with taxicab companies
     * only. It then shows either the list or the empty view.
     */
    private void fillDispatcherList() {
        AsyncTask<Void, Void, List<Dispatcher>> getDispatcherTask = new AsyncTask<Void, Void, List<Dispatcher>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows the progress container while the list is read. It does nothing if
                // updateDispatcherList already hid the list.
                setListShown(false, true);
            }

            @Override
            protected List<Dispatcher> doInBackground(Void... params) {
                List<Dispatcher> dispatchers;
                try {
                    dispatchers = appManager.getDispatcherList();
                }catch (Exception e){
                    ASLog.defaultWarning(e);
                    // Any failure while reading becomes an empty list, so onPostExecute shows the
                    // empty view instead of failing.
                    dispatchers = new ArrayList<>();
                }
                return dispatchers;
            }

            @Override
            protected void onPostExecute(List<Dispatcher> dispatchers) {
                dispatcherListAdapter.clear();
                for(Dispatcher d : dispatchers){
                    // Dispatchers that are not taxicab companies are dropped; if none remain, the
                    // empty view is shown in place of the list.
                    if(d.isTaxicabCompany() == true){
                        dispatcherListAdapter.add(d);
                    }
                }
                if(dispatcherListAdapter.isEmpty()){
                    taxyCabCompanyList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    taxyCabCompanyList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                // Always runs last, so the progress container is hidden whether the list has rows
                // or not.
                setListShown(true, true);
            }
        };

        getDispatcherTask.execute();
    }

    // Invokes the named method of the invoker by reflection on the UI thread.
    private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {

    getActivity().runOnUiThread(new Runnable() {
        public void run() {
            try {
                // Parameter types come from each argument's runtime class, so the target must
                // declare exactly those types. A null argument throws inside the try and is only
                // logged.
                Class[] methodParameters = new Class[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    methodParameters[i] = parameters[i].getClass();
                }
                Method method;
                if (isPrivateMethod) {
                    // getDeclaredMethod looks only at the invoker's own class, so a private target
                    // must be declared there and not in a superclass.
                    method = invoker.getClass().getDeclaredMethod(methodName, methodParameters);
                } else {
                    method = invoker.getClass().getMethod(methodName, methodParameters);
                }
                // Needed so private methods such as fillDispatcherList and showAlertWithMessage
                // can be invoked.
                method.setAccessible(true);
                method.invoke(invoker, parameters);
            } catch (Exception e) {
                e.printStackTrace();
                ASLog.defaultWarning(e);
            }
        }
    });
}

    private void initDispatcherAdapter() {
        // The backing list starts empty; fillDispatcherList adds companies after each load.
        dispatcherListAdapter = new ArrayAdapter<Dispatcher>(getActivity(), R.layout.item_listview_dispatcher, new ArrayList<Dispatcher>()){

            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Caches the row's title view in the row's tag, so recycled rows skip findViewById.
            class ViewHolder{
                protected CheckedTextView title;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = convertView;
                ViewHolder viewHolder;
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.item_listview_dispatcher, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.title = (CheckedTextView) rowView.findViewById(R.id.title);
                    rowView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) rowView.getTag();
                }
                Dispatcher item = getItem(position);
                viewHolder.title.setText(item.getName());
                // The checkmark follows the list's checked position rather than stored row state.
                // The item click handler therefore calls notifyDataSetChanged to refresh every
                // row.
                viewHolder.title.setChecked(taxyCabCompanyList.getCheckedItemPosition() ==  position);
                return rowView;
            }
        };
    }
}
