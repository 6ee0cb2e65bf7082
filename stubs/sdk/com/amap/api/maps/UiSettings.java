// Stands in for the AMap 3D map SDK's com.amap.api.maps.UiSettings: it keeps the switches it is given.
package com.amap.api.maps;

public class UiSettings {
    public boolean zoomControlsEnabled, myLocationButtonEnabled, scaleControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }

    public void setScaleControlsEnabled(boolean enabled) { scaleControlsEnabled = enabled; }
}
