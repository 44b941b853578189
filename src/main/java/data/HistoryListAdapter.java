/*
 * Shows a copy of the given history entries in the two-line system row, with the name above the
 * date.
 */
package data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Rows of the search history: name and date. */
public class HistoryListAdapter extends ArrayAdapter<Bookmark> {

	public HistoryListAdapter(Context context, List<Bookmark> items) {
		// The list is copied, so the caller may change its own list freely; text1 is set by the
		// base class first and overwritten below.
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<Bookmark>(items));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates or reuses the row before both texts are filled.
		View row = super.getView(position, convertView, parent);
		Bookmark item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.getName());
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDate());
		return row;
	}
}
