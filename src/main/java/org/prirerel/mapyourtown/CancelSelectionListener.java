package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.view.View;

/**
 * Drops the pending city and street choices and closes the dialog; selectedBuilding and searchMap are
 * left unchanged.
 */
class CancelSelectionListener implements View.OnClickListener {

	private final SearchOptionListener options;
	private final Dialog dialog;

	CancelSelectionListener(SearchOptionListener options, Dialog dialog) {
		this.options = options;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		this.options.activity.selectedCity = null;
		this.options.activity.selectedStreet = null;
		dialog.dismiss();
	}
}
