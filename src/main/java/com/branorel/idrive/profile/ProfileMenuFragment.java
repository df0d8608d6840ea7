/*
 * Builds the profile menu list from the profile_menu XML resource and opens a screen when an entry
 * is tapped. getMenuList turns each item element into a map of number, title and subtitle.
 * initAdapter wraps those maps in an adapter whose rows reuse views through a holder, and
 * onListItemClick routes by the item's number to one of six activities. onResume redraws the rows
 * so that the credit balance shown on one entry is read again.
 */
package com.branorel.idrive.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branorel.idrive.R;
import com.branorel.idrive.singletones.ApplicationManager;
import com.branorel.utils.ASLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileMenuFragment extends ListFragment {

    /**
     * These are the map keys for each menu entry; title and subtitle also match the XML element
     * names whose text getMenuList stores.
     */
    private final String        KEY_TITLE       = "title";
    private final String        KEY_SUBTITLE    = "subtitle";
    private final String        KEY_NUMBER      = "number";

    private ArrayAdapter<Map<String, String>> menuAdapter;
    /**
     * Taken from the activity in onAttach and used by the adapter to inflate rows.
     */
    private LayoutInflater      inflater;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_menu, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding each visible row rereads the credit balance from the user manager, so a change
        // made on another screen shows on return.
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Parsing and I/O errors from the menu resource are logged here rather than thrown.
        try {
            initAdapter();
        } catch (Exception e) {
            ASLog.defaultWarning(e);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The number is the first attribute of the item element, kept as a string. A value that is
        // not an integer makes parseInt throw, and numbers outside 1..6 fall through the switch
        // and open nothing.
        Integer menuItem = Integer.parseInt(menuAdapter.getItem(position).get(KEY_NUMBER));

        switch (menuItem) {
        case 1:
            Intent toMyProfile = new Intent(
                    getActivity(),
                    MyProfileActivity.class);
            startActivity(toMyProfile);
            break;
        case 2:
            Intent toCreditBalance = new Intent(
                    getActivity(),
                    CreditBalanceActivity.class);
            startActivity(toCreditBalance);
            break;
        case 3:
            Intent toTripList = new Intent(
                    getActivity(),
                    TripListActivity.class);
            startActivity(toTripList);
            break;
        case 4:
            Intent toFellowTravelerLists = new Intent(getActivity(),
                    FellowTravelerListsActivity.class);
            startActivity(toFellowTravelerLists);
            break;
        case 5:
            Intent toMyAuto = new Intent(
                    getActivity(),
                    MyAutoActivity.class);
            startActivity(toMyAuto);
            break;
        case 6:
            Intent toMyFilters = new Intent(
                    getActivity(),
                    MyFiltersActivity.class);
            startActivity(toMyFilters);
            break;
        }
    }

    private void initAdapter() throws XmlPullParserException, IOException {
        menuAdapter = new ArrayAdapter<Map<String, String>>(getActivity(),
                R.layout.item_listview_profile_menu, getMenuList()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView;
                ViewHolder holder;

                // A new row is inflated only when no recycled view is offered. Its three text
                // views are cached in a holder on the tag so that recycled rows skip findViewById.
                if (convertView == null) {
                    itemView = inflater.inflate(
                            R.layout.item_listview_profile_menu, null);

                    holder = new ViewHolder();
                    holder.title = (TextView) itemView
                            .findViewById(R.id.titleView);
                    holder.subtitle = (TextView) itemView
                            .findViewById(R.id.subtitleView);
                    holder.creditQuantity = (TextView) itemView
                            .findViewById(R.id.countView);

                    itemView.setTag(holder);
                } else {
                    itemView = convertView;
                    holder = (ViewHolder) itemView.getTag();
                }

                Map<String, String> currentItem = getItem(position);
                holder.title.setText(currentItem.get(KEY_TITLE));
                holder.subtitle.setText(currentItem.get(KEY_SUBTITLE));

                // Item "2" is the credit balance entry, which shows the current balance
                if (currentItem.get(KEY_NUMBER).equals("2")) {
                    // Visibility is set in both branches because a recycled row may come from the
                    // other kind of entry.
                    holder.creditQuantity.setVisibility(View.VISIBLE);
                    holder.creditQuantity
                            .setText(ApplicationManager.getInstance()
                                    .getUserManager().getCreditBalance()
                                    .toString());
                } else {
                    holder.creditQuantity.setVisibility(View.GONE);
                }

                return itemView;
            }

            class ViewHolder {
                protected TextView title;
                protected TextView subtitle;
                protected TextView creditQuantity;
            }
        };

        setListAdapter(menuAdapter);
    }

    private List<Map<String, String>> getMenuList()
            throws XmlPullParserException, IOException {

        List<Map<String, String>> menuList = new ArrayList<Map<String, String>>();

        // The parser walks the compiled XML as a flat stream of start, text and end events. key
        // holds the name of the last tag seen, start or end, so the TEXT case knows which field
        // the text belongs to.
        XmlPullParser menuParser = getResources().getXml(R.xml.profile_menu);

        Map<String, String> currentItem = null;
        String key = null;

        while (menuParser.getEventType() != XmlPullParser.END_DOCUMENT) {
            switch (menuParser.getEventType()) {
            case XmlPullParser.START_TAG:
                key = menuParser.getName();
                if (key.equals("item")) {
                    currentItem = new HashMap<String, String>();
                    // A menu item starts as a map holding only its number, taken from the item
                    // tag's first attribute; title and subtitle are added as their text arrives.
                    currentItem.put(KEY_NUMBER, menuParser.getAttributeValue(0));
                }
                break;

            case XmlPullParser.END_TAG:
                key = menuParser.getName();
                if (key.equals("item")) {
                    // The map joins the list only at the item's closing tag, so list order follows
                    // document order.
                    menuList.add(currentItem);
                }
                break;

            // Text inside any tag other than title or subtitle is ignored.
            case XmlPullParser.TEXT:
                if (key.equals(KEY_TITLE)) {
                    currentItem.put(KEY_TITLE, menuParser.getText());
                }
                if (key.equals(KEY_SUBTITLE)) {
                    currentItem.put(KEY_SUBTITLE, menuParser.getText());
                }

            default:
                break;
            }
            // next() advances to the following event, and the loop checks the new type at its
            // head, ending at END_DOCUMENT.
            menuParser.next();
        }

        return menuList;
    }

}
