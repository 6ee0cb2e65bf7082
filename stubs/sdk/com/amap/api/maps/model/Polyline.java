// Stands in for the AMap 3D map SDK's com.amap.api.maps.model.Polyline: a line drawn from its options.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    public final PolylineOptions options;

    public Polyline(PolylineOptions options) { this.options = options; }

    public List<LatLng> getPoints() { return new ArrayList<>(options.points); }
}
