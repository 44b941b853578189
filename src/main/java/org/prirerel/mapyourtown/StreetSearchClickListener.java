/*
 * Opens a dialog for picking a street in selectedCity and wires the pick into the building and
 * search buttons. Opening it clears any building choice. The dialog shows a filter field above a
 * list whose entries come from one shared results list, refilled in place on every edit and
 * indexed by position on tap. After a pick, PoiRepository.hasBuildings decides whether the
 * building button is enabled. The activity flag streetPickerOpen blocks a second dialog and is
 * cleared on pick, cancel or the negative button.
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

class StreetSearchClickListener implements View.OnClickListener {

	private final SearchOptionListener options;
	private final Button streetButton;
	private final Button buildingButton;
	private final Button searchButton;

	/**
	 * The parameters take the building button before the street button, the reverse of the field
	 * order, so callers must pass them in this order or labels land on the wrong button.
	 */
	StreetSearchClickListener(SearchOptionListener options,
			Button buildingButton, Button streetButton, Button searchButton) {
		this.options = options;
		this.buildingButton = buildingButton;
		this.streetButton = streetButton;
		this.searchButton = searchButton;
	}

	@Override
	public void onClick(View v) {

		//
		// do not re-open an already displayed street selection dialog
		//
		if (this.options.activity.streetPickerOpen)
			return;

		//
		// street changes force current building to be null
		//
		this.options.activity.selectedBuilding = null;
		// The building is cleared before the dialog opens, so cancelling still leaves no building
		// selected and shows the prompt label.
		try {
			this.buildingButton.setText(ResourceLookup
					.stringId("choose_building"));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		//
		// create dialog and use specific dismissal flag
		//
		AlertDialog.Builder builder = new AlertDialog.Builder(this.options.activity);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				options.activity.streetPickerOpen = false;
			}
		});
		// The flag is set only after the early-return check. onClick reads selectedCity.id and
		// searchMap.city without checks, so a city must be chosen before the street button is
		// used.
		this.options.activity.streetPickerOpen = true;

		//
		// create search
		//
		EditText edit = new EditText(this.options.activity);
		int id;
		try {
			// If the list style attribute can't be found, 0 gives the ListView its default style.
			id = ResourceLookup.attrId("customListViewStyle");
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
			id = 0;
		}
		final ListView listView = new ListView(this.options.activity, null, id);

		//
		// set search hint and icon
		//
		try {
			edit.setHint(this.options.activity.getResources().getString(
					ResourceLookup.stringId("search_street_hint")));
			edit.setCompoundDrawablesWithIntrinsicBounds(
					ResourceLookup.drawableId("discoverseed_larg1"), 0, 0, 0);
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		//
		// populate search result list
		//
		final ArrayList<PoiItem> results = PoiRepository
				.search(this.options.activity, this.options.activity
						.getMapDirectory(),
						this.options.activity.searchMap.city,
						AddressLevel.Street, SearchMode.First50,
						this.options.activity.selectedCity.id, "");

		// Streets filed under a city other than the selected one get that city appended; for
		// example, street Main in city B while A is selected shows as Main (B). Entries with an
		// empty city stay as they are. The name itself changes, so the suffix also reaches the
		// button, selectedStreet.name and the confirmed bookmark.
		for (PoiItem poiItem : results) {
			if (!poiItem.city.equals(this.options.activity.selectedCity.name)) {
				if (poiItem.city.length() > 0) {
					poiItem.name += " (" + poiItem.city + ")";
				}
			}
		}

		//
		// create final layout
		//
		LinearLayout layout = new LinearLayout(this.options.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(edit);
		layout.addView(listView);
		builder.setView(layout);

		//
		// assign search adapter
		//
		listView.setAdapter(new SearchResultAdapter(this.options.activity,
				results));

		//
		// assign item click listener
		//
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				//
				// close dialog
				//
				options.activity.streetPickerOpen = false;
				// streetPickerDialog holds this dialog once builder.show() has returned.
				options.activity.streetPickerDialog.dismiss();

				//
				// get clicked street
				//
				PoiItem selected = results.get(position);
				// position indexes results, the same list behind the current adapter.
				options.activity.selectedStreet = selected;
				streetButton.setText(selected.name);

				//
				// enable building selection only if the street has buildings
				//
				if (PoiRepository
						.hasBuildings(options.activity.getMapDirectory(),
								options.activity.searchMap.city,
								options.activity.selectedStreet.id)) {
					// If the street has buildings, the button is enabled and turned white.
					// Otherwise it is disabled, tinted button_pressed_dark and any building choice
					// dropped, so confirming falls back to the street.
					buildingButton.setEnabled(true);
					try {
						buildingButton.setTextColor(options.activity
								.getResources()
								.getColor(ResourceLookup.colorId("white")));
					} catch (ResourceNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					options.activity.selectedBuilding = null;
					buildingButton.setEnabled(false);
					try {
						buildingButton.setTextColor(options.activity
								.getResources()
								.getColor(
										ResourceLookup
												.colorId("button_pressed_dark")));
						buildingButton.setText(ResourceLookup
								.stringId("choose_building"));
					} catch (ResourceNotFoundException e) {
						e.printStackTrace();
					}
				}

				//
				// make the search button visible
				//
				searchButton.setVisibility(View.VISIBLE);

				//
				// clear list
				//
				results.clear();
			}
		});

		//
		// assign text changed listener
		//
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				options.activity.searchLength = edit.getText().length();

				results.clear();

				final ArrayList<PoiItem> poiItems;

				// The mode depends on the untrimmed length: zero or one character runs
				// ByOneLetter, two or more run All. For example, "a " has length 2 and searches
				// All for "a".
				if (edit.getText().toString().length() >= 2) {
					poiItems = PoiRepository
							.search(options.activity, options.activity
									.getMapDirectory(),
									options.activity.searchMap.city,
									AddressLevel.Street, SearchMode.All,
									options.activity.selectedCity.id, edit
											.getText().toString().trim());
				} else {
					poiItems = PoiRepository
							.search(options.activity, options.activity
									.getMapDirectory(),
									options.activity.searchMap.city,
									AddressLevel.Street,
									SearchMode.ByOneLetter,
									options.activity.selectedCity.id, edit
											.getText().toString().trim());
				}

				for (int i = 0; i < poiItems.size(); i++) {
					results.add(poiItems.get(i));
				}

				poiItems.clear();

				// The refilled entries get the same city suffix rule as the first fill.
				for (PoiItem poiItem : results) {
					if (!poiItem.city.equals(options.activity.selectedCity.name)) {
						if (poiItem.city.length() > 0) {
							poiItem.name += " (" + poiItem.city + ")";
						}
					}
				}

				// A new adapter is set so the list redraws with the refilled results.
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

		//
		// assign cancel button
		//
		String cancel = null;
		try {
			cancel = this.options.activity.getResources().getString(
					ResourceLookup.stringId("cancel"));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		// If the cancel label lookup fails, the button gets a null title.
		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						options.activity.streetPickerOpen = false;
						dialog.dismiss();
					}
				});

		//
		// show dialog
		//
		this.options.activity.streetPickerDialog = builder.show();
	}
}
