/*
 * Shows fellow-traveler lists in a swipeable pager with one action-bar tab per page. Entry i of
 * PAGE_MARKS builds page i, and entry i of PAGE_TITLES labels tab i. Choosing a tab moves the
 * pager to that page, and swiping to a page selects its tab. This works only while both arrays
 * have the same length and order.
 */
package com.branorel.idrive.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.branorel.idrive.Definitions;
import com.branorel.idrive.R;

/**
 * Hosts one FellowTravelerListFragment page per mark, all marked users first, with action-bar tabs
 * kept in step with the pager the way MyFiltersActivity does it.
 */
public class FellowTravelerListsActivity extends ActionBarActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

  /**
   * Index i is page i and tab i, so reordering one array without the other puts wrong titles on
   * the lists.
   */
  private static final Definitions.UserMark[] PAGE_MARKS = { Definitions.UserMark.NONE, Definitions.UserMark.FAVORITE, Definitions.UserMark.IGNORE };
  private static final int[] PAGE_TITLES = { R.string.all_marked, R.string.favorites, R.string.ignored };

  private ActionBar actionBar;
  private ViewPager listPager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fellow_traveler_lists);

    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    listPager = (ViewPager) findViewById(R.id.listPager);
    // The pager and its adapter are set up before the tabs because the first added tab is selected
    // at once and its listener moves listPager.
    listPager.setAdapter(new ListsPagerAdapter(getSupportFragmentManager()));
    listPager.setOnPageChangeListener(this);

    // Tabs are added only after tab mode is on, so the bar shows them.
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    for (int title : PAGE_TITLES) {
      ActionBar.Tab tab = actionBar.newTab();
      tab.setText(title);
      tab.setTabListener(this);
      actionBar.addTab(tab);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    // Keeps the selected tab in step when the user swipes.
    actionBar.setSelectedNavigationItem(position);
  }

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
  }

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    // A tab's position is its page index, because the tabs were added in the order of PAGE_TITLES.
    listPager.setCurrentItem(tab.getPosition(), true);
  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
  }

  private class ListsPagerAdapter extends FragmentPagerAdapter {

    public ListsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int index) {
      // FragmentPagerAdapter calls this only when it holds no fragment for the index; a fragment
      // it recreates keeps the arguments set here.
      Fragment fragment = new FellowTravelerListFragment();
      Bundle arguments = new Bundle();
      // FellowTravelerListFragment reads its mark from this argument; NONE lists every marked
      // user.
      arguments.putSerializable("mark", PAGE_MARKS[index]);
      fragment.setArguments(arguments);
      return fragment;
    }

    @Override
    public int getCount() {
      // PAGE_TITLES is not checked; it must have as many entries as this.
      return PAGE_MARKS.length;
    }
  }
}
