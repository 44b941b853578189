/*
 * Clears the street and building choices but keeps the city. The street button stays enabled so
 * another street can be picked. The building button is disabled and tinted button_pressed_dark
 * until a street with buildings is chosen again. The search button's visibility is left as it was.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;

class ResetStreetSelectionListener implements View.OnClickListener {

	private final SearchOptionListener options;
	private final Button streetButton;
	private final Button buildingButton;

	ResetStreetSelectionListener(SearchOptionListener options,
			Button streetButton, Button buildingButton) {
		this.options = options;
		this.streetButton = streetButton;
		this.buildingButton = buildingButton;
	}

	@Override
	public void onClick(View v) {

		this.options.activity.selectedStreet = null;
		try {
			this.streetButton.setText(ResourceLookup.stringId("choose_street"));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}

		this.options.activity.selectedBuilding = null;
		// Dropping the street also drops the building, since a building only makes sense on its
		// street.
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
	}
}
