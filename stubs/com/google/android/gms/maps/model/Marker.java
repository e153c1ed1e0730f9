/* Stand-in for Google Play services (not Google's code): only what EAPGoogleMapsActivity calls. */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker that stays in its map's list of shapes until it is removed. */
public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final List<Object> shapes;

    public Marker(MarkerOptions options, List<Object> shapes) {
        this.position = options.position;
        this.icon = options.icon;
        this.shapes = shapes;
    }

    public void remove() {
        shapes.remove(this);
    }
}
