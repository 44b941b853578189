/*
 * Runs the main map screen. It shows the first offline map found in the user's map directory in a
 * mapsforge MapView and draws every overlay (favorites, location, route, instruction balloons,
 * measurement lines) on the first layer manager. onCreate builds the views, navigation drawer,
 * tile cache, GPS dialog, billing client and, when nothing is purchased, the banner ad. onStart
 * calls loadMap, which rebuilds all layers from scratch, and onStop clears them again; onPause
 * saves the map position so loadMap can restore it. A long press either saves a favorite or, once
 * a GraphHopper graph has loaded in the background, collects a start and an end point, asks for a
 * travel mode and computes the route on a background task. Search, favorites, history,
 * coordinates, GPS info, about and purchase dialogs are opened from buttons, the drawer and the
 * search menu.
 */
package org.prirerel.mapyourtown;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.GPXEntry;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.shapes.GHPoint;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import data.Bookmark;
import data.Favorite;
import data.FavoriteListAdapter;
import data.HistoryListAdapter;
import data.LocationPermissions;
import data.PoiItem;
import data.PoiListAdapter;
import data.StorageInfo;

import org.prirerel.mapyourtown.ResourceLookup.ResourceNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prirerel.views.STextView;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.util.MapViewPositionObserver;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.view.FrameBuffer;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity
        implements
        LocationOverlay.LocationOverlayListener
        ,SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * Product id for the single in-app purchase: the application package plus a fixed suffix. Both
     * billing listeners compare each purchase's skus against it, and promptPurchase asks for it.
     */
    static final String PURCHASED_SKU = TownMapApplication.getAppPackage()+".purchased";
    /**
     * Latest known position. A latitude of exactly 0 is treated as "no position yet" by loadMap
     * and ActivateMyPlace, and onLocationChanged resets both values to 0 when it receives a null
     * location.
     */
    private double lastLatitude, lastLongitude;
    /**
     * Solid route line and its arrow-patterned overlay for the last computed route. While
     * routeLine is non-null, restoreRouteLayers puts both back after loadMap has cleared every
     * layer.
     */
    Polyline routeLine, routeShadowLine;
    /**
     * Turn-instruction markers of the current route, one per instruction, built by
     * createInstructionMarkers and added to the first layer manager.
     */
    ArrayList routeMarkers;
    /**
     * Last successfully routed path, kept so restoreRouteLayers can rebuild the instruction
     * markers from it.
     */
    PathWrapper routePath;
    Button closeButton;
    /**
     * Favorites of the current map as last read from StorageInfo; the favorites dialog filters
     * this list.
     */
    private List favoriteList;
    /**
     * Favorite matched by a favorite marker's tap handler; the edit, share and delete buttons of
     * that dialog act on it.
     */
    private Favorite selectedFavorite;
    /**
     * Marker whose tap opened the favorite edit dialog; the OK button removes it before adding a
     * replacement marker.
     */
    private Marker favoriteMarker;
    /**
     * Start and end pin markers of a route, and the wait icon shown at the map center while a
     * route is computed.
     */
    Marker routeStartMarker, routeEndMarker, centerMarker;
    private Marker poiMarker;
    /**
     * Route state for the long-press menu: both null means no route in progress; routeStart set
     * and routeEnd null means the next route choice picks the destination. showRoute and the
     * failure path reset both to null.
     */
    private LatLong routeStart;
    private LatLong routeEnd;
    private DrawerLayout drawerLayout;
    private RelativeLayout mainLayout;
    private ListView drawerList;
    private CharSequence title, drawerTitle;
    private String[] navItems;
    private TypedArray navIcons;
    private ActionBar actionBar;
    protected TileCache tileCache;
    private ActionBarDrawerToggle drawerToggle;
    MapView mapView;
    protected TileRendererLayer renderLayer;
    private LocationOverlay gpsLayer;
    /**
     * Map key and position captured in onPause. loadMap restores the position only when the key
     * still matches the loaded map and clears savedPosition afterwards.
     */
    private String savedMapKey;
    private MapPosition savedPosition;
    ImageView zoomInButton;
    ImageView zoomOutButton;
    /**
     * Per-view collections filled in onCreate in the order setupMapView, collectMapPositions,
     * collectLayerManagers. Only one map view is added, so index 0 is used everywhere.
     */
    protected ArrayList<LayerManager> layerManagers = new ArrayList<LayerManager>();
    protected ArrayList<MapViewPosition> mapPositions = new ArrayList<MapViewPosition>();
    protected ArrayList<MapView> mapViews = new ArrayList<MapView>();
    private FrameBuffer frameBuffer = mapView != null ? mapView.getFrameBuffer() : null;
    private ArrayList navEntries;
    private NavDrawerAdapter navAdapter;
    MultiMapDataStore dataStore;
    private MapFile mapFile;
    /**
     * Entry of the loaded map as returned by PoiRepository.listMaps; its mapKey scopes favorites,
     * POI searches and the saved position.
     */
    protected PoiItem currentMap = null;
    /**
     * Persistent user state (map path, purchase flag, favorites, history, rating counters).
     * Several methods load it lazily when it is still null.
     */
    StorageInfo userData;
    private String mapDirectory;
    private String purchaseNonce;
    /**
     * Routing engine, assigned by the background graph load in loadRoutingGraph and closed in
     * onDestroy.
     */
    private GraphHopper graphHopper;
    ArrayList searchResults;
    /**
     * Number of maps found by the last loadMap; 0 makes runSearch and ActivateMyPlace return
     * early.
     */
    private int mapFileCount;
    /**
     * Bitmap most recently built for a balloon or marker. Each marker-building method reassigns
     * it, so it only refers to the latest one.
     */
    Bitmap balloonBitmap;
    private BillingClient billingClient;
    MapViewPositionObserver positionObserver;
    /**
     * Last non-null fix from onLocationChanged; used for accuracy checks, distances in favorite
     * dialogs, route start and sharing.
     */
    private Location lastLocation;
    /**
     * History bookmarks from StorageInfo and the filtered copies currently shown in the history
     * and favorites list dialogs.
     */
    List historyList;
    ArrayList historyShown;
    ArrayList favoritesShown;
    private Dialog aboutDialog;
    private Dialog gpsDialog;
    /**
     * Value views of the GPS info dialog, looked up once in createGpsInfoDialog and filled by
     * updateGpsInfoViews.
     */
    private TextView latitudeText, longitudeText, qualityText, satsTotalText, satsUsedText, speedText;
    private long lastTimestamp = 0L;
    private float lastAccuracy = 0.0F;
    private boolean gpsEnabled;
    private boolean networkEnabled;
    /**
     * Orientation derived in setupLayoutAndAds; repositionZoomButtons reads it but does not update
     * it.
     */
    private boolean isLandscape = false;
    AdView adView = null;
    private boolean bannerVisible = false;
    private boolean bannerLoaded = false;
    /**
     * Set once the routing graph has loaded. Until then a long press skips the route menu and goes
     * straight to adding a favorite.
     */
    private boolean routingGraphReady = false;
    /**
     * The single instruction balloon on screen; a new tap on an instruction marker or any long
     * press removes the previous one first.
     */
    Marker instructionMarker = null;
    CheckBox skipCheckBox = null;
    /**
     * Vehicle profile passed to GraphHopper; set from the travel-mode dialog before calculateRoute
     * runs.
     */
    TravelMode transportMode = TravelMode.CAR;
    /**
     * Measurement state: tapped points in order, the drawn polyline, the summed distance in
     * metres, the total balloon, the start pin and whether taps are collected at all.
     * clearMeasurement resets all of them.
     */
    List<LatLong> routeTouchPoints = null;
    Polyline measureLine = null;
    double measureDistance = 0.0;
    Marker measureMarker = null;
    Marker measureStartMarker = null;
    boolean measuring = false;
    /**
     * Drawable ids for route start, end and wait icons, resolved on the first route choice; 0
     * means not resolved, and icon creation is skipped for 0.
     */
    int endIconRes = 0;
    int startIconRes = 0;
    int waitIconRes = 0;
    PoiItem selectedPoi = null;
    PoiItem streetPoi = null;
    PoiItem routeStartPoi = null;
    PoiItem routeEndPoi = null;
    PoiItem selectedCity, selectedStreet, selectedBuilding, searchMap;
    boolean streetPickerOpen, housePickerOpen, cityPickerOpen;
    /**
     * Open-dialog flags. onSearchDialogDismissed shows the banner again only when none of the
     * street, coordinates, POI and history flags is set.
     */
    Boolean menuDialogShown = Boolean.FALSE;
    Boolean infoDialogShown = Boolean.FALSE;
    Boolean streetDialogShown = Boolean.FALSE;
    Boolean coordinatesDialogShown = Boolean.FALSE;
    Boolean poiDialogShown = Boolean.FALSE;
    private Boolean historyDialogShown = Boolean.FALSE;
    Boolean aboutDialogShown = Boolean.FALSE;

    /**
     * Display density from onCreate; route line widths and arrow spacing are given in dp and
     * multiplied by it.
     */
    private float density;

    /**
     * Offers three choices when the device position lies outside the loaded map: open the app's
     * store page, share the current position, or jump to the map's initial position. The picked
     * label is compared with each option's resource string in turn; a failed string lookup in the
     * first or second check returns before the later checks run.
     */
    private void showOutsideLocationDialog(final MapFileInfo info) throws ResourceNotFoundException
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        // Option order is outsideLocation2, 3 and 4, and the click handler compares against those
        // same strings; the dialog title comes from outsideLocation1.
        final String[] options = { getResources().getString(ResourceLookup.stringId("outsideLocation2")), getResources().getString(ResourceLookup.stringId("outsideLocation3")), getResources().getString(ResourceLookup.stringId("outsideLocation4")) };
        b.setTitle(getResources().getString(ResourceLookup.stringId("outsideLocation1")));
        b.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int which)
            {
                try
                {
                    // First option: open the store listing.
                    if (options[which].equals(getResources().getString(ResourceLookup.stringId("outsideLocation2"))))
                    {
                        try
                        {
                            // The market scheme is tried first; if starting it throws, for example
                            // because no app handles that scheme, the web store page is opened
                            // instead.
                            final Intent rate = new Intent(Intent.ACTION_VIEW);
                            rate.setData(Uri.parse("market://details?id=com.example.offlinemaps"));
                            startActivity(rate);
                        }
                        catch (final Exception e)
                        {
                            final Intent rate = new Intent(Intent.ACTION_VIEW);
                            rate.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.offlinemaps"));
                            startActivity(rate);
                        }
                    }
                }
                catch (ResourceNotFoundException x)
                {
                    x.printStackTrace();
                    return;
                }
                try
                {
                    // Second option: share the current position as text.
                    if (options[which].equals(getResources().getString(ResourceLookup.stringId("outsideLocation3"))))
                    {
                        try
                        {
                            try
                            {
                                // buildShareText reads lastLocation, so with no fix yet it throws
                                // and the empty catch below drops the share silently.
                                MainActivity.this.shareText(getResources().getString(ResourceLookup.stringId("SendSimpleEmail")), buildShareText());
                            }
                            catch (ResourceNotFoundException x)
                            {
                                x.printStackTrace();
                            }
                        }
                        catch (final Exception e)
                        {
                        }
                    }
                }
                catch (ResourceNotFoundException x)
                {
                    x.printStackTrace();
                    return;
                }
                try
                {
                    // Third option: center on the map's initial position.
                    if (options[which].equals(getResources().getString(ResourceLookup.stringId("outsideLocation4"))))
                    {
                        moveToInitialPosition(info);
                    }
                }
                catch (ResourceNotFoundException x)
                {
                    x.printStackTrace();
                }
            }
        });
        b.show();
    }

    /**
     * Creates the tile renderer for the map data with the given theme and forwards long presses to
     * onLongPressMap and taps to onTapMap. The returned layer must still be added to a layer
     * manager by the caller.
     */
    final TileRendererLayer createRenderLayer(TileCache tileCache, MapViewPosition mapViewPosition, MultiMapDataStore mapDataStore, XmlRenderTheme renderTheme, boolean hasAlpha, boolean isOverlay)
    {
        TileRendererLayer layer =
            new TileRendererLayer(tileCache, mapDataStore, mapViewPosition, hasAlpha, isOverlay, false, AndroidGraphicFactory.INSTANCE)
            {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY)
                {
                    // The boolean from onLongPressMap decides whether the press counts as handled.
                    return onLongPressMap(tapLatLong, layerXY, tapXY);
                }

                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY)
                {
                    // Taps on the map itself always count as handled. Markers added after this
                    // layer sit above it, so their tap handlers see a tap before it reaches here.
                    onTapMap(tapLatLong);
                    return true;
                }
            };
        layer.setXmlRenderTheme(renderTheme);
        return layer;
    }

    /**
     * Re-adds the current route after loadMap has cleared every layer. The route lines are added
     * again as they are; start, end and instruction markers are rebuilt with fresh bitmaps because
     * clearLayers called onDestroy on the old ones.
     */
    private void restoreRouteLayers()
    {
        if (routeLine != null)
        {
            // mapView's layer manager is the same object as layerManagers.get(0), since
            // collectLayerManagers filled that list from this view.
            mapView.getLayerManager().getLayers().add(routeLine);
            mapView.getLayerManager().getLayers().add(routeShadowLine);
            if (startIconRes != 0 && routeStartMarker != null)
            {
                // The old start marker is removed first so a marker still present is not added
                // twice, then a new one is created at the same position.
                layerManagers.get(0).getLayers().remove(routeStartMarker);
                routeStartMarker = createIconMarker(routeStartMarker.getLatLong(), startIconRes);
                if (routeStartMarker != null)
                    layerManagers.get(0).getLayers().add(routeStartMarker);
            }
            if (endIconRes != 0 && routeEndMarker != null)
            {
                // Same rebuild for the end marker.
                layerManagers.get(0).getLayers().remove(routeEndMarker);
                routeEndMarker = createIconMarker(routeEndMarker.getLatLong(), endIconRes);
                if (routeEndMarker != null)
                    layerManagers.get(0).getLayers().add(routeEndMarker);
            }
            // Old instruction markers are removed before the new set is built from routePath.
            if (routeMarkers != null)
            {
                for (int i=0; i<routeMarkers.size(); i++)
                    layerManagers.get(0).getLayers().remove((Layer) routeMarkers.get(i));
            }
            if (routePath != null)
            {
                // Instruction markers are regenerated from the saved path, so tapping them works
                // again after the reload.
                routeMarkers = createInstructionMarkers(routePath);
                if (routeMarkers.size() > 0)
                {
                    for (int i=0; i<routeMarkers.size(); i++)
                        layerManagers.get(0).getLayers().add((Layer) routeMarkers.get(i));
                }
            }
        }
    }

    /**
     * Searches POIs of one category in a box of about 4 km half-width around the map center and
     * shows them sorted by distance. The language code of the current locale is passed so the
     * repository can choose localized names.
     */
    final void searchPois(int category)
    {
        // The box is centered on the current map center, not on the device position.
        double lat0=mapPositions.get(0).getCenter().latitude;
        double lon0=mapPositions.get(0).getCenter().longitude;
        // search box of about 4 km around the map center
        double dlon=Math.asin((4000 / (PoiRepository.EARTH_RADIUS * Math.cos((Math.PI * lat0) / 180))))*180.0/Math.PI;
        // dlat is the latitude half-width in degrees; dlon is widened by 1/cos(latitude) because
        // meridians converge. At 60° latitude cos is 0.5, so dlon comes out about twice dlat,
        // keeping the box roughly square on the ground.
        double dlat=Math.asin((4000 / PoiRepository.EARTH_RADIUS))*180.0/Math.PI;
        double latMax=lat0+dlat, latMin=lat0-dlat, lonMax=lon0+dlon, lonMin=lon0-dlon;
        String language=getResources().getConfiguration().locale.getLanguage();
        ArrayList poiList= PoiRepository.searchPois(getMapDirectory(), lat0, lon0, currentMap.mapKey, language, category, latMax, latMin, lonMax, lonMin);
        // An empty result returns without opening any dialog, so the user sees no feedback.
        if (poiList.size()==0) return;
        // Sorts ascending by the distance value each item carries, so the nearest POI is listed
        // first.
        Collections.sort(poiList, new Comparator<PoiItem>() { @Override public int compare(PoiItem lhs, PoiItem rhs) { return Double.compare(lhs.distance, rhs.distance); } });
        showPoiListDialog(poiList);
    }

    private ArrayList poiListShown;
    int searchLength = 0;
    AlertDialog cityPickerDialog = null;
    AlertDialog housePickerDialog = null;
    AlertDialog streetPickerDialog = null;
    private AlertDialog poiDialog = null;
    private AlertDialog favoritesDialog = null;
    private AlertDialog historyDialog = null;
    /**
     * Shows a filterable list of POIs. Picking one centers the map on it at zoom 19, drops a
     * balloon marker that can be turned into a favorite, and records the POI in history. The
     * dialog is kept in poiDialog so the item click can dismiss it.
     */
    private void showPoiListDialog(final ArrayList poiList)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Marks the POI dialog open and hides the banner; onPoiDialogDismissed undoes both.
        poiDialogShown=Boolean.TRUE;
        if (adView!=null) adView.setVisibility(View.INVISIBLE);
        builder.setOnDismissListener(dialog -> { onPoiDialogDismissed(dialog); });
        try
        {
            final EditText poiText = new EditText(this);

            int attrId;
            // Falls back to style attribute 0, giving the default ListView look, when the custom
            // attribute is missing.
            try { attrId = ResourceLookup.attrId("customListViewStyle"); } catch (ResourceNotFoundException x) { x.printStackTrace(); attrId = 0; }

            final ListView finalPoiListView = new ListView(this, null, attrId);

            try
            {
                poiText.setHint(getResources().getString(ResourceLookup.stringId("SearchPOI")));
                poiText.setCompoundDrawablesWithIntrinsicBounds(ResourceLookup.drawableId("discoverseed_larg1"), 0, 0, 0);
            }
            catch (ResourceNotFoundException x)
            {
                x.printStackTrace();
            }
            // poiListShown is replaced by a fresh copy of poiList, so filtering clears and refills
            // the copy while poiList keeps every result for the next keystroke.
            if (poiListShown!=null)
            {
                poiListShown.clear();
                poiListShown.trimToSize();
                poiListShown = null;
            }
            poiListShown =new ArrayList();
            for (int i=0; i<poiList.size(); i++)
            {
                poiListShown.add((PoiItem) poiList.get(i));
            }
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            linearLayout.addView(poiText);
            linearLayout.addView(finalPoiListView);

            builder.setView(linearLayout);
            finalPoiListView.setAdapter(new PoiListAdapter(this, poiListShown));
            AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener()
            {
                @Override public void onItemClick(AdapterView<?> adapter, View view, int position, long resId)
                {
                    // poiDialog is assigned from builder.show() at the end of this method, which
                    // has run before any item can be clicked.
                    poiDialog.dismiss();
                    // position indexes the filtered poiListShown, matching the adapter currently
                    // set on the list.
                    final PoiItem poiItem = (PoiItem) poiListShown.get(position);

                    // Zoom 19 is the highest level the zoom buttons allow (see updateZoomButtons).
                    final MapPosition mp = new MapPosition(new LatLong(
                            poiItem.latitude,
                            poiItem.longitude),
                            (byte) 19);
                    mapView.getModel().mapViewPosition.setMapPosition(mp);
                    TextView tv = new TextView(MainActivity.this);
                    try
                    {
                        BalloonUtil.setBackground(tv, getResources().getDrawable(ResourceLookup.drawableId("balloon_overlay_unfocused")));
                    }
                    catch (ResourceNotFoundException x)
                    {
                        x.printStackTrace();
                    }
                    tv.setGravity(Gravity.CENTER);
                    tv.setMaxEms(20);
                    tv.setTextSize(15);
                    tv.setTextColor(Color.BLACK);
                    tv.setText(poiItem.name);

                    // The balloon is a TextView with the name, rendered into a bitmap.
                    balloonBitmap= BalloonUtil.viewToBitmap(MainActivity.this, tv);
                    // Takes an extra reference on the reference-counted mapsforge bitmap before
                    // the marker holds it.
                    balloonBitmap.incrementRefCount();
                    // mapsforge centers a marker's bitmap on its position plus the offsets; a
                    // vertical offset of minus half the height puts the balloon's bottom edge on
                    // the POI. For a balloon 80 px high, the top edge is drawn 80 px above the
                    // point.
                    poiMarker=new Marker(mp.latLong, balloonBitmap, 0, -balloonBitmap.getHeight() / 2)
                    {
                        @Override
                        public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY)
                        {
                            // Long presses inside the balloon count as handled, so the map
                            // underneath does not open its long-press menu.
                            if (contains(layerXY, tapXY))
                                return true;
                            return false;
                        }

                        @Override
                        public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY)
                        {
                            // A tap inside the balloon opens the add-favorite dialog. The method
                            // still returns false, so the tap also goes on to the layers below.
                            if (contains(layerXY, tapXY))
                            {
                                AlertDialog.Builder a = new AlertDialog.Builder(MainActivity.this);

                                final LatLong latLong1=mp.latLong;
                                final EditText editFavorite1 = new EditText(MainActivity.this);
                                LinearLayout layoutColor = new LinearLayout(MainActivity.this);
                                layoutColor.setOrientation(LinearLayout.HORIZONTAL);
                                // The picker starts with tag 1 (blue) until the user chooses
                                // another color.
                                final ImageView colorPickerButton=createColorPicker();
                                final EditText editColor=new EditText(MainActivity.this);
                                try
                                {
                                    editColor.setText(getResources().getString(ResourceLookup.stringId("fv_color"))+"  ");
                                }
                                catch (ResourceNotFoundException | Resources.NotFoundException x)
                                {
                                    x.printStackTrace();
                                }
                                editColor.setFocusable(false);
                                layoutColor.addView(editColor);
                                layoutColor.addView(colorPickerButton);
                                try
                                {
                                    editFavorite1.setHint(getResources().getString(ResourceLookup.stringId("mp_addcomment")));
                                }
                                catch (ResourceNotFoundException | Resources.NotFoundException x)
                                {
                                    x.printStackTrace();
                                }
                                // The POI name is prefilled as the favorite name.
                                editFavorite1.setText(poiItem.name);
                                LinearLayout layout = new LinearLayout(MainActivity.this);
                                layout.setOrientation(LinearLayout.VERTICAL);

                                layout.addView(layoutColor);
                                layout.addView(editFavorite1);
                                a.setView(layout);
                                a.setIcon(MainActivity.this.getResources().getIdentifier("smartmaps", "drawable", getPackageName()));
                                try
                                {
                                    a.setTitle(getResources().getString(ResourceLookup.stringId("mp_favorites")));
                                    a.setMessage(getResources().getString(ResourceLookup.stringId("mp_addfavoritestext")));
                                    a.setPositiveButton(getResources().getString(ResourceLookup.stringId("mp_addfavorites")), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Favorite mpFavorite=new Favorite();
                                            mpFavorite.setMapKey(currentMap.mapKey);
                                            String name;
                                            // An empty name falls back to the coordinates with
                                            // three decimals, for example 48.13721, 11.57549 gives
                                            // "48.137, 11.575". Commas are turned into dots for
                                            // locales that use a decimal comma.
                                            if (editFavorite1.getText().toString().trim().length() > 0)
                                            {
                                                name = editFavorite1.getText().toString().trim();
                                            }
                                            else
                                            {
                                                DecimalFormat form = new DecimalFormat("#.000");
                                                String latViewString = form.format(latLong1.latitude).replace(",", ".");
                                                String lonViewString = form.format(latLong1.longitude).replace(",", ".");

                                                name = latViewString + ", "+ lonViewString;
                                            }

                                            mpFavorite.setName(name);
                                            mpFavorite.setLatitude(latLong1.latitude);
                                            mpFavorite.setLongitude(latLong1.longitude);
                                            // Timestamp format yyyy-MM-dd HH:mm:ss, the same one
                                            // used for history bookmarks and favorite edits.
                                            mpFavorite.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                            // The picker's tag holds the color index as an
                                            // Integer; toString then parseInt turns it back into
                                            // an int.
                                            mpFavorite.setColor(Integer.parseInt(colorPickerButton.getTag().toString()));
                                            userData.addFavorite(MainActivity.this, mpFavorite, currentMap.mapKey);
                                            // The new favorite gets its own colored marker, and
                                            // the temporary POI balloon is removed.
                                            layerManagers.get(0).getLayers().add(createFavoriteMarker(mpFavorite.getName(), latLong1, Integer.parseInt(colorPickerButton.getTag().toString())));
                                            layerManagers.get(0).getLayers().remove(poiMarker);
                                        }
                                    });
                                }
                                catch (ResourceNotFoundException | Resources.NotFoundException x)
                                {
                                    x.printStackTrace();
                                }
                                try
                                {
                                    a.setNegativeButton(getResources().getString(ResourceLookup.stringId("cancel")), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Cancelling also removes the balloon, so it
                                            // disappears whether or not the POI is saved.
                                            layerManagers.get(0).getLayers().remove(poiMarker);
                                        }
                                    });
                                }
                                catch (ResourceNotFoundException | Resources.NotFoundException x)
                                {
                                    x.printStackTrace();
                                }
                                a.show();
                            }
                            return false;
                        }
                    };
                    // The balloon goes onto the first layer manager, above the render layer, so it
                    // sees taps first.
                    layerManagers.get(0).getLayers().add(poiMarker);
                    // Each picked POI is stored as a history bookmark of type 2, so it appears in
                    // showHistoryDialog.
                    Bookmark bookmark=new Bookmark();
                    bookmark.setName(poiItem.name);
                    bookmark.setLatitude(poiItem.latitude);
                    bookmark.setLongitude(poiItem.longitude);
                    bookmark.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    bookmark.setType(2);
                    userData.addHistory(MainActivity.this, bookmark);
                }
            };
            TextWatcher textWatcher = new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // The search icon is removed as soon as typing starts.
                    poiText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    searchLength = poiText.getText().length();
                    poiListShown.clear();
                    String toSearch = "";
                    if (poiText.getText().toString().length() >= 2)
                    {
                        toSearch = poiText.getText().toString().trim();
                        toSearch = toSearch.substring(0, 1).toUpperCase() + toSearch.substring(1).toLowerCase();
                    }
                    for (int i = 0; i < poiList.size(); i++)
                    {
                        PoiItem line = (PoiItem) poiList.get(i);
                        if (searchLength <= line.name.length())
                        {
                            if (poiText.getText().toString().length() >= 2)
                            {
                                if (line.name.contains(toSearch))
                                {
                                    poiListShown.add(poiList.get(i));
                                }
                            }
                            else
                            {
                                if (line.name.contains(poiText.getText().toString().trim()))
                                {
                                    poiListShown.add(poiList.get(i));
                                }
                            }
                        }
                    }
                    // A new adapter is set for each keystroke instead of notifying the old one.
                    finalPoiListView.setAdapter(new PoiListAdapter(MainActivity.this, poiListShown));
                }
            };
            poiText.addTextChangedListener(textWatcher);
            String cancelString = null;
            try
            {
                cancelString = getResources().getString(ResourceLookup.stringId("cancel"));
            }
            catch (ResourceNotFoundException x)
            {
                x.printStackTrace();
            }
            // The cancel label may be null if the string lookup failed.
            builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            finalPoiListView.setOnItemClickListener(listItemClickListener);
        }
        catch (Exception ex)
        {
        }
        // A failure while building the contents is swallowed above, so the dialog is still shown
        // with whatever parts were set.
        poiDialog = builder.show();
    }

    /**
     * Called after the background graph load finishes and was not cancelled; from then on
     * onLongPressMap shows its route menu.
     */
    private void onRoutingGraphReady()
    {
        routingGraphReady = true;
    }

    /**
     * Chooses the start position. A saved position wins; otherwise, if the map's POI repository
     * holds exactly one entry, the view goes there at zoom 17; otherwise it goes to the center of
     * the map's bounding box at zoom 17. Any exception leaves the view unchanged.
     */
    private void moveToInitialPosition(MapFileInfo info)
    {
        try
        {
            if (savedPosition!=null)
                mapView.getModel().mapViewPosition.setMapPosition(savedPosition);
            else
            {
                ArrayList ali =PoiRepository.loadPois(getMapDirectory(), currentMap.mapKey);
                if (ali.size()==1)
                {
                    mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(((PoiItem) ali.get(0)).latitude, ((PoiItem) ali.get(0)).longitude), (byte) 17));
                    return;

                }
                mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(info.boundingBox.getCenterPoint(), (byte) 17));
            }
        }
        catch (Exception ignore) {}
    }

    /**
     * Places the banner ad above the map and pads the warning and search buttons around it. Runs
     * only when no purchase is recorded; when offline no banner is added and the buttons get the
     * plain 10 dp padding. Any exception stops the layout silently.
     */
    private void setupLayoutAndAds()
    {
        // These views are looked up again only when onCreate did not already find them.
        if (drawerLayout==null) try { drawerLayout = findViewById(ResourceLookup.viewId("drawer_layout")); } catch (ResourceNotFoundException x){ x.printStackTrace(); }
        if (mainLayout==null) try { mainLayout = findViewById(ResourceLookup.viewId("mainLayout")); } catch (ResourceNotFoundException x){ x.printStackTrace(); }

        try
        {
            Display display = getWindowManager().getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            int sw = size.x, sh = size.y;

            // When the system reports an undefined orientation it is derived from the display
            // size: width equal to height gives 3, narrower gives portrait, wider gives landscape.
            // Only the landscape case sets isLandscape.
            int orientation = (getResources().getConfiguration().orientation==Configuration.ORIENTATION_UNDEFINED)?(sw==sh?3:(sw<sh? Configuration.ORIENTATION_PORTRAIT: Configuration.ORIENTATION_LANDSCAPE)):getResources().getConfiguration().orientation;
            isLandscape = (orientation==Configuration.ORIENTATION_LANDSCAPE);
            AdSize adSize = AdSize.SMART_BANNER;
            // Pixel size of a smart banner on this device, used to decide the layout.
            int adWidth = adSize.getWidthInPixels(this);
            int adHeight = adSize.getHeightInPixels(this);

            ImageButton mapWarning = null;
            ImageButton mapSearch = null;
            try
            {
                mapWarning = findViewById(ResourceLookup.viewId("imageWarning"));
                mapSearch = findViewById(ResourceLookup.viewId("imageSearch"));
            }
            catch(ResourceNotFoundException x)
            {
                x.printStackTrace();
            }

            RelativeLayout.LayoutParams mapWarningLayoutParams = (RelativeLayout.LayoutParams) mapWarning.getLayoutParams();
            RelativeLayout.LayoutParams mapSearchLayoutParams = (RelativeLayout.LayoutParams) mapSearch.getLayoutParams();

            // Counts as tablet when the display width equals the banner width, or exceeds it so
            // that each side margin ((sw - adWidth) / 2) is wider than the warning button. For
            // example, sw 1200 and adWidth 1000 give a 100 px margin, which counts as tablet for a
            // button 80 px wide.
            Boolean isTablet = (sw != 0 && adWidth != 0) && ((sw == adWidth) || (sw != 0 && adWidth != 0) && (sw > adWidth) && ((sw - adWidth) / 2) > mapWarning.getWidth());

            int padding = (int) DisplayUtil.dpToPx(10, this);
            // Top padding that also clears the banner's height.
            int topPadding = adHeight + padding;

            if (ConnectionUtil.isOnline(this))
            {
                if (adView==null)
                {
                    adView = new AdView(this);
                }
                // The map view gets a top margin of the banner height so the banner does not cover
                // the map.
                RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams)mapView.getLayoutParams();
                params0.setMargins(0, adHeight, 0, 0);
                mapView.setLayoutParams(params0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                adView.setLayoutParams(params);
                adView.setAdUnitId(getBannerAdUnitId());
                adView.setAdSize(AdSize.SMART_BANNER);
                mainLayout.addView(adView);

                // The ad view is added in any case, but an ad is only requested on a real device.
                if (!TownMapApplication.isEmulator())
                {
                    AdRequest request = new AdRequest.Builder().build();
                    adView.loadAd(request);
                }

                // The tablet layout pushes both buttons below the banner; the other layout uses
                // only the 10 dp padding.
                if (isTablet)
                {
                    mapWarning.setPadding(padding, topPadding, 0, 0);
                    mapWarning.setLayoutParams(mapWarningLayoutParams);
                    mapSearch.setPadding(0, topPadding, padding, 0);
                }
                else
                {
                    mapWarning.setPadding(padding, padding, 0, 0);
                    mapWarning.setLayoutParams(mapWarningLayoutParams);
                    mapSearch.setPadding(0, padding, padding, 0);
                }
            }
            else
            {
                mapWarning.setPadding(padding, padding, 0, 0);
                mapWarning.setLayoutParams(mapWarningLayoutParams);
                mapSearch.setPadding(0, padding, padding, 0);
            }
            mapSearch.setLayoutParams(mapSearchLayoutParams);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * True when a provider is on and the last fix is within 50 m, for example an accuracy of 35 m
     * with GPS on. Without any fix it is false.
     */
    private boolean hasAccurateFix()
    {
        return (gpsEnabled || networkEnabled) && lastLocation!=null && lastLocation.getAccuracy() <= 50F;
    }

    /**
     * Creates the billing client and keeps the stored purchase flag in line with the store. New
     * purchases arrive in the listener below; after connecting, existing in-app purchases are
     * queried, acknowledged if needed and applied. Each change to the flag is saved and recreates
     * the activity so the drawer and ads are built for the new state.
     */
    private void initBilling()
    {
        billingClient=BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener()
                {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List purchases)
                    {
                        // Response code 0 is the billing library's OK and purchase state 1 is
                        // PURCHASED; only such purchases containing PURCHASED_SKU unlock the app.
                        if (billingResult.getResponseCode()==0&&purchases!=null)
                        {
                            for (int g=0; g<purchases.size(); g++)
                            {
                                Purchase purchase=(Purchase)purchases.get(g);
                                if (purchase.getPurchaseState()==1&&purchase.getSkus().contains(PURCHASED_SKU))
                                {
                                    if (userData ==null) userData = StorageInfo.load(MainActivity.this);
                                    userData.purchased =true;
                                    userData.savePurchased(MainActivity.this);
                                    recreateActivity(MainActivity.this);
                                    // One matching purchase is enough; the break avoids recreating
                                    // the activity more than once.
                                    break;
                                }
                            }
                        }
                    }
                })
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(
                        new BillingClientStateListener()
                        {
                            @Override
                            public void onBillingServiceDisconnected()
                            {
                            }

                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult)
                            {
                                // Purchases are only queried after a successful connection; a
                                // disconnection is not retried here.
                                if (billingResult.getResponseCode()==0)
                                {
                                    billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener()
                                    {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult billingResult, List purchasesList)
                                        {
                                            // userData is loaded here if the callback arrives
                                            // before anything else loaded it.
                                            if (userData==null) userData = StorageInfo.load(MainActivity.this);

                                            // No purchases at all while the stored flag says
                                            // purchased resets the app to the unpaid state.
                                            if (purchasesList.size()==0&&userData.purchased)
                                                {
                                                    userData.purchased = false;
                                                    userData.savePurchased(MainActivity.this);
                                                    recreateActivity(MainActivity.this);
                                                }
                                                for (int g=0; g<purchasesList.size(); g++)
                                                {
                                                    AcknowledgePurchaseResponseListener b=new AcknowledgePurchaseResponseListener()
                                                            {
                                                                @Override
                                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult){}
                                                            };
                                                    // acknowledge purchased but not yet acknowledged items
                                                    if (((Purchase)purchasesList.get(g)).getPurchaseState()==1&&!((Purchase)purchasesList.get(g)).isAcknowledged())
                                                    {
                                                        AcknowledgePurchaseParams c=AcknowledgePurchaseParams.newBuilder()
                                                                .setPurchaseToken(((Purchase)purchasesList.get(g)).getPurchaseToken())
                                                                .build();
                                                        billingClient.acknowledgePurchase(c,b);
                                                    }
                                                    // The flag is only switched on when it is still
                                                    // false, so a purchase already stored does not
                                                    // trigger another recreate.
                                                    ArrayList skus=((Purchase)purchasesList.get(g)).getSkus();
                                                    for (int h=0; h<skus.size(); h++)
                                                    {
                                                        if (((Purchase)purchasesList.get(g)).getPurchaseState()==1&&TextUtils.equals(PURCHASED_SKU,(CharSequence)skus.get(h))&&!userData.purchased)
                                                        {
                                                            userData.purchased=true;
                                                            userData.savePurchased(MainActivity.this);
                                                            recreateActivity(MainActivity.this);
                                                        }
                                                    }
                                                }
                                        }
                                    });
                                }
                            }
                        }
            );

    }

    /**
     * Reads the provider states from the location overlay, if one exists, and shows the info
     * button only when hasAccurateFix holds.
     */
    private void updateInfoButton()
    {
        if (gpsLayer != null)
        {
            gpsEnabled = gpsLayer.isGpsEnabled();
            networkEnabled = gpsLayer.isNetworkEnabled();
        }
        boolean accurate = hasAccurateFix();
        try { if (accurate) findViewById(ResourceLookup.viewId("imageButtonInfo")).setVisibility(View.VISIBLE); else findViewById(ResourceLookup.viewId("imageButtonInfo")).setVisibility(View.INVISIBLE); } catch(ResourceNotFoundException x) { x.printStackTrace(); }
    }

    /**
     * Clears the POI dialog flag and shows the banner again.
     */
    private void onPoiDialogDismissed(DialogInterface dialog)
    {
        poiDialogShown=Boolean.FALSE;
        if (adView!=null) adView.setVisibility(View.VISIBLE);
    }

    /**
     * Explains that location access was denied and offers the app's system settings page (request
     * code 123) or to close the dialog; it cannot be cancelled by tapping outside. Any exception,
     * including a missing resource, is swallowed and no dialog appears.
     */
    private void showPermissionDeniedDialog()
    {
        try
        {
            String disabled = getResources().getString(ResourceLookup.stringId("location_services_disabled_header")) + ". " +
                    getResources().getString(ResourceLookup.stringId("location_services_disabled_message"));

            final String packageName = getPackageName();

            new AlertDialog.Builder(MainActivity.this)
                    .setIcon(ResourceLookup.drawableId("smartmaps"))
                    .setTitle(ResourceLookup.stringId("onboarding_storage_permissions_title"))
                    .setMessage(disabled)
                    .setPositiveButton(ResourceLookup.stringId("action_settings"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            final Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", packageName, null));
                            MainActivity.this.startActivityForResult(i, 123);
                        }
                    })
                    .setNegativeButton(ResourceLookup.stringId("dialog_exit"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Dismiss handler of the "no history" notice: clears the history flag and shows the banner
     * again.
     */
    private void onHistoryEmptyDismissed(DialogInterface dialog)
    {
        historyDialogShown=Boolean.FALSE;
        if (adView!=null) adView.setVisibility(View.VISIBLE);
    }

    /**
     * Dismiss handler of the history list dialog, with the same effect as the empty-history
     * handler.
     */
    private void onHistoryDialogDismissed(DialogInterface dialog)
    {
        historyDialogShown=Boolean.FALSE;
        if (adView!=null) adView.setVisibility(View.VISIBLE);
    }

    /**
     * The banner comes back only when no sub-dialog opened from the search menu is still flagged
     * as open; choosing an option dismisses the menu while the chosen dialog keeps its flag set.
     */
    private void onSearchDialogDismissed(DialogInterface dialog)
    {
        if ((adView != null) && !streetDialogShown && !coordinatesDialogShown && !poiDialogShown && !historyDialogShown)
            adView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one arrow shape for the dashed route overlay. With width 8 and height 6 the outline
     * runs through (0, -3), (8, 0), (0, 3) and the notch at (1.5, 0), a quarter of the height
     * behind the back edge.
     */
    static Path createArrowPath(float width, float height)
    {
        // arrow head pointing to the right, with a notch in its tail
        Path arrowHeadPath = new Path();
        arrowHeadPath.moveTo(0, -height/2);
        arrowHeadPath.lineTo(width, 0);
        arrowHeadPath.lineTo(0, height/2);
        arrowHeadPath.lineTo(height/4 + 0.0F, 0);
        arrowHeadPath.close();
        return arrowHeadPath;
    }

    /**
     * Static wrapper used by the billing callbacks to rebuild the activity after the purchase
     * state changes.
     */
    public static final void recreateActivity(Activity activity)
    {
        activity.recreate();
    }

    /**
     * Repads the warning and search buttons after a rotation, using the banner view's measured
     * width. Any exception, for example from missing views, is swallowed.
     */
    private void repositionZoomButtons()
    {
        try
        {
            Display display = getWindowManager().getDefaultDisplay();
            int adHeight = AdSize.SMART_BANNER.getHeightInPixels(MainActivity.this);
            int adWidth = MainActivity.this.adView.getMeasuredWidth();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            int sw = size.x;
            ImageButton mapWarning = null;
            ImageButton mapSearch = null;
            try
            {
                mapWarning = findViewById(ResourceLookup.viewId("imageWarning"));
                mapSearch = findViewById(ResourceLookup.viewId("imageSearch"));
            }
            catch(ResourceNotFoundException x)
            {
                x.printStackTrace();
            }
            RelativeLayout.LayoutParams mapWarningLayoutParams = (RelativeLayout.LayoutParams) mapWarning.getLayoutParams();
            RelativeLayout.LayoutParams mapSearchLayoutParams = (RelativeLayout.LayoutParams) mapSearch.getLayoutParams();
            int padding = (int) DisplayUtil.dpToPx(10, this);
            int topPadding = adHeight + padding;

            // The ternary binds loosest: a width equal to the banner's is tablet; otherwise, wide
            // side margins give isLandscape and narrow ones give its negation. Example: sw 1080,
            // adWidth 1000, a 40 px margin and an 80 px button count as narrow, so the result is
            // !isLandscape, where isLandscape is the value set in setupLayoutAndAds.
            boolean isTablet = sw != 0 && adWidth != 0
                    && (sw == adWidth
                    || (sw > adWidth && ((sw - adWidth) / 2) > mapWarning.getWidth() ? isLandscape : !isLandscape));

            boolean dispOnline = ConnectionUtil.isOnline(this);

            // Same padding rule as setupLayoutAndAds: banner-clearing top padding only for the
            // tablet layout while online.
            if (dispOnline)
            {
                if (isTablet)
                {
                    mapWarning.setPadding(padding, topPadding, 0, 0);
                    mapWarning.setLayoutParams(mapWarningLayoutParams);
                    mapSearch.setPadding(0, topPadding, padding, 0);
                }
                else
                {
                    mapWarning.setPadding(padding, padding, 0, 0);
                    mapWarning.setLayoutParams(mapWarningLayoutParams);
                    mapSearch.setPadding(0, padding, padding, 0);
                }
            }
            else
            {
                mapWarning.setPadding(padding, padding, 0, 0);
                mapWarning.setLayoutParams(mapWarningLayoutParams);
                mapSearch.setPadding(0, padding, padding, 0);
            }
            mapSearch.setLayoutParams(mapSearchLayoutParams);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Fills the GPS info dialog from the location overlay. Coordinates use six decimals with the
     * default locale's separator, speed is whole km/h. Any exception, for example views not found,
     * leaves the old values.
     */
    private void updateGpsInfoViews()
    {
        try
        {
            if (gpsLayer != null)
            {
                double lat = gpsLayer.getLatitude();
                double lon = gpsLayer.getLongitude();
                int v = gpsLayer.getSpeedKmh();

                latitudeText.setText(String.format("%.6f", lat));
                longitudeText.setText(String.format("%.6f", lon));
                try { speedText.setText(v + " " + getResources().getString(ResourceLookup.stringId("gpsinfo_Speed_Meter"))); } catch(ResourceNotFoundException x) { x.printStackTrace(); }
                qualityText.setText(gpsLayer.getStatusText());
                satsTotalText.setText(Integer.toString(gpsLayer.getSatelliteCount()));
                satsUsedText.setText(Integer.toString(gpsLayer.getUsedSatelliteCount()));
            }
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Reads the banner ad unit id from string resources.
     */
    private final String getBannerAdUnitId() throws ResourceNotFoundException { return getResources().getString(ResourceLookup.stringId("adUnitIdBanner")); }

    /**
     * Starts the purchase flow only when no purchase is stored. A fresh 36-character random nonce
     * is kept in purchaseNonce first.
     */
    private void promptPurchase()
    {
        if (userData==null) userData = StorageInfo.load(this);
        if (!userData.purchased)
        {
            purchaseNonce = new RandomStringGenerator(36).generate();
            launchPurchase(PURCHASED_SKU);
        }
    }

    /**
     * Enables zoom in below 19 and zoom out above 6 and swaps in the pressed-look icons for a
     * disabled button. At zoom 19 the plus button is disabled and shows
     * zoom_plus_pressed_translucent. The lower bound 6 matches setZoomLevelMin in loadMap.
     */
    private void updateZoomButtons(int zoomLevel)
    {
        boolean zoomInEnabled = zoomLevel < 19;
        boolean zoomOutEnabled = zoomLevel > 6;

        this.zoomInButton.setEnabled(zoomInEnabled);
        this.zoomOutButton.setEnabled(zoomOutEnabled);
        if (zoomInButton.isEnabled())
        {
            try { zoomInButton.setImageResource(ResourceLookup.drawableId("zoom_plus_translucent")); } catch(ResourceNotFoundException x) { x.printStackTrace(); }
        }
        else
        {
            try { zoomInButton.setImageResource(ResourceLookup.drawableId("zoom_plus_pressed_translucent")); } catch(ResourceNotFoundException x) { x.printStackTrace(); }
        }
        if (zoomOutButton.isEnabled())
        {
            try { zoomOutButton.setImageResource(ResourceLookup.drawableId("zoom_minus_translucent")); } catch(ResourceNotFoundException x) { x.printStackTrace(); }
        }
        else
        {
            try { zoomOutButton.setImageResource(ResourceLookup.drawableId("zoom_minus_pressed_translucent")); } catch(ResourceNotFoundException x) { x.printStackTrace(); }
        }
    }

    /**
     * Builds a favorite marker whose icon follows the color index: 2 to 8 pick brown, green,
     * orange, pink, purple, red and yellow, and 1 or any other value stays blue. Tapping it looks
     * up the stored favorite with exactly the marker's coordinates and opens a dialog to edit,
     * share or delete it.
     */
    private Marker createFavoriteMarker(String name, LatLong favoriteLL, int color)
    {
        String iconName = "fav_blue";
        TextView tv = new TextView(MainActivity.this);
        int iconId = 1;
        try
        {
            // The blue id is fetched first so iconId still holds a valid drawable if the second
            // lookup fails.
            iconId = ResourceLookup.drawableId("fav_blue");
            switch (color)
            {
                case 2:
                    iconName = "fav_brown";
                    break;
                case 3:
                    iconName = "fav_green";
                    break;
                case 4:
                    iconName = "fav_orange";
                    break;
                case 5:
                    iconName = "fav_pink";
                    break;
                case 6:
                    iconName = "fav_purple";
                    break;
                case 7:
                    iconName = "fav_red";
                    break;
                case 8:
                    iconName = "fav_yellow";
                    break;
                default:
                    break;
            }
            iconId = ResourceLookup.drawableId(iconName);
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        BalloonUtil.setBackground(tv, getResources().getDrawable(iconId));
        // balloonBitmap is reused as the marker bitmap, with an extra reference taken for the
        // marker.
        balloonBitmap = BalloonUtil.viewToBitmap(MainActivity.this, tv);
        balloonBitmap.incrementRefCount();
        return new Marker(favoriteLL, balloonBitmap, 0, -balloonBitmap.getHeight() / 2)
        {
            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY)
            {
                if (contains(layerXY, tapXY))
                {
                    return true;
                }
                return false;
            }

            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY)
            {
                if (contains(layerXY, tapXY))
                {
                    // Favorites are read again at tap time, so edits made since the marker was
                    // created are seen.
                    List favoriteList = userData.getFavorites(MainActivity.this,currentMap.mapKey);
                    if (favoriteList!=null&&favoriteList.size()>0)
                    {
                        for (int i=0; i<favoriteList.size(); i++)
                        {
                            selectedFavorite= (Favorite)favoriteList.get(i);
                            // The marker remembers itself so the dialog's OK button can remove it.
                            favoriteMarker = this;
                            // Exact double comparison works because markers are created from the
                            // same stored latitude and longitude values.
                            if (getLatLong().latitude==selectedFavorite.getLatitude()&&getLatLong().longitude==selectedFavorite.getLongitude())
                            {
                                try
                                {
                                    String message = "", distanceString = "";
                                    if (lastLocation!=null)
                                    {
                                        DecimalFormat df = new DecimalFormat("#.##");
                                        Double distance=PoiRepository.distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(), getLatLong().latitude, getLatLong().longitude);
                                        distanceString = " - "+df.format(distance)+" "+getResources().getString(ResourceLookup.stringId("l_meter_value"));
                                        message=selectedFavorite.getName()+distanceString+"\n\n"+getResources().getString(ResourceLookup.stringId("mp_added"))+selectedFavorite.getDate();
                                    }
                                    else
                                        message=selectedFavorite.getName()+"\n\n"+getResources().getString(ResourceLookup.stringId("mp_added"))+selectedFavorite.getDate();
                                }
                                catch (ResourceNotFoundException x)
                                {
                                    x.printStackTrace();
                                }
                                final ImageView colorPickerButton=createColorPicker();
                                try
                                {
                                    // Color 0 keeps the picker's default blue and tag 1. Any other
                                    // value is copied into the tag; values outside 2 to 8 keep the
                                    // blue icon but keep their own value as the tag.
                                    if (selectedFavorite.getColor() != 0)
                                    {
                                        String colorPickerId = "fav_blue";
                                        int colorPickerResourceId = 1;
                                        switch (selectedFavorite.getColor())
                                        {
                                            case 2:
                                                colorPickerId = "fav_brown";
                                                break;
                                            case 3:
                                                colorPickerId = "fav_green";
                                                break;
                                            case 4:
                                                colorPickerId = "fav_orange";
                                                break;
                                            case 5:
                                                colorPickerId = "fav_pink";
                                                break;
                                            case 6:
                                                colorPickerId = "fav_purple";
                                                break;
                                            case 7:
                                                colorPickerId = "fav_red";
                                                break;
                                            case 8:
                                                colorPickerId = "fav_yellow";
                                                break;
                                        }
                                        colorPickerResourceId = ResourceLookup.drawableId(colorPickerId);

                                        colorPickerButton.setImageResource(colorPickerResourceId);
                                        colorPickerButton.setTag(selectedFavorite.getColor());
                                    }
                                }
                                catch (ResourceNotFoundException x)
                                {
                                    x.printStackTrace();
                                }

                                final EditText editFavorite = new EditText(MainActivity.this);
                                final LatLong latLong=new LatLong(selectedFavorite.getLatitude(),selectedFavorite.getLongitude());

                                LinearLayout layoutColor = new LinearLayout(MainActivity.this);
                                layoutColor.setOrientation(LinearLayout.HORIZONTAL);
                                final EditText editColor=new EditText(MainActivity.this);
                                try
                                {
                                    editColor.setText(getResources().getString(ResourceLookup.stringId("fv_color"))+"  ");
                                }
                                catch (ResourceNotFoundException x)
                                {
                                    x.printStackTrace();
                                }
                                editColor.setFocusable(false);
                                // Read-only line with the favorite's creation date.
                                final EditText editDate=new EditText(MainActivity.this);
                                try
                                {
                                    editDate.setText(getResources().getString(ResourceLookup.stringId("mp_added"))+" "+selectedFavorite.getDate());
                                }
                                catch (ResourceNotFoundException x)
                                {
                                    x.printStackTrace();
                                }
                                editDate.setFocusable(false);
                                layoutColor.addView(editColor);
                                layoutColor.addView(colorPickerButton);
                                try
                                {
                                    editFavorite.setHint(getResources().getString(ResourceLookup.stringId("mp_addcomment")));
                                }
                                catch (ResourceNotFoundException x)
                                {
                                    x.printStackTrace();
                                }
                                editFavorite.setText(selectedFavorite.getName());
                                LinearLayout layout = new LinearLayout(MainActivity.this);
                                layout.setOrientation(LinearLayout.VERTICAL);
                                layout.setPadding(10, 10, 10, 10);

                                layout.addView(layoutColor);
                                layout.addView(editFavorite);
                                layout.addView(editDate);

                                try
                                {
                                    new AlertDialog.Builder(MainActivity.this)
                                        .setIcon(MainActivity.this.getResources().getIdentifier("smartmaps", "drawable", getPackageName()))
                                        .setTitle(getResources().getString(ResourceLookup.stringId("mp_favorites")))
                                        .setView(layout)
                                        .setPositiveButton(getResources().getString(ResourceLookup.stringId("ok")), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                    // OK replaces the favorite: the old marker is
                                                    // removed, the stored entry is updated with the new
                                                    // name, color and a fresh timestamp, and a new
                                                    // marker is added.
                                                    layerManagers.get(0).getLayers().remove(favoriteMarker);
                                                    Favorite updatedFavorite=new Favorite();
                                                    updatedFavorite.setMapKey(currentMap.mapKey);
                                                    String name;
                                                    if (editFavorite.getText().toString().trim().length()>0)
                                                    {
                                                        name=editFavorite.getText().toString().trim();
                                                    }
                                                    else
                                                    {
                                                        // Same coordinate fallback name as when adding,
                                                        // three decimals with dots.
                                                        DecimalFormat form=new DecimalFormat("#.000");
                                                        String latViewString=form.format(latLong.latitude);
                                                        latViewString=latViewString.replace(",", ".");
                                                        String lonViewString=form.format(latLong.longitude);
                                                        lonViewString=lonViewString.replace(",", ".");

                                                        name=latViewString+", "+lonViewString;
                                                    }

                                                    updatedFavorite.setName(name);
                                                    updatedFavorite.setLatitude(latLong.latitude);
                                                    updatedFavorite.setLongitude(latLong.longitude);
                                                    updatedFavorite.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                                    updatedFavorite.setColor(Integer.parseInt(colorPickerButton.getTag().toString()));
                                                    // updateFavorite gets both the new and the old
                                                    // entry, so the storage can find the one to replace.
                                                    userData.updateFavorite(MainActivity.this, updatedFavorite, selectedFavorite, currentMap.mapKey);
                                                    layerManagers.get(0).getLayers().add(createFavoriteMarker(updatedFavorite.getName(), latLong, Integer.parseInt(colorPickerButton.getTag().toString())));
                                            }
                                        })
                                        .setNeutralButton(getResources().getString(ResourceLookup.stringId("share")), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                String shareCoordinates;
                                                // Shared coordinates use up to six decimals, with
                                                // commas turned into dots.
                                                DecimalFormat form = new DecimalFormat("#.######");
                                                try
                                                {
                                                    shareCoordinates = form.format(selectedFavorite.getLatitude()).replace(",", ".")+","+form.format(selectedFavorite.getLongitude()).replace(",", ".")+". "+getResources().getString(ResourceLookup.stringId("sendBy"))+" "+getResources().getString(ResourceLookup.stringId("app_name"));
                                                }
                                                catch (ResourceNotFoundException|Resources.NotFoundException x)
                                                {
                                                    x.printStackTrace();
                                                    shareCoordinates = "";
                                                }
                                                try
                                                {
                                                    shareText(getResources().getString(ResourceLookup.stringId("bookmark_share_sms")), getResources().getString(ResourceLookup.stringId("bookmark_share_sms"))+" "+selectedFavorite.getName()+". "+getResources().getString(ResourceLookup.stringId("bookmark_share_coordinates"))+shareCoordinates);
                                                }
                                                catch (ResourceNotFoundException|Resources.NotFoundException x)
                                                {
                                                    x.printStackTrace();
                                                }
                                            }
                                        })

                                        .setNegativeButton(getResources().getString(ResourceLookup.stringId("mp_Delete")), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                    // Delete removes, from each layer manager, the first
                                                    // marker found at the favorite's coordinates. The
                                                    // break stops iterating right after removing it from
                                                    // the layer list.
                                                    for (LayerManager lm : layerManagers)
                                                    {
                                                        for (final Layer l : lm.getLayers())
                                                        {
                                                            if (l instanceof Marker)
                                                            {
                                                                if (l.getPosition().latitude==selectedFavorite.getLatitude()&&l.getPosition().longitude==selectedFavorite.getLongitude())
                                                                {
                                                                    lm.getLayers().remove(l);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                // The stored entry is removed after its marker.
                                                userData.removeFavorite(MainActivity.this, selectedFavorite, currentMap.mapKey);
                                            }
                                        })
                                        .show();
                                }
                                catch (ResourceNotFoundException|Resources.NotFoundException x)
                                {
                                    x.printStackTrace();
                                }
                                // Returns false even after handling, so the tap still reaches the
                                // layers below.
                                return false;
                            }
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Returns a tappable color swatch whose tag holds the chosen color index: 1 blue, 2 brown, 3
     * green, 4 orange, 5 pink, 6 purple, 7 red, 8 yellow, the same numbering createFavoriteMarker
     * decodes. Tapping it opens a two-row dialog of eight swatches; each one sets the icon and tag
     * and closes the dialog. Callers read the tag when saving a favorite.
     */
    private ImageView createColorPicker()
    {
            final ImageView colorPickerButton = new ImageView(this);

            try
            {
                colorPickerButton.setImageResource(ResourceLookup.drawableId("fav_blue"));
            }
            catch (ResourceNotFoundException x)
            {
                x.printStackTrace();
            }
            colorPickerButton.setClickable(true);
            colorPickerButton.setOnClickListener
                    (
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // A new dialog is built for each tap on the swatch, so no
                                    // picker state is kept between openings.
                                    final Dialog colorDialog = new Dialog(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                                    LinearLayout colorLayout = new LinearLayout(MainActivity.this);
                                    colorLayout.setOrientation(LinearLayout.VERTICAL);
                                    LinearLayout linearLayout = new LinearLayout(MainActivity.this);
                                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    linearLayout.setGravity(Gravity.CENTER);
                                    linearLayout.setPadding(10, 10, 10, 10);
                                    ImageView colorLightBlueButton = new ImageView(MainActivity.this);
                                    // Weight 1 shares each row's width evenly among its four
                                    // swatches.
                                    colorLightBlueButton.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                                    try
                                    {
                                        colorLightBlueButton.setImageResource(ResourceLookup.drawableId("fav_blue_pr"));
                                    }
                                    catch (ResourceNotFoundException x)
                                    {
                                        x.printStackTrace();
                                    }
                                    colorLightBlueButton.setClickable(true);
                                    colorLightBlueButton.setOnClickListener
                                            (
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View arg0)
                                                        {
                                                            try
                                                            {
                                                                colorPickerButton.setImageResource(ResourceLookup.drawableId("fav_blue"));
                                                                // Tag 1 = blue; callers parse this tag as the
                                                                // favorite's color.
                                                                colorPickerButton.setTag(1);
                                                                colorDialog.dismiss();
                                                            }
                                                            catch (ResourceNotFoundException x)
                                                            {
                                                                x.printStackTrace();
                                                            }
                                                        }
                                                    }
                                            );
                                    ImageView colorBrownButton = new ImageView(MainActivity.this);
                                    try
                                    {
                                        colorBrownButton.setImageResource(ResourceLookup.drawableId("fav_brown_pr"));
                                    }
                                    catch (ResourceNotFoundException x)
                                    {
                                        x.printStackTrace();
                                    }
                                    colorBrownButton.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                                    colorBrownButton.setClickable(true);
                                    colorBrownButton.setOnClickListener
                                            (
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View arg0)
                                                        {
                                                            try
                                                            {
                                                                colorPickerButton.setImageResource(ResourceLookup.drawableId("fav_brown"));
                                                                // Tag 2 = brown.
                                                                colorPickerButton.setTag(2);
                                                                colorDialog.dismiss();
                                                            }
                                                            catch (ResourceNotFoundException x)
                                                            {
                                                                x.printStackTrace();
                                                            }
                                                        }
                                                    }
                                            );
                                    ImageView colorGreenButton = new ImageView(MainActivity.this);
                                    colorGreenButton.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                                    try
                                    {
                                        colorGreenButton.setImageResource(ResourceLookup.drawableId("fav_green_pr"));
                                    }
                                    catch (ResourceNotFoundException x)
                                    {
                                        x.printStackTrace();
                                    }
                                    colorGreenButton.setClickable(true);
                                    colorGreenButton.setOnClickListener
                                            (
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View arg0)
                                                        {
                                                            try
                                                            {
                                                                colorPickerButton.setImageResource(ResourceLookup.drawableId("fav_green"));
                                                                // Tag 3 = green.
                                                                colorPickerButton.setTag(3);
                                                                colorDialog.dismiss();
                                                            }
                                                            catch (ResourceNotFoundException x)
                                                            {
                                                                x.printStackTrace();
                                                            }
                                                        }
                                                    }
                                            );
                                    ImageView colorOrangeButton = new ImageView(MainActivity.this);
                                    colorOrangeButton.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                                    try
                                    {
                                        colorOrangeButton.setImageResource(ResourceLookup.drawableId("fav_orange_pr"));
                                    }
                                    catch (ResourceNotFoundException x)
                                    {
                                        x.printStackTrace();
                                    }
                                    colorOrangeButton.setClickable(true);
                                    colorOrangeButton.setOnClickListener
                                            (
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View arg0)
                                                        {
                                                            try
                                                            {
                                                                colorPickerButton.setImageResource(ResourceLookup.drawableId("fav_orange"));
                                                                // Tag 4 = orange.
                                                                colorPickerButton.setTag(4);
                                                                colorDialog.dismiss();
                                                            }
                                                            catch (ResourceNotFoundException x)
                                                            {
                                                                x.printStackTrace();
                                                            }
                                                        }
                                                    }
                                            );
                                    linearLayout.addView(colorLightBlueButton);
                                    linearLayout.addView(colorBrownButton);
                                    linearLayout.addView(colorGreenButton);
                                    linearLayout.addView(colorOrangeButton);
                                    LinearLayout linearLayout2 = new LinearLayout(MainActivity.this);
                                    linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                                    linearLayout2.setGravity(Gravity.CENTER);
                                    linearLayout2.setPadding(10, 10, 10, 10);
                                    ImageView colorPinkButton = new ImageView(MainActivity.this);
                                    colorPinkButton.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                                    try
                                    {
                                        colorPinkButton.setImageResource(ResourceLookup.drawableId("fav_pink_pr"));
                                    }
                                    catch (ResourceNotFoundException x)
                                    {
                                        x.printStackTrace();
                                    }
                                    colorPinkButton.setClickable(true);
                                    colorPinkButton.setOnClickListener
                                            (
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View arg0)
                                                        {
                                                            try
                                                            {
                                                                colorPickerButton.setImageResource(ResourceLookup.drawableId("fav_pink"));
                                                                // Tag 5 = pink.
                                                                colorPickerButton.setTag(5);
                                                                colorDialog.dismiss();
                                                            }
                                                            catch (ResourceNotFoundException x)
                                                            {
                                                                x.printStackTrace();
                                                            }
                                                        }
                                                    }
                                            );
                                    ImageView colorPurpleButton = new ImageView(MainActivity.this);
                                    try
                                    {
                                        colorPurpleButton.setImageResource(ResourceLookup.drawableId("fav_purple_pr"));
                                    }
                                    catch (ResourceNotFoundException x)
                                    {
                                        x.printStackTrace();
                                    }
                                    colorPurpleButton.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                                    colorPurpleButton.setClickable(true);
                                    colorPurpleButton.setOnClickListener
                                            (
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View arg0)
                                                        {
                                                            try
                                                            {
                                                                colorPickerButton.setImageResource(ResourceLookup.drawableId("fav_purple"));
                                                                // Tag 6 = purple; here the dismiss sits outside the
                                                                // try, so the dialog closes even if the icon lookup
                                                                // fails.
                                                                colorPickerButton.setTag(6);
                                                            }
                                                            catch (ResourceNotFoundException x)
                                                            {
                                                                x.printStackTrace();
                                                            }
                                                            colorDialog.dismiss();
                                                        }
                                                    }
                                            );
                                    ImageView colorRedButton = new ImageView(MainActivity.this);
                                    colorRedButton.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                                    try
                                    {
                                        colorRedButton.setImageResource(ResourceLookup.drawableId("fav_red_pr"));
                                    }
                                    catch (ResourceNotFoundException x)
                                    {
                                        x.printStackTrace();
                                    }
                                    colorRedButton.setClickable(true);
                                    colorRedButton.setOnClickListener
                                            (
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View arg0)
                                                        {
                                                            try
                                                            {
                                                                colorPickerButton.setImageResource(ResourceLookup.drawableId("fav_red"));
                                                                // Tag 7 = red.
                                                                colorPickerButton.setTag(7);
                                                                colorDialog.dismiss();
                                                            }
                                                            catch (ResourceNotFoundException x)
                                                            {
                                                                x.printStackTrace();
                                                            }
                                                        }
                                                    }
                                            );
                                    ImageView colorYellowButton = new ImageView(MainActivity.this);
                                    colorYellowButton.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                                    try
                                    {
                                        colorYellowButton.setImageResource(ResourceLookup.drawableId("fav_yellow_pr"));
                                    }
                                    catch (ResourceNotFoundException x)
                                    {
                                        x.printStackTrace();
                                    }
                                    colorYellowButton.setClickable(true);
                                    colorYellowButton.setOnClickListener
                                            (
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View arg0)
                                                        {
                                                            try
                                                            {
                                                                colorPickerButton.setImageResource(ResourceLookup.drawableId("fav_yellow"));
                                                                // Tag 8 = yellow; the dismiss also runs after a
                                                                // failed icon lookup.
                                                                colorPickerButton.setTag(8);
                                                            }
                                                            catch (ResourceNotFoundException x)
                                                            {
                                                                x.printStackTrace();
                                                            }
                                                            colorDialog.dismiss();
                                                        }
                                                    }
                                            );
                                    linearLayout2.addView(colorPinkButton);
                                    linearLayout2.addView(colorPurpleButton);
                                    linearLayout2.addView(colorRedButton);
                                    linearLayout2.addView(colorYellowButton);
                                    try { colorDialog.setTitle(getResources().getString(ResourceLookup.stringId("fv_color"))); } catch (ResourceNotFoundException x) { x.printStackTrace(); }
                                    colorLayout.addView(linearLayout);
                                    colorLayout.addView(linearLayout2);
                                    colorDialog.setContentView(colorLayout);
                                    colorDialog.show();
                                }
                            }
                    );
            // Default tag 1, so saving without opening the picker stores blue.
            colorPickerButton.setTag(1);
        return colorPickerButton;
    }

    /**
     * Turns a drawable into a marker bitmap whose bottom edge sits on the point (offset minus half
     * the height). Used for route start and end pins.
     */
    private Marker createIconMarker(LatLong latLong, int resourceId)
    {
        Bitmap bitmap=AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(resourceId));
        return new Marker(latLong, bitmap, 0, -bitmap.getHeight() / 2);
    }

    /**
     * Takes every route overlay and the wait marker off the first layer manager without destroying
     * them; the fields keep their references.
     */
    private void clearRouteLayers()
    {
        if (routeStartMarker != null)
            layerManagers.get(0).getLayers().remove(routeStartMarker);

        if (routeEndMarker != null)
            layerManagers.get(0).getLayers().remove(routeEndMarker);

        if (routeShadowLine != null)
            layerManagers.get(0).getLayers().remove(routeShadowLine);

        if (routeLine != null)
            layerManagers.get(0).getLayers().remove(routeLine);

        if (routeMarkers != null)
        {
            for (int i=0; i<routeMarkers.size(); i++)
                layerManagers.get(0).getLayers().remove((Layer) routeMarkers.get(i));
        }

        if (centerMarker!=null)
            layerManagers.get(0).getLayers().remove(centerMarker);
    }
    /**
     * Builds one tappable marker per route instruction, placed at the first point of that
     * instruction. Instructions are turned into JSON objects so sign, text and interval can be
     * read by key. Tapping a marker shows a balloon with a turn icon and the instruction text at
     * the tap point, replacing any previous balloon. Returns null if the cursor bitmap cannot be
     * made.
     */
    private ArrayList createInstructionMarkers(PathWrapper path)
    {
        ArrayList instructionMarkers =new ArrayList();
        InstructionList instructionList=path.getInstructions();
        // createJson gives one map per instruction; the interval values read below index into the
        // GPX list built from the same instruction list.
        List instructionsMapList=instructionList.createJson();
        List points=instructionList.createGPXList();
        int iconId;
        try
        {
            // With no cursor drawable, iconId becomes -1 and getDrawable below fails on it.
            iconId=ResourceLookup.drawableId("cursor");
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
            iconId=-1;
        }
        TextView textView = new TextView(MainActivity.this);
        BalloonUtil.setBackground(textView, getResources().getDrawable(iconId));
        balloonBitmap = BalloonUtil.viewToBitmap(MainActivity.this, textView);
        if (balloonBitmap == null)
        {
            return null;
        }
        // All markers of one route share this cursor bitmap, which gets a single extra reference.
        balloonBitmap.incrementRefCount();
        JSONArray jsonArray = new JSONArray();
        // Each instruction map is copied into a JSONObject; entries put() rejects are logged and
        // left out.
        for (int i = 0; i < instructionsMapList.size(); i++)
        {
            Map<String, Object> m = (Map<String, Object>) instructionsMapList.get(i);
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : m.entrySet())
            {
                String key = entry.getKey();
                Object value = entry.getValue();
                try
                {
                    jsonObject.put(key, value);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            jsonArray.put(jsonObject);
        }
        for (int i=0; i<jsonArray.length(); i++)
        {
            JSONObject jsonObject;
            try
            {
                jsonObject = jsonArray.getJSONObject(i);
                final String sign=jsonObject.get("sign").toString();
                final String text=jsonObject.get("text").toString();
                String timeString=jsonObject.get("time").toString();
                String distanceString=jsonObject.get("distance").toString();
                String intervalString=jsonObject.get("interval").toString();
                // Turns an interval such as "[0, 12]" into "0,12", then into the ints 0 and 12. A
                // part that does not parse stays 0.
                intervalString=intervalString.replaceAll("\\[", "");
                intervalString=intervalString.replaceAll("\\]","");
                intervalString=intervalString.replaceAll(" ","");
                String[] intervalList=intervalString.split(",");
                int[] intervals=new int[intervalList.length];
                for (int g=0; g<intervalList.length; g++)
                {
                    try
                    {
                        intervals[g]=Integer.parseInt(intervalList[g]);
                    }
                    catch (NumberFormatException nfe)
                    {
                    }
                }
                // Only the start index places the marker; the end index is read but not used for
                // placement.
                int start=intervals[0];
                int last = intervals[1];
                GHPoint g0=(GPXEntry)points.get(start);
                Marker marker=new Marker(new LatLong(g0.lat, g0.lon), balloonBitmap, 0, 0)
                {
                    @Override
                    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY)
                    {
                        if (contains(layerXY, tapXY))
                        {
                            if (MainActivity.this.instructionMarker!=null) layerManagers.get(0).getLayers().remove(MainActivity.this.instructionMarker);

                            LinearLayout container = new LinearLayout(MainActivity.this);
                            container.setOrientation(LinearLayout.HORIZONTAL);
                            try
                            {
                                ImageView signImage = new ImageView(MainActivity.this);
                                int id;
                                // GraphHopper sign values: -3 to -1 are sharp, normal and slight
                                // left, 0 straight, 1 to 3 slight, normal and sharp right, 4
                                // finish, 5 via point, 6 roundabout. Any other value gets the
                                // "none" icon.
                                switch(Integer.parseInt(sign))
                                {
                                    case -3: id=ResourceLookup.drawableId("routing_turn_sharp_left");
                                        break;
                                    case -2: id=ResourceLookup.drawableId("routing_turn_left");
                                        break;
                                    case -1: id=ResourceLookup.drawableId("routing_turn_slight_left");
                                        break;
                                    case 0: id=ResourceLookup.drawableId("routing_turn_straight");
                                        break;
                                    case 1: id=ResourceLookup.drawableId("routing_turn_slight_right");
                                        break;
                                    case 2: id=ResourceLookup.drawableId("routing_turn_right");
                                        break;
                                    case 3: id=ResourceLookup.drawableId("routing_turn_sharp_right");
                                        break;
                                    case 4: id=ResourceLookup.drawableId("routing_finish");
                                        break;
                                    case 5: id=ResourceLookup.drawableId("routing_via");
                                        break;
                                    case 6: id=ResourceLookup.drawableId("routing_roundabout");
                                        break;
                                    default: id=ResourceLookup.drawableId("routing_turn_none");
                                        break;
                                }
                                signImage.setImageResource(id);
                                container.addView(signImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            }
                            catch (ResourceNotFoundException x)
                            {
                                x.printStackTrace();
                            }
                            // Bold 16 sp black text capped at 14 ems wide, next to the sign icon
                            // in one horizontal row.
                            TextView tv = new STextView(MainActivity.this);
                            tv.setTypeface(null, Typeface.BOLD);
                            tv.setMaxEms(14);
                            tv.setTextSize(16);
                            tv.setTextColor(Color.BLACK);
                            tv.setText(text);
                            container.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            try
                            {
                                BalloonUtil.setBackground(container, MainActivity.this.getResources().getDrawable(ResourceLookup.drawableId("balloon_overlay_unfocused")));
                            }
                            catch (ResourceNotFoundException x)
                            {
                                x.printStackTrace();
                            }
                            balloonBitmap = BalloonUtil.viewToBitmap(MainActivity.this, container);
                            if (balloonBitmap!=null) balloonBitmap.incrementRefCount();
                            // The balloon is anchored at the tap position, not the instruction
                            // point; tapping the balloon removes it.
                            instructionMarker = new Marker(tapLatLong, balloonBitmap, 0, -balloonBitmap.getHeight() / 2)
                            {
                                @Override
                                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY)
                                {
                                    if (contains(layerXY, tapXY))
                                    {
                                        layerManagers.get(0).getLayers().remove(this);
                                    }
                                    return false;
                                }
                            };
                            // The map pans to the tapped spot so the balloon is in view.
                            mapPositions.get(0).animateTo(tapLatLong);
                            layerManagers.get(0).getLayers().add(instructionMarker);
                            return true;
                        }
                        // Taps outside the cursor icon get the default Marker handling.
                        return super.onTap(tapLatLong, layerXY, tapXY);
                    }
                };
                instructionMarkers.add(marker);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return instructionMarkers;
    }
    /**
     * Marker centered on the point (no offset); used for the wait icon while routing.
     */
    private Marker createCenterMarker(LatLong latLong, int resourceId)
    {
        Bitmap bitmap=AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(resourceId));
        return new Marker(latLong, bitmap, 0, 0);
    }
    /**
     * Builds the share message: labels with latitude and longitude to six decimals, an
     * OpenStreetMap link at zoom 18 centered on the position, and a "sent by" line with the app
     * name. It reads lastLocation, so it needs a fix; missing strings become "null" in the text.
     */
    private String buildShareText()
    {
        String appName=null;
        String coord=null;
        String sharedAt=null;
        String lat = null;
        String lon = null;
        try
        {
            coord = getResources().getString(ResourceLookup.stringId("GetLocation1"));
            sharedAt = getResources().getString(ResourceLookup.stringId("sendBy"));
            appName = getResources().getString(ResourceLookup.stringId("app_name"));
            lat = getResources().getString(ResourceLookup.stringId("gpsinfo_Latitude"));
            lon = getResources().getString(ResourceLookup.stringId("gpsinfo_Longitude"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }

        // Six decimals with dots, for example 48.1371234 becomes "48.137123".
        DecimalFormat gpsLatLonFormat = new DecimalFormat("#.######");

        String shareWhereString = coord+" \n\n"+lat+" ";
        shareWhereString =shareWhereString+ gpsLatLonFormat.format(lastLocation.getLatitude()).replace(",",".");
        shareWhereString =shareWhereString+"\n\n"+lon+" ";
        shareWhereString =shareWhereString+ gpsLatLonFormat.format(lastLocation.getLongitude()).replace(",",".");
        shareWhereString =shareWhereString+"\n\nhttp://www.openstreetmap.org/?mlat=";
        shareWhereString =shareWhereString+ gpsLatLonFormat.format(lastLocation.getLatitude()).replace(",",".");
        shareWhereString =shareWhereString+"&mlon=";
        shareWhereString =shareWhereString+ gpsLatLonFormat.format(lastLocation.getLongitude()).replace(",",".");
        shareWhereString =shareWhereString+"#map=18/";
        shareWhereString =shareWhereString+ gpsLatLonFormat.format(lastLocation.getLatitude()).replace(",",".");
        shareWhereString =shareWhereString+"/";
        shareWhereString =shareWhereString+ gpsLatLonFormat.format(lastLocation.getLongitude()).replace(",",".")+"\n\n ";
        shareWhereString =shareWhereString+sharedAt+" "+appName;
        return shareWhereString;
    }
    /**
     * Builds the solid route line: 8 dp stroke in a semi-opaque blue-violet (alpha 210), with one
     * LatLong per path point in order. At density 2 the stroke is 16 px wide.
     */
    private Polyline createRouteLine(PathWrapper path)
    {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setStyle(Style.STROKE);
        paint.setColor(Color.argb(210, 113, 105, 252));
        float width=density*8;
        paint.setStrokeWidth(width);
        Polyline line = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
        List<LatLong> geoPoints = line.getLatLongs();
        PointList points=path.getPoints();
        for (int i=0; i<path.getPoints().getSize(); i++)
        {
            geoPoints.add(new LatLong(points.getLatitude(i), points.getLongitude(i)));
        }
        return line;
    }
    /**
     * Builds the overlay that stamps black arrows along the route: each arrow is 8 x 6 dp, one
     * every 32 dp, rotated to follow the line. The path effect is set on the underlying Android
     * paint, which the mapsforge paint wraps.
     */
    private Polyline createDashedRouteLine(PathWrapper path)
    {
        Paint p = AndroidGraphicFactory.INSTANCE.createPaint();
        p.setColor(Color.BLACK);
        p.setStyle(Style.STROKE);
        float arrowWidth=density*8;
        float arrowHeight=density*6;
        Path arrowPath = createArrowPath(arrowWidth,arrowHeight);
        float dashSpacing=density*32;
        android.graphics.Paint mPaint = AndroidGraphicFactory.getPaint(p);
        float phase=density*0;
        PathDashPathEffect arrowEffect = new PathDashPathEffect(arrowPath,dashSpacing, phase, PathDashPathEffect.Style.ROTATE);
        mPaint.setPathEffect(arrowEffect);
        Polyline line = new Polyline(p, AndroidGraphicFactory.INSTANCE);
        List<LatLong> geoPoints=line.getLatLongs();
        PointList points=path.getPoints();
        for (int i=0; i<path.getPoints().getSize(); i++)
        {
            geoPoints.add(new LatLong(points.getLatitude(i), points.getLongitude(i)));
        }
        return line;
    }

    /**
     * Removes each layer from every layer manager and calls onDestroy on it, which releases marker
     * bitmaps. Used by onStop and at the start of loadMap.
     */
    protected void clearLayers()
    {
        for (final LayerManager lm : layerManagers)
        {
            for (final Layer l : lm.getLayers())
            {
                lm.getLayers().remove(l);
                l.onDestroy();
            }
        }
    }

    /**
     * Drops cached tiles, so the next draw renders again from the current data and theme.
     */
    protected void purgeTileCache() { tileCache.purge(); }

    /**
     * initiates sharing text-string to external app
     *
     * @param subject header of to be shared text
     * @param message text of to be shared message
     */
    public void shareText(final String subject, final String message)
    {
        // Any exception while sending, such as no matching app, is dropped silently.
        try
        {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            try
            {
                final Intent chooser = Intent.createChooser(emailIntent, getResources().getString(ResourceLookup.stringId("UniversChooser")));
                // NEW_TASK opens the chosen app in its own task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
            }
            catch (ResourceNotFoundException x)
            {
                x.printStackTrace();
            }
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Map file inside the user's map directory; callers pass the key with ".map" appended.
     */
    protected File getMapFile(String pMapKey){ return new File(getMapDirectory(), pMapKey); }

    /**
     * Reloads userData if needed and turns its stored map path into a File; mapDirectory keeps the
     * string for later use.
     */
    public final File getMapDirectory()
    {
        if (userData ==null)
        {
            userData = StorageInfo.load(this);
        }
        mapDirectory=String.valueOf(userData.mapPath);
        return new File(mapDirectory);
    }

    /**
     * The simple class name ("MainActivity") is the id of the persistent tile cache.
     */
    protected String getTileCacheId()
    {
        return getClass().getSimpleName();
    }

    /**
     * Uses the osmarender theme from the app's assets; if it cannot be loaded, the theme built
     * into mapsforge is used instead.
     */
    protected XmlRenderTheme createRenderTheme()
    {
        try
        {
            return new AssetsRenderTheme(getAssets(), "", "renderthemes/osmarender.xml", null);
        }
        catch (Exception ex)
        {
            return InternalRenderTheme.OSMARENDER;
        }
    }

    /**
     * Text scale passed to the tile cache; loadMap may still change the render layer's own text
     * scale from preferences.
     */
    protected float getTextScale() { return 1.0F; }

    /**
     * Shows the about screen: version name (or "?"), app icon, and buttons to close, rate, email
     * support and view the privacy policy. When offline, the three buttons that need a network are
     * disabled.
     */
    protected void showAboutDialog() throws ResourceNotFoundException
    {
        this.aboutDialog = new Dialog(this, android.R.style.Theme_Translucent);
        this.aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.aboutDialog.setCancelable(true);
        try
        {
            this.aboutDialog.setContentView(ResourceLookup.layoutId("about"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        String versionString="?";
        TextView version = null;
        try
        {
            version = this.aboutDialog.findViewById(ResourceLookup.viewId("appVersion_Text2"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        try
        {
            String packageName = getPackageName();
            // NameNotFoundException leaves the "?" placeholder in place.
            versionString = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex){}
        version.setText(versionString);
        ImageView icon = null;
        try
        {
            icon = this.aboutDialog.findViewById(ResourceLookup.viewId("appIcon"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        icon.setBackgroundResource(ResourceLookup.mipmapId("mapof"));
        icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        Button bt = null;
        try
        {
            bt = this.aboutDialog.findViewById(ResourceLookup.viewId("btnExit"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        bt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.this.aboutDialog.dismiss();
            }
        });
        Button rate = null;
        Button email = null;
        Button privacyPolicy = null;
        try
        {
            rate = this.aboutDialog.findViewById(ResourceLookup.viewId("btnRate"));
            email = this.aboutDialog.findViewById(ResourceLookup.viewId("btnEmail"));
            privacyPolicy = this.aboutDialog.findViewById(ResourceLookup.viewId("btnPrivacyPolicy"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        privacyPolicy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v1)
            {
                try
                {
                    try { getResources().getString(ResourceLookup.stringId("app_package_name")); } catch (ResourceNotFoundException x) { x.printStackTrace(); }

                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle("Privacy Policy");

                    WebView webView = new WebView(MainActivity.this);
                    webView.loadUrl("https://www.vendor.example/privacy_policy.html");
                    webView.setWebViewClient(new WebViewClient()
                    {
                        // Links in the policy page load inside this WebView instead of an external
                        // browser.
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            view.loadUrl(url);
                            return true;
                        }
                    });

                    builder.setView(webView);

                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) 
                        {
                            dialogInterface.dismiss();
                        }
                    });

                    builder.show();
                }
                catch (Exception ignore)
                {
                }
            }
        });
        // Only the enabled state changes; the click listeners are still attached below.
        if (!ConnectionUtil.isOnline(MainActivity.this))
        {
            rate.setEnabled(false);
            email.setEnabled(false);
            privacyPolicy.setEnabled(false);
        }
        rate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v1)
            {
                // Market scheme first, web store page as fallback, both built from the
                // app_package_name string.
                try
                {
                    String pkgName=null;
                    try { pkgName=getResources().getString(ResourceLookup.stringId("app_package_name")); } catch (ResourceNotFoundException x) { x.printStackTrace(); }

                    final Intent rate = new Intent(Intent.ACTION_VIEW);
                    rate.setData(Uri.parse("market://details?id="+pkgName));
                    startActivity(rate);
                }
                catch (final Exception e)
                {
                    String pkgName=null;
                    try { pkgName=getResources().getString(ResourceLookup.stringId("app_package_name")); } catch (ResourceNotFoundException x) { x.printStackTrace(); }

                    final Intent rate = new Intent(Intent.ACTION_VIEW);
                    rate.setData(Uri.parse("https://play.google.com/store/apps/details?id="+pkgName));
                    startActivity(rate);
                }
            }
        });
        email.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v1)
            {
                String addr = null;
                String appName = null;
                try
                {
                    addr = getResources().getString(ResourceLookup.stringId("app_support"));
                    appName = getResources().getString(ResourceLookup.stringId("app_name"));
                }
                catch (ResourceNotFoundException x)
                {
                    x.printStackTrace();
                }
                // Email to the support address from resources, with the app name as subject,
                // through a chooser.
                final Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", addr, null));
                email.putExtra(Intent.EXTRA_SUBJECT, appName);
                MainActivity.this.startActivity(Intent.createChooser(email, "Complete action using"));
            }
        });
        this.aboutDialog.show();
    }

    /**
     * Lists the current map's favorites with a filter box. A tap centers the map on one at zoom
     * 19, a long press asks to delete it. With no favorites a short notice is shown instead. Any
     * exception ends the method without a dialog.
     */
    protected void showFavoritesDialog()
    {
        try
        {
            favoriteList =userData.getFavorites(MainActivity.this, currentMap.mapKey);
            if (favoriteList!=null&&favoriteList.size()!=0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                try
                {
                    final EditText poiText = new EditText(MainActivity.this);
                    int customListViewStyle;
                    try { customListViewStyle=ResourceLookup.attrId("customListViewStyle"); } catch (ResourceNotFoundException x) { x.printStackTrace(); customListViewStyle=0; }
                    final ListView finalPoiListView = new ListView(MainActivity.this, null, customListViewStyle);
                    try
                    {
                        poiText.setHint(getResources().getString(ResourceLookup.stringId("mp_searchfavorites")));
                        poiText.setCompoundDrawablesWithIntrinsicBounds(ResourceLookup.drawableId("discoverseed_larg1"), 0, 0, 0);
                    }
                    catch (ResourceNotFoundException x)
                    {
                        x.printStackTrace();
                    }
                    // favoritesShown is rebuilt from favoriteList, so filtering clears and refills
                    // the copy only.
                    if (favoritesShown!=null)
                    {
                        favoritesShown.clear();
                        favoritesShown.trimToSize();
                        favoritesShown = null;
                    }
                    favoritesShown=new ArrayList();
                    for (int i=0; i<favoriteList.size(); i++) favoritesShown.add((Favorite)favoriteList.get(i));
                    LinearLayout linearLayout = new LinearLayout(MainActivity.this);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.addView(poiText);
                    linearLayout.addView(finalPoiListView);
                    builder.setView(linearLayout);
                    finalPoiListView.setAdapter(new FavoriteListAdapter(MainActivity.this, favoritesShown));
                    finalPoiListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                    {
                        @Override
                        public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long resId)
                        {
                            String warning=null, message=null, yes=null, no=null;
                            try
                            {
                                warning=getResources().getString(ResourceLookup.stringId("warning"));
                                message=getResources().getString(ResourceLookup.stringId("mp_suredeletefavorites"));
                                yes=getResources().getString(ResourceLookup.stringId("dialog_yes"));
                                no=getResources().getString(ResourceLookup.stringId("dialog_no"));
                            }
                            catch (ResourceNotFoundException x)
                            {
                                x.printStackTrace();
                            }
                                new AlertDialog.Builder(MainActivity.this)
                                .setIcon(MainActivity.this.getResources().getIdentifier("smartmaps", "drawable", getPackageName()))
                                .setTitle(warning)
                                .setMessage(message)
                                .setPositiveButton(yes, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // position indexes the list as currently filtered, so the
                                        // confirmed delete hits the row the user pressed.
                                        Favorite favorite = (Favorite)favoritesShown.get(position);
                                            for (LayerManager lm : layerManagers)
                                            {
                                                for (final Layer l : lm.getLayers())
                                                {
                                                    if (l instanceof Marker)
                                                    {
                                                        // Every marker at the favorite's exact coordinates
                                                        // is removed from the layer lists.
                                                        if (l.getPosition().latitude==favorite.getLatitude()&&l.getPosition().longitude==favorite.getLongitude()) lm.getLayers().remove(l);
                                                    }
                                                }
                                            }
                                            userData.removeFavorite(MainActivity.this, favorite, currentMap.mapKey);
                                            if (favoritesShown!=null)
                                            {
                                                favoritesShown.clear();
                                                favoritesShown.trimToSize();
                                                favoritesShown=null;
                                            }
                                            // After deleting, the list is reloaded from storage
                                            // and shown unfiltered, whatever is still typed in the
                                            // box.
                                            favoritesShown=new ArrayList();
                                            List favoriteList =userData.getFavorites(MainActivity.this, currentMap.mapKey);
                                            MainActivity.this.favoriteList =favoriteList;
                                            for (int i=0; i<favoriteList.size(); i++) favoritesShown.add((Favorite)favoriteList.get(i));
                                            finalPoiListView.setAdapter(new FavoriteListAdapter(MainActivity.this, favoritesShown));
                                    }
                                })
                                .setNegativeButton(no, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                    }
                                })
                                .show();
                            return true;
                        }
                    });
                    finalPoiListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
                        {
                            // favoritesDialog is set from builder.show() at the end of this
                            // method, before any click can happen.
                            favoritesDialog.dismiss();
                            Favorite favorite = (Favorite)favoritesShown.get(position);
                            MapPosition mapPosition = new MapPosition(new LatLong(favorite.getLatitude(), favorite.getLongitude()), (byte) 19);
                            mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
                            if (gpsLayer != null)
                            {
                                // Switches off the overlay's recenter-once flag so the jump to the
                                // favorite stays in view.
                                gpsLayer.setRecenterOnce(false);
                            }
                        }
                    });
                    TextWatcher textWatcher = new TextWatcher()
                    {
                        @Override
                        public void afterTextChanged(Editable s)
                        {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {
                            // Case-insensitive substring match on the trimmed, lowercased text;
                            // both branches run the same test. For example "caf" matches "Café
                            // Central". Names shorter than the untrimmed typed length are skipped,
                            // and empty input shows every favorite.
                            poiText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            searchLength = poiText.getText().length();
                            favoritesShown.clear();
                            String toSearch = "";
                            toSearch = poiText.getText().toString().trim();
                            toSearch = toSearch.toLowerCase();
                            for (int i = 0; i < favoriteList.size(); i++)
                            {
                                Favorite line = (Favorite) favoriteList.get(i);
                                if (searchLength <= line.getName().length())
                                {
                                    if (poiText.getText().toString().length() >= 2)
                                    {
                                        if (line.getName().toLowerCase().contains(toSearch)) favoritesShown.add(favoriteList.get(i));
                                    }
                                    else
                                    {
                                        if (line.getName().toLowerCase().contains(toSearch)) favoritesShown.add(favoriteList.get(i));
                                    }
                                }
                            }
                            finalPoiListView.setAdapter(new FavoriteListAdapter(MainActivity.this, favoritesShown));
                        }
                    };
                    poiText.addTextChangedListener(textWatcher);
                    String okString = null;
                    try
                    {
                        okString=getResources().getString(ResourceLookup.stringId("ok"));
                    }
                    catch (ResourceNotFoundException x)
                    {
                        x.printStackTrace();
                    }
                    builder.setPositiveButton(okString, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                }
                catch (Exception ex)
                {
                }
                // Builder failures are swallowed above, so the dialog is shown with whatever was
                // set.
                favoritesDialog = builder.show();
            }
            else
            {
                String title=null, message=null, yes=null;
                try
                {
                    title=getResources().getString(ResourceLookup.stringId("mp_favorites"));
                    message=getResources().getString(ResourceLookup.stringId("mp_nofavorites"));
                    yes=getResources().getString(ResourceLookup.stringId("dialog_yes"));
                }
                catch (ResourceNotFoundException x)
                {
                    x.printStackTrace();
                }
                new AlertDialog.Builder(this)
                        .setIcon(getResources().getIdentifier("smartmaps", "drawable", getPackageName()))
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {}
                        })
                        .show();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Builds the GPS info dialog on first use, turns tracking on in the overlay if it exists, then
     * shows the dialog.
     */
    protected void showGpsInfoDialog()
    {
        if (gpsDialog == null) createGpsInfoDialog();
        if (gpsLayer != null) gpsLayer.setTracking(true);
        gpsDialog.show();
    }

    /**
     * Lists every stored history bookmark (not limited to the current map) with a filter box. A
     * tap centers the map on it at zoom 19, a long press asks to delete it. Both the list and the
     * empty notice hide the banner and mark history as open until dismissed.
     */
    protected void showHistoryDialog()
    {
        try
        {
            historyList =userData.getHistory(this);
            if (historyList!=null&&historyList.size()!=0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                historyDialogShown=Boolean.TRUE;
                builder.setOnDismissListener(dialog -> { onHistoryDialogDismissed(dialog); });
                try
                {
                    final EditText poiText = new EditText(this);
                    int customListViewStyle;
                    try { customListViewStyle=ResourceLookup.attrId("customListViewStyle"); } catch (ResourceNotFoundException x) { x.printStackTrace(); customListViewStyle=0; }
                    final ListView finalPoiListView = new ListView(this, null, customListViewStyle);
                    try
                    {
                        poiText.setHint(getResources().getString(ResourceLookup.stringId("search_history_title")));
                        poiText.setCompoundDrawablesWithIntrinsicBounds(ResourceLookup.drawableId("discoverseed_larg1"), 0, 0, 0);
                    }
                    catch (ResourceNotFoundException x)
                    {
                        x.printStackTrace();
                    }
                    if (historyShown!=null)
                    {
                        historyShown.clear();
                        historyShown.trimToSize();
                        historyShown =null;
                    }
                    historyShown=new ArrayList();
                    for (int i=0; i<historyList.size(); i++) historyShown.add((Bookmark)historyList.get(i));
                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.addView(poiText);
                    linearLayout.addView(finalPoiListView);
                    builder.setView(linearLayout);
                    finalPoiListView.setAdapter(new HistoryListAdapter(this, historyShown));
                    finalPoiListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                    {
                        @Override
                        public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long resId)
                        {
                            String warning=null, message=null, yes=null, no=null;
                            try
                            {
                                warning=getResources().getString(ResourceLookup.stringId("warning"));
                                // The delete question reuses the favorites' confirmation string.
                                message=getResources().getString(ResourceLookup.stringId("mp_suredeletefavorites"));
                                yes=getResources().getString(ResourceLookup.stringId("dialog_yes"));
                                no=getResources().getString(ResourceLookup.stringId("dialog_no"));
                            }
                            catch (ResourceNotFoundException x)
                            {
                                x.printStackTrace();
                            }
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(MainActivity.this.getResources().getIdentifier("smartmaps", "drawable", getPackageName()))
                                    .setTitle(warning)
                                    .setMessage(message)
                                    .setPositiveButton(yes, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            // position refers to the filtered list the user sees.
                                            Bookmark bookmark = (Bookmark)historyShown.get(position);
                                            userData.removeHistory(MainActivity.this, bookmark);
                                            if (historyShown!=null)
                                            {
                                                historyShown.clear();
                                                historyShown.trimToSize();
                                                historyShown =null;
                                            }
                                            // The list is reloaded from storage and shown
                                            // unfiltered after a delete.
                                            historyShown=new ArrayList();
                                            List historyList =userData.getHistory(MainActivity.this);
                                            MainActivity.this.historyList =historyList;
                                            for (int i=0; i<historyList.size(); i++) historyShown.add((Bookmark)historyList.get(i));
                                            finalPoiListView.setAdapter(new HistoryListAdapter(MainActivity.this, historyShown));
                                        }
                                    })
                                    .setNegativeButton(no, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                        }
                                    })
                                    .show();
                            return true;
                        }
                    });
                    finalPoiListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
                        {
                            historyDialog.dismiss();
                            Bookmark bookmark = (Bookmark) historyShown.get(position);
                            MapPosition mapPosition = new MapPosition(new LatLong(bookmark.getLatitude(), bookmark.getLongitude()), (byte) 19);
                            mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
                        }
                    });
                    TextWatcher textWatcher = new TextWatcher()
                    {
                        @Override
                        public void afterTextChanged(Editable s)
                        {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {
                            // Same case-insensitive filtering as the favorites dialog, run over
                            // historyList.
                            poiText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            searchLength = poiText.getText().length();
                            historyShown.clear();
                            String toSearch = "";
                            toSearch = poiText.getText().toString().trim();
                            toSearch = toSearch.toLowerCase();
                            for (int i = 0; i < historyList.size(); i++)
                            {
                                Bookmark line = (Bookmark) historyList.get(i);
                                if (searchLength <= line.getName().length())
                                {
                                    if (poiText.getText().toString().length() >= 2)
                                    {
                                        if (line.getName().toLowerCase().contains(toSearch)) historyShown.add(historyList.get(i));
                                    }
                                    else
                                    {
                                        if (line.getName().toLowerCase().contains(toSearch)) historyShown.add(historyList.get(i));
                                    }
                                }
                            }
                            finalPoiListView.setAdapter(new HistoryListAdapter(MainActivity.this, historyShown));
                        }
                    };
                    poiText.addTextChangedListener(textWatcher);
                    String cancelString=null;
                    try
                    {
                        cancelString=getResources().getString(ResourceLookup.stringId("cancel"));
                    }
                    catch (ResourceNotFoundException x)
                    {
                        x.printStackTrace();
                    }
                    builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                }
                catch (Exception ex)
                {
                }
                // historyDialog must be set before any item click arrives, since the click handler
                // dismisses it.
                historyDialog = builder.show();
            }
            else
            {
                String title=null, message=null, yes=null;
                try
                {
                    title=getResources().getString(ResourceLookup.stringId("history"));
                    message=getResources().getString(ResourceLookup.stringId("search_not_found"));
                    yes=getResources().getString(ResourceLookup.stringId("dialog_yes"));
                }
                catch (ResourceNotFoundException x)
                {
                    x.printStackTrace();
                }
                // The empty notice still flags history as open, so onSearchDialogDismissed keeps
                // the banner hidden until this notice closes.
                historyDialogShown=Boolean.TRUE;
                if (adView!=null) adView.setVisibility(View.INVISIBLE);
                new AlertDialog.Builder(this)
                        .setIcon(getResources().getIdentifier("smartmaps", "drawable", getPackageName()))
                        .setTitle(title)
                        .setMessage(message)
                        .setOnDismissListener(dialog -> { onHistoryEmptyDismissed(dialog); })
                        .setPositiveButton(yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {}
                        })
                        .show();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Request code 1; onActivityResult restarts the activity when the settings screen returns
     * result code 1.
     */
    protected void openSettings()
    {
        startActivityForResult(new Intent(this, QuickPrefsActivity.class), 1);
    }

    /**
     * Queries the store for the sku and starts the purchase screen with the first details
     * returned. The outcome arrives in the PurchasesUpdatedListener set up in initBilling.
     * Exceptions thrown while starting the query are swallowed.
     */
    public void launchPurchase(final String sku)
    {
        try
        {
            List skuList = new ArrayList();
            skuList.add(sku);
            SkuDetailsParams.Builder params=SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("inapp");
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
            {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList)
                {
                    BillingFlowParams flowParams=BillingFlowParams.newBuilder()
                            .setSkuDetails((SkuDetails)skuDetailsList.get(0))
                            .build();
                    billingClient.launchBillingFlow(MainActivity.this, flowParams)
                    .getResponseCode();

                }
            });
        }
        catch (final Exception ex)
        {
        }
    }
       
    /**
     * Starts loading the routing graph in the background, but only once: when no engine is loaded
     * yet and a "graph" folder exists in the map directory. When loading finishes and the task was
     * not cancelled, onRoutingGraphReady unlocks the route menu.
     */
    void loadRoutingGraph()
    {
        try
        {
            if (graphHopper == null && new File(getMapDirectory() + "/graph").exists())
            {
                new GraphLoadTask()
                {
                    @Override
                    protected Object doInBackground(Object[] params)
                    {
                        return loadGraph((Void[]) params);
                    }

                    protected void onGraphLoaded(Path result)
                    {
                        if (!isCancelled()) onRoutingGraphReady();
                    }

                    protected Path loadGraph(Void... params)
                    {
                        // Contraction hierarchies are switched off, which lets calculateRoute
                        // choose the plain bidirectional Dijkstra algorithm per request.
                        GraphHopper gh = new GraphHopper().forMobile();
                        gh.setCHEnabled(false);
                        gh.load(getMapDirectory() + "/graph");
                        Log.i("MainActivity", "found graph " + gh.getGraphHopperStorage().toString() + ", nodes:" + gh.getGraphHopperStorage().getNodes());
                        // The engine is stored from the worker thread; routingGraphReady only
                        // becomes true afterwards, on the UI thread.
                        MainActivity.this.graphHopper = gh;
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) 
                    {
                        // The result is always null here, since loadGraph returns null.
                        onGraphLoaded((Path) result);
                    }
                }.execute(new Void[0]);
            }
        }
        catch (AssertionError ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Opens the add-favorite dialog for a point, prefilling the name with the first POI found
     * within about 10 m. Saving stores the favorite under the current map with the chosen color
     * and adds its marker.
     */
    public void showAddFavoriteDialog(final LatLong latLong)
    {
        final double lat = latLong.latitude;
        final double lon = latLong.longitude;

        // search box of about 10 m around the tapped point
        double dlon = Math.asin(10.0 / (Math.cos(lat * Math.PI / 180.0) * PoiRepository.EARTH_RADIUS)) * 180.0 / Math.PI;
        // Same box formula as searchPois with a 10 m half-width; longitude is widened by
        // 1/cos(latitude).
        double dlat = Math.asin(10.0 / PoiRepository.EARTH_RADIUS) * 180.0 / Math.PI;
        final double latMax = lat + dlat;
        final double latMin = lat - dlat;
        final double lonMax = lon + dlon;
        final double lonMin = lon - dlon;

        final String mapKey= currentMap.mapKey;
        final String language=getResources().getConfiguration().locale.getLanguage();
        final ArrayList poiList=PoiRepository.searchNearby(getMapDirectory(), latLong.latitude, latLong.longitude, mapKey, language, latMax, latMin, lonMax, lonMin);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        final EditText editFavorite = new EditText(MainActivity.this);
        try
        {
            editFavorite.setHint(getResources().getString(ResourceLookup.stringId("mp_addcomment")));
        }
        catch (ResourceNotFoundException|Resources.NotFoundException x)
        {
            x.printStackTrace();
        }
        if (poiList.size()>0)
        {
            // The first search result is taken as the nearest, without extra sorting here.
            PoiItem nearest= (PoiItem)poiList.get(0);
            editFavorite.setText(nearest.name);
        }
        LinearLayout layout = new LinearLayout(MainActivity.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final ImageView colorPickerButton=createColorPicker();
        LinearLayout layoutColor = new LinearLayout(MainActivity.this);
        layoutColor.setOrientation(LinearLayout.HORIZONTAL);
        final EditText editColor=new EditText(MainActivity.this);
        try
        {
            editColor.setText(getResources().getString(ResourceLookup.stringId("fv_color"))+"  ");
        }
        catch (ResourceNotFoundException|Resources.NotFoundException x)
        {
            x.printStackTrace();
        }
        editColor.setFocusable(false);
        layoutColor.addView(editColor);
        layoutColor.addView(colorPickerButton);
        layout.addView(layoutColor);
        layout.addView(editFavorite);
        builder.setView(layout);
        builder.setIcon(getResources().getIdentifier("smartmaps","drawable", getPackageName()));
        try
        {
            builder.setTitle(getResources().getString(ResourceLookup.stringId("mp_favorites")));
        }
        catch (ResourceNotFoundException|Resources.NotFoundException x)
        {
            x.printStackTrace();
        }
        try
        {
            builder.setMessage(getResources().getString(ResourceLookup.stringId("mp_addfavoritestext")));
        }
        catch (ResourceNotFoundException|Resources.NotFoundException x)
        {
            x.printStackTrace();
        }
        try
        {
            builder.setPositiveButton(getResources().getString(ResourceLookup.stringId("mp_addfavorites")), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Favorite mpFavorite=new Favorite();
                    mpFavorite.setMapKey(currentMap.mapKey);
                    String name;
                    if (editFavorite.getText().toString().trim().length()>0)
                    {
                        name=editFavorite.getText().toString().trim();
                    }
                    else
                    {
                        DecimalFormat form=new DecimalFormat("#.000");
                        String latViewString=form.format(latLong.latitude);
                        latViewString=latViewString.replace(",",".");
                        String lonViewString=form.format(latLong.longitude);
                        lonViewString=lonViewString.replace(",",".");

                        name=latViewString+", "+lonViewString;
                    }

                    mpFavorite.setName(name);
                    mpFavorite.setLatitude(latLong.latitude);
                    mpFavorite.setLongitude(latLong.longitude);
                    mpFavorite.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    // Here the tag is cast straight to Integer; createColorPicker and each swatch
                    // store Integer tags.
                    mpFavorite.setColor((Integer)colorPickerButton.getTag());
                    userData.addFavorite(MainActivity.this, mpFavorite, currentMap.mapKey);
                    layerManagers.get(0).getLayers().add(createFavoriteMarker(mpFavorite.getName(), latLong, (Integer)colorPickerButton.getTag()));
                }
            });
        }
        catch (ResourceNotFoundException|Resources.NotFoundException x)
        {
            x.printStackTrace();
        }
        try
        {
            builder.setNegativeButton(getResources().getString(ResourceLookup.stringId("cancel")), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
        }
        catch (ResourceNotFoundException|Resources.NotFoundException x)
        {
            x.printStackTrace();
        }
        builder.show();
    }

    /**
     * Long press on the map. Before the routing graph is ready it goes straight to adding a
     * favorite. Afterwards a menu offers a route choice and adding a favorite. The route choice
     * runs a two-step machine: the first pick sets the start and a pin, the second sets the
     * destination, asks for a travel mode and calculates the route. Always returns true.
     */
    protected boolean onLongPressMap(final LatLong latLong, Point x, Point y)
    {
        // Any open instruction balloon is removed first.
        if (instructionMarker!=null) layerManagers.get(0).getLayers().remove(instructionMarker);
        // With a fix and both points inside the map, the current position becomes the route start,
        // so the menu offers "to here". Overlays left from an earlier route with an end marker are
        // cleared.
        if (lastLocation!=null&&renderLayer.getMapDataStore().boundingBox().contains(latLong)&&renderLayer.getMapDataStore().boundingBox().contains(new LatLong(lastLocation.getLatitude(),lastLocation.getLongitude())))
        {
            routeStart =new LatLong(lastLocation.getLatitude(),lastLocation.getLongitude());
            if (routeEndMarker!=null)
            clearRouteLayers();
        }
        // Placeholder labels, kept only if the string lookups below fail.
        String routeLabel = "1";
        String favoriteLabel = "2";

        String carLabel = "";
        String bikeLabel = "";
        String footLabel = "";
        int carIcon = -1;
        int bikeIcon = -1;
        int footIcon = -1;
        int routeIcon = -1;
        int favoriteIcon = -1;
        try
        {
            favoriteLabel = getResources().getString(ResourceLookup.stringId("add_to_bookmarks"));
            routeLabel = getResources().getString(ResourceLookup.stringId("p2p_from_here"));
            // A pending start turns the route item's label into "to here".
            if (routeStart != null)
            {
                routeLabel = getResources().getString(ResourceLookup.stringId("p2p_to_here"));
            }
            routeIcon = ResourceLookup.drawableId("btn_route");
            favoriteIcon = ResourceLookup.drawableId("btn_favorites");
            carLabel = getResources().getString(ResourceLookup.stringId("route_profile_car"));
            bikeLabel = getResources().getString(ResourceLookup.stringId("route_profile_bike"));
            footLabel = getResources().getString(ResourceLookup.stringId("route_profile_foot"));
            carIcon = ResourceLookup.drawableId("btn_car");
            bikeIcon = ResourceLookup.drawableId("btn_bike");
            footIcon = ResourceLookup.drawableId("btn_walking");
        }
        catch (ResourceNotFoundException ex)
        {
            ex.printStackTrace();
        }
        String[] longTapItems = new String[]{routeLabel, favoriteLabel};
        Integer[] longTapIcons = new Integer[]{routeIcon, favoriteIcon};
        IconArrayAdapter longTapAdapter = new IconArrayAdapter(MainActivity.this, longTapItems, longTapIcons);
        String[] longTapVehicles = new String[]{carLabel, bikeLabel, footLabel};
        Integer[] vehicleIcons = new Integer[]{carIcon, bikeIcon, footIcon};
        final ListAdapter vehicleAdapter = new IconArrayAdapter(MainActivity.this, longTapVehicles, vehicleIcons);
        AlertDialog.Builder longTapBuilder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        longTapBuilder.setAdapter(longTapAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Menu index 1 is "add favorite", index 0 is the route item, matching the order of
                // longTapItems.
                if (which == 1)
                {
                    showAddFavoriteDialog(latLong);
                }
                if (which==0)
                {
                    Layers content=mapView.getLayerManager().getLayers();
                    try
                    {
                        // Icon ids are resolved on each route pick; a failed lookup leaves the
                        // earlier value, which starts at 0.
                        endIconRes=ResourceLookup.drawableId("routing_end");
                        startIconRes=ResourceLookup.drawableId("routing_start");
                        waitIconRes=ResourceLookup.drawableId("wait");
                    }
                    catch (ResourceNotFoundException x)
                    {
                        x.printStackTrace();
                    }
                    // Second step: a start exists and no destination yet.
                    if (routeStart!=null&&routeEnd==null)
                    {
                        // Graph not loaded yet: the pending start is dropped with a notice.
                        if (!routingGraphReady)
                        {
                            Toast.makeText(MainActivity.this, "Loading graph. Preparation still in progress...", Toast.LENGTH_LONG).show();
                            clearRouteLayers();
                            routeStart = null;
                            return;
                        }
                        routeEnd=latLong;
                        if (endIconRes!=0)
                        {
                            routeEndMarker=createIconMarker(latLong, endIconRes);
                            if (routeEndMarker!=null)
                            content.add(routeEndMarker);
                        }
                        AlertDialog.Builder transportTypeBuilder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                        transportTypeBuilder.setAdapter(vehicleAdapter, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Index 2 is foot, 1 bike and anything else car, matching the car,
                                // bike, foot order of vehicleAdapter.
                                transportMode=(which==2)?TravelMode.FOOT:(which==1)?TravelMode.BIKE:TravelMode.CAR;
                                if (waitIconRes!=0)
                                {
                                    // The wait icon marks the map center while routing runs;
                                    // showRoute removes it on success.
                                    centerMarker=createCenterMarker(mapPositions.get(0).getCenter(), waitIconRes);
                                    layerManagers.get(0).getLayers().add(centerMarker);
                                }
                                // routeStart is non-null here, since this dialog opens only in the
                                // second step.
                                calculateRoute(routeStart.latitude, routeStart.longitude, routeEnd.latitude, routeEnd.longitude);
                            }
                        });
                        AlertDialog routeDialog = transportTypeBuilder.create();
                        try
                        {
                            routeDialog.setTitle(getResources().getString(ResourceLookup.stringId("route_profile_mode")));
                        }
                        catch (ResourceNotFoundException x)
                        {
                            x.printStackTrace();
                        }
                        // Cancelling the mode dialog drops both points and the overlays.
                        routeDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                routeStart = routeEnd = null;
                                clearRouteLayers();
                            }
                        });
                        routeDialog.show();
                    }
                    else
                    {
                        // First step (or restart): the pressed point becomes the new start, any
                        // older route overlays are removed and the start pin is placed.
                        routeStart = latLong;
                        routeEnd = null;
                        clearRouteLayers();
                        if (startIconRes!=0)
                        {
                            routeStartMarker=createIconMarker(routeStart, startIconRes);
                            if (routeStartMarker!=null)
                            content.add(routeStartMarker);
                        }
                    }
                }
            }
        });
        // The menu is only offered once routing works; before that the favorite dialog opens
        // directly.
        if (!routingGraphReady)
        {
            showAddFavoriteDialog(latLong);
        }
        else
            longTapBuilder.create().show();
        return true;
    }
    /**
     * Handles taps on the map only while measuring. The first tap drops a pin. Each later tap adds
     * the distance from the previous point, redraws the polyline through all points and moves the
     * total balloon to the newest point. Example: taps 300 m and then 400 m apart give 700 m,
     * shown as "0.7 km", or "0.435 mi" when the unit preference is not km.
     */
    public void onTapMap(LatLong latLong)
    {
        try
        {
            if (measuring)
            {
                if (routeTouchPoints==null) routeTouchPoints=new ArrayList<LatLong>();
                routeTouchPoints.add(latLong);

                if (routeTouchPoints.size()>1)
                {
                    // The previous line and total balloon are replaced, not kept.
                    if (measureLine!=null) layerManagers.get(0).getLayers().remove(measureLine);
                    if (measureMarker!=null) layerManagers.get(0).getLayers().remove(measureMarker);
                    // Only the newest segment is added to the running total.
                    measureDistance+=PoiRepository.distanceMeters(routeTouchPoints.get(routeTouchPoints.size()-2).latitude, routeTouchPoints.get(routeTouchPoints.size()-2).longitude, latLong.latitude, latLong.longitude);
                    int width = 4;
                    int red = 0;
                    int green = 0;
                    int blue = 255;
                    int alpha = 255;
                    // Opaque blue line, 4 units wide.
                    Paint linePaint = BalloonUtil.createPaint(AndroidGraphicFactory.INSTANCE.createColor(alpha, red, green, blue), width, Style.STROKE);
                    measureLine = new Polyline(linePaint, AndroidGraphicFactory.INSTANCE);
                    List<LatLong> geoPoints = measureLine.getLatLongs();
                    for (int i=0; i<routeTouchPoints.size(); i++) geoPoints.add(routeTouchPoints.get(i));
                    layerManagers.get(0).getLayers().add(measureLine);
                    TextView tv = new TextView(MainActivity.this);
                    BalloonUtil.setBackground(tv, getResources().getDrawable(ResourceLookup.drawableId("balloon_overlay_unfocused")));
                    tv.setGravity(Gravity.CENTER);
                    tv.setMaxEms(20);
                    tv.setTextSize(15);
                    tv.setTextColor(Color.BLACK);
                    DecimalFormat formatDecimal=new DecimalFormat("#.###");
                    SharedPreferences prefsShared = PreferenceManager.getDefaultSharedPreferences(this);
                    // The unit string from preferences is also the label printed after the number.
                    String unit=prefsShared.getString("measure_unit", "km");
                    // meters to kilometers or miles
                    double unitCoeff=(unit.equals("km"))?0.001:0.00062137;
                    String resultString=formatDecimal.format(measureDistance*unitCoeff)+" "+unit;
                    tv.setText(resultString);
                    balloonBitmap = BalloonUtil.viewToBitmap(MainActivity.this, tv);
                    balloonBitmap.incrementRefCount();
                    // The total balloon has no tap handling of its own.
                    measureMarker=new Marker(latLong, balloonBitmap, 0, -balloonBitmap.getHeight() / 2)
                    {
                    };
                    layerManagers.get(0).getLayers().add(measureMarker);
                }
                else
                {
                    TextView tv = new TextView(MainActivity.this);
                    // The first point only gets a pin; the distance stays 0 until a second tap.
                    BalloonUtil.setBackground(tv, getResources().getDrawable(ResourceLookup.drawableId("bluepin")));
                    balloonBitmap = BalloonUtil.viewToBitmap(MainActivity.this, tv);
                    measureStartMarker=new Marker(latLong, balloonBitmap, 0, -balloonBitmap.getHeight() / 2);
                    layerManagers.get(0).getLayers().add(measureStartMarker);
                }
            }
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
    }
    /**
     * Updates the zoom buttons on the UI thread; position changes can be reported from other
     * threads, so those calls are posted to the map view.
     */
    public void onZoomChanged(final int zoomLevel)
    {
        if (AndroidUtil.currentThreadIsUiThread()) updateZoomButtons(zoomLevel);
        else mapView.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateZoomButtons(zoomLevel);
            }
        });
    }
    /**
     * Restarts the screen by finishing it and starting it again with the same intent.
     */
    public void restartActivity()
    {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    /**
     * Routes between two points in the background: doRouting asks GraphHopper on a worker thread,
     * and showRoute runs on the UI thread to draw the result or report failure. Needs graphHopper
     * to be loaded and transportMode set beforehand.
     */
    public void calculateRoute(final double fromLat, final double fromLong, final double toLat, final double toLong)
    {
        try
        {
            Log.i("MainActivity", "calculating path ...");
            new AsyncTask() {

                protected PathWrapper doRouting(Void... v)
                {
                    // Bidirectional Dijkstra with turn instructions in the language of the current
                    // locale, for the selected vehicle profile.
                    GHRequest req = new GHRequest(fromLat, fromLong, toLat, toLong).setAlgorithm("dijkstrabi");
                    req.getHints().put("instructions", "true");
                    req.setLocale(new Locale(getResources().getConfiguration().locale.getLanguage()));
                    req.setVehicle(transportMode.vehicle);
                    GHResponse resp = graphHopper.route(req);
                    // Any routing error yields null, which sends showRoute to its failure branch.
                    if (resp.hasErrors())
                    {
                        return null;
                    }
                    return resp.getBest();
                }

                protected void showRoute(final PathWrapper pathWrapper)
                {
                    if (pathWrapper!=null)
                    {
                        // A best path that itself reports errors is ignored with no notice.
                        if (pathWrapper.hasErrors()) return;
                        // The line is added before the arrow overlay, so the arrows are drawn on
                        // top of it.
                        routeLine=createRouteLine(pathWrapper);
                        mapView.getLayerManager().getLayers().add(routeLine);
                        routeShadowLine=createDashedRouteLine(pathWrapper);
                        mapView.getLayerManager().getLayers().add(routeShadowLine);

                        routeMarkers=createInstructionMarkers(pathWrapper);
                        if (routeMarkers.size()>0)
                        {
                            for (int i=0; i<routeMarkers.size(); i++)
                            layerManagers.get(0).getLayers().add((Layer)routeMarkers.get(i));
                        }
                        // The path is kept so restoreRouteLayers can rebuild the markers after a
                        // reload.
                        routePath=pathWrapper;
                        if (centerMarker!=null) layerManagers.get(0).getLayers().remove(centerMarker);
                        // The route state is reset, so the next long press starts a new route.
                        routeStart=null;
                        routeEnd=null;
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        View checkboxView=null;
                        // The disclaimer appears after each route until the user ticks "skip"; the
                        // preference defaults to true.
                        if (prefs.getBoolean("dont_warning_routingmessage", true))
                        {
                            AlertDialog.Builder disclaimer = new AlertDialog.Builder(MainActivity.this);
                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            try
                            {
                                checkboxView = inflater.inflate(ResourceLookup.layoutId("checkbox"), null);
                                if (checkboxView != null)
                                {
                                    skipCheckBox = checkboxView.findViewById(ResourceLookup.viewId("skip"));
                                    disclaimer.setView(checkboxView);
                                    disclaimer.setMessage(getResources().getString(ResourceLookup.stringId("dialog_routing_disclaimer_precision")) + "\n" + getResources().getString(ResourceLookup.stringId("dialog_routing_disclaimer_recommendations")));
                                    disclaimer.setTitle(getResources().getString(ResourceLookup.stringId("dialog_routing_disclaimer_title")));
                                }
                            }
                            catch (ResourceNotFoundException x)
                            {
                                x.printStackTrace();
                            }
                            disclaimer.setPositiveButton("Ok",  new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        if (skipCheckBox != null && skipCheckBox.isChecked())
                                        {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("dont_warning_routingmessage", false);
                                            // commit writes synchronously, so the choice is stored
                                            // before the dialog closes.
                                            editor.commit();
                                        }
                                    }
                            });
                            disclaimer.create();
                            disclaimer.show();
                        }
                        try
                        {
                            DecimalFormat formatDecimal=new DecimalFormat("#.###");
                            // Route length in kilometres with up to three decimals, for example
                            // 12345.6 m becomes "12.346".
                            String resultString=getResources().getString(ResourceLookup.stringId("route_general_information"))+" "+formatDecimal.format(pathWrapper.getDistance()/1000.0)+" "+getResources().getString(ResourceLookup.stringId("kilometer_value"));
                            Toast.makeText(MainActivity.this, resultString, Toast.LENGTH_LONG).show();
                        }
                        catch (ResourceNotFoundException x)
                        {
                            x.printStackTrace();
                        }
                    }
                    else
                    {
                        // On failure both points and all route overlays are cleared before the
                        // error notice.
                        routeStart=null;
                        routeEnd=null;
                        clearRouteLayers();
                        try
                        {
                            Toast.makeText(MainActivity.this, ResourceLookup.stringId("dialog_routing_cant_build_route"), Toast.LENGTH_LONG).show();
                        }
                        catch (ResourceNotFoundException x)
                        {
                            x.printStackTrace();
                        }
                    }
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return doRouting((Void[])params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    showRoute((PathWrapper)result);
                }
            }.execute(new Void[0]);
        }
        catch (AssertionError ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Connection changes from the location overlay need no action here.
     */
    @Override
    public void onConnectionChanged(final boolean enabled) { }
    /**
     * GPS state changes need no action here.
     */
    @Override
    public void onGpsStateChanged()
    {
    }

    /**
     * collects the layer manager of each map view
     */
    protected void collectLayerManagers()
    {
        // Must run after setupMapView has filled mapViews.
        for (final MapView m : mapViews) layerManagers.add(m.getLayerManager());
    }

    /**
     * Rebuilds the whole map from scratch, called on each onStart. It clears old layers and cached
     * tiles, opens the first listed map, adds the render layer, favorite and route overlays,
     * starts the location overlay if permitted, picks the start position, applies display
     * preferences, restores a saved position for the same map and starts loading the routing
     * graph. Any exception, including having no maps at all, ends here with a toast showing its
     * message.
     */
    protected void loadMap()
    {
        try
        {
            if (userData==null) userData = StorageInfo.load(MainActivity.this);
            ArrayList availMaps = PoiRepository.listMaps(getMapDirectory(), TownMapApplication.getAppPackage());
            mapFileCount = availMaps.size();
            currentMap = null;
            renderLayer = null;
            // Old layers are destroyed before any new ones are added, and the tile cache is purged
            // so tiles from a previous run are not reused.
            clearLayers();
            purgeTileCache();
            Drawable dr;
            try { dr = getResources().getDrawable(ResourceLookup.drawableId("follow_cursor")); } catch (ResourceNotFoundException x) { x.printStackTrace(); dr = null; }
            Bitmap bitmap= AndroidGraphicFactory.convertToBitmap(dr);
            try
            {
                ImageButton mapSearch = findViewById(ResourceLookup.viewId("imageSearch"));

                mapSearch.setVisibility(View.VISIBLE);
            }
            catch(ResourceNotFoundException x)
            {
                x.printStackTrace();
            }
            dataStore=new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
            // The map file name is the map key plus ".map" inside the map directory.
            mapFile=new MapFile(getMapFile(((PoiItem) availMaps.get(0)).mapKey+".map"));
            // Neither the start zoom nor the start position stored in the file is applied; the
            // view position is chosen below.
            dataStore.addMapDataStore(mapFile, false, false);
            currentMap =(PoiItem) availMaps.get(0);
            // The render layer is added first, so favorites, route and location layers added after
            // it draw above it and see taps first.
            renderLayer=createRenderLayer(tileCache, mapPositions.get(0), dataStore, createRenderTheme(), false, true);
            layerManagers.get(0).getLayers().add(renderLayer);
            final MapFileInfo info=mapFile.getMapFileInfo();
            showFavoriteMarkers();
            restoreRouteLayers();
            if (LocationPermissions.hasPermission(this))
            {
                // The location overlay is created only with permission; without it the view still
                // opens at the map's initial position.
                gpsLayer =new LocationOverlay(this, mapPositions.get(0), bitmap,mapFile);
                gpsLayer.setMinDistance(0.0F);
                gpsLayer.setMinTime(0L);
                gpsEnabled = gpsLayer.isGpsEnabled();
                networkEnabled = gpsLayer.isNetworkEnabled();
                Location l;
                // A last network fix is preferred; the last GPS fix is used only when no network
                // fix was found.
                if (gpsLayer.isNetworkEnabled())
                {
                    l=gpsLayer.getLastNetworkLocation();
                    if (l!=null)
                    {
                        lastLatitude=l.getLatitude();
                        lastLongitude=l.getLongitude();
                    }
                }
                else
                {
                    l=null;
                }
                if (gpsLayer.isGpsEnabled())
                {
                    if (l==null)
                    {
                        Location gpsLocation=gpsLayer.getLastGpsLocation();
                        if (gpsLocation!=null)
                        {
                            lastLatitude=gpsLocation.getLatitude();
                            lastLongitude=gpsLocation.getLongitude();
                        }
                    }
                    else
                    {
                        lastLatitude=l.getLatitude();
                        lastLongitude=l.getLongitude();
                    }
                }
                layerManagers.get(0).getLayers().add(gpsLayer);
                gpsLayer.startLocating(true);
            }
            // Latitude 0 counts as "no position known".
            if (lastLatitude!=0)
            {
                LatLong currLL=new LatLong(lastLatitude, lastLongitude);
                if (info.boundingBox.contains(currLL))
                {
                    // current position lies inside the map
                    if (savedPosition==null)
                        mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(lastLatitude,lastLongitude),(byte)18));
                }
                else
                {
                    // Outside the map without a saved view: the user is offered choices and the
                    // view moves to the map's initial position.
                    if (savedPosition==null)
                    {
                        showOutsideLocationDialog(info);
                        moveToInitialPosition(info);
                    }
                }
            }
            else
            {
                if (savedPosition==null)
                moveToInitialPosition(info);
            }
            updateInfoButton();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Hides the scale bar that setupMapView switched on.
            mapView.getMapScaleBar().setVisible(false);
            if (!prefs.getBoolean("is_showzoombuttons", true))
            {
                zoomInButton.setVisibility(View.INVISIBLE);
                zoomOutButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                zoomInButton.setVisibility(View.VISIBLE);
                zoomOutButton.setVisibility(View.VISIBLE);
            }

            // Minimum zoom 6 matches the lower limit in updateZoomButtons.
            mapView.setZoomLevelMin((byte) 6);

            boolean keepScreenOn=prefs.getBoolean("is_keepscreenon", true);
            if (keepScreenOn) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Filter filter = null;
            // Night mode inverts the rendered colors.
            if (prefs.getBoolean("is_NightMode", false)) filter = Filter.INVERT;
            else filter = Filter.NONE;
            mapView.getModel().displayModel.setFilter(filter);
            if (gpsLayer!=null && prefs.getBoolean("is_center_position", false))
            {
                gpsLayer.setRecenterOnce(true);
            }
            // The preference holds the scale as text such as "1.0"; the render layer is only
            // touched when it differs from the default factor.
            float fontSystemScale=Float.valueOf(prefs.getString("settextmapsize_vector", "1.0"));
            if (fontSystemScale!=DisplayModel.getDefaultUserScaleFactor()) renderLayer.setTextScale(fontSystemScale);
            // The saved view is restored only for the same map key; savedPosition is cleared in
            // both cases, so it is used at most once.
            if (savedPosition != null)
            {
                if (savedMapKey.equals(currentMap.mapKey))
                {
                    if (mapPositions!=null&&mapPositions.get(0)!=null)
                        mapPositions.get(0).setMapPosition(savedPosition);
                    savedPosition = null;
                }
                savedPosition=null;
            }
            loadRoutingGraph();
        }
        catch (Exception x)
        {
                Toast.makeText(MainActivity.this, x.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Satellite updates refresh the GPS info dialog.
     */
    @Override
    public void onSatellitesChanged()
    {
        updateGpsInfoViews();
    }

    /**
     * Makes the window full screen and hides the support action bar if there is one; errors are
     * ignored.
     */
    protected void setupActionBar()
    {
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        try
        {
            ActionBar bar = this.getSupportActionBar();
            this.actionBar = bar;
            if (bar != null) bar.hide();
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Must run after setupMapView has filled mapViews.
     */
    protected void collectMapPositions() { for (final MapView m : mapViews) mapPositions.add((MapViewPosition) m.getModel().mapViewPosition); }

    /**
     * Configures the map view for touch without built-in zoom controls, registers it as view 0 and
     * observes its own position so each change refreshes the zoom buttons.
     */
    protected void setupMapView()
    {
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(false);
        mapViews.add(mapView);
        positionObserver=new MapViewPositionObserver(mapView.getModel().mapViewPosition,mapView.getModel().mapViewPosition)
        {
            @Override
            public void onChange()
            {
                onZoomChanged(mapView.getModel().mapViewPosition.getZoomLevel());
            }
        };
    }

    /**
     * Removes the measurement overlays, swaps the measure button back in for the clear button and
     * resets the measurement state. Also runs on each onPause.
     */
    public void clearMeasurement()
    {
        if (measureLine != null) layerManagers.get(0).getLayers().remove(measureLine);
        if (measureMarker != null) layerManagers.get(0).getLayers().remove(measureMarker);
        if (measureStartMarker != null) layerManagers.get(0).getLayers().remove(measureStartMarker);
        try
        {
            findViewById(ResourceLookup.viewId("imageMeasure")).setVisibility(View.VISIBLE);
            findViewById(ResourceLookup.viewId("imageButtonMeasureClear")).setVisibility(View.GONE);
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        measuring = false;
        routeTouchPoints = null;
        measureLine = null;
        measureDistance = 0.0;
        measureMarker = null;
        measureStartMarker = null;
    }

    /**
     * Draws all favorites of the current map, only when the "show favorites" preference is on
     * (default on). All existing markers on the first layer manager are removed first, not only
     * favorite markers. Stored colors are normalized to the 1 to 8 index that createFavoriteMarker
     * expects.
     */
    public void showFavoriteMarkers()
    {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_showfavorites", true))
        {
            for (Object o : layerManagers.get(0).getLayers())
            {
                if (o instanceof Marker)
                {
                    Marker marker = (Marker) o;
                    layerManagers.get(0).getLayers().remove(marker);
                }
            }
            List favorites = userData.getFavorites(this, currentMap.mapKey);
            if (favorites != null && favorites.size() > 0)
            {
                for (int i = 0; i < favorites.size(); i++)
                {
                    LatLong latLong = new LatLong(((Favorite) favorites.get(i)).getLatitude(), ((Favorite) favorites.get(i)).getLongitude());
                    int color = ((Favorite) favorites.get(i)).getColor();
                    // Color 0 is treated as blue.
                    if (color == 0)
                    {
                        color = 1;
                    }
                    // colors stored as drawable ids are mapped to color indices
                    if (color > 8)
                    {
                        // Values above 8 that match none of these stay as they are and get the
                        // blue icon.
                        if (color == 2130837662) color = 1;
                        if (color == 2130837664) color = 2;
                        if (color == 2130837666) color = 3;
                        if (color == 2130837668) color = 4;
                        if (color == 2130837670) color = 5;
                        if (color == 2130837672) color = 6;
                        if (color == 2130837674) color = 7;
                        if (color == 2130837676) color = 8;
                    }
                    layerManagers.get(0).getLayers().add(createFavoriteMarker(((Favorite) favorites.get(i)).getName(), latLong, color));
                }
            }
        }
    }

    /**
     * Asks for coordinates, prefilled with the map center to five decimals. Valid coordinates
     * inside the map move the view there at zoom 19 and add a balloon that a tap removes. A point
     * outside the map gives a notice, and unparsable input gives an "Incorrect coordinates!"
     * toast.
     */
    public void showCoordinatesSearchDialog()
    {
        String dialogTitle;
        try
        {
            dialogTitle = getResources().getString(ResourceLookup.stringId("coords_search"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
            dialogTitle = null;
        }
        LayoutInflater layoutInflater = getLayoutInflater();
        try
        {
            DecimalFormat format = new DecimalFormat("#.#####");
            String latString = format.format(mapView.getModel().mapViewPosition.getMapPosition().latLong.getLatitude()).replace(",", ".");
            String lonString = format.format(mapView.getModel().mapViewPosition.getMapPosition().latLong.getLongitude()).replace(",", ".");
            View view = layoutInflater.inflate(ResourceLookup.layoutId("searchcoordinates"), null);
            final EditText editLatitude = view.findViewById(ResourceLookup.viewId("et_Latitude"));
            editLatitude.setText(latString);
            final EditText editLongitude = view.findViewById(ResourceLookup.viewId("et_Longitude"));
            editLongitude.setText(lonString);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(dialogTitle);
            builder.setView(view);
            // Only the two buttons close the dialog.
            builder.setCancelable(false);
            builder.setNegativeButton(getResources().getString(ResourceLookup.stringId("Cancel")), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            builder.setPositiveButton(getResources().getString(ResourceLookup.stringId("Show_on_map")), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        MapPosition position = new MapPosition(new LatLong(Double.parseDouble(editLatitude.getText().toString()), Double.parseDouble(editLongitude.getText().toString())), (byte) 19);
                        // The check uses the loaded data store's bounding box, so points outside
                        // the current map are refused.
                        if (!renderLayer.getMapDataStore().boundingBox().contains(position.latLong))
                        {
                            Toast.makeText(getBaseContext(), ResourceLookup.stringId("outsideLocation1"), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            mapView.getModel().mapViewPosition.setMapPosition(position);
                            TextView tv = new TextView(MainActivity.this);
                            try
                            {
                                BalloonUtil.setBackground(tv, getResources().getDrawable(ResourceLookup.drawableId("balloon_overlay_unfocused")));
                            }
                            catch (ResourceNotFoundException x)
                            {
                                x.printStackTrace();
                            }
                            tv.setGravity(Gravity.CENTER);
                            tv.setMaxEms(20);
                            tv.setTextSize(15);
                            tv.setTextColor(Color.BLACK);
                            tv.setText(editLatitude.getText().toString() + ", " + editLongitude.getText().toString());
                            balloonBitmap = BalloonUtil.viewToBitmap(MainActivity.this, tv);
                            balloonBitmap.incrementRefCount();
                            // Balloon showing the typed coordinates; a tap inside removes it, a
                            // long press inside counts as handled.
                            Marker coordinatesMarker = new Marker(position.latLong, balloonBitmap, 0, -balloonBitmap.getHeight() / 2)
                            {
                                @Override
                                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY)
                                {
                                    if (contains(layerXY, tapXY))
                                    {
                                        return true;
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY)
                                {
                                    if (contains(layerXY, tapXY))
                                    {
                                        layerManagers.get(0).getLayers().remove(this);
                                    }
                                    return false;
                                }
                            };
                            layerManagers.get(0).getLayers().add(coordinatesMarker);
                            if (gpsLayer != null)
                            {
                                // Switches off the overlay's recenter-once flag so the view stays
                                // on the searched point.
                                gpsLayer.setRecenterOnce(false);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Toast.makeText(getBaseContext(), "Incorrect coordinates!", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.create().show();
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Builds the translucent GPS info dialog once and stores its value views in fields for
     * updateGpsInfoViews. The close button only dismisses the dialog.
     */
    protected void createGpsInfoDialog()
    {
        this.gpsDialog = new Dialog(this, android.R.style.Theme_Translucent);
        this.gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.gpsDialog.setCancelable(true);
        try
        {
            this.gpsDialog.setContentView(ResourceLookup.layoutId("gpsinfo"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        try
        {
            latitudeText = gpsDialog.findViewById(ResourceLookup.viewId("latitudeText"));
            longitudeText = gpsDialog.findViewById(ResourceLookup.viewId("longitudeText"));
            speedText = gpsDialog.findViewById(ResourceLookup.viewId("speedText"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        try
        {
            qualityText = gpsDialog.findViewById(ResourceLookup.viewId("qualityText"));
            satsTotalText = gpsDialog.findViewById(ResourceLookup.viewId("satsTotalText"));
            satsUsedText = gpsDialog.findViewById(ResourceLookup.viewId("satsUsedText"));
            closeButton = gpsDialog.findViewById(ResourceLookup.viewId("btnExit"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.this.gpsDialog.dismiss();
            }
        });
    }

    /**
     * Needs mapViews filled first, since tile size and overdraw factor come from view 0. The cache
     * is persistent, keyed by getTileCacheId.
     */
    protected void createTileCache()
    {
        tileCache = AndroidUtil.createTileCache(this, getTileCacheId(), mapViews.get(0).getModel().displayModel.getTileSize(), getTextScale(), mapViews.get(0).getModel().frameBufferModel.getOverdrawFactor(), true);
    }

    /**
     * Measure button handler: the first press starts collecting taps and swaps in the clear
     * button; a second press ends and clears the measurement.
     */
    public void ActivateMeasure(View view)
    {
        try
        {
            if (!measuring)
            {
                measuring = true;
                findViewById(ResourceLookup.viewId("imageMeasure")).setVisibility(View.GONE);
                findViewById(ResourceLookup.viewId("imageButtonMeasureClear")).setVisibility(View.VISIBLE);
            }
            else
            {
                measuring = false;
                clearMeasurement();
            }
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
    }

    /**
     * "My place" button. Without maps it does nothing. With location permission it creates the
     * location overlay if needed, asks to turn on location when both providers are off, reports an
     * unknown position, and otherwise centers at zoom 18 or offers the outside-the-map dialog.
     * Without permission it explains why and can request it with request code 1.
     */
    public void ActivateMyPlace(View view)
    {
        if (mapFileCount == 0)
        {
            return;
        }
        if (LocationPermissions.hasPermission(this))
        {
            String cancelString = null;
            Drawable drawable = null;
            if (gpsLayer == null)
            {
                Drawable cursorDrawable;
                try
                {
                    cursorDrawable = getResources().getDrawable(ResourceLookup.drawableId("follow_cursor"));
                }
                catch (ResourceNotFoundException x)
                {
                    x.printStackTrace();
                    cursorDrawable = null;
                }
                Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(cursorDrawable);
                // Locating starts with false here, unlike the true used by loadMap, onResume and
                // the later branch.
                gpsLayer = new LocationOverlay(this, mapPositions.get(0), bitmap, mapFile);
                gpsLayer.setMinDistance(0.0F);
                gpsLayer.setMinTime(0L);
                layerManagers.get(0).getLayers().add(gpsLayer);
                gpsLayer.startLocating(false);
                gpsEnabled = gpsLayer.isGpsEnabled();
                networkEnabled = gpsLayer.isNetworkEnabled();
            }
            // Both providers off: offer the system location settings (request code 0).
            if (!gpsEnabled && !networkEnabled)
            {
                String title = null;
                String message = null;
                String settingsString = null;
                try
                {
                    title = getResources().getString(ResourceLookup.stringId("gps_not_enabled"));
                    message = getResources().getString(ResourceLookup.stringId("gps_not_enabled_info"));
                    settingsString = getResources().getString(ResourceLookup.stringId("Settings"));
                    cancelString = getResources().getString(ResourceLookup.stringId("Cancel"));
                }
                catch (ResourceNotFoundException x)
                {
                    x.printStackTrace();
                }
                new AlertDialog.Builder(this)
                        .setIcon(getResources().getIdentifier("smartmaps", "drawable", getPackageName()))
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(settingsString, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                MainActivity.this.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                            }
                        })
                        .setNegativeButton(cancelString, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })
                        .show();
                return;
            }
            // Latitude 0 still means no fix has been seen.
            if (lastLatitude == 0.0)
            {
                try
                {
                    Toast.makeText(this, ResourceLookup.stringId("Position_not_yet_known"), Toast.LENGTH_LONG).show();
                }
                catch (ResourceNotFoundException x)
                {
                    x.printStackTrace();
                }
                return;
            }
            LatLong latLong = new LatLong(lastLatitude, lastLongitude);
            MapPosition position = new MapPosition(latLong, (byte) 18);
            // A position outside the loaded map opens the same dialog loadMap uses.
            if (!renderLayer.getMapDataStore().boundingBox().contains(latLong))
            {
                try { showOutsideLocationDialog(mapFile.getMapFileInfo()); } catch (ResourceNotFoundException x) { x.printStackTrace(); }
            }
            else
            {
                mapView.getModel().mapViewPosition.setMapPosition(position);
                if (gpsLayer == null)
                {
                    try
                    {
                        drawable = getResources().getDrawable(ResourceLookup.drawableId("follow_cursor"));
                    }
                    catch (ResourceNotFoundException x)
                    {
                        x.printStackTrace();
                    }
                    Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
                    gpsLayer = new LocationOverlay(this, mapPositions.get(0), bitmap, mapFile);
                    gpsLayer.setMinDistance(0.0F);
                    gpsLayer.setMinTime(0L);
                    layerManagers.get(0).getLayers().add(gpsLayer);
                    gpsLayer.startLocating(true);
                }
                // The recenter preference makes the overlay follow the next fix once.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_center_position", false))
                {
                    gpsLayer.setRecenterOnce(true);
                }
            }
        }
        else
        {
            try
            {
                String message = getResources().getString(ResourceLookup.stringId("undefined_location")) + "\n"
                        + getResources().getString(ResourceLookup.stringId("app_name")) + " "
                        + getResources().getString(ResourceLookup.stringId("onboarding_detail_permissions_title")) + "\n - "
                        + getResources().getString(ResourceLookup.stringId("onboarding_detail_permissions_location_title"));
                new AlertDialog.Builder(this)
                        .setIcon(ResourceLookup.drawableId("smartmaps"))
                        .setTitle(ResourceLookup.stringId("onboarding_storage_permissions_title"))
                        .setMessage(message)
                        .setPositiveButton(ResourceLookup.stringId("accept"), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                LocationPermissions.requestPermission(MainActivity.this, 1);
                            }
                        })
                        .setNegativeButton(ResourceLookup.stringId("cancel"), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Warning button handler; it has no action.
     */
    public void actionWarning(View view)
    {
    }

    /**
     * Handles returns from started screens. Result code 1 (the first user-defined code) restarts
     * the activity. A cancelled result closes the app when no maps exist.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d("MainActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_CANCELED)
        {
            if (resultCode == 1)
            {
                restartActivity();
            }
        }
        else if (PoiRepository.listMaps(getMapDirectory(), TownMapApplication.getAppPackage()).size() == 0)
        {
            finish();
        }
    }

    /**
     * Repositions the buttons on portrait or landscape changes when a banner exists, and keeps the
     * drawer toggle in sync.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        // Reduces to: orientation is landscape or portrait, and adView is non-null.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE ? adView != null : orientation == Configuration.ORIENTATION_PORTRAIT && adView != null)
        {
            repositionZoomButtons();
        }
        drawerToggle.onConfigurationChanged(configuration);
    }

    /**
     * Builds the screen in a fixed order: graphics factory, user data, layout, drawer, zoom
     * buttons, map view, positions, layer managers, tile cache, GPS dialog, optional rating
     * prompt, zoom listeners, billing and ads. Layers are not created here but in loadMap during
     * onStart.
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        actionBar = getSupportActionBar();
        setupActionBar();
        // A launcher start while this task already runs another root activity finishes this extra
        // copy.
        if (!isTaskRoot())
        {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN))
            {
                finish();
            }
        }
        // The mapsforge graphic factory must exist before any mapsforge bitmap, paint or view is
        // used.
        AndroidGraphicFactory.createInstance(getApplication());
        density = getResources().getDisplayMetrics().density;
        userData = StorageInfo.load(this);
        try
        {
            setContentView(ResourceLookup.layoutId("activity_main"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        if (drawerLayout == null) try { drawerLayout = findViewById(ResourceLookup.viewId("drawer_layout")); } catch (ResourceNotFoundException x) { x.printStackTrace(); }
        if (mainLayout == null) try { mainLayout = findViewById(ResourceLookup.viewId("mainLayout")); } catch (ResourceNotFoundException x) { x.printStackTrace(); }
        drawerTitle = title = getTitle();
        try
        {
            navItems = getResources().getStringArray(ResourceLookup.arrayId("nav_drawer_items"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        try
        {
            navIcons = getResources().obtainTypedArray(ResourceLookup.arrayId("nav_drawer_icons"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        try
        {
            drawerList = findViewById(ResourceLookup.viewId("list_slidermenu"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        // Five fixed drawer entries plus a sixth purchase entry only when nothing is purchased;
        // DrawerItemClickListener uses the same positions 0 to 5.
        navEntries = new ArrayList();
        navEntries.add(new NavDrawerItem(navItems[0], navIcons.getResourceId(0, -1)));
        navEntries.add(new NavDrawerItem(navItems[1], navIcons.getResourceId(1, -1)));
        navEntries.add(new NavDrawerItem(navItems[2], navIcons.getResourceId(2, -1)));
        navEntries.add(new NavDrawerItem(navItems[3], navIcons.getResourceId(3, -1)));
        navEntries.add(new NavDrawerItem(navItems[4], navIcons.getResourceId(4, -1)));
        if (!userData.purchased)
        {
            navEntries.add(new NavDrawerItem(navItems[5], navIcons.getResourceId(5, -1)));
        }
        // The TypedArray is recycled once its ids have been read.
        navIcons.recycle();
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        navAdapter = new NavDrawerAdapter(getApplicationContext(), navEntries);
        drawerList.setAdapter(navAdapter);
        try
        {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, ResourceLookup.drawableId("ic_drawer"), ResourceLookup.stringId("app_name"), ResourceLookup.stringId("app_name"))
            {
                @Override
                public void onDrawerOpened(View view)
                {
                    // The banner is hidden while the drawer is open.
                    if (adView != null)
                    {
                        adView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onDrawerClosed(View view)
                {
                    if (adView != null)
                    {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            };
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        try
        {
            zoomInButton = findViewById(ResourceLookup.viewId("zoomin"));
            zoomOutButton = findViewById(ResourceLookup.viewId("zoomout"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        try
        {
            mapView = findViewById(ResourceLookup.viewId("mapView"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        // setupMapView fills mapViews, which the next three calls read.
        setupMapView();
        collectMapPositions();
        collectLayerManagers();
        createTileCache();
        createGpsInfoDialog();
        // ask for a rating after a few launches
        if (++userData.launchCount > 3 && !userData.rated && !userData.declinedRating && ConnectionUtil.isOnline(this))
        {
            // The launch counter goes up on each onCreate, so the prompt can appear from the
            // fourth launch onward (count 4 > 3), only online and while the user has neither rated
            // nor declined.
            try
            {
                new AlertDialog.Builder(this)
                        .setIcon(ResourceLookup.mipmapId("mapof"))
                        .setTitle(ResourceLookup.stringId("app_name"))
                        .setMessage(getResources().getString(ResourceLookup.stringId("app_like")) + " " + getResources().getString(ResourceLookup.stringId("app_name")) + "?")
                        .setPositiveButton(getResources().getString(ResourceLookup.stringId("dialog_yes")), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setIcon(ResourceLookup.mipmapId("mapof"))
                                            .setTitle(ResourceLookup.stringId("app_thankyou"))
                                            .setMessage(getResources().getString(ResourceLookup.stringId("app_likemessage1")) + getResources().getString(ResourceLookup.stringId("app_name")) + getResources().getString(ResourceLookup.stringId("app_likemessage2")))
                                            .setPositiveButton(ResourceLookup.stringId("dialog_rate"), new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    try
                                                    {
                                                        Intent rate = new Intent(Intent.ACTION_VIEW);
                                                        rate.setData(Uri.parse("market://details?id=" + getResources().getString(ResourceLookup.stringId("app_package_name"))));
                                                        startActivity(rate);
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        Intent rate = new Intent(Intent.ACTION_VIEW);
                                                        try
                                                        {
                                                            rate.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getResources().getString(ResourceLookup.stringId("app_package_name"))));
                                                        }
                                                        catch (ResourceNotFoundException x)
                                                        {
                                                            x.printStackTrace();
                                                        }
                                                        startActivity(rate);
                                                    }
                                                    // Rating once stops further prompts.
                                                    userData.rated = true;
                                                    userData.save(MainActivity.this);
                                                }
                                            })
                                            .setNeutralButton(ResourceLookup.stringId("app_remindmelater"), new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                }
                                            })
                                            .setNegativeButton(ResourceLookup.stringId("app_nothanks"), new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // "No thanks" also sets rated, so the prompt does
                                                    // not return.
                                                    userData.rated = true;
                                                    userData.save(MainActivity.this);
                                                }
                                            })
                                            .show();
                                }
                                catch (ResourceNotFoundException x)
                                {
                                    x.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(ResourceLookup.stringId("dialog_no"), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Declining stops the prompt and opens an email to support
                                // instead.
                                userData.declinedRating = true;
                                userData.save(MainActivity.this);
                                String appName;
                                try
                                {
                                    appName = getResources().getString(ResourceLookup.stringId("app_name"));
                                }
                                catch (ResourceNotFoundException x)
                                {
                                    x.printStackTrace();
                                    appName = null;
                                }
                                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@vendor.example", null));
                                email.putExtra(Intent.EXTRA_SUBJECT, appName);
                                startActivity(Intent.createChooser(email, "Complete action using"));
                            }
                        })
                        .show();
            }
            catch (ResourceNotFoundException x)
            {
                x.printStackTrace();
            }
        }
        // Saves the increased launch count and any rating flags.
        userData.save(this);
        zoomInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Zoom buttons step the first map position one level in or out.
                mapPositions.get(0).zoomIn();
            }
        });
        zoomOutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mapPositions.get(0).zoomOut();
            }
        });
        try
        {
            getResources().getString(ResourceLookup.stringId("codedPublicKey"));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        AppLogger.log("MainActivity.onCreate", "Creating IAB helper");
        initBilling();
        // Both branches give !userData.purchased, so the banner is set up only when no purchase is
        // stored.
        if (!TownMapApplication.isEmulator() ? !userData.purchased : !userData.purchased)
        {
            setupLayoutAndAds();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Releases the banner, closes and drops the routing engine, then destroys the map view, the
     * shared bitmap cache and the tile cache, ignoring errors there.
     */
    @Override
    protected void onDestroy()
    {
        if (adView != null)
        {
            adView.destroy();
        }
        if (graphHopper != null)
        {
            graphHopper.close();
        }
        graphHopper = null;
        try
        {
            mapView.destroyAll();
            AndroidGraphicFactory.clearResourceMemoryCache();
            purgeTileCache();
        }
        catch (Exception ex)
        {
        }
        super.onDestroy();
    }

    /**
     * Back and home both finish the activity before the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            boolean purchased = userData.purchased;
            finish();
        }
        else if (keyCode == KeyEvent.KEYCODE_HOME)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Location updates from the overlay. null clears the stored coordinates to 0 (meaning unknown)
     * and hides the info button. Otherwise lastLocation is stored before updateInfoButton runs, so
     * the accuracy check sees the new fix.
     */
    @Override
    public void onLocationChanged(final Location loc)
    {
        if (loc==null)
        {
            lastLatitude = 0;
            lastLongitude = 0;
            try
            {
                findViewById(ResourceLookup.viewId("imageButtonInfo")).setVisibility(View.INVISIBLE);
            }
            catch(ResourceNotFoundException x)
            {
                x.printStackTrace();
            }
            return;
        }
        lastLocation = loc;
        updateInfoButton();
        lastLatitude = loc.getLatitude();
        lastLongitude = loc.getLongitude();
    }

    /**
     * The drawer toggle gets first chance at the selected item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends measuring, stops location updates and saves the view and map key for loadMap on the
     * next start, then pauses the banner.
     */
    @Override
    protected void onPause()
    {
        clearMeasurement();
        if (gpsLayer != null)
        {
            gpsLayer.stopLocationUpdates();
        }
        if (mapPositions != null && mapPositions.get(0) != null)
        {
            savedPosition = mapPositions.get(0).getMapPosition();
            savedMapKey = currentMap.mapKey;
        }
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle bundle)
    {
        // Syncs the drawer icon with the drawer state after restoring state.
        super.onPostCreate(bundle);
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Provider changes update the info button.
     */
    @Override
    public void onProviderDisabled(final String arg0) { updateInfoButton(); }

    @Override
    public void onProviderEnabled(final String arg0) { updateInfoButton(); }

    /**
     * An empty result means the request was interrupted, so nothing is shown; a denial opens the
     * settings hint.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0)
        {
            return;
        }
        if (!LocationPermissions.checkResult(permissions, grantResults).isGranted())
        {
            showPermissionDeniedDialog();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    /**
     * Resumes the banner and restarts the location updates stopped in onPause.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (adView != null)
        {
            adView.resume();
        }
        if (gpsLayer != null)
        {
            gpsLayer.startLocating(true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
    }

    /**
     * The map is rebuilt on each start, paired with the layer teardown in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        loadMap();
    }

    @Override
    protected void onStop()
    {
        // All layers are destroyed when the screen is no longer visible.
        super.onStop();
        clearLayers();
    }

    /**
     * Opens the navigation drawer from the left edge.
     */
    public void openDrawerPanel(View view)
    {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Search button: hides the banner and, when a map is loaded, offers street, POI and history
     * search. SearchOptionListener handles the choice, and the dismiss handler decides when the
     * banner returns.
     */
    public void runSearch(View view)
    {
        if (adView != null)
        {
            adView.setVisibility(View.INVISIBLE);
        }
        if (mapFileCount == 0)
        {
            return;
        }
        if (gpsLayer != null)
        {
            // Switches off the overlay's recenter-once flag so the search result is not pulled
            // back to the current position.
            gpsLayer.setRecenterOnce(false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] searchItems = {
                getResources().getString(getResources().getIdentifier("SearchStreet", "string", getPackageName())),
                getResources().getString(getResources().getIdentifier("SearchPOI", "string", getPackageName())),
                getResources().getString(getResources().getIdentifier("history", "string", getPackageName()))};
        Integer[] searchIcons = {
                getResources().getIdentifier("btn_search", "drawable", getPackageName()),
                getResources().getIdentifier("btn_point", "drawable", getPackageName()),
                getResources().getIdentifier("btn_history", "drawable", getPackageName())};
        IconArrayAdapter adapter = new IconArrayAdapter(this, searchItems, searchIcons);
        try
        {
            builder.setTitle(getResources().getString(ResourceLookup.stringId("Search")));
        }
        catch (ResourceNotFoundException x)
        {
            x.printStackTrace();
        }
        builder.setAdapter(adapter, new SearchOptionListener(this, searchItems));
        builder.setOnDismissListener(dialog -> { onSearchDialogDismissed(dialog); });
        builder.show();
    }

    /**
     * Title changes are ignored.
     */
    @Override
    public void setTitle(CharSequence sequence)
    {
    }

    /**
     * Shares the current position as text; with no fix yet buildShareText throws and the empty
     * catch drops it.
     */
    public void showDialog(View view)
    {
        try
        {
            try
            {
                shareText(getResources().getString(ResourceLookup.stringId("SendSimpleEmail")), buildShareText());
            }
            catch (ResourceNotFoundException x)
            {
                x.printStackTrace();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Maps drawer positions to actions in the order of navEntries: favorites, coordinates search,
     * GPS info, settings, about and purchase. Position 5 exists only when nothing is purchased.
     * Any other position returns without closing the drawer.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            switch (position)
            {
                case 0:
                    showFavoritesDialog();
                    break;
                case 1:
                    showCoordinatesSearchDialog();
                    break;
                case 2:
                    showGpsInfoDialog();
                    break;
                case 3:
                    try
                    {
                        openSettings();
                    }
                    catch (Exception ex)
                    {
                    }
                    break;
                case 4:
                    try
                    {
                        showAboutDialog();
                    }
                    catch (Exception ex)
                    {
                    }
                    break;
                case 5:
                    promptPurchase();
                    break;
                default:
                    return;
            }
            drawerLayout.closeDrawers();
        }
    }

    /**
     * ArrayAdapter for the framework's select_dialog_item rows that puts a left icon on each row,
     * using 12 dp between icon and text. The icons list is matched to the labels by position.
     */
    public class IconArrayAdapter extends ArrayAdapter
    {
        private List icons;

        public IconArrayAdapter(Context context, String[] items, Integer[] images)
        {
            super(context, android.R.layout.select_dialog_item, items);
            icons = Arrays.asList(images);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setCompoundDrawablesWithIntrinsicBounds(((Integer) icons.get(position)).intValue(), 0, 0, 0);
            textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0F,
                    getContext().getResources().getDisplayMetrics()));
            return view;
        }
    }
}
