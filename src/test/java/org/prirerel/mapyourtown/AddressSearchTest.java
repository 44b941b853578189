/*
 * Drives the address dialog of MainActivity's search menu on the sample town through Robolectric,
 * opening it anew in setUp by clicking menu item 0. The helpers open a picker by clicking its
 * button and idling the main looper. They then take the list from the picker's LinearLayout, whose
 * first child is the filter field and second the list. pick clicks the entry with the given name,
 * or fails listing what was offered. The tests cover the chain of choices, filtering, resets and
 * cancel, the effect on map and history, and that each picker exists only once at a time.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import data.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The address dialog of the search menu on the sample town: place, street, building, search. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

	private MainActivity activity;
	private AlertDialog dialog;
	private Button city, street, building, search;

	@Before
	public void setUp() throws Exception {
		activity = SampleTown.startApp();
		openAddressDialog();
	}

	private void openAddressDialog() throws Exception {
		activity.runSearch(null);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Menu index 0 is the address dialog. Idling runs the posted work, so that dialog is the
		// latest alert when it is read.
		menu.getListView().performItemClick(null, 0, 0);
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		city = button("address_city");
		street = button("address_street");
		building = button("address_building");
		search = button("address_search");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Button button(String name) throws Exception {
		return dialog.findViewById(ResourceLookup.viewId(name));
	}

	/**
	 * Colours are compared as resolved colour ints, the form getCurrentTextColor returns.
	 */
	private int color(String name) throws Exception {
		return activity.getResources().getColor(ResourceLookup.colorId(name));
	}

	/** The list of the picker the button opens (an edit field above it). */
	private ListView open(Button button) {
		button.performClick();
		idle();
		// The cast fails unless the picker's view is a LinearLayout with the list as child 1.
		return (ListView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
	}

	private static EditText edit(ListView list) {
		return (EditText) ((LinearLayout) list.getParent()).getChildAt(0);
	}

	private static String names(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(i > 0 ? "," : "").append(((data.PoiItem) list.getAdapter().getItem(i)).name);
		return s.toString();
	}

	private void pick(Button button, String name) {
		ListView list = open(button);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((data.PoiItem) list.getAdapter().getItem(i)).name.equals(name)) {
				// Idling after the click lets the picker close and the button update before the
				// caller checks them.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError(name + " not in " + names(list));
	}

	@Test
	public void placeStreetBuildingSearch() throws Exception {
		// Before any choice, street and building are disabled and drawn in the dark pressed
		// colour, search is hidden, and the ad is hidden while the dialog shows.
		assertTrue(activity.streetDialogShown);
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());
		assertFalse(street.isEnabled());
		assertFalse(building.isEnabled());
		assertEquals(color("button_pressed_dark"), street.getCurrentTextColor());
		assertEquals(View.INVISIBLE, search.getVisibility());

		pick(city, "Alderby");
		assertEquals("Alderby", city.getText().toString());
		assertTrue(street.isEnabled());
		assertEquals(color("white"), street.getCurrentTextColor());
		assertEquals(View.VISIBLE, search.getVisibility());
		pick(street, "Mill Road");
		assertTrue(building.isEnabled());
		assertEquals(color("white"), building.getCurrentTextColor());
		pick(building, "12");
		assertEquals("12", building.getText().toString());

		// The layer count is taken before searching, so the Marker added by the search is expected
		// at that index, after the existing layers.
		int layers = activity.layerManagers.get(0).getLayers().size();
		search.performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.streetDialogShown);
		MapPosition position = activity.mapView.getModel().mapViewPosition.getMapPosition();
		// A building result centres on its own coordinates, 47.4988 and 9.9985, at zoom 18.
		assertEquals(18, position.zoomLevel);
		assertEquals(47.4988, position.latLong.latitude, 1e-9);
		assertEquals(9.9985, position.latLong.longitude, 1e-9);
		assertEquals(layers + 1, activity.layerManagers.get(0).getLayers().size());
		assertTrue(activity.layerManagers.get(0).getLayers().get(layers) instanceof Marker);
		// The newest history entry comes first, named street and number ("Mill Road, 12"), with
		// type 1.
		Bookmark entry = activity.userData.getHistory(activity).get(0);
		assertEquals("Mill Road, 12", entry.getName());
		assertEquals(1, entry.getType());
		assertEquals(47.4988, entry.getLatitude(), 1e-9);
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		// the history item of the search menu lists it
		activity.runSearch(null);
		// Item 2 of the search menu is the history list, and its first row is the search just
		// made.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		idle();
		ListView history = (ListView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1);
		assertEquals("Mill Road, 12", ((Bookmark) history.getAdapter().getItem(0)).getName());
	}

	@Test
	public void typingFiltersAndPlaceTag() throws Exception {
		ListView list = open(city);
		// One letter empties the place and street lists, while two letters match inside a name
		// ("de" in Alderby) or a later word ("wa" in Orchard Way). Building numbers filter by
		// their start even with one digit: "1" keeps 1 and 12, and "2" keeps nothing.
		assertEquals("Alderby,Brookfield", names(list));
		edit(list).setText("l");
		assertEquals("", names(list));
		edit(list).setText("de");
		assertEquals("Alderby", names(list));
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals("Alderby", activity.selectedCity.name);

		list = open(street);
		// With Alderby chosen, a street of another place still appears, tagged with that place in
		// brackets.
		assertEquals("Church Lane,Mill Road,Orchard Way (Brookfield)", names(list));
		edit(list).setText("w");
		assertEquals("", names(list));
		edit(list).setText("wa");
		assertEquals("Orchard Way (Brookfield)", names(list));
		edit(list).setText("mi");
		assertEquals("Mill Road", names(list));
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals("Mill Road", street.getText().toString());

		list = open(building);
		assertEquals("1,3,12", names(list));
		edit(list).setText("2");
		assertEquals("", names(list));
		edit(list).setText("1");
		assertEquals("1,12", names(list));
	}

	@Test
	public void streetWithoutHousesThenPlaceOnly() throws Exception {
		pick(city, "Alderby");
		pick(street, "Mill Road");
		pick(building, "3");
		// Picking another street clears the chosen building. Church Lane offers none, so the
		// building button goes back to disabled and dark with its prompt text.
		pick(street, "Church Lane");
		assertNull(activity.selectedBuilding);
		assertFalse(building.isEnabled());
		assertEquals(color("button_pressed_dark"), building.getCurrentTextColor());
		assertEquals(activity.getString(ResourceLookup.stringId("choose_building")), building.getText().toString());
		search.performClick();
		idle();
		MapPosition position = activity.mapView.getModel().mapViewPosition.getMapPosition();
		// A street without a building centres at zoom 17, and a place alone at zoom 12.
		assertEquals(17, position.zoomLevel);
		assertEquals(47.5005, position.latLong.latitude, 1e-9);

		openAddressDialog();
		pick(city, "Brookfield");
		search.performClick();
		idle();
		position = activity.mapView.getModel().mapViewPosition.getMapPosition();
		assertEquals(12, position.zoomLevel);
		assertEquals(10.0050, position.latLong.longitude, 1e-9);
		java.util.List<Bookmark> history = activity.userData.getHistory(activity);
		// Each search goes to the head of the history, so the later Brookfield comes before Church
		// Lane.
		assertEquals("Brookfield", history.get(0).getName());
		assertEquals("Church Lane", history.get(1).getName());
		assertEquals(1, history.get(1).getType());
	}

	@Test
	public void resetsAndCancel() throws Exception {
		pick(city, "Alderby");
		pick(street, "Mill Road");
		pick(building, "3");
		// Each reset clears its own choice and those below it, and leaves the choices above it as
		// they were.
		button("address_reset_building").performClick();
		assertNull(activity.selectedBuilding);
		assertEquals("Mill Road", activity.selectedStreet.name);
		assertTrue(building.isEnabled());
		assertEquals(activity.getString(ResourceLookup.stringId("choose_building")), building.getText().toString());

		pick(building, "3");
		button("address_reset_street").performClick();
		assertNull(activity.selectedStreet);
		assertNull(activity.selectedBuilding);
		assertEquals("Alderby", activity.selectedCity.name);
		assertTrue(street.isEnabled());
		assertFalse(building.isEnabled());
		// Search stays visible while a place is chosen; only resetting the place hides it.
		assertEquals(View.VISIBLE, search.getVisibility());

		pick(street, "Mill Road");
		button("address_reset_city").performClick();
		assertNull(activity.selectedCity);
		assertNull(activity.selectedStreet);
		assertFalse(street.isEnabled());
		assertFalse(building.isEnabled());
		assertEquals(color("button_pressed_dark"), street.getCurrentTextColor());
		assertEquals(activity.getString(ResourceLookup.stringId("choose_city")), city.getText().toString());
		assertEquals(View.INVISIBLE, search.getVisibility());

		pick(city, "Brookfield");
		pick(street, "Station Street");
		// Cancel clears the choices, closes the dialog, and adds nothing to the history.
		button("address_cancel").performClick();
		idle();
		assertNull(activity.selectedCity);
		assertNull(activity.selectedStreet);
		assertFalse(dialog.isShowing());
		assertFalse(activity.streetDialogShown);
		assertTrue(activity.userData.getHistory(activity).isEmpty());
	}

	@Test
	public void pickersOpenOnce() throws Exception {
		pick(city, "Alderby");
		pick(street, "Mill Road");
		for (Button button : new Button[] { city, street, building }) {
			// A second click on an open picker adds no dialog. After closing it with its negative
			// button, and again after cancel, the next click opens a new one, hence shown + 3.
			int shown = ShadowDialog.getShownDialogs().size();
			open(button);
			AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
			open(button);
			assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
			picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			open(button);
			picker = ShadowAlertDialog.getLatestAlertDialog();
			picker.cancel();
			idle();
			open(button);
			assertEquals(shown + 3, ShadowDialog.getShownDialogs().size());
			ShadowAlertDialog.getLatestAlertDialog().cancel();
			idle();
		}
	}
}
