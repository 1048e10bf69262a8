/*
 * Backs a list widget with IconifiedText rows kept in the order they were added. addItem appends
 * to the list, and the count, item and view for a position all read that same list, so valid
 * positions run from zero to getCount minus one. Each getView call builds a new TextView that
 * shows the item's icon on its left, with 10 pixels of padding around the row and between icon and
 * text.
 */
package com.ixnonia.android.presenter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// List rows that show an icon beside their text
public class IconifiedTextListAdapter extends BaseAdapter {
	private Context mContext;
	private List<IconifiedText> mItems = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context) {
		mContext = context;
	}

	public void addItem(IconifiedText item) {
		mItems.add(item);
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The id is the position itself, and it stays stable because items are only ever appended.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = new TextView(mContext);
		row.setText(mItems.get(position).getText());
		row.setCompoundDrawablesWithIntrinsicBounds(mItems.get(position).getIcon(), null, null, null);
		row.setCompoundDrawablePadding(10);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(10, 10, 10, 10);
		return row;
	}
}
