// Stands in for the AMap 3D map SDK's com.amap.api.maps.model.BitmapDescriptor: which image a
// marker asked for (a drawable resource, or a default marker of a hue).
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
