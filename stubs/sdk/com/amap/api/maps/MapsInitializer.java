// Stands in for the AMap 3D map SDK's com.amap.api.maps.MapsInitializer (the real SDK is not to be had
// here): it keeps the privacy flags and the API key it is given.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    public static boolean privacyContains, privacyShow, privacyAgree;
    public static String apiKey;

    private MapsInitializer() {}

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShow = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgree = isAgree;
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
