/*
 * Bus line model filled from one JSON object by fromListJson, plus text helpers for display.
 * Forward and reverse timetables sit in parallel fields. firstLastText picks one side and falls
 * back to the forward times when both reverse fields are empty. The rt* fields are not read from
 * JSON: rtText starts as a dash and the other two start empty.
 */
package com.pelnevo.forum.model;

import org.json.JSONObject;

/** 公交线路对象。 */
public class BusLine {
    public int lineid;
    public String city;
    public String lineno;
    public String name;
    public int direction;
    public String startStation;
    public String endStation;
    public String price;
    public int cardSupport;
    public int qrSupport;
    public String cardDiscount;
    public String qrDiscount;
    public String firstTime;           // 正向首班
    public String lastTime;            // 正向末班
    public String firstTime2;          // 反向首班
    public String lastTime2;           // 反向末班
    public String departTimes;         // 时刻表
    public String rtLineid;            // 正向 lineid
    public String rtLineidDown;        // 反向 lineid

    // Chelaile 线路 / 城市 ID
    public String chelaileLineId = "";
    public String chelaileCityId = "";

    // 路线形状
    public String polylineUp;          // 上行（正向）路线形状
    public String polylineDown;        // 下行（反向）路线形状

    // 运行时附加
    public String rtText = "—";        // 实时到站简文
    public String rtSub = "";
    public String rtState = "";

    /**
     * Missing keys become 0 or empty strings via opt*. polyline is itself a JSON string holding up
     * and down shapes. If that key is absent both shapes become empty, and if it fails to parse
     * both stay null.
     */
    public static BusLine fromListJson(JSONObject o) {
        BusLine b = new BusLine();
        b.lineid = o.optInt("lineid");
        b.city = o.optString("city");
        b.lineno = o.optString("lineno");
        b.name = o.optString("name");
        b.direction = o.optInt("direction");
        b.startStation = o.optString("start_station");
        b.endStation = o.optString("end_station");
        b.price = o.optString("price");
        b.cardSupport = o.optInt("card_support");
        b.qrSupport = o.optInt("qr_support");
        b.cardDiscount = o.optString("card_discount");
        b.qrDiscount = o.optString("qr_discount");
        b.firstTime = o.optString("first_time");
        b.lastTime = o.optString("last_time");
        b.firstTime2 = o.optString("first_time2");
        b.lastTime2 = o.optString("last_time2");
        b.departTimes = o.optString("depart_times");
        b.rtLineid = o.optString("rt_lineid");
        b.rtLineidDown = o.optString("rt_lineid_down");
        b.chelaileLineId = o.optString("chelaile_line_id", "");
        b.chelaileCityId = o.optString("chelaile_city_id", "");
        // 解析路线形状 JSON
        try {
            org.json.JSONObject poly = new org.json.JSONObject(o.optString("polyline", "{}"));
            b.polylineUp   = poly.optString("up", "");
            b.polylineDown = poly.optString("down", "");
        } catch (Exception ignored) {}
        return b;
    }

    /** "起始站 → 终点站" */
    public String directionText() {
        return startStation + " → " + endStation;
    }

    /** 首末班格式化（正向）。 */
    public String firstLastText() { return firstLastText(true); }

    /**
     * 首末班格式化
     * @param forward true=正向，false=反向（反向字段都为空时沿用正向）
     */
    public String firstLastText(boolean forward) {
        String f, l;
        if (forward) {
            f = firstTime; l = lastTime;
        } else if ((firstTime2 == null || firstTime2.isEmpty()) && (lastTime2 == null || lastTime2.isEmpty())) {
            // 反向：没有专属字段时与正向相同
            f = firstTime; l = lastTime;
        } else {
            f = firstTime2; l = lastTime2;
        }
        // 有末班时加 " — " 拼接，否则只返回首班
        String base = buildTime(f, l);
        // An empty first time yields empty text even when a last time exists, and the fallback
        // note is then not added either.
        if (base.isEmpty()) return "";
        // 反向数据缺失时兜底一个小提示
        if (!forward && (firstTime2 == null || firstTime2.isEmpty()) && (lastTime2 == null || lastTime2.isEmpty())) {
            base += "（反向沿用）";
        }
        return base;
    }

    /**
     * Joins first and last with a dash; a last time on its own is never shown.
     */
    private String buildTime(String f, String l) {
        if (f == null || f.isEmpty()) return "";
        String base = f;
        if (l != null && !l.isEmpty()) {
            base = f + " — " + l;
        }
        return base;
    }
}
