package data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Rows of address search results (cities, streets, houses) by name. */
public class SearchResultAdapter extends ArrayAdapter<PoiItem> {

	public SearchResultAdapter(Context context, List<PoiItem> items) {
		// A copy: the search dialogs clear their list once an item is chosen.
		super(context, android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<PoiItem>(items));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// simple_list_item_1's root is the TextView text1, so the cast holds. The name replaces
		// the toString() text.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).name);
		return row;
	}
}
