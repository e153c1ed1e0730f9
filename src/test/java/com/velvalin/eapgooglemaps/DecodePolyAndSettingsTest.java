/*
 * Plain JUnit tests for the two helpers that need no activity. DecodePoly is checked against an
 * encoded polyline whose three expected points are written out. The shared Settings is checked
 * twice: once that a JSON object's strings become locals, and once that malformed JSON throws and
 * leaves the earlier map in place.
 */
package com.velvalin.eapgooglemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;

public class DecodePolyAndSettingsTest {

    @Test
    public void decodesAnEncodedPolylineIntoItsPointsInOrder() {
        List<LatLng> points = new DecodePoly().getPoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
        assertEquals(expected.length, points.size());
        for (int i = 0; i < expected.length; i++) {
            // DecodePoly divides integer counts by 1E5, so 1e-9 tolerates only floating-point
            // rounding and not a point that is off by one step.
            assertEquals(expected[i][0], points.get(i).latitude, 1e-9);
            assertEquals(expected[i][1], points.get(i).longitude, 1e-9);
        }
    }

    @Test
    public void settingsReadsTheStringsOfAJsonObjectAndRejectsMalformedJson() throws Exception {
        // Settings is a process-wide singleton, so the strings set here stay visible to any later
        // test in the same JVM.
        Settings settings = Settings.sharedInstance();
        settings.jsonToMap("{\"FRENCHSIDE\":\"Côté France\",\"HOURS\":\"heures\"}");
        assertEquals("Côté France", settings.locals.get("FRENCHSIDE"));
        assertEquals("heures", settings.locals.get("HOURS"));
        assertEquals(2, settings.locals.size());

        assertThrows(JSONException.class, () -> settings.jsonToMap("{\"FRENCHSIDE\":"));
        // Reading through sharedInstance again confirms that the failed call left the map of the
        // successful call in place.
        assertEquals("heures", Settings.sharedInstance().locals.get("HOURS"));
    }
}
