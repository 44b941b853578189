/*
 * Opens a dialog for picking a house on the street held in selectedStreet. A filter field sits
 * above a list, and both the first fill and every edit write into one shared results list that the
 * item click handler indexes by position. Picking an entry stores it as selectedBuilding, labels
 * the building button and reveals the search button. The activity flag housePickerOpen is raised
 * while the dialog is up and cleared on pick, cancel or the negative button, which keeps a second
 * dialog from stacking.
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
 * Opens the house search dialog for the selected street; choosing a result sets selectedBuilding and
 * shows the search button.
 */
class HouseSearchClickListener implements View.OnClickListener {

	private final SearchOptionListener options;

	HouseSearchClickListener(SearchOptionListener options, Button buildingButton, Button searchButton) {
		this.options = options;
		this.buildingButton = buildingButton;
		this.searchButton = searchButton;
	}

	private final Button buildingButton;
	private final Button searchButton;

	@Override
	public void onClick(View v) {

		//
		// do not re-open an already displayed house selection dialog
		//
		if (this.options.activity.housePickerOpen)
			return;

		//
		// create dialog and use specific dismissal flag
		//
		AlertDialog.Builder builder = new AlertDialog.Builder(this.options.activity);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				options.activity.housePickerOpen = false;
			}
		});
		// The flag is raised before setup. onClick reads selectedStreet.id and searchMap.city
		// without checks, so both must be set by the time the building button is clicked.
		this.options.activity.housePickerOpen = true;

		//
		// create search
		//
		EditText edit = new EditText(this.options.activity);
		int id;
		// If the list style attribute can't be found, 0 gives the ListView its default style.
		try {
			id = ResourceLookup.attrId("customListViewStyle");
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
			id = 0;
		}
		final ListView listView = new ListView(this.options.activity, null, id);

		//
		// search configuration
		//
		try {
			edit.setHint(this.options.activity.getResources().getString(
					ResourceLookup.stringId("search_building_hint")));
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
						AddressLevel.House, SearchMode.First50,
						this.options.activity.selectedStreet.id, "");

		//
		// create final layout
		//
		LinearLayout layout = new LinearLayout(this.options.activity);
		// results comes from a First50 search with an empty query. The adapter, the filter and the
		// click handler all share it, and it is refilled in place rather than replaced so clicks
		// keep indexing the entries on screen.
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
				options.activity.housePickerOpen = false;
				// housePickerDialog holds this dialog once builder.show() has returned.
				options.activity.housePickerDialog.dismiss();

				// position indexes results, which matches the list shown because each adapter is
				// built over that same list.
				PoiItem selected = results.get(position);
				options.activity.selectedBuilding = selected;
				buildingButton.setText(selected.name);

				// make the search button visible
				searchButton.setVisibility(View.VISIBLE);
				
				// clear list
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

				// The search icon is removed on the first edit and is not restored.
				edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				// searchLength records the untrimmed length, spaces included, while the query
				// itself is trimmed.
				options.activity.searchLength = edit.getText().length();

				results.clear();

				// Houses are always queried in ByOneLetter mode, whatever the text length; the
				// street picker instead switches to All from two characters.
				final ArrayList<PoiItem> poiItems = PoiRepository
						.search(options.activity, options.activity
								.getMapDirectory(),
								options.activity.searchMap.city,
								AddressLevel.House, SearchMode.ByOneLetter,
								options.activity.selectedStreet.id, edit.getText()
										.toString().trim());

				for (int i = 0; i < poiItems.size(); i++) {
					results.add(poiItems.get(i));
				}

				poiItems.clear();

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
						options.activity.housePickerOpen = false;
						dialog.dismiss();
					}
				});

		//
		// show dialog
		//
		this.options.activity.housePickerDialog = builder.show();
	}
}
