// Stands in for the AMap 3D map SDK's com.amap.api.maps.TextureMapView: a plain view holding one AMap
// that keeps what it is given and draws nothing.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
    private final AMap map = new AMap();
    public boolean created, resumed, destroyed;

    public TextureMapView(Context context) {
        super(context);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) { created = true; }

    public AMap getMap() { return map; }

    public void onResume() { resumed = true; }

    public void onPause() { resumed = false; }

    public void onSaveInstanceState(Bundle outState) {}

    public void onDestroy() { destroyed = true; }
}
