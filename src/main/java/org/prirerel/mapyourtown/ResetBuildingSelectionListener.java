/*
 * Clears only selectedBuilding and restores the building button's prompt label; the button stays
 * enabled, and city, street and the search button are untouched.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;

class ResetBuildingSelectionListener implements View.OnClickListener {

	private final SearchOptionListener options;
	private final Button buildingButton;

	ResetBuildingSelectionListener(SearchOptionListener options,
			Button buildingButton) {
		this.options = options;
		this.buildingButton = buildingButton;
	}

	@Override
	public void onClick(View v) {

		this.options.activity.selectedBuilding = null;
		try {
			// setText receives a string resource id, so the label comes from resources.
			this.buildingButton.setText(ResourceLookup
					.stringId("choose_building"));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}
}
