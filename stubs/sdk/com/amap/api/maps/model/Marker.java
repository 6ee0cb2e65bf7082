// Stands in for the AMap 3D map SDK's com.amap.api.maps.model.Marker: a marker held in its map's
// list until removed, with the object attached to it.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    public final MarkerOptions options;
    private final List<Marker> owner;
    private Object object;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void setObject(Object object) { this.object = object; }

    public Object getObject() { return object; }

    public void remove() { owner.remove(this); }

    public LatLng getPosition() { return options.position; }
}
