package org.prirerel.mapyourtown;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;

/**
 * A layer to display the current position on a MapView
 */
public class LocationOverlay extends Layer
    implements android.location.LocationListener, com.google.android.gms.location.LocationListener, ResultCallback, GpsStatus.Listener
    , GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /*  android.location.LocationListener
            - Use The built in android location services
        com.google.android.gms.location.LocationListener
          - use google api location services
    */
    private static final GraphicFactory graphicFactory = AndroidGraphicFactory.INSTANCE;

    private boolean reconnecting;

    private List accuracyHistory = new LinkedList<>();
    private final Circle accuracyCircle;
    private final byte zoomLevel = 10;
    private boolean filterFixes;
    private boolean fixAcquired;
    private boolean gpsAvailable;
    private double gpsLatitude = 0;
    private double gpsLongitude = 0;
    private float gpsAccuracy = 0;
    private double networkLatitude = 0;
    private double networkLongitude = 0;
    private float networkAccuracy = 0;
    private double fusedLatitude = 0;
    private double fusedLongitude = 0;
    private float fusedAccuracy = 0;
    private boolean fallbackToPlatform;
    private LocationOverlayListener listener;

    private Location location; // last known location
    private boolean locationActive;
    private final LocationManager locationManager;
    private float minDistance = 0;
    private long minTime = 0;
    private final MapViewPosition mapPosition;
    private boolean followPosition;
    private boolean recenterOnce;
    private boolean tracking;
    private long lastFixTime;
    private double latitude; // last known position
    private double longitude;
    private float accuracy;
    private int satelliteCount = 0;
    private int usedSatelliteCount = 0;
    private float averageAccuracy = 0;
    private int speedKmh = 0;
    private final RotatableMarker positionMarker;
    Context context;
    GnssStatus.Callback gnssCallback;

    // Google Services setup
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location connectedLocation;
    private long updateInterval = 500;   // 500 Milliseconds
    private long fastestInterval = 250;  // 250 Milliseconds
    private boolean useGoogleServices;


    private FusedLocationProviderApi fusedLocationApi = LocationServices.FusedLocationApi;


    private long maxLastKnownAge = 2 * 60 * 1000; // 2 minutes
    private long maxTimeDifference = 60 * 1000; // 1 minute

    private MapFile mapFile;

    /**
     * Constructs a new {@code LocationOverlay} with the default paints, using Google location services.
     *
     * @param context        The activity where we access the Services
     * @param mapPosition       MapView object to refer to current position
     * @param bitmap             A bitmap picture to display for the current position
     */
    public LocationOverlay(Context context, MapViewPosition mapPosition, Bitmap bitmap, MapFile mapFile) {
        this(context, mapPosition, bitmap, createFillPaint(), createStrokePaint(), true, false, mapFile);
    }


    /**
     * Constructs a new {@code LocationOverlay}.
     *  @param context        The Activity where service requests should be made. must implement LocationOverlayListener
     * @param mapPosition       MapView object to refer to current position
     * @param positionBitmap     A bitmap picture to display for the current position
     * @param fillPaint          the {@code Paint fill color} used to paint the background of the circle that indicates the accuracy.
     * @param strokePaint        the {@code Paint} used to paint the border of the accuracy circle.
     * @param useGoogleServices  Use Google Services Location Services Library and APIS
     * @param fallbackToPlatform If GooglePlayServices are not available, use android location services
     */
    public LocationOverlay(Context context, MapViewPosition mapPosition, Bitmap positionBitmap, Paint fillPaint,
                           Paint strokePaint, boolean useGoogleServices, boolean fallbackToPlatform, MapFile mapFile) {
        super();
        this.mapFile = mapFile;
        this.useGoogleServices = useGoogleServices;


        this.fallbackToPlatform = fallbackToPlatform;
        this.context = context;

        if (useGoogleServices) {
            // We need to Make sure Google Services is Available on this device

            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                // Problem with Google Services go with Android location services
                this.useGoogleServices = false;
                // Falling back to the platform provider here means startLocating still gets
                // location updates even though the Google client is never built.
                this.fallbackToPlatform = true;
            }
        }

        this.filterFixes = true;
        try {
            // The context doubles as the callback target, so any Context that does not implement
            // LocationOverlayListener fails at construction, not at the first callback.
            this.listener = (LocationOverlay.LocationOverlayListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LocationOverlayListener");
        }
        this.mapPosition = mapPosition;

        // Get the location manager
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // The marker starts with no position, so its draw is a no-op until the first fix sets
        // latLong.
        this.positionMarker = new RotatableMarker(null, positionBitmap, 0, 0);

        this.accuracyCircle = new Circle(null, 0, fillPaint, strokePaint);

        // This tests the caller's flag, not this.useGoogleServices, but setupGoogleApi repeats the
        // availability check, so no client is built when Play services are missing.
        if (useGoogleServices) {
            setupGoogleApi();
        }

        // GnssStatus.Callback exists from Android N onwards; older devices get the
        // GpsStatus.Listener path in onGpsStatusChanged instead.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            gnssCallback = new GnssStatus.Callback() {
                // The engine's start and stop set the flags as GPS_EVENT_STARTED/STOPPED do in
                // onGpsStatusChanged, and reach the listener even when tracking is off.
                private void onEngineChanged(boolean started) {
                    if (locationManager != null) {
                        listener.onGpsStateChanged();
                    }
                    if (locationManager != null && tracking) {
                        gpsAvailable = started;
                        fixAcquired = false;
                    }
                }

                @Override
                public void onStarted() {
                    onEngineChanged(true);
                }

                @Override
                public void onStopped() {
                    onEngineChanged(false);
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    if (locationManager != null && tracking) {
                        gpsAvailable = true;
                        fixAcquired = true;
                    }
                }

                @Override
                public void onSatelliteStatusChanged(android.location.GnssStatus gnssStatus) {
                    // Satellite counts are only gathered while tracking, so the counts and fix
                    // flags stay at their previous values otherwise.
                    if (locationManager != null && tracking)
                    {
                        int n = gnssStatus.getSatelliteCount();
                        int used = 0;
                        for (int i = 0; i < n; i++) {
                            if (gnssStatus.usedInFix(i)) {
                                used++;
                            }
                        }
                        // The fix holds only while a satellite is used in it; one used also marks
                        // GPS available, and the engine's stop (onEngineChanged) clears that.
                        fixAcquired = used > 0;
                        gpsAvailable |= fixAcquired;
                        satelliteCount = n;
                        usedSatelliteCount = used;
                        listener.onSatellitesChanged();
                    }
                }
            };

            // Register the satellite status callback
            locationManager.registerGnssStatusCallback(gnssCallback);
        } else {
            locationManager.addGpsStatusListener(this);
        }
    }


    /**
     * Drops altitude and accuracy, keeping only the coordinates the map layers need.
     */
    public static LatLong toLatLong(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }


    // Keeps the last 10 accuracy values and their average
    private void recordAccuracy(float accuracy) {
        accuracyHistory.add(Float.valueOf(accuracy));
        // Keeps a sliding window of at most 10 readings; the oldest is dropped first.
        if (accuracyHistory.size() > 10) {
            accuracyHistory.remove(0);
        }
        float total = 0;
        Iterator iter = accuracyHistory.iterator();
        while (iter.hasNext()) {
            total += ((Float) iter.next()).floatValue();
        }
        // The list is never empty here because a value was just added, so the division is safe
        // from zero. For example, readings 5, 10 and 15 give an average of 10.
        averageAccuracy = total / accuracyHistory.size();

    }

    private synchronized boolean startLocationUpdates() {
        // Earlier platform registrations are removed first so that repeated calls do not stack
        // duplicate listeners; the Google client stays connected.
        locationManager.removeUpdates(this);
        boolean wasLocating = false;

        // Exclude "passive" as a provider as it doesn't provide updates
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider)
                    || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
                wasLocating = true;
            }
        }
        // Returns false when neither GPS nor network is enabled, and draw then hides the marker.
        locationActive = wasLocating;
        return wasLocating;
    }

    private static Paint createFillPaint() {
        // A translucent blue fill with alpha 48 of 255 keeps the map readable under the accuracy
        // circle.
        return createPaint(graphicFactory.createColor(48, 0, 0, 255), 0, Style.FILL);
    }

    private static Paint createStrokePaint() {
        return createPaint(graphicFactory.createColor(160, 0, 0, 255), 2, Style.STROKE);
    }

    private static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint;
        paint = graphicFactory.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }


    /**
     * Null-tolerant equality: two null providers count as the same provider.
     */
    private boolean stringsEqual(String string1, String string2) {
        if (string1 == null) {
            return string2 == null;
        }
        return string1.equals(string2);
    }

    // Check that our status was accepted, we do not really expect to see it being canceled or interrupted.
    public void logStatus(Status status) {
        if (status.isSuccess()) {
            Log.v("LocationOverlay", "Success!");
        } else {
            if (status.hasResolution()) {
                // Google provides a way to fix the issue
            } else if (status.isCanceled()) {
                Log.v("LocationOverlay", "Canceled");
            } else if (status.isInterrupted()) {
                Log.v("LocationOverlay", "Interrupted");
            }
        }
    }

    // Change provider update frequency
    public void setMinDistance(float value) {
        // Takes effect only on the next startLocationUpdates call; current registrations keep the
        // old value.
        minDistance = value;
    }

    // Change provider update frequency
    public void setMinTime(long time) {
        minTime = time;
    }


    /**
     * Move the map to the current position when a fix is
     * obtained.
     */
    public synchronized void setRecenterOnce(boolean value) {
        recenterOnce = value;
    }

    /**
     * Enable satellite, accuracy and speed updates when location received.
     */
    public synchronized void setTracking(boolean value) {
        tracking = value;
    }


    /**
     * Connect the api client if it is not busy doing setup.
     * Only required when using Google Api Services
     */
    protected void connectApiClient() {

        if (apiClient != null) {
            if (!apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect();
            }
        }
        // The overlay is marked active even when no client exists, so draw runs before any fix has
        // arrived.
        locationActive = true;
    }


    protected void disconnectApiClient() {

        if (apiClient != null) {
            if (apiClient.isConnected()) {
                try {
                    fusedLocationApi.removeLocationUpdates(apiClient, this);
                    apiClient.disconnect();
                } catch (Exception e) {
                }
            }
            // Clears the flag even when the client was not connected.
            locationActive = false;
        }
    }


    /**
     * Stop any active location requests.
     */
    public synchronized void stopLocationUpdates() {
        // The platform updates are removed before disconnecting, which resets locationActive
        // whenever an api client exists.
        if (locationActive) {
            locationActive = false;
            locationManager.removeUpdates(this);
        }
        disconnectApiClient();
    }

    /**
     * Start any active location requests and register listeners.
     */
    public synchronized boolean startLocating(boolean followPosition) {
        connectApiClient();

        // Platform providers are used only in fallback mode; a failure to start them aborts
        // without setting followPosition or the display models.
        if ((fallbackToPlatform)) {

            if ((!startLocationUpdates())) {
                return false;
            }
        }

        this.followPosition = followPosition;
        // The child layers need the display model for tile size in their draw; it is only
        // available once this layer is attached.
        this.accuracyCircle.setDisplayModel(this.displayModel);
        this.positionMarker.setDisplayModel(this.displayModel);
        return true;

    }

    // ************* Choose the better of two location fixes **************** /

    protected Location chooseBetterLocation(Location newLocation, Location currentBestLocation) {
        // Check whether the new location fix is better than the current best fix, defined by accuracy and recency
        int VERY_BAD_ACCURACY = 160;

        if (currentBestLocation == null) {
            // A new location is always better than no location fix
            return newLocation;
        }
        if (newLocation == null) {
            return currentBestLocation;
        }
        try {
            // Check whether the new location fix is newer or older
            long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
            // With maxTimeDifference at 60000 ms, a fix 61 s newer wins outright and a fix 61 s
            // older loses outright, regardless of accuracy.
            boolean isSignificantlyNewer = timeDelta > maxTimeDifference;
            boolean isSignificantlyOlder = timeDelta < -maxTimeDifference;
            boolean isNewer = timeDelta > 0;

            // If significantly newer use it
            if (isSignificantlyNewer) {
                return newLocation;
                // If it's significantly older, it must be worse
            } else if (isSignificantlyOlder) {
                return currentBestLocation;
            }

            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            // Beyond a 160 m accuracy gap, a newer fix from the same provider is still rejected.
            boolean isMuchLessAccurate = accuracyDelta > VERY_BAD_ACCURACY;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = stringsEqual(newLocation.getProvider(), currentBestLocation.getProvider());

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                return newLocation;
            } else if (isNewer && !isLessAccurate) {
                return newLocation;
            } else if (isNewer && !isMuchLessAccurate && isFromSameProvider) {
                return newLocation;
            }
        }
        catch (Exception e)
        {
            // Just return the new location
            return newLocation;
        }
        // If nothing else is better return the current
        return currentBestLocation;
    }

    /**
     * Get the status text.
     */
    public String getStatusText() {
        String statusGPSInfo_Disabled = null;
        String statusGPSInfo_Fix = null;
        String statusGPSInfo_Good = null;
        String statusGPSInfo_Fair = null;
        String statusGPSInfo_Bad = null;
        String statusGPSInfo_Unusable = null;
        try {
            // If any lookup fails, that string and the ones after it stay null, so this method can
            // return null.
            statusGPSInfo_Disabled = context.getResources().getString(ResourceLookup.stringId("gpsinfo_Status_Disabled"));
            statusGPSInfo_Fix = context.getResources().getString(ResourceLookup.stringId("gpsinfo_Status_Fix"));
            statusGPSInfo_Good = context.getResources().getString(ResourceLookup.stringId("gpsinfo_Status_Good"));
            statusGPSInfo_Fair = context.getResources().getString(ResourceLookup.stringId("gpsinfo_Status_Fair"));
            statusGPSInfo_Bad = context.getResources().getString(ResourceLookup.stringId("gpsinfo_Status_Bad"));
            statusGPSInfo_Unusable = context.getResources().getString(ResourceLookup.stringId("gpsinfo_Status_Unusable"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        if (!gpsAvailable) {
            return statusGPSInfo_Disabled;
        } else if (!fixAcquired && usedSatelliteCount <= 3) {
            return statusGPSInfo_Fix;
        } else if (accuracy <= 10) {
            return statusGPSInfo_Good;
        } else if (accuracy <= 30) {
            return statusGPSInfo_Fair;
        } else if (accuracy <= 100) {
            return statusGPSInfo_Bad;
        } else {
            return statusGPSInfo_Unusable;
        }
    }

    /**
     * Returns the last known location from the GPS location provider or null if
     * no location is available.
     */
    public synchronized Location getLastGpsLocation() {
        return (this.locationManager != null) ? this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
    }

    /**
     * Returns the last known location from the network location provider or
     * null if no location is available.
     */
    public synchronized Location getLastNetworkLocation() {
        return (this.locationManager != null) ? this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
    }

    public synchronized double getLatitude() {
        return latitude;
    }

    public synchronized double getLongitude() {
        return longitude;
    }

    public synchronized int getSatelliteCount() {
        return satelliteCount;
    }

    public synchronized int getUsedSatelliteCount() {
        return usedSatelliteCount;
    }

    public synchronized int getSpeedKmh() {
        return speedKmh;
    }



    // Google Service setup

    public void setupGoogleApi() {
        // First we need to check availability of play services
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {

            // Location request. with set parameters
            locationRequest = LocationRequest.create();
            // High accuracy
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Set the update interval
            locationRequest.setInterval(updateInterval);
            // Set the fastest update interval
            locationRequest.setFastestInterval(fastestInterval);

            // Create an GoogleApiClient object
            if (apiClient == null) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
        }
    }

    public synchronized boolean isGpsEnabled() {
        return this.locationManager != null ? this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
    }

    public synchronized boolean isNetworkEnabled() {
        return this.locationManager != null ? this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;
    }

    // ************************** Overlay Draw routines*************************
    @Override
    public synchronized void draw(final BoundingBox boundingBox, final byte zoomLevel, final Canvas canvas,
                                  final Point topLeftPoint) {
        // Nothing is drawn while location is inactive, even if an earlier fix is still held.
        if (!locationActive) {
            return; // Location service not activated
        }

        // Drawing the current position marker and surrounding accuracy circle
        this.accuracyCircle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);

        // Update the position marker
        this.positionMarker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);

    }

    // *****************************Location Routines **************** //

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Interfaces
    // //////////////////////////////////////////////////////////////////////////////////////////////

    // Interface implemented by the context passed to the constructor,
    // containing callback methods to be invoked when a new location
    // is delivered to the listener and when the state of the GPS location provider changes.

    public interface LocationOverlayListener {
        // GPS started or stopped
        void onGpsStateChanged();

        void onLocationChanged(Location location);

        void onProviderDisabled(String provider);

        void onProviderEnabled(String provider);

        // GPS Fix changes / satellites
        void onSatellitesChanged();
        // Google Services Connectivity changed
        void onConnectionChanged(boolean isConnecting);

    }


    // ---------- Location Methods ----------------


    //implementation for the OnConnectionFailedListener interface.
    //The onConnectionFailed() message handler is called if the connection to Google Play services has failed.
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        reconnecting = false;
        listener.onConnectionChanged(false);
    }

    //implementation for the ConnectionCallbacks interface.
    //The onConnected() message handler is called when the location client is connected.
    @Override
    public void onConnected(Bundle connectionHint) {
        // This only reports the end of a reconnect after a suspension; the first connection does
        // not notify the listener.
        if (reconnecting) {
            reconnecting = false;
            listener.onConnectionChanged(false);
        }
        try {
            fusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this).setResultCallback(this);
        }
        catch (Exception e) {
        }
        // When the location client is first connected, save the current location obtained via the getLastLocation() method.
        // This can result in a null value if no location is currently available,
        // so this call only updates the location if it isn't null.
        Location currentLocation = fusedLocationApi.getLastLocation(apiClient);
        if (currentLocation != null) {
            location = currentLocation;
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
            lastFixTime = currentLocation.getTime();
            accuracy = currentLocation.getAccuracy();
            connectedLocation = currentLocation;
            fusedAccuracy = currentLocation.getAccuracy();
            fusedLatitude = currentLocation.getLatitude();
            fusedLongitude = currentLocation.getLongitude();

        }
    }

    //implementation for the ConnectionCallbacks interface.
    //The onConnectionSuspended() message handler is called when the connection to Google Play services is suspended.
    @Override
    public void onConnectionSuspended(int cause) {
        reconnecting = true;
        listener.onConnectionChanged(true);
    }

    @Override
    public void onDestroy() {
        this.positionMarker.onDestroy();
        // Unregister what the constructor registered, so the platform lets go of this overlay.
        if (gnssCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        } else {
            locationManager.removeGpsStatusListener(this);
        }
    }

    //implementation for the GpsStatus.Listener interface.
    //The onGpsStatusChanged() message handler is called when the global GPS status changes and the method receives an event code
    //to indicate the new status
    @Override
    public void onGpsStatusChanged(int event) {
        if (locationManager != null) {
            if (event == GpsStatus.GPS_EVENT_STARTED || event == GpsStatus.GPS_EVENT_STOPPED) {
                listener.onGpsStateChanged();
            }
        }
        // GPS start and stop events are forwarded to the listener even when tracking is off;
        // satellite bookkeeping is not.
        if ((locationManager == null) || !tracking) {
            return;
        }
        // Passing null lets the platform allocate a new GpsStatus on each event.
        GpsStatus status = locationManager.getGpsStatus(null);
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                this.gpsAvailable = true;
                this.fixAcquired = false;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                this.gpsAvailable = false;
                this.fixAcquired = false;
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                this.gpsAvailable = true;
                this.fixAcquired = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                this.gpsAvailable = true;
                // The fix counts as held while the last one is under 10 seconds old
                this.fixAcquired = System.currentTimeMillis() - this.lastFixTime < 10000;
                break;
            default:
                // Unknown events return before the satellite counts are recomputed and before the
                // listener is notified.
                return;
        }
        int n = 0;
        int used = 0;
        Iterator satellites = status.getSatellites().iterator();
        while (satellites.hasNext()) {
            n++;
            if (((GpsSatellite) satellites.next()).usedInFix()) {
                used++;
            }
        }
        this.satelliteCount = n;
        this.usedSatelliteCount = used;

        listener.onSatellitesChanged();
    }

    //implementation for the LocationListener interface.
    //The onLocationChanged() message handler is called as new location updates
    // are received and the method receives the location as the parameter argument
    @Override // Location Provider
    public void onLocationChanged(final Location newLocation) {
        if (newLocation == null){
            return;
        }
        // Record the raw fix of each provider
        if ("fused".equalsIgnoreCase(newLocation.getProvider())) {
            this.fusedLatitude = newLocation.getLatitude();
            this.fusedLongitude = newLocation.getLongitude();
            if (newLocation.hasAccuracy()) {
                this.fusedAccuracy = newLocation.getAccuracy();
            } else {
                this.fusedAccuracy = 0;
            }
        } else if (LocationManager.GPS_PROVIDER.equals(newLocation.getProvider())) {
            this.gpsLatitude = newLocation.getLatitude();
            this.gpsLongitude = newLocation.getLongitude();
            if (newLocation.hasAccuracy()) {
                this.gpsAccuracy = newLocation.getAccuracy();
            } else {
                this.gpsAccuracy = 0;
            }
        } else if (LocationManager.NETWORK_PROVIDER.equals(newLocation.getProvider())) {
            this.networkLatitude = newLocation.getLatitude();
            this.networkLongitude = newLocation.getLongitude();
            if (newLocation.hasAccuracy()) {
                this.networkAccuracy = newLocation.getAccuracy();
            } else {
                this.networkAccuracy = 0;
            }
        }
        // With filtering on, a worse fix still updates the per-provider raw values above but not
        // the displayed position.
        if (this.filterFixes) {
            this.location = chooseBetterLocation(newLocation, this.location);
        } else {
            this.location = newLocation;
        }
        // Get the last updated location and copy to local variables
        try {
            this.lastFixTime = this.location.getTime();
            this.latitude = this.location.getLatitude();
            this.longitude = this.location.getLongitude();
            if (this.location.hasAccuracy()) {
                if (this.tracking) {
                    // This records the incoming fix's accuracy, not the chosen one, so rejected
                    // fixes still shape averageAccuracy.
                    recordAccuracy(newLocation.getAccuracy());
                }
                this.accuracy = this.location.getAccuracy();
            } else {
                this.accuracy = 0;
            }
        }
        catch (Exception e)
        {
            this.location = newLocation;
        }
        if (this.tracking) {
            this.speedKmh = 0;
            if (this.location.hasSpeed()) {
                // Converts m/s to km/h and truncates. For example, 10 m/s becomes 36 km/h.
                this.speedKmh = (int) ((this.location.getSpeed() * 3600.0f) / 1000.0f);
            } else {
                this.speedKmh = 0;
            }
            listener.onSatellitesChanged();
        }

        synchronized (this) {
            // Update the position marker and accuracy circle
            LatLong point = LocationOverlay.toLatLong(this.location);
            this.positionMarker.setLatLong(point);
            this.positionMarker.latLong = point;

            if (this.location.hasBearing()) {
                // adjust the picture to match the device
                this.positionMarker.bearing = this.location.getBearing() - 45;
            }
            this.accuracyCircle.setLatLong(point);

            // The radius is capped at 40 m, and unknown accuracy (0) also draws at 40 m, so the
            // circle never dominates the view.
            if (this.location.getAccuracy() != 0.0f) {
                if (this.location.getAccuracy() < 40.0f) {
                    this.accuracyCircle.setRadius(this.location.getAccuracy());
                } else {
                    this.accuracyCircle.setRadius(40.0f);
                }
            } else {
                this.accuracyCircle.setRadius(40.0f);
            }

            if (this.followPosition || this.recenterOnce) {
                // followPosition (startLocating) recentres on the next fix only; recenterOnce is
                // the "Follow my position" setting and holds until a search turns it off.
                this.followPosition = false;

                // Only center the position on the current map if
                // the map contains the current position and is of sufficient accuracy
                if ((mapFile.getMapFileInfo().boundingBox.contains(point)) && this.location.getAccuracy() < 25.0f) {
                    mapPosition.animateTo(point);
                }
            }
            // Redraw the map
            requestRedraw();
        }
        listener.onLocationChanged(this.location);
    }

    //implementation for the LocationListener interface.
    //The onProviderDisabled() message handler is called when a provider is disabled
    @Override // Location Provider
    public void onProviderDisabled(String provider) {
        // A provider change reregisters with whatever providers are now enabled.
        startLocationUpdates();
        this.listener.onProviderDisabled(provider);


    }

    //implementation for the LocationListener interface.
    //The onProviderEnabled() message handler is called as location updates are enabled
    @Override // Location Provider
    public void onProviderEnabled(String provider) {
        startLocationUpdates();
        this.listener.onProviderEnabled(provider);
    }


    //implementation for the LocationListener interface.
    //The onStatusChanged() message handler is called as the status of the GPS location provider changes
    @Override // Location Provider
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String str = null;
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                str = "Location Status Changed: GPS Out of Service";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                str = "Location Status Changed: GPS Temporarily Unavailable";
                break;
            case LocationProvider.AVAILABLE:
                str = "Status Changed: GPS Available";
                break;
            default: // Unknown
                return;
        }
        Log.d("LocationOverlay", str);
    }

    /* Google location services
     * {@inheritDoc}
     */
    @Override
    public void onResult(final com.google.android.gms.common.api.Result result) {
        // The only result callback set is on the fused update request, whose result is a Status.
        logStatus((Status) result);
    }


}
