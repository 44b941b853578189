/*
 * Applies the city, street or building chosen in the search dialog once the user confirms it.
 * onClick closes the dialog, swaps the map's render layer when the searched city differs from the
 * one on screen, then centers the map on the most specific selection and records it in the user's
 * history. All state lives on the activity reached through SearchOptionListener, so the pickers
 * must have filled selectedCity, selectedStreet or selectedBuilding before this runs.
 */
package org.prirerel.mapyourtown;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import data.Bookmark;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;

class ConfirmLocationListener implements View.OnClickListener {

	private final SearchOptionListener options;
	private final Dialog dialog;

	ConfirmLocationListener(SearchOptionListener options, Dialog dialog) {
		this.options = options;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {

		// The dialog is dismissed before any map work, so it closes even if a later step throws.
		this.dialog.dismiss();

		//
		// create new RenderLayer if different city
		//
		if (!this.options.activity.searchMap.city
				.equals(this.options.activity.currentMap.city)) {
			// The old layer's index is remembered so the new layer is inserted at the same
			// position, keeping its place in the drawing order relative to markers and other
			// layers.
			int id = this.options.activity.layerManagers.get(0).getLayers()
					.indexOf(this.options.activity.renderLayer);
			this.options.activity.layerManagers.get(0).getLayers()
					.remove(this.options.activity.renderLayer);
			// Cached tiles were rendered from the previous city's map, so they are purged before
			// the new layer starts filling the same cache.
			this.options.activity.purgeTileCache();
			this.options.activity.renderLayer = this.options.activity
					.createRenderLayer(this.options.activity.tileCache,
							this.options.activity.mapPositions.get(0),
							this.options.activity.dataStore,
							this.options.activity.createRenderTheme(), false,
							true);
			this.options.activity.layerManagers.get(0).getLayers()
					.add(id, this.options.activity.renderLayer);

			// currentMap is updated only after the swap, so the comparison above still reflects
			// what was on screen; favorite markers are then redrawn for the new city.
			this.options.activity.currentMap = this.options.activity.searchMap;
			this.options.activity.showFavoriteMarkers();
		}

		//
		// if address is selected and confirmed, mark it on map and store as
		// bookmark
		//
		if (this.options.activity.selectedBuilding != null) {

			// map location
			final MapPosition mapPosition = new MapPosition(new LatLong(
					this.options.activity.selectedBuilding.latitude,
					this.options.activity.selectedBuilding.longitude), (byte) 18);
			// Only one branch runs and the most specific selection wins: building at zoom 18,
			// otherwise street at 17, otherwise city at 12.
			this.options.activity.mapView.getModel().mapViewPosition
					.setMapPosition(mapPosition);

			// create balloon
			TextView balloonView = new TextView(this.options.activity);
			// A missing balloon drawable is only logged, so the text still shows, just without the
			// balloon background.
			try {
				BalloonUtil
						.setBackground(
								balloonView,
								this.options.activity
										.getResources()
										.getDrawable(
												ResourceLookup
														.drawableId("balloon_overlay_unfocused")));
			} catch (ResourceNotFoundException e1) {
				e1.printStackTrace();
			}
			balloonView.setGravity(Gravity.CENTER);
			balloonView.setMaxEms(20);
			balloonView.setTextSize(15);
			balloonView.setTextColor(Color.BLACK);
			// Assumes selectedStreet is set whenever selectedBuilding is; a building is only chosen after a
			// street.
			balloonView.setText(this.options.activity.selectedStreet.name + ", "
					+ this.options.activity.selectedBuilding.name);
			// The text view is rendered into a bitmap kept on the activity; incrementRefCount
			// records an extra holder, since mapsforge bitmaps are reference counted.
			this.options.activity.balloonBitmap = BalloonUtil
					.viewToBitmap(this.options.activity, balloonView);
			this.options.activity.balloonBitmap.incrementRefCount();

			// balloon marker
			final Marker balloon = new Marker(mapPosition.latLong,
					this.options.activity.balloonBitmap, 0,
					-this.options.activity.balloonBitmap.getHeight() / 2) {

				// A long press inside the balloon is consumed so layers beneath do not also react
				// to it.
				@Override
				public boolean onLongPress(LatLong tapLatLong,
						Point layerXY, Point tapXY) {
					if (contains(layerXY, tapXY)) {
						return true;
					}
					return false;
				}

				// A tap inside the balloon removes this marker from the layer list; returning
				// false still lets the tap reach other layers.
				@Override
				public boolean onTap(LatLong tapLatLong, Point layerXY,
						Point tapXY) {
					if (contains(layerXY, tapXY)) {
						ConfirmLocationListener.this.options.activity.layerManagers
								.get(0).getLayers().remove(this);
					}
					return false;
				}
			};
			// The marker is shifted up by half the bitmap height so the balloon's bottom edge sits
			// on the building; for example, a 40-pixel-high bitmap gets a vertical offset of -20.
			this.options.activity.layerManagers.get(0).getLayers()
					.add(balloon);

			// add bookmark
			Bookmark bookmark = new Bookmark();
			// The history name reuses the balloon text, and the date pattern yields a 19-character
			// local timestamp.
			bookmark.setName(this.options.activity.selectedStreet.name + ", "
					+ this.options.activity.selectedBuilding.name);
			bookmark.setLatitude(this.options.activity.selectedBuilding.latitude);
			bookmark.setLongitude(this.options.activity.selectedBuilding.longitude);
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			bookmark.setDate(fmt.format(new Date()));
			// All three branches store type 1, so every confirmed search lands in history under
			// the same type.
			bookmark.setType(1);
			this.options.activity.userData.addHistory(this.options.activity,
					bookmark);
		}

		//
		// if street is selected and confirmed, mark it on map and store as
		// bookmark
		//
		else if (this.options.activity.selectedStreet != null) {

			// map location
			MapPosition mapPosition = new MapPosition(new LatLong(
					this.options.activity.selectedStreet.latitude,
					this.options.activity.selectedStreet.longitude), (byte) 17);
			this.options.activity.mapView.getModel().mapViewPosition
					.setMapPosition(mapPosition);

			// add bookmark
			Bookmark bookmark = new Bookmark();
			bookmark.setName(this.options.activity.selectedStreet.name);
			bookmark.setLatitude(this.options.activity.selectedStreet.latitude);
			bookmark.setLongitude(this.options.activity.selectedStreet.longitude);
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			bookmark.setDate(fmt.format(new Date()));
			bookmark.setType(1);
			this.options.activity.userData.addHistory(this.options.activity,
					bookmark);
		}

		//
		// if city is selected
		//
		else if (this.options.activity.selectedCity != null) {

			// map location
			MapPosition mapPosition = new MapPosition(new LatLong(
					this.options.activity.selectedCity.latitude,
					this.options.activity.selectedCity.longitude), (byte) 12);

			// add bookmark
			Bookmark bookmark = new Bookmark();
			bookmark.setName(this.options.activity.selectedCity.name);
			bookmark.setLatitude(this.options.activity.selectedCity.latitude);
			bookmark.setLongitude(this.options.activity.selectedCity.longitude);
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			bookmark.setDate(fmt.format(new Date()));
			bookmark.setType(1);
			this.options.activity.userData.addHistory(this.options.activity,
					bookmark);

			this.options.activity.mapView.getModel().mapViewPosition
					.setMapPosition(mapPosition);
		}
	}
}
