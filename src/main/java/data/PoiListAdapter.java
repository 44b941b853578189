package data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Rows of POIs: name and distance ("350 m", "1.2 km"). */
public class PoiListAdapter extends ArrayAdapter<PoiItem> {

	public PoiListAdapter(Context context, List<PoiItem> items) {
		// A copy, so the caller may refill its list before it sets the next adapter.
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<PoiItem>(items));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		PoiItem item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.name);
		((TextView) row.findViewById(android.R.id.text2)).setText(formatDistance(item.distance));
		return row;
	}

	/**
	 * Below 1000 m the distance is rounded to whole metres. From 1000 m it shows one decimal in
	 * km.
	 */
	static String formatDistance(double meters) {
		if (meters < 1000)
			return Math.round(meters) + " m";
		// Uses the default locale, so the decimal separator can be a comma, as in "1,2 km".
		return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
	}
}
