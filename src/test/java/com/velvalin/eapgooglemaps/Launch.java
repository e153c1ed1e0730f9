/*
 * Works both as a runnable launcher and as the helper set that EAPGoogleMapsActivityTest imports
 * statically. start runs one screen against a local DirectionsServer, with each extra overridable
 * by a system property. The helpers set up the device before a start, read private fields by
 * reflection, advance the main looper in 50 ms steps and find views by resource name through
 * FakeR. The tests chain them in this order: device, intent, start, a listener call on mMap,
 * waitForRoute, then checks through view, field and dialog.
 */
package com.velvalin.eapgooglemaps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import eapapi.DirectionsServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the host app on a device with Play services and the location permission, opens
 * the screen with the extras and prints what it shows. With -Dpress=lat,lng it then long-presses the
 * map there and prints the screen again once the route is back. Run with mvn -q test -Dtest=Launch;
 * each extra can be set with -DEXTRA_...=value.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * These are the strings Settings reads from EXTRA_JSON; the activity tests compare the
     * screen's texts with these values.
     */
    static final String JSON = "{\"FRENCHSIDE\":\"French side\",\"SWISSSIDE\":\"Swiss side\","
            + "\"CURRENTLOCATION\":\"Current location\",\"HOURS\":\"hours\",\"MINUTES\":\"minutes\","
            + "\"HELPTEXT\":\"Tap the map, long-press a starting point\",\"NOGPS\":\"GPS is off\","
            + "\"CANCEL\":\"Cancel\",\"OPENSETTINGS\":\"Open settings\",\"NODATA\":\"No route data\","
            + "\"UPDATE\":\"Update\",\"GOOGLEPLAYSERVICES\":\"Google Play services are needed\"}";

    @Test
    public void start() throws Exception {
        // The same token goes to the server and to the intent, so the two agree unless the
        // properties point elsewhere.
        String token = System.getProperty("EXTRA_ACCESS_TOKEN", "launch-token");
        DirectionsServer server = new DirectionsServer(token);
        try {
            device(true);
            // EXTRA_EAP_API can point at another API. The local server is still started and
            // stopped either way.
            Intent intent = intent(System.getProperty("EXTRA_EAP_API", server.baseUrl()), token);
            for (String extra : new String[] {"EXTRA_LANG", "EXTRA_JSON", "EXTRA_API_KEY"}) {
                // The intent's current value is the default, so an extra with no system property
                // keeps its value from intent.
                intent.putExtra(extra, System.getProperty(extra, intent.getStringExtra(extra)));
            }
            EAPGoogleMapsActivity activity = Robolectric.buildActivity(EAPGoogleMapsActivity.class, intent).setup().get();
            idleUntil(() -> false, 4);
            print(activity);
            String press = System.getProperty("press");
            if (press != null) {
                // "47.7, 7.3" works because each part is trimmed. Without a comma the second index
                // throws ArrayIndexOutOfBoundsException, and a non-number throws
                // NumberFormatException.
                String[] latLng = press.split(",");
                System.out.println("== long press at " + press);
                longPress(activity, new LatLng(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())));
                print(activity);
            }
        } finally {
            // The server is stopped in finally, so it also stops when the screen throws.
            server.stop();
        }
    }

    /** A device with Play services installed, and the fine-location permission granted if asked. */
    static void device(boolean locationGranted) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        // A package with this name is what the isGooglePlayServicesAvailable check looks up, so
        // installing it gives SUCCESS.
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // With false, nothing is granted, and Robolectric then treats the permission as denied.
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    static Intent intent(String eapApi, String accessToken) {
        // This sets all five extras the activity reads; start and the activity tests pass their
        // own URL and token.
        return new Intent(RuntimeEnvironment.getApplication(), EAPGoogleMapsActivity.class)
                .putExtra("EXTRA_LANG", "en")
                .putExtra("EXTRA_JSON", JSON)
                .putExtra("EXTRA_API_KEY", "launch-api-key")
                .putExtra("EXTRA_EAP_API", eapApi)
                .putExtra("EXTRA_ACCESS_TOKEN", accessToken);
    }

    static Object field(Object owner, String name) throws Exception {
        // The search climbs from the object's own class through each superclass, so a field
        // declared in a parent is found too. The first class that declares the name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /** Runs the main thread for up to the given number of 50 ms steps, until done. */
    static void idleUntil(BooleanSupplier done, int steps) throws InterruptedException {
        // done is checked before each step, so a condition that is already true costs no time.
        // When done stays false the loop runs exactly steps times; for example, 4 steps advance
        // the looper clock by 200 ms. The 10 ms sleep gives threads off the main looper, such as a
        // route fetch, real time to progress.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static View view(EAPGoogleMapsActivity activity, String id) {
        // getIdentifier returns 0 for an unknown name.
        return activity.findViewById(new FakeR(activity).getId("id", id));
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed but is still the latest counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Long-presses the map as a person would, then waits for the route fetch to end. */
    static void longPress(EAPGoogleMapsActivity activity, LatLng point) throws Exception {
        // The listener is called directly, just as the map would call it on a long press.
        GoogleMap map = (GoogleMap) field(activity, "mMap");
        ((GoogleMap.OnMapLongClickListener) field(map, "longClickListener")).onMapLongClick(point);
        waitForRoute(activity);
    }

    static void waitForRoute(EAPGoogleMapsActivity activity) throws InterruptedException {
        View info = view(activity, "carRouteTextView");
        View progress = view(activity, "progressBar");
        // Four steps run first, so the press's work can start. This keeps a progress bar that is
        // still gone and a route text still visible from an earlier route from ending the wait at
        // once.
        idleUntil(() -> false, 4);
        // The wait ends when the progress bar is gone and either the route text is visible (a
        // route came back) or a dialog is showing (an error). Otherwise it stops after 200 steps,
        // about 10 s of looper time.
        idleUntil(() -> progress.getVisibility() == View.GONE
                && (info.getVisibility() == View.VISIBLE || dialog() != null), 200);
    }

    /** Prints the views of the layout with their texts, the map's shapes and a showing dialog. */
    static void print(EAPGoogleMapsActivity activity) throws Exception {
        System.out.println("== screen" + (activity.isFinishing() ? " (closing)" : ""));
        // The first child of the content frame is the inflated layout. Only its direct children
        // are printed.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            // getResourceEntryName throws Resources.NotFoundException for a child without an id.
            String line = "  " + activity.getResources().getResourceEntryName(view.getId());
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                // Shows the selected item, then every item quoted in list order.
                line += ": " + spinner.getSelectedItem() + " of";
                for (int item = 0; item < spinner.getCount(); item++) {
                    line += " \"" + spinner.getItemAtPosition(item) + "\"";
                }
            } else if (view instanceof TextView) {
                line += ": " + ((TextView) view).getText();
            }
            // isShown also checks the parents, so a visible view inside a hidden parent prints as
            // hidden.
            System.out.println(view.isShown() ? line : line + " (hidden)");
        }
        for (Object shape : (List<?>) field(field(activity, "mMap"), "shapes")) {
            boolean marker = shape instanceof Marker;
            // A marker is printed with its position; any other shape is taken to be a route and
            // printed with its point count.
            System.out.println("  map " + (marker ? "marker " + field(shape, "position") : "route of " + ((List<?>) field(shape, "points")).size() + " points"));
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }
}
