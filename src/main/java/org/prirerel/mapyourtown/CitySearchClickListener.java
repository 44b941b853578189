/*
 * On each click, builds and shows a dialog with a filter field over the cities in the search data
 * of the active map. The activity's cityPickerOpen flag stops a second dialog from opening, and it
 * is cleared on every way out: back or outside cancel, the Cancel button, and choosing a city.
 * Typing re-queries PoiRepository and sets a new adapter. Choosing a city stores it on the
 * activity, resets street and building, and updates the four buttons.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import data.PoiItem;
import data.SearchResultAdapter;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;

/**
 * Opens the city search of the map in searchMap; choosing a city sets selectedCity, enables street
 * selection, clears street and building and shows the search button.
 */
class CitySearchClickListener implements View.OnClickListener {

	private final SearchOptionListener options;
	private final Button cityButton;
	private final Button streetButton;
	private final Button buildingButton;
	private final Button searchButton;

	CitySearchClickListener(SearchOptionListener options, Button cityButton,
			Button streetButton, Button buildingButton, Button searchButton) {
		this.options = options;
		this.cityButton = cityButton;
		this.streetButton = streetButton;
		this.buildingButton = buildingButton;
		this.searchButton = searchButton;
	}

	@Override
	public void onClick(View v) {

		// do not re-open an already displayed city selection dialog
		if (this.options.activity.cityPickerOpen)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this.options.activity);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				options.activity.cityPickerOpen = false;
			}
		});
		// Set before the dialog is built, so a quick second tap returns at the check above.
		this.options.activity.cityPickerOpen = true;

		EditText edit = new EditText(this.options.activity);
		int id;
		try {
			// An id of 0 means no default style attribute, so the list gets the platform default
			// look.
			id = ResourceLookup.attrId("customListViewStyle");
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
			id = 0;
		}
		final ListView listView = new ListView(this.options.activity, null, id);

		try {
			edit.setHint(this.options.activity.getResources().getString(
					ResourceLookup.stringId("search_city_hint")));
			// The icon sits at the start of the empty field; the first text change removes it.
			edit.setCompoundDrawablesWithIntrinsicBounds(
					ResourceLookup.drawableId("discoverseed_larg1"), 0, 0, 0);
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		// cities have no parent: parentId 0
		final ArrayList<PoiItem> results = PoiRepository
				.search(this.options.activity, this.options.activity
						.getMapDirectory(),
						this.options.activity.searchMap.city,
						AddressLevel.City, SearchMode.First50, 0, "");

		// The field sits above the list in one vertical layout, which becomes the dialog's custom
		// view.
		LinearLayout layout = new LinearLayout(this.options.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(edit);
		layout.addView(listView);
		builder.setView(layout);

		// The adapter copies results, so a later clear() or addAll() changes only what the next
		// adapter will show.
		listView.setAdapter(new SearchResultAdapter(this.options.activity,
				results));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				options.activity.cityPickerOpen = false;
				// cityPickerDialog holds this dialog once builder.show() has returned.
				options.activity.cityPickerDialog.dismiss();

				// results still holds the rows the current adapter shows, because each text change
				// refills it and then sets a new adapter, so position indexes the same item.
				PoiItem selected = results.get(position);
				options.activity.selectedCity = selected;
				cityButton.setText(selected.name);

				// a new city invalidates street and building
				options.activity.selectedStreet = null;
				options.activity.selectedBuilding = null;
				// Street selection becomes possible, while building waits until a street is
				// chosen.
				streetButton.setEnabled(true);
				buildingButton.setEnabled(false);
				try {
					streetButton.setTextColor(options.activity.getResources()
							.getColor(ResourceLookup.colorId("white")));
					streetButton.setText(ResourceLookup.stringId("choose_street"));
					buildingButton.setTextColor(options.activity.getResources()
							.getColor(ResourceLookup.colorId("button_pressed_dark")));
					buildingButton.setText(ResourceLookup.stringId("choose_building"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}

				searchButton.setVisibility(View.VISIBLE);

				// Emptied only after the selection has been read; the list view keeps its own
				// copy.
				results.clear();
			}
		});

		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				// The raw, untrimmed length is stored on the activity.
				options.activity.searchLength = edit.getText().length();

				results.clear();

				// Two or more characters search all matching cities, as for streets.
				String text = edit.getText().toString().trim();
				// For example, "a" gives ByOneLetter, names starting with a, at most 50; "ber"
				// gives All, names containing ber, with no limit. An empty field gives the pattern
				// "%" alone, so the first 50 cities.
				results.addAll(PoiRepository.search(options.activity,
						options.activity.getMapDirectory(),
						options.activity.searchMap.city, AddressLevel.City,
						text.length() >= 2 ? SearchMode.All : SearchMode.ByOneLetter,
						0, text));

				listView.setAdapter(new SearchResultAdapter(
						options.activity, results));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// If the string is missing, cancel stays null.
		String cancel = null;
		try {
			cancel = this.options.activity.getResources().getString(
					ResourceLookup.stringId("cancel"));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						options.activity.cityPickerOpen = false;
						dialog.dismiss();
					}
				});

		// show() builds and displays the dialog and returns it; it is kept so the item click can
		// dismiss it.
		this.options.activity.cityPickerDialog = builder.show();
	}
}
