/*
 * Each of three steps nulls its selection before touching its button. A missing resource is only
 * logged, so it can leave a label or color unchanged, but a stale selection is not left behind.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;

/**
 * Clears the whole city/street/building selection: empties selectedCity, selectedStreet and selectedBuilding,
 * resets each button label, disables the street and building buttons and hides search.
 */
class ResetSelectionListener implements View.OnClickListener {
	private final SearchOptionListener options;
	private final Button cityButton;
	private final Button streetButton;
	private final Button buildingButton;
	private final Button searchButton;

	ResetSelectionListener(SearchOptionListener options, Button cityButton,
			Button streetButton, Button buildingButton, Button searchButton) {
		this.options = options;
		this.cityButton = cityButton;
		this.streetButton = streetButton;
		this.buildingButton = buildingButton;
		this.searchButton = searchButton;
	}

	@Override
	public void onClick(View v) {

		this.options.activity.selectedCity = null;
		try {
			this.cityButton.setText(ResourceLookup.stringId("choose_city"));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		this.options.activity.selectedStreet = null;
		// The city button stays enabled while the street and building buttons are disabled and
		// tinted button_pressed_dark, so a new pick has to begin at the city.
		this.streetButton.setEnabled(false);
		try {
			// If the color lookup throws, the setText below is skipped as well, and the street
			// button keeps its previous label.
			this.streetButton.setTextColor(this.options.activity.getResources()
					.getColor(ResourceLookup.colorId("button_pressed_dark")));
			this.streetButton.setText(ResourceLookup.stringId("choose_street"));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		this.options.activity.selectedBuilding = null;
		this.buildingButton.setEnabled(false);
		try {
			this.buildingButton.setTextColor(this.options.activity
					.getResources().getColor(
							ResourceLookup.colorId("button_pressed_dark")));
			this.buildingButton.setText(ResourceLookup
					.stringId("choose_building"));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		// INVISIBLE keeps the search button's space in the layout, unlike GONE, so the other
		// buttons do not shift.
		this.searchButton.setVisibility(View.INVISIBLE);
	}
}
