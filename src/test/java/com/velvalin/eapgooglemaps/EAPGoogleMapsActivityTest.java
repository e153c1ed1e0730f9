/*
 * Robolectric tests for EAPGoogleMapsActivity, run against one local DirectionsServer that serves
 * the whole class. Each test first sets up the device with Launch.device and gpsOff, then starts
 * the screen with Launch.intent. It acts through the listeners stored on the activity's mMap,
 * which are read by reflection, and checks views, the latest showing dialog, and the markers,
 * lines and camera recorded on that map object. The device state has to be set before start,
 * because the activity reads it while it is created and resumed.
 */
package com.velvalin.eapgooglemaps;

import static com.velvalin.eapgooglemaps.Launch.device;
import static com.velvalin.eapgooglemaps.Launch.dialog;
import static com.velvalin.eapgooglemaps.Launch.field;
import static com.velvalin.eapgooglemaps.Launch.idleUntil;
import static com.velvalin.eapgooglemaps.Launch.intent;
import static com.velvalin.eapgooglemaps.Launch.longPress;
import static com.velvalin.eapgooglemaps.Launch.view;
import static com.velvalin.eapgooglemaps.Launch.waitForRoute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eapapi.DirectionsServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EAPGoogleMapsActivityTest {

    /**
     * NORTH lies above latitude 47.574982 and SOUTH below it. The tests expect NORTH to route to
     * FRENCH_GATE (spinner position 0) and SOUTH to SWISS_GATE (position 1).
     */
    private static final LatLng NORTH = new LatLng(47.70, 7.30);
    private static final LatLng SOUTH = new LatLng(47.55, 7.58);
    /**
     * A route's last point and its second marker must match the gate to within 1e-5 degrees.
     */
    private static final LatLng FRENCH_GATE = new LatLng(47.600406, 7.532035);
    private static final LatLng SWISS_GATE = new LatLng(47.59933, 7.53284);
    /**
     * This array has the shape onRequestPermissionsResult takes, so tests can answer a permission
     * request themselves.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static DirectionsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Every test gets this server's base URL through the intent. A start with any other token,
        // as in routeErrorsShowNoDataOrResetTheRouteWidgets, is expected to get no route data.
        server = new DirectionsServer("token");
    }

    @AfterClass
    public static void stopServer() {
        // The server is stopped once, after the last test of the class.
        server.stop();
    }

    private static ActivityController<EAPGoogleMapsActivity> start(String token) throws Exception {
        // setup() creates, starts, resumes and shows the activity in one call.
        ActivityController<EAPGoogleMapsActivity> controller =
                Robolectric.buildActivity(EAPGoogleMapsActivity.class, intent(server.baseUrl(), token)).setup();
        // done never returns true, so this always runs four 50 ms steps. That gives work the
        // activity posted while starting, such as the API client's connect answer, time to run
        // before the test looks.
        idleUntil(() -> false, 4);
        return controller;
    }

    private static Object map(EAPGoogleMapsActivity activity, String name) throws Exception {
        // With a null name the map object itself is returned; otherwise the named field of the map
        // is read.
        Object map = field(activity, "mMap");
        return name == null ? map : field(map, name);
    }

    /** The markers' positions and the lines' points on the map. */
    private static List<Object> shapes(EAPGoogleMapsActivity activity, String type, String name) throws Exception {
        // Shapes are matched by simple class name, so "Marker" or "Polyline" picks its kind out of
        // the map's single mixed list, in the order they were added. The name argument chooses
        // which field to read from each match.
        List<Object> found = new ArrayList<>();
        for (Object shape : (List<?>) map(activity, "shapes")) {
            if (shape.getClass().getSimpleName().equals(type)) {
                found.add(field(shape, name));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static void assertRoute(EAPGoogleMapsActivity activity, LatLng from, LatLng gate) throws Exception {
        // Expects exactly one line, so a second route must replace the first rather than add to
        // it.
        List<Object> lines = shapes(activity, "Polyline", "points");
        assertEquals(1, lines.size());
        List<LatLng> route = (List<LatLng>) lines.get(0);
        assertAt(from, route.get(0));
        assertAt(gate, route.get(route.size() - 1));
        List<Object> markers = shapes(activity, "Marker", "position");
        // Two markers are expected and only the second, the gate, is checked. The first marker's
        // position is left unchecked.
        assertEquals(2, markers.size());
        assertAt(gate, (LatLng) markers.get(1));
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        // 1e-5 degrees of latitude is about one metre.
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    private static String text(EAPGoogleMapsActivity activity, String id) {
        // The view is found by its resource name through Launch.view.
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static String message() {
        // This throws a NullPointerException when no dialog is showing, because dialog() then
        // returns null.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(int button) throws Exception {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idleUntil(() -> false, 1);
    }

    /** GPS off, with a last known fix at the point unless it is null. */
    private static void gpsOff(LatLng fix) {
        // Only the GPS provider is switched off. Its last known location is set only when a fix is
        // given, so gpsOff(null) leaves that provider with no fix.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        if (fix != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix.latitude);
            location.setLongitude(fix.longitude);
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
    }

    @Test
    public void opensWithTheHostsStringsAndTheRouteWidgetsHidden() throws Exception {
        // device(true) installs Play services and grants fine location before the activity starts.
        device(true);
        EAPGoogleMapsActivity activity = start("token").get();

        // The expected texts are the values in Launch.JSON, sent as EXTRA_JSON.
        assertEquals("Current location", text(activity, "locationTextView"));
        assertEquals("Tap the map, long-press a starting point", text(activity, "helptextTextView"));
        for (String shown : new String[] {"map", "locationTextView", "helptextTextView", "closeImageButton"}) {
            assertTrue(shown, view(activity, shown).isShown());
        }
        for (String hidden : new String[] {"carRouteTextView", "carImageButton", "airportImageView", "airportSpinner", "progressBar"}) {
            assertFalse(hidden, view(activity, hidden).isShown());
        }
        Spinner spinner = (Spinner) view(activity, "airportSpinner");
        // The two items are the FRENCHSIDE and SWISSSIDE strings, in that order.
        assertEquals(2, spinner.getCount());
        assertEquals("French side", spinner.getItemAtPosition(0));
        assertEquals("Swiss side", spinner.getItemAtPosition(1));
    }

    @Test
    public void withoutPlayServicesAllIsHiddenAndTheDialogOffersUpdateOrCancel() throws Exception {
        // device is not called, so Play services is not installed. The connect answer is therefore
        // expected to fail even though the permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        EAPGoogleMapsActivity activity = start("token").get();

        for (String id : new String[] {"map", "closeImageButton", "airportSpinner", "carRouteTextView"}) {
            assertEquals(id, View.INVISIBLE, view(activity, id).getVisibility());
        }
        assertEquals("", text(activity, "helptextTextView")); // the failed connection cleared it
        assertEquals("Google Play services are needed", message());
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button is expected to open the Play Store page of the services package and
        // to close the screen.
        assertEquals("market://details?id=com.google.android.gms", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // A second screen in the same test; dialog() now returns this screen's dialog, because it
        // is the latest one shown.
        EAPGoogleMapsActivity cancelled = start("token").get();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        // Cancel closes the screen without starting anything.
        assertNull(shadowOf(cancelled).getNextStartedActivity());
    }

    @Test
    public void mapReadyMarksTheAirportAndTurnsMyLocationOn() throws Exception {
        device(true);
        EAPGoogleMapsActivity activity = start("token").get();

        // Before any route, the only marker is the airport's, and the camera is centred on it at
        // zoom 9.
        List<Object> markers = shapes(activity, "Marker", "position");
        assertEquals(1, markers.size());
        assertAt(new LatLng(47.599726, 7.532001), (LatLng) markers.get(0));
        assertAt(new LatLng(47.599726, 7.532001), (LatLng) field(map(activity, "camera"), "target"));
        // 9f boxes to a Float, which is the type the field holds; an int 9 would box to Integer
        // and not be equal.
        assertEquals(9f, field(map(activity, "camera"), "zoom"));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(activity, "mapType"));
        // true boxes to a Boolean to match the field read by reflection.
        assertEquals(true, map(activity, "myLocationEnabled"));
    }

    @Test
    public void locationPermissionIsAskedAndItsAnswerIsFollowed() throws Exception {
        // Play services is present but the permission is not granted. GPS is off with a last fix
        // at SOUTH, so any location the activity reads lies south of the dividing latitude.
        device(false);
        gpsOff(SOUTH);

        ActivityController<EAPGoogleMapsActivity> refusing = start("token");
        // The activity is expected to ask for fine location under request code 1.
        assertEquals(1, shadowOf(refusing.get()).getLastRequestedPermission().requestCode);
        assertEquals(FINE[0], shadowOf(refusing.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The test answers the request itself, with a denial.
        refusing.get().onRequestPermissionsResult(1, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        // Pausing and resuming runs the resume path again, and the client is expected to stay
        // disconnected after the denial.
        refusing.pause().resume();
        idleUntil(() -> false, 4);
        assertFalse(((GoogleApiClient) field(refusing.get(), "mGoogleApiClient")).isConnected());
        assertEquals(false, map(refusing.get(), "myLocationEnabled"));

        // granted: my-location on, and the fix south of the threshold selects the Swiss gate
        EAPGoogleMapsActivity activity = start("token").get();
        // The shadow grant is made before the answer, so later permission checks agree with the
        // GRANTED result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        activity.onRequestPermissionsResult(1, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        idleUntil(() -> false, 4);
        assertEquals(true, map(activity, "myLocationEnabled"));
        // Position 1 is the Swiss side, chosen from the SOUTH fix.
        assertEquals(1, ((Spinner) view(activity, "airportSpinner")).getSelectedItemPosition());

        // a fix south that comes before the map is ready sets the Swiss gate as well, so a long press
        // north then switches the spinner to the French gate; the stand-in's map is held back here
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
        EAPGoogleMapsActivity early = start("token").get();
        // mMap is read, cleared before the answer and put back after the idle. The fix is
        // therefore handled while the activity sees no map, and the long press then finds the same
        // map object again.
        Field mMap = EAPGoogleMapsActivity.class.getDeclaredField("mMap");
        mMap.setAccessible(true);
        Object map = mMap.get(early);
        mMap.set(early, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        early.onRequestPermissionsResult(1, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        idleUntil(() -> false, 4);
        mMap.set(early, map);
        longPress(early, NORTH);
        // The long press at NORTH moves the spinner from the Swiss side, set by the early fix, to
        // position 0.
        assertEquals(0, ((Spinner) view(early, "airportSpinner")).getSelectedItemPosition());
        assertRoute(early, NORTH, FRENCH_GATE);
    }

    @Test
    public void apiClientConnectsOnResumeAndDisconnectsOnPause() throws Exception {
        device(true);
        ActivityController<EAPGoogleMapsActivity> controller = start("token");
        // The same client object is checked across pause and resume.
        GoogleApiClient client = (GoogleApiClient) field(controller.get(), "mGoogleApiClient");
        assertTrue(client.isConnected());
        controller.pause();
        assertFalse(client.isConnected());
        // The connect answer is posted, so it only takes effect once the looper has idled.
        controller.resume();
        idleUntil(() -> false, 4);
        assertTrue(client.isConnected());
    }

    @Test
    public void tapShowsTheAirportImageAndSpinnerAndRemovesTheHelpText() throws Exception {
        device(true);
        EAPGoogleMapsActivity activity = start("token").get();

        ((GoogleMap.OnMapClickListener) map(activity, "clickListener")).onMapClick(NORTH);

        // Tapping anywhere on the map is expected to show the airport image and the spinner.
        assertTrue(view(activity, "airportImageView").isShown());
        assertTrue(view(activity, "airportSpinner").isShown());
        // GONE rather than INVISIBLE, so the help text no longer takes up space.
        assertEquals(View.GONE, view(activity, "helptextTextView").getVisibility());
    }

    @Test
    public void longPressRoutesToTheGateOnItsSideOfLatitude47574982() throws Exception {
        device(true);
        EAPGoogleMapsActivity activity = start("token").get();
        Spinner spinner = (Spinner) view(activity, "airportSpinner");

        longPress(activity, NORTH);
        assertEquals(0, spinner.getSelectedItemPosition());
        assertRoute(activity, NORTH, FRENCH_GATE);
        // The location text shows the pressed point's coordinates.
        assertEquals("47.7, 7.3", text(activity, "locationTextView"));
        // 20.6 km / 50 km/h is 24.72 minutes, shown as 24. Minutes are cut, not rounded, as the 59
        // seconds shown as "0 minutes" below also show.
        assertEquals("20.6 km 24 minutes", text(activity, "carRouteTextView")); // 20.6 km at 50 km/h
        assertTrue(view(activity, "carImageButton").isShown());
        // The camera bounds span the start and the gate. Southwest takes the lower latitude (the
        // gate, 47.600406) and the lower longitude (NORTH, 7.30); northeast takes NORTH's 47.70
        // and the gate's 7.532035.
        LatLngBounds bounds = (LatLngBounds) field(map(activity, "camera"), "bounds");
        assertAt(new LatLng(FRENCH_GATE.latitude, NORTH.longitude), bounds.southwest);
        assertAt(new LatLng(NORTH.latitude, FRENCH_GATE.longitude), bounds.northeast);

        // A second press replaces the first route; assertRoute fails if the old line is still
        // drawn.
        longPress(activity, SOUTH);
        assertEquals(1, spinner.getSelectedItemPosition());
        assertRoute(activity, SOUTH, SWISS_GATE);
    }

    @Test
    public void choosingAGateReRoutesFromTheLastPoint() throws Exception {
        device(true);
        EAPGoogleMapsActivity activity = start("token").get();
        longPress(activity, NORTH);

        ((Spinner) view(activity, "airportSpinner")).setSelection(1);
        // Selecting an item fires the spinner's listener, which starts a new fetch, so the test
        // waits just as it does after a press.
        waitForRoute(activity);

        // The new route still starts at NORTH, the last pressed point.
        assertRoute(activity, NORTH, SWISS_GATE);
    }

    @Test
    public void routeErrorsShowNoDataOrResetTheRouteWidgets() throws Exception {
        device(true);
        // The server is expected to refuse this token, so the route request fails.
        EAPGoogleMapsActivity refused = start("wrong-token").get();
        longPress(refused, NORTH);
        assertEquals("No route data", message());
        // After a failed request no line is drawn.
        assertTrue(shapes(refused, "Polyline", "points").isEmpty());
        // The dialog is dismissed here because dialog() returns the latest showing dialog, and the
        // assertNull below would otherwise see it.
        dialog().dismiss();

        // from the gate itself the API finds no route: the widgets of the route before are reset
        EAPGoogleMapsActivity activity = start("token").get();
        longPress(activity, NORTH);
        ((GoogleMap.OnMapLongClickListener) map(activity, "longClickListener")).onMapLongClick(FRENCH_GATE);
        // The test waits only for the progress bar to be gone. waitForRoute also needs visible
        // route text or a dialog, and neither appears here, so it would spend all 200 steps.
        idleUntil(() -> view(activity, "progressBar").getVisibility() == View.GONE, 200);
        assertEquals(View.INVISIBLE, view(activity, "carRouteTextView").getVisibility());
        assertEquals(View.INVISIBLE, view(activity, "carImageButton").getVisibility());
        assertEquals("Current location", text(activity, "locationTextView"));
        // No route from the gate gives no dialog, unlike a refused request.
        assertNull(dialog());
    }

    @Test
    public void myLocationButtonRoutesFromTheFixOrOffersTheLocationSettings() throws Exception {
        device(true);
        // With GPS off and no last fix, the my-location button has no position to route from.
        gpsOff(null);
        EAPGoogleMapsActivity lost = start("token").get();
        ((GoogleMap.OnMyLocationButtonClickListener) map(lost, "myLocationButtonListener")).onMyLocationButtonClick();
        assertEquals("GPS is off", message());
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button is expected to open the system location settings.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(lost).getNextStartedActivity().getAction());

        // This time GPS is off but a last fix exists at NORTH, and the button is expected to route
        // from it.
        gpsOff(NORTH);
        EAPGoogleMapsActivity activity = start("token").get();
        ((GoogleMap.OnMyLocationButtonClickListener) map(activity, "myLocationButtonListener")).onMyLocationButtonClick();
        waitForRoute(activity);
        assertRoute(activity, NORTH, FRENCH_GATE);
    }

    @Test
    public void closeButtonClosesTheScreenAndDurationsShowHoursFromOneFullHour() throws Exception {
        device(true);
        EAPGoogleMapsActivity activity = start("token").get();
        // 3725 s is 1 h, 2 min and 5 s; the leftover seconds are dropped. Below 3600 s, as with 59
        // s, no hours part is shown.
        assertEquals("1 hours 2 minutes", activity.secondsToHoursMinutes(3725));
        assertEquals("0 minutes", activity.secondsToHoursMinutes(59));

        // The close button is expected to finish the activity.
        view(activity, "closeImageButton").performClick();
        assertTrue(activity.isFinishing());
    }
}
