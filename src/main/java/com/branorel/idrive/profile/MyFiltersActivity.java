/*
 * Shows a two-page filter editor, one page for the passenger role and one for the driver role,
 * where the pager and the action bar tabs keep each other on the same page. The send menu item
 * reads the search radius, smoking and air-conditioning controls from both page views. It saves
 * the driver profile first and then the passenger profile through ApplicationManager, with one
 * ResponseHandler chaining the two requests. Progress, alert and finish calls reach the UI thread
 * through a reflection helper.
 */
package com.branorel.idrive.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;
import com.branorel.idrive.interfaces.ResponseHandler;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.idrive.singletones.NetRequester;
import com.branorel.idrive.user.DriverProfile;
import com.branorel.utils.ASLog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFiltersActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener,
                                                                    ActionBar.TabListener {

  private ViewPager listPager;
  private FiltersPagerAdapter filtersPagerAdapter;
  private ActionBar actionBar;
  private ProgressDialog progressDialog;
  private ApplicationManager appManager;
  
  /**
   * Used both as pager page indexes and as tab indexes; prepareTabs adds the passenger tab before
   * the driver tab so the two numbering schemes match.
   */
  private final int POSITION_PASSENGER = 0,
                    POSITION_DRIVER = 1;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fellow_traveler_lists);
    
    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    appManager = ApplicationManager.getInstance();
    
    // The order matters: initFragmentPager needs listPager from findViewsById. Tab callbacks call
    // listPager.setCurrentItem, so the pager must exist before prepareTabs adds tabs.
    findViewsById();
    initFragmentPager();
    initDialogs();
    prepareTabs();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.my_filters, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Stays true for the two items handled here; anything else takes the superclass answer.
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
        
      case R.id.send:
        sendData();
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }
  
  private void findViewsById() {
    listPager = (ViewPager) findViewById(R.id.listPager);
  }
  
  private void initDialogs() {
    progressDialog = new ProgressDialog(this);
    progressDialog.setTitle(getResources().getString(R.string.wait));
    progressDialog.setCancelable(false);
  }

  private void initFragmentPager() {
    filtersPagerAdapter = new FiltersPagerAdapter(getSupportFragmentManager());
    listPager.setAdapter(filtersPagerAdapter);
    listPager.setOnPageChangeListener(this);
  }
  
  private void prepareTabs() {
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    ActionBar.Tab tab = actionBar.newTab();
    tab.setText(R.string.passenger);
    tab.setTabListener(this);
    actionBar.addTab(tab);
    
    tab = actionBar.newTab();
    tab.setText(R.string.driver);
    tab.setTabListener(this);
    actionBar.addTab(tab);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    
  }

  @Override
  public void onPageSelected(int position) {
    // Swiping the pager moves the tab selection, while onTabSelected moves the pager, so both stay
    // on the same index.
    actionBar.setSelectedNavigationItem(position);
  }

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    // The tab index is used directly as the page index, relying on the tab order set in
    // prepareTabs.
    listPager.setCurrentItem(tab.getPosition(), true);
  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    
  }
  
  private void sendData() {
    showProgressDialog(getString(R.string.progress_sending_driver_data));
    
    final View driverRootView = filtersPagerAdapter.getRegisteredFragment(POSITION_DRIVER).getView(),
               passengerRootView = filtersPagerAdapter.getRegisteredFragment(POSITION_PASSENGER).getView();
    // Seek bar progress is shifted by two before sending, so progress 0 sends 2 and progress 8
    // sends 10. All values are captured as finals before any request so the handler can use them
    // later.
    final Integer driverSearchRadius = ((SeekBar) driverRootView.findViewById(R.id.searchRadiusBar)).getProgress() + 2,
                  passengerSearchRadius = ((SeekBar) passengerRootView.findViewById(R.id.searchRadiusBar)).getProgress() + 2;
    final boolean isDriverAllowToSmoke = ((CheckBox) driverRootView.findViewById(R.id.smokeFlag)).isChecked(),
                  isPassengerWantToSmoke = ((CheckBox) passengerRootView.findViewById(R.id.smokeFlag)).isChecked(),
                  isDriverHaveConditioner = ((CheckBox) driverRootView.findViewById(R.id.airCondFlag)).isChecked(),
                  isPassengerNeedConditioner = ((CheckBox) passengerRootView.findViewById(R.id.airCondFlag)).isChecked();
    
    // Driver profile is saved first; on success the passenger profile is saved with the same handler
    final ResponseHandler responseHandler = new ResponseHandler() {

      @Override
      public void toProcessResponse(NetRequester.Request responseCode, JSONObject response) throws JSONException {
        switch (responseCode) {
          case DRIVER_SAVE:
            // The flag is true because showProgressDialog is private and declared on this
            // activity, so only getDeclaredMethod finds it; the message keeps the dialog open for
            // the second stage.
            runInMainThread(MyFiltersActivity.this, true, "showProgressDialog", getString(R.string.progress_sending_passenger_data));
            
            // Passing this hands the same anonymous handler to the passenger request, so its reply
            // comes back to this switch as PASSENGER_SAVE.
            appManager.updatePassengerProfile(passengerSearchRadius,
                                              isPassengerWantToSmoke,
                                              isPassengerNeedConditioner,
                                              this);
            
            break;

          case PASSENGER_SAVE:
            // Both dismiss and finish are public and inherited, so they are looked up with
            // getMethod, which includes superclass methods.
            runInMainThread(progressDialog, false, "dismiss");
            runInMainThread(MyFiltersActivity.this, false, "finish");
            break;

          default:
            // Only the two save requests are expected on this handler.
            throw new RuntimeException("Unexpected response code");
        }
      }

      @Override
      public void toProcessError(Definitions.RequestError errorCode, NetRequester.Request responseCode) {
        // Maps each error code to a message string; HTTP_CLIENT_ERROR and REQUEST_EXCEPTION share
        // one text, and any unlisted code gets the unknown-error text. If the driver save fails,
        // the passenger save is never started.
        String alertMessage = null;
        
        switch (errorCode) {
          case HTTP_CLIENT_ERROR:
          case REQUEST_EXCEPTION:
            alertMessage = getString(R.string.http_client_error);
            break;
            
          case HTTP_CLIENT_NOT_FOUND:
            alertMessage = getString(R.string.http_not_found);
            break;
            
          case HTTP_CLIENT_TIMEOUT:
            alertMessage = getString(R.string.http_timeout);
            break;
            
          case HTTP_SERVER_ERROR:
            alertMessage = getString(R.string.http_server_error);
            break;
            
          case SERVER_AUTHORIZATION_REGISTRATION_ERROR:
          case SERVER_REQUEST_UNSUCCESS:
            alertMessage = getString(R.string.unsuccess_response);
            break;

          case PROCESSING_ANSWER:
            alertMessage = getString(R.string.error_json_parse);
            break;

          default:
            alertMessage = getString(R.string.error_unknown);
            break;
        }
        
        // showAlertWithMessage also hides the progress dialog, so the user is left with only the
        // alert.
        runInMainThread(MyFiltersActivity.this, true, "showAlertWithMessage", alertMessage);
      }
    };
    
    // The vehicle and driver-type fields are copied unchanged from the stored profile, so this
    // request only changes radius, air conditioning and smoking.
    DriverProfile driverProfile = appManager.getUserManager().getDriverProfile();
    appManager.updateDriverProfile(driverSearchRadius,
                                   driverProfile.getModel(),
                                   driverProfile.getNumber(),
                                   driverProfile.getColor(),
                                   driverProfile.getYear(),
                                   driverProfile.getCapacity(),
                                   isDriverHaveConditioner,
                                   isDriverAllowToSmoke,
                                   driverProfile.getDriverType(),
                                   driverProfile.getTaxicabCompany(),
                                   responseHandler);
  }
  
  private void showProgressDialog(String progressMessage) {
    progressDialog.setMessage(progressMessage);

    // The dialog is shown only once; the second call during the passenger stage just replaces the
    // message text.
    if (!progressDialog.isShowing())
      progressDialog.show();
  }
  
  private void showAlertWithMessage(String message) {
    // The progress dialog is removed first so it does not stay behind the alert.
    if (progressDialog.isShowing())
      progressDialog.dismiss();
    
    AlertDialog.Builder alert = new AlertDialog.Builder(MyFiltersActivity.this);
    alert.setTitle(getResources().getString(R.string.attention))
         .setMessage(message)
         .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
           
           @Override
           public void onClick(DialogInterface dialog, int which) {
             // Only the positive button is set, so in practice every click closes the alert.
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
  
  // Invokes the named method of the invoker on the UI thread via reflection
  private void runInMainThread(final Object invoker, final boolean isPrivateMethod, final String methodName, final Object... parameters) {
    runOnUiThread(new Runnable() {
      
      @Override
      public void run() {
        try {
          // Parameter types are taken from the runtime classes of the arguments, so the lookup
          // needs an exact signature match; a String argument finds showProgressDialog(String).
          Class[] parameterTypes = new Class[parameters.length];
          for (int i = 0; i < parameters.length; i++)
            parameterTypes[i] = parameters[i].getClass();
          
          Method method = null;
          // getDeclaredMethod can see private methods but only those declared on the invoker's
          // exact class, while getMethod sees public methods including inherited ones.
          if (isPrivateMethod)
            method = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
          else
            method = invoker.getClass().getMethod(methodName, parameterTypes);

          // Needed for private targets such as showAlertWithMessage; without it, invoke would
          // throw IllegalAccessException.
          method.setAccessible(true);
          method.invoke(invoker, parameters);
        }
        catch (Exception e) {
          // Any lookup or invocation failure is printed and logged here and not rethrown, so the
          // UI keeps its current state.
          e.printStackTrace();
          ASLog.defaultWarning(e);
        }
      }
    });
  }
  
  
  /**
   * Supplies the two filter pages and tracks which page fragments are currently alive, so sendData
   * can read their views.
   */
  private class FiltersPagerAdapter extends FragmentStatePagerAdapter {
    final private int PAGE_COUNT = 2;
    /**
     * Holds only live fragments keyed by page position: entries are added in instantiateItem and
     * removed in destroyItem.
     */
    SparseArray<MyFiltersFragment> registeredFragments = new SparseArray<MyFiltersFragment>(PAGE_COUNT);
    
    public FiltersPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int index) {
      Definitions.UserRole role;
      
      // Page 0 maps to the passenger role and page 1 to the driver role; any other index is
      // rejected, which getCount prevents by reporting two pages.
      switch (index) {
      case POSITION_PASSENGER:
        role = Definitions.UserRole.PASSENGER;
        break;

      case POSITION_DRIVER:
        role = Definitions.UserRole.DRIVER;
        break;
        
      default:
        throw new RuntimeException("Wrong page number: " + index);
      }
       
      Fragment fragment = new MyFiltersFragment();
      Bundle arguments = new Bundle();
      // The fragment gets its role from the arguments bundle under the key "role".
      arguments.putSerializable("role", role);
      fragment.setArguments(arguments);
      return fragment;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The superclass either returns a fragment the manager still holds or builds one through
      // getItem; either way it is recorded, so restored fragments are tracked too.
      MyFiltersFragment fragment = (MyFiltersFragment) super.instantiateItem(container, position);
      registeredFragments.put(position, fragment);
      return fragment;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The entry is dropped before the superclass destroys the page, so the map never points at a
      // removed fragment.
      registeredFragments.remove(position);
      super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
      return PAGE_COUNT;
    }
    
    public MyFiltersFragment getRegisteredFragment(int position) {
      // SparseArray.get returns null for a position with no live fragment.
      return registeredFragments.get(position);
    }
    
  }

}
