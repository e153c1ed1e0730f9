/*
 * Shows a map around a fixed airport point and draws a driving route from a chosen start point to
 * one of two fixed gate points. The start is a long-pressed map point or the last known device
 * location. checkSide compares the start's latitude with a threshold and either routes at once or
 * switches the spinner, whose onItemSelected clears the map and calls createRoute. createRoute
 * places the markers and runs FetchItemsTask, which fetches directions JSON in the background and
 * then, on the UI thread, draws the decoded line, fits the camera and shows distance and duration.
 * Localised strings, the API base, the access token and the language come from intent extras.
 */
package com.velvalin.eapgooglemaps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for map, click, spinner, location-client and permission callbacks, so every
 * event below lands on this one instance and shares its fields.
 */
public class EAPGoogleMapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, AdapterView.OnItemSelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Message for the Play services dialog, filled by setTranslation from the key
     * GOOGLEPLAYSERVICES.
     */
    private String            mGooglePlayServices;
    private static final int  PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    // Constants
    private static final double EAP_LAT = 47.599726;
    /**
     * Together with EAP_LAT, the point used for the first airport marker and for the initial
     * camera target.
     */
    private static final double EAP_LNG = 7.532001;
    /**
     * Padding in pixels kept between the route bounds and the map edge when onPostExecute fits the
     * camera.
     */
    private static final int   MAP_PADDING = 120;
    /**
     * Duration in milliseconds of the camera animation to the route bounds.
     */
    private static final int   CAMERA_SPEED = 1000;
    /**
     * Request code for location permission request.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Set when the location permission is refused. While it is true, onResume does not connect
     * mGoogleApiClient, so onConnected does not call enableMyLocation. enableMyLocation clears it
     * once the permission is held.
     */
    private boolean         mPermissionDenied = false;

    /**
     * Null until onMapReady. While it is null, onItemSelected does nothing and enableMyLocation
     * skips the location layer.
     */
    private GoogleMap       mMap;
    /**
     * Airport marker, removed and re-added rather than moved: it sits at mCenterMap on map start
     * and on a first spinner selection, and at currentSide once createRoute runs.
     */
    private Marker          mEAPMarker;
    private TextView        mInfo;
    private TextView        mCarRouteTextView;
    private TextView        mInstructions;
    private ImageView       mAirportImageView;
    private ImageButton     mCarImageButton, mCloseButton;
    private TextView        mTap;
    private Spinner         spinner, mAirportSpinner;
    // api access
    private String          mAccessToken;
    /**
     * Turns the encoded overview_polyline string of a directions response into the list of points
     * that onPostExecute draws.
     */
    private DecodePoly      decodePoly = new DecodePoly();
    /**
     * Green line of the last finished route. It is removed before each new request and again just
     * before a new line is added.
     */
    private Polyline        routePolyline;
    // strings

    private String          mFrenchSide;
    private String          mSwissSide;
    private String          mApiKey;
    private String          mCurrentLocation;
    private String          mHours;
    private String          mMinutes;
    private String          mHelpText;
    private String          mCancel;
    private String          mOpenSettings;
    private String          mNoData;
    private String          mNoGPS;
    private String          mUpdate;

    private String          mLang;
    private TextView        mHelptextTextView;
    private String          mEapApi;
    /**
     * Index 0 is the French side and index 1 the Swiss side; onItemSelected and every setSelection
     * call rely on this order.
     */
    private String[]        arraySpinner;

    private String          theDistance;
    private String          theDuration;
    private String          theStartAddress;

    /**
     * Supplies every layout, id, drawable and color id used here, looked up by type and name. It
     * is created first in onCreate because setContentView already needs it.
     */
    private FakeR           fakeR;
    private FusedLocationProviderClient mFusedLocationClient;

    private ProgressBar     mProgressBar;
    /**
     * Red marker at the route's start point, replaced on each createRoute.
     */
    private Marker          userMarker;

    //grenzpoints

    private LatLng          swissSide = new LatLng(47.59933,7.53284);
    private LatLng          frenchSide = new LatLng(47.600406,7.532035);

    /**
     * Destination of the next route. It is only ever assigned one of the two fields above, and
     * checkSide compares it with ==, so assigning an equal but new LatLng would make both checks
     * fail and every start point would switch sides instead of routing.
     */
    private LatLng          currentSide = frenchSide;

    /**
     * Last start point chosen by a long press or the location button, and null until the first
     * choice. onItemSelected reroutes from it when the side changes.
     */
    private LatLng          currentPoint = null;
    /**
     * Last known device position from enableMyLocation. Until a fix arrives it is null, and the
     * location button cannot route.
     */
    private LatLng          userLocation = null;

    /**
     * Counts onItemSelected calls since the last reset. checkSide and the location callback set it
     * to 0 just before setSelection, so the call they cause sees 1 and takes the first-selection
     * branch.
     */
    private int             spinnerChangesNum = 0;

    private LatLng          mCenterMap = new LatLng(EAP_LAT, EAP_LNG);
    private boolean         mFirstRun = true;

    /**
     * Connected in onResume and disconnected in onPause; each successful connection calls
     * enableMyLocation through onConnected.
     */
    private GoogleApiClient mGoogleApiClient;

    private TextView mLocationTextView;

    /**
     * Root view of the map fragment. The visibility helpers show or hide the whole map through it,
     * and onMapReady finds the inner views it repositions through it.
     */
    View      mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fakeR = new FakeR(this);

        setContentView(fakeR.getId("layout", "activity_eap_google_maps"));

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Must run before the views are set up, because mCurrentLocation, mHelpText and the two
        // spinner labels used below come from it.
        setTranslation();

        // Extras from the starting intent. createUrl appends maps/directions to mEapApi, and each
        // directions request passes mAccessToken.
        mApiKey         = getIntent().getStringExtra("EXTRA_API_KEY");
        mEapApi         = getIntent().getStringExtra("EXTRA_EAP_API");
        mAccessToken    = getIntent().getStringExtra("EXTRA_ACCESS_TOKEN");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(fakeR.getId("id", "map"));
        // Taken before getMapAsync, so the view is already stored when onMapReady looks inside it.
        mapView = mapFragment.getView();

        mapFragment.getMapAsync(this);

        // Built here but connected only in onResume, after this method has finished.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mTap =  findViewById(fakeR.getId("id", "locationTextView"));
        // Until a route arrives, this shows the localised current-location label; onCancelled puts
        // the label back.
        mTap.setText(mCurrentLocation);
        mTap.setSelected(true);
        mInfo =  findViewById(fakeR.getId("id", "carRouteTextView"));
        mHelptextTextView =  findViewById(fakeR.getId("id", "helptextTextView"));
        mHelptextTextView.setText(mHelpText);
        mCarImageButton =  findViewById(fakeR.getId("id", "carImageButton"));
        mAirportImageView = findViewById(fakeR.getId("id", "airportImageView"));


        mProgressBar = findViewById(fakeR.getId("id", "progressBar"));

        mCloseButton = findViewById(fakeR.getId("id", "closeImageButton"));
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        arraySpinner = new String[] {mFrenchSide, mSwissSide};

        spinner = findViewById(fakeR.getId("id", "airportSpinner"));

        // Starts with the route controls and spinner hidden; the first map click, long press or
        // location button press shows them through showElements.
        hideElements();

        // If Play services are unavailable, this hides the map and either shows a dialog whose
        // buttons both finish the activity or finishes at once; otherwise it shows the map and the
        // close button.
        checkPlayServices();

        // The adapter's positions follow arraySpinner's French-then-Swiss order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, fakeR.getId("layout", "spinner_layout"), arraySpinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }


    @Override protected void onResume() {
        super.onResume();
        if (!mPermissionDenied) {
            mGoogleApiClient.connect();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Disconnects only when connected, because onResume skips connect while the permission is
        // denied.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    private void setTranslation() {

        // The language code is also sent with each directions request by createUrl.
        mLang = getIntent().getStringExtra("EXTRA_LANG");
        String json = getIntent().getStringExtra("EXTRA_JSON");


        try {
            // jsonToMap receives the EXTRA_JSON text first, and the lookups below read the locals
            // it holds. Any exception is only logged, so strings not yet assigned stay null.
            Settings.sharedInstance().jsonToMap(json);
            mFrenchSide         = Settings.sharedInstance().locals.get("FRENCHSIDE");
            mSwissSide          = Settings.sharedInstance().locals.get("SWISSSIDE");
            mCurrentLocation    = Settings.sharedInstance().locals.get("CURRENTLOCATION");
            mHours              = Settings.sharedInstance().locals.get("HOURS");
            mMinutes            = Settings.sharedInstance().locals.get("MINUTES");
            mHelpText           = Settings.sharedInstance().locals.get("HELPTEXT");
            mNoGPS              = Settings.sharedInstance().locals.get("NOGPS");
            mCancel             = Settings.sharedInstance().locals.get("CANCEL");
            mOpenSettings       = Settings.sharedInstance().locals.get("OPENSETTINGS");
            mNoData             = Settings.sharedInstance().locals.get("NODATA");
            mUpdate             = Settings.sharedInstance().locals.get("UPDATE");
            mGooglePlayServices = Settings.sharedInstance().locals.get("GOOGLEPLAYSERVICES");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.mMap = googleMap;
        // Both kinds of click show the controls; only a long press also picks a start point.
        this.mMap.setOnMapClickListener(this);
        this.mMap.setOnMapLongClickListener(this);

        this.mMap.setOnMyLocationButtonClickListener(this);
        this.mMap.getUiSettings().setMapToolbarEnabled(false);
        // The first airport marker sits at the fixed center; createRoute later replaces it at the
        // chosen side.
        this.mEAPMarker = this.mMap.addMarker(new MarkerOptions().position(mCenterMap).icon(BitmapDescriptorFactory.fromResource(fakeR.getId("drawable", "airport"))));

        LatLng airportCenter = new LatLng(EAP_LAT, EAP_LNG);
        // Starts at zoom level 9 on the same fixed point until a route is fitted.
        this.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(airportCenter, 9));
        this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Called here as well as in onConnected, because the location layer can only be switched
        // on once mMap exists.
        enableMyLocation();

        // Skipped when the fragment has no view or no child with id 1. Otherwise the cast below
        // requires the found view's parent to use RelativeLayout parameters.
        if (mapView != null &&
                mapView.findViewById(1) != null) {
            // view with id 2 next to the view with id 1 inside the map view
            View mapByView = ((View) mapView.findViewById(1).getParent()).findViewById(2);

            RelativeLayout.LayoutParams mapByViewparams = (RelativeLayout.LayoutParams) mapByView.getLayoutParams();

            // alignment from bottom
            mapByViewparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            mapByViewparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            // setMargins takes left, top, right and bottom, so this leaves 30 pixels to the right
            // and bottom edges.
            mapByViewparams.setMargins(0, 0, 30, 30);
        }


    }

    /**
     * Enables the my-location layer if the fine location permission has been granted.
     */
    @SuppressLint("MissingPermission")
    private void enableMyLocation() {

        // 1. Check if permissions are granted, if so, enable the my location layer
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer to this request arrives in onRequestPermissionsResult, which calls this
            // method again when the permission is granted.
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, false);

        } else {
            mPermissionDenied = false;
            // Reads the last known fix asynchronously with a listener tied to this activity. The
            // listener only stores userLocation and may select the Swiss side; it draws no route
            // itself.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                double lat = location.getLatitude();
                                double lng = location.getLongitude();
                                userLocation = new LatLng(lat, lng);
                                // A last known fix south of the side threshold selects the Swiss
                                // gate. currentSide is set here too, because onItemSelected only
                                // sets it once the map is ready.
                                if (lat < 47.574982) {
                                    currentSide = swissSide;
                                    spinnerChangesNum = 0;
                                    // Resetting the counter first makes the resulting
                                    // onItemSelected call place the airport marker at mCenterMap.
                                    // For example, a fix at latitude 47.5 is below 47.574982 and
                                    // selects position 1.
                                    spinner.setSelection(1);
                                }

                                Log.d("location", location.toString());
                            }
                        }
                    });

            // Access to the location has been granted to the app.
            if (mMap != null) {

                // @SuppressLint on the method covers this call; the branch has already confirmed
                // the permission.
                mMap.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }
        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            enableMyLocation();
        } else {
            // onResume checks this flag before connecting the location client.
            mPermissionDenied = true;
        }
    }

   @Override
    public void onMapClick(LatLng point) {
       showElements();

    }

    @Override
    public void onMapLongClick(LatLng point) {
        showElements();
        // Stored before checkSide, because a side switch draws its route from currentPoint inside
        // onItemSelected, not from this argument.
        currentPoint = point;
        checkSide(point);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        showElements();
        enableMyLocation();

        // Routes only from a fix that is already stored. The enableMyLocation call above starts a
        // new asynchronous read, whose result is available to a later press.
        if (userLocation != null) {
            currentPoint = userLocation;
            checkSide(userLocation);
        } else {

            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );

            // With no fix and GPS off, the user is offered the location settings; with GPS on,
            // nothing more happens on this press.
            if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                showGPSDisabledAlertToUser();
            }

        }

        // Return true to consume the event.
        return true;
    }

    /**
     *  Show alert if gps is disabled
     */

    private void showGPSDisabledAlertToUser(){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so it closes only through its two buttons.
        alertDialogBuilder.setMessage(mNoGPS)
                .setCancelable(false)
                .setPositiveButton(mOpenSettings,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(mCancel,
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        // Button colors are set after show(), because getButton returns null before the dialog has
        // been shown.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, fakeR.getId("color", "colorPrimaryDark")));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, fakeR.getId("color", "colorPrimaryDark")));
    }

    private void showNetworkErrorAlertToUser(){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Shown by onPostExecute when the task recorded an error; it has a single OK button.
        alertDialogBuilder.setMessage(mNoData)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, fakeR.getId("color", "colorPrimaryDark")));
    }


    /**
     * If the Google Play Services is not installed or adjust please prompt the user to modify the play service status
     */

    private void showServicesUpdateAlertToUser(){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, and both buttons finish the activity, so this screen ends whichever
        // button is pressed.
        alertDialogBuilder.setMessage(mGooglePlayServices)
                .setCancelable(false)
                .setPositiveButton(mUpdate,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id){
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.google.android.gms"));
                                startActivity(intent);
                                finish();
                            }
                        });
        alertDialogBuilder.setNegativeButton(mCancel,
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        finish();
                    }
                });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, fakeR.getId("color", "colorPrimaryDark")));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, fakeR.getId("color", "colorPrimaryDark")));
    }


    /**
     * Chooses the gate by comparing the start latitude with a fixed threshold, and routes at once
     * only when currentSide already matches. For latitude 47.59, which is above 47.574982, while
     * currentSide is swissSide, it sets frenchSide, resets the counter and selects position 0;
     * onItemSelected then draws the route from currentPoint. A latitude exactly equal to the
     * threshold counts as the Swiss side.
     */
    private void checkSide(LatLng point) {

        Log.i("spinnner", "spinner: " + spinnerChangesNum);

        if (point.latitude > 47.574982) {

            if (this.currentSide == frenchSide) {

                // already on french side, create route
                createRoute(point);

            } else {
                // on swiss side, map to french side
                this.currentSide = frenchSide;
                spinnerChangesNum = 0;
                spinner.setSelection(0);
            }

        } else {
            if (this.currentSide == swissSide) {
                // if on swiss side create rout to swiss side
                createRoute(point);
            } else {
                // on french side, map to swiss side
                this.currentSide = swissSide;
                spinnerChangesNum = 0;

                // muss über den spinner gelöst werden,
                // da dieser die logik des aufrufes onItemSelected enthält.
                spinner.setSelection(1);

            }
        }
    }
    /**
     * Replaces the start marker, the route line and the airport marker, then starts a
     * FetchItemsTask for a driving route from point to currentSide. It needs mMap, and every
     * caller runs after onMapReady.
     */
    private void createRoute(LatLng point) {

        // remove marker to prevent multiple markers
        if (this.userMarker != null) {
            this.userMarker.remove();
        }

        if (this.routePolyline != null) {
            this.routePolyline.remove();
        }

        if (this.mEAPMarker != null) {
            this.mEAPMarker.remove();
        }


        this.userMarker = this.mMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

        this.mEAPMarker = this.mMap.addMarker(new MarkerOptions().position(this.currentSide).icon(BitmapDescriptorFactory.fromResource(fakeR.getId("drawable", "airport"))));

        // Coordinates are written as latitude,longitude from the doubles' string form; with
        // frenchSide as the destination, that part is 47.600406,7.532035.
        String url = createUrl(point.latitude + "," + point.longitude, this.currentSide.latitude + "," + this.currentSide.longitude, "driving");
        Log.d("url", "the url: " + url);
        // The request runs off the UI thread; its result returns in onPostExecute, or in
        // onCancelled when there is no route.
        new FetchItemsTask().execute(url);
    }

    /**
     * Takes one URL and returns either the route fields or a single "error" entry. It is cancelled
     * when the response holds no usable route.
     */
    private class FetchItemsTask extends AsyncTask<String,Void, HashMap<String, String>> {

        @Override
        protected void onPreExecute() {
            // The progress bar stays visible until onPostExecute or onCancelled hides it.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected HashMap<String, String> doInBackground(String... params) {

            HashMap<String, String> map = new HashMap<String, String>();
            try {
                String url = params[0];
                // The response text comes from DataFetcher together with mAccessToken; an
                // IOException from it becomes the "ioe" error.
                String jsonString = new DataFetcher().getUrlString(url,  mAccessToken);
                JSONObject jsonBody = new JSONObject(jsonString);

                // A missing status or routes key throws JSONException, which is reported as the
                // "js" error.
                String status       = jsonBody.getString("status");
                JSONArray jsonArray = jsonBody.getJSONArray("routes");
                int routesLength    = jsonArray.length();

                Log.d("canceled", status);
                Log.d("routesLength", Integer.toString(routesLength));
                // Only the first route and its first leg are read.
                if (status.equals("OK") && routesLength >= 1) {
                    // there is data
                    JSONObject jsonObject          = jsonArray.getJSONObject(0);
                    JSONArray jsonLegsArray        = jsonObject.getJSONArray("legs");
                    JSONObject jsonLegsObject      = jsonLegsArray.getJSONObject(0);
                    JSONObject jsonDistanceObject  = jsonLegsObject.getJSONObject("distance");
                    String distance                = jsonDistanceObject.getString("text");
                    String distanceValue           = jsonDistanceObject.getString("value");
                    JSONObject jsonDurationObject  = jsonLegsObject.getJSONObject("duration");
                    String duration                = jsonDurationObject.getString("text");
                    String durationValue           = jsonDurationObject.getString("value");
                    JSONObject jsonOverviewObject  = jsonObject.getJSONObject("overview_polyline");
                    String points                  = jsonOverviewObject.getString("points");

                    String startAddress;
                    if (jsonLegsObject.has("start_address")) {
                        startAddress = jsonLegsObject.getString("start_address");
                    } else {
                        // A leg without start_address shows "-" in the location text.
                        startAddress = "-";
                    }

                    map.put("distance", distance);
                    // The duration's value, not its text, is stored, because onPostExecute parses
                    // it as an int number of seconds.
                    map.put("duration", durationValue);
                    map.put("startAddress", startAddress);
                    map.put("points", points);

                } else {
                    // Any other status, or an empty routes array, cancels the task. AsyncTask then
                    // calls onCancelled instead of onPostExecute, so the empty map returned below
                    // is not used.
                    cancel(true);
                }

            } catch (JSONException je) {
                Log.e("in background", "Failed to parse JSON", je);
                // Both failures leave only the "error" key, and onPostExecute checks whether that
                // key exists, not its value.
                map.put("error", "js");
            } catch (IOException ioe) {
                Log.e("in background", "Failed to fetch URL: ", ioe);
                map.put("error", "ioe");
            }
            return map;
        }

        @Override
        protected void onCancelled() {
            // Puts the route display back to its state before a route: progress and route text
            // hidden, and the current-location label restored. Markers placed by createRoute stay
            // on the map.
            Log.d("canceled", "Cancelling !");
            mProgressBar.setVisibility(View.GONE);
            mInfo.setVisibility(View.INVISIBLE);
            mCarImageButton.setVisibility(View.INVISIBLE);
            mTap.setText(mCurrentLocation);
        }

        @Override
        protected void onPostExecute(HashMap<String, String> map) {

            if (!map.containsKey("error")) {

                // points is present here, because the success path always stores it alongside the
                // other fields.
                List<LatLng> list = decodePoly.getPoly(map.get("points"));

                Log.d("list", list.toString());
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.addAll(list);

                polylineOptions.width(10).color(Color.GREEN);
                // A route requested before this one may have drawn its line in the meantime.
                if (routePolyline != null) {
                    routePolyline.remove();
                }
                routePolyline = mMap.addPolyline(polylineOptions);

                // The camera is fitted to every decoded point plus MAP_PADDING and animated over
                // CAMERA_SPEED milliseconds.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < list.size(); i++)
                    builder.include(list.get(i));
                LatLngBounds bounds = builder.build();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING);
                mMap.animateCamera(cu,CAMERA_SPEED, null);

                mTap.setText(map.get("startAddress"));
                // Distance text, a space, then the formatted duration; a distance text of "12 km"
                // and 3725 seconds give "12 km 1 h 2 min" when the localised words are h and min.
                String routeText = map.get("distance") + " " + secondsToHoursMinutes(Integer.parseInt(map.get("duration")));

                mInfo.setVisibility(View.VISIBLE);
                mCarImageButton.setVisibility(View.VISIBLE);
                mInfo.setText(routeText);
            } else {
                Log.d("network", "network error");
                showNetworkErrorAlertToUser();
            }
            // Hidden after either branch.
            mProgressBar.setVisibility(View.GONE);

        }
    }

    /**
     * Builds mEapApi plus maps/directions with origin, destination, mode and language query
     * parameters. Because the path is joined by plain concatenation, mEapApi must end with a path
     * separator.
     */
    private String createUrl(String fromLatLng, String toLatLng, String mode) {
        Uri.Builder builder = Uri.parse(mEapApi + "maps/directions").buildUpon()
                .appendQueryParameter("origin", fromLatLng)
                .appendQueryParameter("destination", toLatLng)
                .appendQueryParameter("mode", mode)
                .appendQueryParameter("language", mLang);
        return builder.build().toString();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Each connection, including the reconnect on every resume, repeats the permission check
        // and reads the last known location again.
        enableMyLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

        Log.d("onConnectionSuspended", "Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        Log.d("onConnectionFailed", "fail");
        // Empties the help text when the location client cannot connect.
        mHelptextTextView.setText("");

    }

    /**
     * Runs for user changes and for the setSelection calls in checkSide and the location callback.
     * When the map is ready, it clears the map, sets currentSide from the position, re-adds the
     * airport marker and reroutes from currentPoint if one exists.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

        spinnerChangesNum++;
        Log.d("spinner", "spinner selected "+ spinnerChangesNum);
        Log.d("first run", "first run " + mFirstRun);

        if (this.mMap != null) {
            // clear() removes every marker and polyline. userMarker, routePolyline and mEAPMarker keep
            // pointing at removed objects until createRoute or the branches below replace them.
            this.mMap.clear();

            if (position == 0) {

                this.currentSide = frenchSide;
                // A count of 1 or less means this is the first call since a reset. The marker then
                // goes to mCenterMap, though createRoute below replaces it at frenchSide when
                // currentPoint is set.
                if (spinnerChangesNum <= 1) {
                    // on the first selection the airport marker is placed at the airport center
                   this.mEAPMarker = this.mMap.addMarker(new MarkerOptions().position(this.mCenterMap).icon(BitmapDescriptorFactory.fromResource(fakeR.getId("drawable", "airport"))));
                } else {
                    this.mEAPMarker = this.mMap.addMarker(new MarkerOptions().position(this.frenchSide).icon(BitmapDescriptorFactory.fromResource(fakeR.getId("drawable", "airport"))));
                }

                if (this.currentPoint != null) {
                    createRoute(this.currentPoint);
                }

            } else {

                this.currentSide = swissSide;

                // Same first-call rule as for position 0, with swissSide as the later marker
                // position.
                if (spinnerChangesNum <= 1) {
                    // on the first selection the airport marker is placed at the airport center
                    this.mEAPMarker = this.mMap.addMarker(new MarkerOptions().position(this.mCenterMap).icon(BitmapDescriptorFactory.fromResource(fakeR.getId("drawable", "airport"))));
                } else {
                    this.mEAPMarker = this.mMap.addMarker(new MarkerOptions().position(this.swissSide).icon(BitmapDescriptorFactory.fromResource(fakeR.getId("drawable", "airport"))));
                }

                if (this.currentPoint != null) {
                    createRoute(this.currentPoint);
                }

            }


            this.mFirstRun = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Integer division drops leftover seconds: 3725 gives 1 hour and 2 minutes, written as hours,
     * mHours, minutes, mMinutes. A value of 59 gives "0" followed by mMinutes, because the hour
     * part appears only when hours is above 0.
     */
    protected String secondsToHoursMinutes(int seconds) {

        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        String result = minutes + " " + mMinutes;

        if (hours > 0) {
            result = hours + " " + mHours + " " + minutes + " " + mMinutes;
        }
        return result;
    }

    @Override
    protected void onResumeFragments() {

        super.onResumeFragments();

    }

    /**
     * Used once in onCreate before checkPlayServices decides whether the map and close button are
     * shown.
     */
    private void hideElements() {
        mAirportImageView.setVisibility(View.INVISIBLE);
        mInfo.setVisibility(View.INVISIBLE);
        mCarImageButton.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);

    }
    /**
     * Called on every map click, long press and location button press. It also hides the help
     * text, and nothing in this activity shows it again.
     */
    private void showElements() {
        mAirportImageView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        mHelptextTextView.setVisibility(View.GONE);
        mCloseButton.setVisibility(View.VISIBLE);
        mapView.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike hideElements, this also hides the close button and the map view.
     */
    private void hideAllElements() {
        // hide the google map if no google services available!
        mAirportImageView.setVisibility(View.INVISIBLE);
        mInfo.setVisibility(View.INVISIBLE);
        mCarImageButton.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);
        mCloseButton.setVisibility(View.INVISIBLE);
        mapView.setVisibility(View.INVISIBLE);

    }
    private void showSomeElements() {
        // show the google map and the close button

        mCloseButton.setVisibility(View.VISIBLE);
        mapView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the maps key from the application's manifest meta-data. A missing meta-data bundle
     * ends in the caught NullPointerException, which leaves mApiKey unchanged.
     */
    private void getApiKey() {

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            mApiKey = bundle.getString("com.google.android.maps.v2.API_KEY");
            Log.d("KEY", "API key loaded");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getApiKey", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("getApiKey", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

    }

    /**
     * method to check google play services
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS hides the whole map. A user-resolvable result gets the
        // update dialog; any other result ends the activity. Both failure cases return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            hideAllElements();
            if(googleApiAvailability.isUserResolvableError(resultCode)) {

                showServicesUpdateAlertToUser();
            } else {
                Log.i("checkPlayServices", "This device is not supported.");
                finish();
            }
            return false;
        } else {
            showSomeElements();
        }
        return true;
    }
}
