/* Stand-in for Google Play services (not Google's code): only what EAPGoogleMapsActivity calls. */
package com.google.android.gms.maps.model;

import java.util.List;

/** A line that stays in its map's list of shapes until it is removed. */
public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final List<Object> shapes;

    public Polyline(PolylineOptions options, List<Object> shapes) {
        this.points = options.points;
        this.width = options.width;
        this.color = options.color;
        this.shapes = shapes;
    }

    public void remove() {
        shapes.remove(this);
    }
}
