/*
 * Bus stop read from JSON by fromJson, with missing coordinates becoming 0. busCount, etaText and
 * etaMinutes are not parsed; etaMinutes starts at -1.
 */
package com.pelnevo.forum.model;

import org.json.JSONObject;

/** 公交站点对象。 */
public class BusStop {
    public int stopid;
    public String name;
    public double lat;
    public double lng;
    public int seq;

    // 运行时附加
    public int busCount;
    public String etaText = "";
    public int etaMinutes = -1;

    public static BusStop fromJson(JSONObject o) {
        BusStop s = new BusStop();
        s.stopid = o.optInt("stopid");
        s.name = o.optString("name");
        s.lat = o.optDouble("lat", 0);
        s.lng = o.optDouble("lng", 0);
        s.seq = o.optInt("seq");
        return s;
    }
}
