package com.branorel.idrive.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.branorel.idrive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list, each section under a header row that cannot be clicked.
 * Positions count the headers, so getItem gives a section's own item, or the title at a header.
 * Rows keep their section adapter's views and view types; all sections must be added before the
 * adapter is set on a list.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	private final ArrayAdapter<String> headers;
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.add(adapter);
	}

	/** The section that holds a list position, and the row within it: -1 for the section's header. */
	private int[] locate(int position) {
		for (int i = 0; i < sections.size(); i++) {
			int count = sections.get(i).getCount();
			if (position <= count)
				return new int[] { i, position - 1 };
			position -= count + 1;
		}
		return null;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		if (at == null)
			return null;
		return at[1] < 0 ? headers.getItem(at[0]) : sections.get(at[0]).getItem(at[1]);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections)
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections)
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at == null)
			return IGNORE_ITEM_VIEW_TYPE;
		if (at[1] < 0)
			return TYPE_SECTION_HEADER;
		int type = 1;
		for (int i = 0; i < at[0]; i++)
			type += sections.get(i).getViewTypeCount();
		return type + sections.get(at[0]).getItemViewType(at[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at == null)
			return null;
		return at[1] < 0 ? headers.getView(at[0], convertView, parent) : sections.get(at[0]).getView(at[1], convertView, parent);
	}
}
