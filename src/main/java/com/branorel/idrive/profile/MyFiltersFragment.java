/*
 * Shows the current user's search filters for one of two roles, which it reads from the fragment
 * arguments on attach. Once the activity is created, it finds the seek bar and the label and
 * registers itself as the bar's listener. It then fills the bar and two check boxes from the
 * passenger or driver profile held by the application manager. The label follows the bar through
 * onProgressChanged.
 */
package com.branorel.idrive.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.user.DriverProfile;
import com.branorel.idrive.user.PassengerProfile;

public class MyFiltersFragment extends Fragment implements
                                               SeekBar.OnSeekBarChangeListener {

    private SeekBar  searchRadiusBar;
    private TextView searchRadius;

    /**
     * Set from the "role" argument in onAttach; whoever creates the fragment must supply it, and
     * fillViews switches on it.
     */
    private Definitions.UserRole roleOfFilters;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments() must be non-null here and hold a UserRole under "role", or this line
        // throws.
        roleOfFilters = (Definitions.UserRole) getArguments().getSerializable(
                "role");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_filters, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs once for each view, also one built again without a new attach: findViewsById
        // and fillViews both need the view from onCreateView to exist.
        findViewsById();
        // The listener goes on before fillViews so that the setProgress calls there reach
        // onProgressChanged and update the radius label.
        setListeners();
        fillViews();
    }

    private void findViewsById() {
        View rootView = getView();
        searchRadiusBar = (SeekBar) rootView.findViewById(R.id.searchRadiusBar);
        searchRadius = (TextView) rootView.findViewById(R.id.searchRadius);
    }

    private void setListeners() {
        searchRadiusBar.setOnSeekBarChangeListener(this);

    }

    private void fillViews() {
        View rootView = getView();

        CheckBox aircondFlag = (CheckBox) rootView
                .findViewById(R.id.airCondFlag);
        CheckBox smokeFlag = (CheckBox) rootView.findViewById(R.id.smokeFlag);

        // Progress 0..18 maps to a search radius of 2..20 km
        searchRadiusBar.setMax(18);
        // Any role other than PASSENGER or DRIVER leaves the bar's progress and the check boxes as
        // the layout defines them.
        switch (roleOfFilters) {
        case PASSENGER:
            PassengerProfile passengerProfile = ApplicationManager
                    .getInstance().getUserManager().getPassengerProfile();

            // A stored radius of 10 km gives progress 8. The bar clamps values outside 0..18, so a
            // radius above 20 shows as 20 and one below 2 shows as 2.
            searchRadiusBar.setProgress(passengerProfile.getSearchRadius() - 2);

            aircondFlag.setChecked(passengerProfile.isNeedConditioner());
            aircondFlag
                    .setText(R.string.need_conditioneer);

            smokeFlag.setChecked(passengerProfile.isWantToSmoke());
            smokeFlag.setText(R.string.need_to_smoke);

            break;

        case DRIVER:
            DriverProfile driverProfile = ApplicationManager.getInstance()
                    .getUserManager().getDriverProfile();

            searchRadiusBar.setProgress(driverProfile.getSearchRadius() - 2);

            aircondFlag.setChecked(driverProfile.isHaveConditioner());
            aircondFlag.setText(R.string.an_air_cond);

            smokeFlag.setChecked(driverProfile.isAllowSmoke());
            smokeFlag.setText(R.string.is_smoking_allowed);

            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // This reverses the mapping in fillViews: progress 8 shows as 10 through the
        // placeholder_km string. It runs for user drags and for setProgress alike.
        searchRadius.setText(this.getString(R.string.placeholder_km, progress + 2));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
