package com.velvalin.eapgooglemaps;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an encoded polyline: each point is the zig-zag encoded change of latitude and longitude
 * from the point before, in 1e-5 degrees, written as 5-bit chunks offset by 63 with 0x20 marking
 * that another chunk follows.
 */
public class DecodePoly {

    public List<LatLng> getPoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0;
                int result = 0;
                int chunk;
                do {
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
