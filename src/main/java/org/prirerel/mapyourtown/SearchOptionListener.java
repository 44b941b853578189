/*
 * Handles the choice made in the search menu, reusing the menu's item labels as titles of the
 * dialogs it opens. Choice 0 builds the address dialog: it sets the activity's streetDialogShown
 * flag, copies currentMap into searchMap, then wires the picker, reset, search and cancel buttons
 * to listener objects that share this instance and the same button views. Choice 1 lists the POI
 * categories and hands the picked index to searchPois, and choice 2 delegates to the activity's
 * history dialog.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;

/**
 * Search menu: 0 opens the city/street/building dialog, 1 asks for a POI category and searches it
 * around the map centre, 2 shows the search history.
 */
class SearchOptionListener implements DialogInterface.OnClickListener {

	final MainActivity activity;
	private final String[] items;

	SearchOptionListener(MainActivity activity, String[] items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			showAddressDialog();
			break;
		case 1:
			showCategoryDialog();
			break;
		case 2:
			activity.showHistoryDialog();
			break;
		default:
			break;
		}
	}

	// The index of a name in poi_categories is the category number stored in the search data.
	private void showCategoryDialog() {
		try {
			new AlertDialog.Builder(activity)
					.setTitle(items[1])
					.setItems(ResourceLookup.arrayId("poi_categories"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int category) {
									activity.searchPois(category);
								}
							})
					.show();
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void showAddressDialog() {
		View view;
		try {
			view = activity.getLayoutInflater().inflate(ResourceLookup.layoutId("dialog_address"), null);
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
			// Without the layout nothing is shown, and the activity's flag and searchMap are left
			// unchanged.
			return;
		}
		// The flag is set before the dialog exists and is cleared only by the dismiss listener, so
		// closing the dialog by any route resets it.
		activity.streetDialogShown = Boolean.TRUE;
		activity.searchMap = activity.currentMap;
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(items[0])
				.setView(view)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// The ad is shown again only when the activity has one; for a paid app
						// adView stays null.
						activity.streetDialogShown = Boolean.FALSE;
						if (activity.adView != null)
							activity.adView.setVisibility(View.VISIBLE);
					}
				})
				.create();
		// If a view id is missing, wiring stops at that button, the buttons after it get no
		// listener, and the dialog is still shown.
		try {
			Button city = view.findViewById(ResourceLookup.viewId("address_city"));
			Button street = view.findViewById(ResourceLookup.viewId("address_street"));
			Button building = view.findViewById(ResourceLookup.viewId("address_building"));
			Button search = view.findViewById(ResourceLookup.viewId("address_search"));
			city.setOnClickListener(new CitySearchClickListener(this, city, street, building, search));
			street.setOnClickListener(new StreetSearchClickListener(this, building, street, search));
			building.setOnClickListener(new HouseSearchClickListener(this, building, search));
			view.findViewById(ResourceLookup.viewId("address_reset_city")).setOnClickListener(
					new ResetSelectionListener(this, city, street, building, search));
			view.findViewById(ResourceLookup.viewId("address_reset_street")).setOnClickListener(
					new ResetStreetSelectionListener(this, street, building));
			view.findViewById(ResourceLookup.viewId("address_reset_building")).setOnClickListener(
					new ResetBuildingSelectionListener(this, building));
			search.setOnClickListener(new ConfirmLocationListener(this, dialog));
			view.findViewById(ResourceLookup.viewId("address_cancel")).setOnClickListener(
					new CancelSelectionListener(this, dialog));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}
		dialog.show();
	}
}
