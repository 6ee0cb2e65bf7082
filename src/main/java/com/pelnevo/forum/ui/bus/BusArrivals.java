/*
 * Turns bus-position JSON, a stop list and timetable strings into the text shown on the arrival
 * panel for one passenger stop. parseVehicleList builds Vehicle objects and updateSegmentProgress
 * fills in each one's progress along its segment from stop coordinates. buildDisplay then calls
 * buildArrivalInfo, which either estimates an arrival from the most advanced vehicle not yet past
 * the stop, or falls back to the service status from resolveServiceStatus; toDisplay maps the
 * resulting Arrival to a DisplayText. The only state shared between calls is the mutable Vehicle
 * objects, so progress must be updated before arrivals are built: a located vehicle that keeps the
 * 1.0 default counts as arrived. Times are minutes of the local day.
 */
package com.pelnevo.forum.ui.bus;

import com.pelnevo.forum.model.BusStop;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 到站预估（纯逻辑）：解析车辆 JSON、判断服务状态、把最近一辆车算成到站结果 [Arrival]，
 * 再转成面板展示用的 [DisplayText]。
 *
 * 对外入口：
 *   • [currentMinutesOfDay]       现在的"分钟点"（0:00→0、8:05→485）
 *   • [resolveServiceStatus]      由运营状态字段 + 首/末班时间窗口推出服务状态
 *   • [formatServiceHours]        "运营 06:00–22:30"，空则空串
 *   • [buildDisplay] / [buildArrivalInfo] 按服务状态和车辆列表算出到站结果
 *   • [toDisplay]                 把 Arrival 转成面板展示的 DisplayText
 *   • [updateSegmentProgress]     为有坐标的车辆补充段内进度
 *   • [formatDistance]            距离米 → 文案
 *   • [formatDeparture]           发车站文案
 */
public abstract class BusArrivals {

    /**
     * 一辆在途车的解析信息。
     */
    public static class Vehicle {
        /**
         * 1-based position on the route, read from "order" or else "stop_index"; parseVehicleList
         * drops vehicles whose value is 0 or below.
         */
        public int stopOrder;            // 在第几站
        /**
         * The 1.0 default already passes isArrived's 0.98 test for located vehicles, so it must be
         * overwritten by updateSegmentProgress, which skips vehicles with order below 2 or beyond
         * the stop list.
         */
        public float segmentProgress = 1.0f;    // 段内 [0..1]
        public int etaSeconds;           // 后端 eta 秒
        public boolean arrived;          // 已到本站
        /**
         * Set from key presence alone, so a key whose value is empty or JSON null still counts as
         * realtime.
         */
        public boolean hasRealtime;      // 是否有 distance_to_stop / eta_tip
        /**
         * estimateArrival only trusts this count when queryIndex equals the passenger's stop
         * order.
         */
        public int stopsRemaining = -1;  // 距乘客站剩几站，<0=无
        public double distanceMeters = -1;  // distance 字段（米），<0=无
        public double distanceToStop = -1;  // distance_to_stop 字段（米），<0=无
        public String etaTip = "";       // eta_tip 文案
        /**
         * Compared with the passenger's stop order in estimateArrival and hasReached to decide
         * whether stopsRemaining and a zero-stops signal refer to this stop.
         */
        public int queryIndex = 0;       // 哪个 queryIndex 查到的
        public int speedKmh;
        public double lat, lng;
        /**
         * True only when both lat and lng are non-zero; a zero coordinate is treated as missing.
         */
        public boolean hasLocation;

        /**
         * Raw "state" value; a value of 1 also sets arrived.
         */
        public int state;
        public String busId = "";
        public String licence = "";      // 车牌
        public String nextStop = "";     // 下一站名
        public String name = "";
        public String depDesc = "";
    }

    /**
     * 当前分钟点：0:00→0、8:05→485。
     */
    public static int currentMinutesOfDay() {
        // Calendar.getInstance uses the default time zone, so the result follows the device clock
        // and is in 0..1439.
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /**
     * 服务头标签："运营 06:00–22:30"。首/末班时间缺一不可，否则返回空串。
     */
    public static String formatServiceHours(String firstTime, String lastTime) {
        String firstDeparture = trimToNull(firstTime);
        String lastDeparture = trimToNull(lastTime);
        // Either time missing or blank yields an empty label, so callers can show nothing instead
        // of half a range.
        if (firstDeparture == null || lastDeparture == null) {
            return "";
        }
        // Unparsable times are kept as their trimmed text; "6:00" and "22:30" give "运营
        // 06:00–22:30" with an en dash.
        return "运营 " + normalizeTime(firstDeparture) + "\u2013" + normalizeTime(lastDeparture);
    }

    /**
     * 本服务当前的状态：
     * <ol>
     *   <li>无实时上报 → NO_REALTIME</li>
     *   <li>停运 → SUSPENDED</li>
     *   <li>时钟在首班车前 → WAITING</li>
     *   <li>时钟超过末班车（且末班不早于首班） → ENDED</li>
     *   <li>其余 → RUNNING</li>
     * </ol>
     */
    public static ServiceStatus resolveServiceStatus(String firstTime, String lastTime,
                                                     boolean hasService, boolean suspended,
                                                     int nowMinutes) {
        // The order of checks sets priority: no realtime outranks suspension, which outranks both
        // time-window checks.
        if (!hasService) {
            return ServiceStatus.NO_REALTIME;
        }
        if (suspended) {
            return ServiceStatus.SUSPENDED;
        }
        // An unparsable time gives -1, which switches off the window test that needs it, so bad
        // timetable data ends in RUNNING.
        int firstMinutes = parseMinutesOfDay(firstTime);
        int lastMinutes = parseMinutesOfDay(lastTime);
        // WAITING is tested before ENDED; with first "06:00" (360), a clock of 5:59 (359) gives
        // WAITING.
        if (firstMinutes >= 0 && nowMinutes < firstMinutes) {
            return ServiceStatus.WAITING;
        }
        // When last is earlier than first (a window that crosses midnight) ENDED is never chosen,
        // and a clock equal to the last time is still RUNNING; first 360, last 1350, now 1351
        // gives ENDED.
        if (firstMinutes >= 0 && lastMinutes >= 0 && lastMinutes >= firstMinutes
                && nowMinutes > lastMinutes) {
            return ServiceStatus.ENDED;
        }
        return ServiceStatus.RUNNING;
    }

    /**
     * 末班车是不是已经过去了：时钟超过末班时间就算。末班时间解析不出来返回 false。
     */
    public static boolean isAfterEnd(int nowMinutes, String firstTime, String lastTime) {
        // Only the last time is required here; an unparsable first time does not stop the check.
        // With last "22:30" (1350), now 1350 is false and 1351 is true.
        int lastMinutes = parseMinutesOfDay(lastTime);
        if (lastMinutes < 0) {
            return false;
        }
        // 末班早于首班（跨午夜）时不判定为已收车
        int firstMinutes = parseMinutesOfDay(firstTime);
        if (firstMinutes >= 0 && lastMinutes < firstMinutes) {
            return false;
        }
        return nowMinutes > lastMinutes;
    }

    // ── 车辆解析 ────────────────────────────────────────────────────────────────

    /**
     * 解析 vehicles 数组，queryIndex 记为 0。
     */
    public static List parseVehicles(JSONArray v) {
        return parseVehicleList(v, 0);
    }

    /** 同 [parseVehicles]，但给每辆车标上 queryIndex；站序 ≤0 的车丢弃。 */
    public static List parseVehicleList(JSONArray v, int queryIndex) {
        // Returns a raw List of Vehicle; a null array gives an empty list, not null.
        List out = new ArrayList();
        if (v == null) {
            return out;
        }
        for (int i = 0; i < v.length(); i++) {
            // optJSONObject yields null for entries that are not objects; parseVehicle then
            // returns null and the entry is skipped.
            JSONObject o = v.optJSONObject(i);
            Vehicle veh = parseVehicle(o, queryIndex);
            if (veh != null && veh.stopOrder > 0) {
                out.add(veh);
            }
        }
        return out;
    }

    /**
     * Returns null only for null input; every missing field falls back to the Vehicle default, so
     * a bare {} becomes a vehicle with stopOrder 0, which parseVehicleList then discards.
     */
    public static Vehicle parseVehicle(JSONObject o, int queryIndex) {
        if (o == null) {
            return null;
        }
        Vehicle v = new Vehicle();
        // "stop_index" is read only as the fallback when "order" is absent or not numeric.
        v.stopOrder = o.optInt("order", o.optInt("stop_index", 0));
        v.etaSeconds = o.optInt("eta_seconds", 0);
        // Either is_arrived==1 or state==1 marks the vehicle as at its stop.
        v.arrived = o.optInt("is_arrived", 0) == 1 || o.optInt("state", 0) == 1;
        Object sr = o.opt("stops_remaining");
        // Only JSON numbers are accepted; a quoted number leaves stopsRemaining at -1.
        if (sr instanceof Number) {
            v.stopsRemaining = ((Number) sr).intValue();
        }
        // 有 distance_to_stop 或 eta_tip 即 hasRealtime
        Object d = o.opt("distance");
        if (d instanceof Number) {
            v.distanceMeters = ((Number) d).doubleValue();
        }
        Object dts = o.opt("distance_to_stop");
        if (dts instanceof Number) {
            v.distanceToStop = ((Number) dts).doubleValue();
        }
        v.etaTip = o.optString("eta_tip", "");
        v.hasRealtime = o.has("distance_to_stop") || o.has("eta_tip");
        v.queryIndex = queryIndex;
        // Speed is rounded to the nearest whole km/h; a missing speed gives 0.
        v.speedKmh = (int) Math.round(o.optDouble("speed", 0));
        v.lat = o.optDouble("lat", 0);
        v.lng = o.optDouble("lng", 0);
        v.state = o.optInt("state", 0);
        v.busId = o.optString("busId", "");
        v.licence = o.optString("licence", "");
        v.nextStop = o.optString("next_stop", "");
        v.name = o.optString("name", "");
        v.depDesc = o.optString("depDesc", "");
        v.hasLocation = v.lat != 0 && v.lng != 0;
        return v;
    }

    /** 服务状态。 */
    public enum ServiceStatus {
        /** 线路在跑，正常查车。 */
        RUNNING,
        /** 末班车时间已过。 */
        ENDED,
        /** 现在还没到首班车时间。 */
        WAITING,
        /** 停运。 */
        SUSPENDED,
        /** 未开通实时。 */
        NO_REALTIME;
    }

    /**
     * 把最近一辆车的位置算成"离你上车点还有几站/几分钟"，或已到站。
     */
    public static Arrival estimateArrival(int stopOrder, Vehicle nearestOnRoute) {
        {
            if (stopOrder > 0 && nearestOnRoute.stopOrder > 0) {
                // hasReached covers vehicles beyond the stop, at it with an arrival sign, or
                // reported as zero stops away.
                if (hasReached(stopOrder, nearestOnRoute)) {
                    return new Arrival(ArrivalStatus.ARRIVING);
                }
                Arrival inTransit = new Arrival(ArrivalStatus.ON_THE_WAY);
                // The stop difference is used unless the service's own count applies, which needs
                // realtime data, a query made for this stop, and a non-negative count. Example:
                // stop 7 and a vehicle at 4 without realtime gives 3; with realtime, queryIndex 7
                // and stopsRemaining 2 it gives 2.
                int remaining = !nearestOnRoute.hasRealtime
                        || nearestOnRoute.queryIndex != stopOrder
                        || nearestOnRoute.stopsRemaining < 0
                        ? stopOrder - nearestOnRoute.stopOrder
                        : nearestOnRoute.stopsRemaining;
                inTransit.stopsAway = remaining;
                // 分钟只信服务直接返回的 ETA
                inTransit.minutes = toMinutes(nearestOnRoute.etaSeconds);
                return inTransit;
            }
            // Reached only when the stop order or the vehicle order is not positive: no stop count
            // is possible, so the vehicle counts as arriving if it is flagged arrived, has an ETA
            // of 1–45 s, or is zero stops away, and is otherwise on the way with minutes only.
            if (!isArrived(nearestOnRoute) && !isEtaImminent(nearestOnRoute.etaSeconds)
                    && !isLastStop(nearestOnRoute)) {
                Arrival waiting = new Arrival(ArrivalStatus.ON_THE_WAY);
                waiting.stopsAway = null;
                waiting.minutes = toMinutes(nearestOnRoute.etaSeconds);
                return waiting;
            }
            return new Arrival(ArrivalStatus.ARRIVING);
        }
    }

    /** trim 后为空则返回 null。 */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** 把时间串规范成 "HH:mm"。 */
    public static String normalizeTime(String value) {
        // Seconds are dropped: "6:05:30" parses to 365 and becomes "06:05".
        int minutes = parseMinutesOfDay(value);
        if (minutes < 0) {
            // 解析不出来时原样返回（trim）
            return value == null ? "" : value.trim();
        }
        // The default locale is passed to the formatter, so the digit characters follow the device
        // locale.
        return String.format(Locale.getDefault(), "%02d:%02d",
                minutes / 60, minutes % 60);
    }

    /** 解析 "H:mm" / "HH:mm[:ss]" 为当天分钟数；无效返回 -1。 */
    public static int parseMinutesOfDay(String value) {
        if (value == null) {
            return -1;
        }
        // Splits on ":" and accepts two or three parts; a third part (seconds) is neither read nor
        // checked. "08:05" and "8:5" both give 485, while "24:00", "8" and "8:xx" give -1.
        String[] parts = value.trim().split(":");
        if (parts.length >= 2 && parts.length <= 3) {
            try {
                int hour = Integer.parseInt(parts[0].trim());
                int minute = Integer.parseInt(parts[1].trim());
                if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
                    return hour * 60 + minute;
                }
            } catch (NumberFormatException ignored) {}
        }
        return -1;
    }

    /**
     * 车辆到某站的距离（米）。优先用服务给出的 distance_to_stop；缺失时用车辆坐标与
     * 站点坐标按球面距离估算。无坐标/缺站 → -1。
     */
    public static double vehicleDistanceToStop(Vehicle vehicle, BusStop stop) {
        if (vehicle == null) {
            return -1.0;
        }
        // A value of 0 counts as absent, like -1, and falls through to the coordinate estimate.
        double distance = vehicle.distanceToStop;
        if (distance > 0.0) {
            return distance;
        }
        // Any zero coordinate on the vehicle or the stop is treated as missing, so the result is
        // -1.
        if (vehicle.lat != 0.0) {
            if (vehicle.lng != 0.0 && stop != null) {
                if (stop.lat != 0.0) {
                    if (stop.lng != 0.0) {
                        return haversineMeters(vehicle.lat, vehicle.lng, stop.lat, stop.lng);
                    }
                }
            }
        }
        return -1.0;
    }

    /** 两点间球面距离（米），地球直径取 12742 千米。 */
    public static double haversineMeters(double lat1, double lng1, double lat2, double lng2) {
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLng = Math.toRadians(lng2 - lng1);
        double halfLat = deltaLat / 2.0;
        double sinLatSq = Math.sin(halfLat) * Math.sin(halfLat);
        double cosProduct = Math.cos(lat1Rad) * Math.cos(lat2Rad);
        double halfLng = deltaLng / 2.0;
        // 1.2742E07 is the Earth's diameter in metres, so diameter × asin(√h) is the arc length.
        // Math.min keeps rounding above 1 from turning asin into NaN. Example: two points 0.01° of
        // latitude apart give about 1112 m.
        return 1.2742E07 * Math.asin(Math.min(1.0,
                Math.sqrt(sinLatSq + cosProduct * Math.sin(halfLng) * Math.sin(halfLng))));
    }

    /**
     * 车辆在 prev→stop 段内的进度 [0..1]：把车坐标投影到两站连线上。
     * 已到站、缺站点或任一坐标为 0 时返回 1。
     */
    public static float segmentProgress(double vehicleLat, double vehicleLng,
                                        boolean arrived,
                                        BusStop prev, BusStop stop) {
        // An arrived vehicle is treated as at the end of its segment whatever its coordinates.
        if (arrived) {
            return 1.0f;
        }
        if (prev == null || stop == null) {
            return 1.0f;
        }
        // A zero coordinate means no position, matching parseVehicle's hasLocation rule, so no
        // projection is tried.
        if (vehicleLat == 0 || vehicleLng == 0 || prev.lat == 0 || prev.lng == 0
                || stop.lat == 0 || stop.lng == 0) {
            return 1.0f;
        }

        // 把经度按车辆所在纬度的 cos 缩放后再投影
        // Equirectangular projection: longitude degrees are scaled by cos(latitude) so both axes
        // are comparable lengths. E.g. at latitude 60 one degree of longitude counts as 0.5.
        double kx = Math.cos(Math.toRadians(vehicleLat));
        // All three points use the same scale factor, taken from the vehicle's latitude, so
        // distances stay comparable along a short segment.
        double ax = prev.lng * kx;
        double ay = prev.lat;
        double bx = stop.lng * kx;
        double by = stop.lat;
        double abx = bx - ax;
        double aby = by - ay;
        double abLen2 = abx * abx + aby * aby;
        // prev and stop at the same place make a zero-length segment; returning 1 avoids dividing
        // by zero.
        if (abLen2 <= 1e-12) {
            return 1.0f;
        }
        double px = vehicleLng * kx;
        double py = vehicleLat;
        double apx = px - ax;
        double apy = py - ay;
        // t is the dot product of AP and AB divided by |AB|², the fraction of the way from prev to
        // stop at which the vehicle's perpendicular foot falls. Example: A=(0,0), B=(10,0),
        // P=(3,4) gives t=30/100=0.3.
        double t = (apx * abx + apy * aby) / abLen2;
        // Clamped so that a vehicle behind prev counts as 0 and one beyond the stop counts as 1.
        if (t < 0) {
            t = 0;
        } else if (t > 1) {
            t = 1;
        }
        return (float) t;
    }

    /** 为有坐标的车辆按所在段（站序-1 → 站序）补充段内进度。 */
    public static void updateSegmentProgress(List vehicles, List stops) {
        // Writes segmentProgress into the Vehicle objects in place; a null vehicle list or an
        // empty stop list leaves them untouched.
        if (vehicles != null && stops != null && !stops.isEmpty()) {
            for (Object object : vehicles) {
                Vehicle v = (Vehicle) object;
                if (v.hasLocation) {
                    int order = v.stopOrder;
                    // stopOrder is 1-based and the segment runs from stop order-1 to stop order,
                    // which are list indices order-2 and order-1. Example: order 3 uses
                    // stops.get(1) to stops.get(2). Order 1 has no previous stop and keeps its
                    // current progress.
                    if (order >= 2 && order <= stops.size()) {
                        BusStop prev = (BusStop) stops.get(v.stopOrder - 2);
                        BusStop stop = (BusStop) stops.get(v.stopOrder - 1);
                        v.segmentProgress = segmentProgress(v.lat, v.lng, v.arrived, prev, stop);
                    }
                }
            }
        }
    }

    /** 已到站：is_arrived，或有坐标且段内进度到头。 */
    public static boolean isArrived(Vehicle v) {
        // 0.98 means within the last 2% of the segment counts as arrived.
        return v.arrived || (v.hasLocation && v.segmentProgress >= 0.98f);
    }

    /** 有实时字段且距乘客站剩 0 站。 */
    public static boolean isLastStop(Vehicle v) {
        // Relies on the service's count, so it is only meaningful for the query whose index
        // matches the stop.
        return v.hasRealtime && v.stopsRemaining == 0;
    }

    /** 车是否已到达或越过本站。 */
    public static boolean hasReached(int stopOrder, Vehicle v) {
        // A vehicle whose order is beyond the passenger's stop has already reached it.
        if (v.stopOrder > stopOrder) {
            return true;
        }
        // The service reporting zero stops left on this stop's own query is taken as reached, even
        // if the vehicle's order is lower.
        if (stopOrder == v.queryIndex && isLastStop(v)) {
            return true;
        }
        if (v.stopOrder < stopOrder) {
            return false;
        }
        // Only vehicles at exactly the passenger's stop get here; they count as reached if flagged
        // arrived, nearly through the segment, or due within 45 seconds.
        return isArrived(v) || isEtaImminent(v.etaSeconds);
    }

    /**
     * True for an ETA of 1 to 45 seconds inclusive; 0 or a negative value means no ETA, not an
     * imminent one.
     */
    public static boolean isEtaImminent(int etaSeconds) {
        return etaSeconds >= 1 && etaSeconds <= 45;
    }

    /**
     * 秒数转成分钟，至少 1 分钟；≤0 返回 null。
     */
    public static Integer toMinutes(int etaSeconds) {
        if (etaSeconds <= 0) {
            return null;
        }
        // Rounds half up, with a floor of 1: 89 s gives 1.48 and so 1, 90 s gives 2, and 20 s
        // rounds to 0 and is raised to 1.
        return Math.max(1, (int) Math.round(etaSeconds / 60.0));
    }

    /**
     * 在站序不超过本站的车里，找位置最靠前（离上车点最近）的一辆。没有→null。
     */
    public static Vehicle findCurrentVehicle(int stopOrder, List vehicles) {
        return findNextVehicle(stopOrder, vehicles, null);
    }

    /**
     * 同 [findCurrentVehicle]，但跳过 exclude 这辆。
     */
    public static Vehicle findNextVehicle(int stopOrder, List vehicles, Vehicle exclude) {
        if (vehicles == null) {
            return null;
        }
        Vehicle best = null;
        float bestPos = -1f;
        for (Object object : vehicles) {
            Vehicle v = (Vehicle) object;
            // Vehicles beyond the stop have passed it and are never chosen; vehicles with order 0
            // or below are also skipped.
            if (v == null || v == exclude || v.stopOrder <= 0 || v.stopOrder > stopOrder) {
                continue;
            }
            // The position is the order plus progress, and a vehicle without a location counts as
            // fully through its segment. Example: order 5 at 0.4 gives 5.4, order 5 with no
            // location gives 6.0, so the second wins. Ties keep the earlier vehicle in the list.
            float pos = v.stopOrder + (v.hasLocation ? v.segmentProgress : 1f);
            if (best == null || pos > bestPos) {
                best = v;
                bestPos = pos;
            }
        }
        return best;
    }

    /** 数字/颜色级别，驱动 UI 配色。 */
    public enum Tone { GO, NORMAL, MUTE, WARN }

    /**
     * 显示项（标题 + 可选单位 + 副标题 + 完整文案）。
     * [titleWithUnit] 拼成连续文案。
     */
    public static class DisplayText {
        public String title;
        public String unit;
        public String subtitle;
        public String detail;
        public Tone tone;

        public DisplayText(String title, String unit, String subtitle, String detail, Tone tone) {
            this.title = title;
            this.unit = unit;
            this.subtitle = subtitle;
            this.detail = detail;
            this.tone = tone;
        }

        /** 标题+单位拼成连续文案。无单位时就是裸标题。 */
        public String titleWithUnit() {
            // Example: title "5" with unit "分钟" gives "5 分钟".
            return unit == null ? title : title + " " + unit;
        }
    }

    /**
     * 把 Arrival 转成面板展示的 DisplayText。
     *   LOADING    → "正在查车…"
     *   ARRIVING   → "到站了" [+ 下一辆信息]（GO）
     *   ALL_PASSED → "下一班 …" 或 "车都过了"
     *   NOT_STARTED→ 下一班/首班时间，或 "还没发车"
     *   ENDED      → "今天没车了"
     *   NO_SERVICE → 错误标题 + 说明
     *   在途       → "N 分钟" 或 "N 站"
     */
    public static DisplayText toDisplay(Arrival arrival) {
        // status must be non-null; a switch on a null enum throws NullPointerException.
        switch (arrival.status) {
            case NO_SERVICE: {
                String t = arrival.errorTitle == null ? "" : arrival.errorTitle;
                String d = arrival.errorDetail == null ? "" : arrival.errorDetail;
                // Null error strings are treated as empty, and the middle-dot separator is only
                // added when there is a detail.
                String detail = d.isEmpty() ? t : t + " \u00b7 " + d;
                return new DisplayText(t, null, d, detail, Tone.WARN);
            }
            case ENDED: {
                String next = trimToNull(arrival.startTime);
                String last = trimToNull(arrival.endTime);
                // buildArrivalInfo puts the first-departure time in startTime, shown as tomorrow's
                // first bus ("6:00" gives "明天首班 06:00"); if there is none, the last time is shown,
                // and then plain text.
                String info = next != null
                        ? "明天首班 " + normalizeTime(next)
                        : (last != null ? "末班 " + normalizeTime(last) + " 已过" : "末班已过");
                return new DisplayText("今天没车了", null, info, "今天没车了 \u00b7 " + info,
                        Tone.WARN);
            }
            case ALL_PASSED: {
                // 有下一班时间就显示它；否则只说“车都过了”，附带末班时间
                String next = trimToNull(arrival.firstDeparture);
                String dep = formatDeparture(arrival.departureStation);
                if (next != null) {
                    String n = normalizeTime(next);
                    return new DisplayText("下一班 " + n, null, dep,
                            "下一班 " + n + " " + dep, Tone.MUTE);
                }
                String last = trimToNull(arrival.endTime);
                String endText = last != null ? normalizeTime(last) : null;
                String subtitle = endText != null ? "暂无下一班发车时间 \u00b7 末班 " + endText
                        : "暂无下一班发车时间";
                String detail = endText != null ? "车都过了 \u00b7 末班 " + endText : "车都过了";
                return new DisplayText("车都过了", null, subtitle, detail, Tone.MUTE);
            }
            case LOADING:
                // None of the builders in this class produce LOADING; it shows a dash with the
                // minutes unit as a placeholder.
                return new DisplayText("—", "分钟", "正在查车…", "正在查车…", Tone.MUTE);
            case ARRIVING: {
                String tail = null;
                // Minutes to the next vehicle take precedence over its stop count, and only one of
                // the two is shown.
                if (arrival.nextMinutes != null) {
                    tail = "下一辆 " + arrival.nextMinutes + " 分钟";
                } else if (arrival.nextStopsAway != null) {
                    tail = "下一辆还有 " + arrival.nextStopsAway + " 站";
                }
                String subtitle = tail == null ? "快去上车" : "快去上车 \u00b7 " + tail;
                String detail = tail == null ? "到站了" : "到站了 \u00b7 " + tail;
                return new DisplayText("到站了", null, subtitle, detail, Tone.GO);
            }
            case NOT_STARTED:
                // 未发车：显示下一班时间，没有就放"首班"，连首班都没有干脆"还没发车"
                String nextDept = trimToNull(arrival.firstDeparture);
                String firstDept = trimToNull(arrival.startTime);
                String label = (nextDept != null ? "下一班 " + normalizeTime(nextDept)
                        : (firstDept != null ? "首班 " + normalizeTime(firstDept) : "还没发车"));
                // The subtitle says there is no departure time only when both times are missing;
                // otherwise it names the departure station.
                String noDepDetail = (nextDept == null && firstDept == null) ? "暂无发车时间"
                        : formatDeparture(arrival.departureStation);
                return new DisplayText(label, null, noDepDetail, label + " " + noDepDetail,
                        Tone.MUTE);
            case ON_THE_WAY:
            default: {
                Integer m = arrival.minutes;
                Integer s = arrival.stopsAway;
                // A stop count of 0 or below means the next stop.
                String subtitle = s == null ? null
                            : (s <= 0 ? "下一站就到" : "还有 " + s + " 站");
                // GO when within one stop or three minutes: 2 stops and 3 minutes gives GO, while
                // 2 stops and 4 minutes gives NORMAL.
                Tone tone = (s != null && s <= 1) || (m != null && m <= 3)
                        ? Tone.GO : Tone.NORMAL;
                // Minutes take precedence for the title; the stop count then appears only in the
                // subtitle and detail.
                if (m != null) {
                    // 标题=纯整数，单位"分钟"进 unit 标签
                    String detail = subtitle == null ? (m + " 分钟") : (m + " 分钟 \u00b7 " + subtitle);
                    String sub = subtitle == null ? "" : subtitle;
                    return new DisplayText(String.valueOf(m), "分钟", sub, detail, tone);
                }
                if (s != null && s > 0) {
                    return new DisplayText(String.valueOf(s), "站", "", "还有 " + s + " 站", tone);
                }
                // Reached only when the stop count is 0 or negative and there are no minutes.
                if (s != null) {
                    return new DisplayText("下一站", null, "", "下一站就到", tone);
                }
                return new DisplayText("暂无到站时间", null, "", "暂无到站时间", tone);
            }
        }
    }

    /** 发车站文案（"从 X 发车"），空则"从始发站发车"。 */
    public static String formatDeparture(String station) {
        String value = station == null ? "" : station.trim();
        return value.isEmpty() ? "从始发站发车" : "从 " + value + " 发车";
    }

    /**
     * 距离米数 → 文案。≥1000 用"2.4千米"，否则"840米"，≤0 返回空串。
     */
    public static String formatDistance(double meters) {
        // The threshold is checked before rounding, so 999.6 m prints as "1000米"; 2400 gives
        // "2.4千米" and 840.6 gives "841米". The decimal separator follows the default locale.
        if (meters <= 0) {
            return "";
        }
        if (meters >= 1000) {
            return String.format(Locale.getDefault(), "%.1f千米", meters / 1000.0);
        }
        return Math.round(meters) + "米";
    }

    /**
     * 拿车辆列表 + 服务状态/时间，算出面板"现在"该显示的内容。
     */
    public static DisplayText buildDisplay(
            int stopOrder,
            List vehicles,
            ServiceStatus serviceStatus,
            String departureStation,
            String firstTime, String lastTime, String firstDepartureAfterEnd,
            String suspendedDetail,     // 暂停运营时的说明；null/空则用"暂无发车计划"
            int nowMinutes) {
        return toDisplay(buildArrivalInfo(stopOrder, vehicles, serviceStatus,
                departureStation, firstTime, lastTime, firstDepartureAfterEnd,
                suspendedDetail, nowMinutes));
    }

    /**
     * 算到站结果：有在途车时按最近一辆估算；否则按服务状态和时间给出终态。
     */
    public static Arrival buildArrivalInfo(int stopOrder, List vehicles,
                                                   ServiceStatus serviceStatus,
                                                   String departureStation,
                                                   String firstTime, String lastTime,
                                                   String firstDepartureAfterEnd,
                                                   String suspendedDetail,
                                                   int nowMinutes) {
        // A blank next-departure time is treated as missing so that the later null checks hold.
        String firstDeparture = firstDepartureAfterEnd == null
                ? null : firstDepartureAfterEnd.trim().isEmpty()
                    ? null : firstDepartureAfterEnd.trim();

        {
            // Only a vehicle at or before the stop is considered; if every vehicle has passed,
            // control falls to the status handling below.
            Vehicle nearestOnRoute = findCurrentVehicle(stopOrder, vehicles);
            if (nearestOnRoute != null) {
                Arrival nearestArrival = estimateArrival(stopOrder, nearestOnRoute);
                // 到站时再找下一辆，补上“下一辆”信息。
                if (nearestArrival.status == ArrivalStatus.ARRIVING) {
                    Vehicle nextVehicle = findNextVehicle(stopOrder, vehicles, nearestOnRoute);
                    if (nextVehicle != null) {
                        Arrival nextArrival = new Arrival(ArrivalStatus.ARRIVING);
                        nextArrival.nextMinutes = toMinutes(nextVehicle.etaSeconds);
                        // The next vehicle's stop count comes from the order difference alone, not
                        // from the service's stops_remaining.
                        if (stopOrder > 0 && nextVehicle.stopOrder > 0) {
                            nextArrival.nextStopsAway = stopOrder - nextVehicle.stopOrder;
                        }
                        return nextArrival;
                    }
                }
                return nearestArrival;
            }
        }

        // 没有在途车：按服务状态给结果。
        // Null times become empty strings, which parse to -1 and format to an empty label.
        String first = firstTime == null ? "" : firstTime;
        String last = lastTime == null ? "" : lastTime;
        // This is also reached when vehicles exist but all have passed the stop or have invalid
        // orders.
        switch (serviceStatus) {
            case NO_REALTIME: {
                Arrival na = new Arrival(ArrivalStatus.NO_SERVICE);
                na.errorTitle = "未开通实时";
                na.errorDetail = formatServiceHours(first, last);
                return na;
            }
            case SUSPENDED: {
                Arrival susp = new Arrival(ArrivalStatus.NO_SERVICE);
                susp.errorTitle = "暂停运营";
                susp.errorDetail = suspendedDetail != null && !suspendedDetail.trim().isEmpty()
                        ? suspendedDetail.trim() : "暂无发车计划";
                return susp;
            }
            case WAITING: {
                Arrival a = new Arrival(ArrivalStatus.NOT_STARTED);
                a.startTime = first;
                // Null inputs are stored as empty strings; toDisplay trims them and treats blank
                // as missing.
                a.firstDeparture = firstDeparture == null ? "" : firstDeparture;
                a.departureStation = departureStation == null ? "" : departureStation;
                return a;
            }
            case ENDED: {
                Arrival a = new Arrival(ArrivalStatus.ENDED);
                a.startTime = first;
                a.endTime = last;
                return a;
            }
            case RUNNING:
            default:
                break;
        }

        // 运营中但没有车在本站前：有下一班时间就显示它。
        if (firstDeparture != null) {
            Arrival a = new Arrival(ArrivalStatus.ALL_PASSED);
            a.firstDeparture = firstDeparture;
            a.departureStation = departureStation == null ? "" : departureStation;
            a.endTime = last;
            return a;
        }

        // There are vehicles, but all are beyond the stop: after the last time this is the end of
        // the day, otherwise ALL_PASSED with only the last time.
        if (vehicles != null && !vehicles.isEmpty()) {
            if (isAfterEnd(nowMinutes, first, last)) {
                Arrival ended = new Arrival(ArrivalStatus.ENDED);
                ended.startTime = first;
                ended.endTime = last;
                return ended;
            }
            Arrival allPassed = new Arrival(ArrivalStatus.ALL_PASSED);
            allPassed.departureStation = departureStation == null ? "" : departureStation;
            allPassed.endTime = last;
            return allPassed;
        }

        // A null or empty vehicle list while running gives NO_SERVICE, with service hours as the
        // detail when both times are present.
        Arrival unavailable = new Arrival(ArrivalStatus.NO_SERVICE);
        unavailable.errorTitle = "暂无在途车辆";
        unavailable.errorDetail = formatServiceHours(first, last);
        return unavailable;
    }

    /** 到站结果的阶段。 */
    public enum ArrivalStatus {
        LOADING,     // 正在查车
        ON_THE_WAY,  // 在途：显示站数/分钟
        ARRIVING,    // 已到站：显示「快去上车」
        ALL_PASSED,  // 车都过了：有下一班时间则显示
        NOT_STARTED, // 未发车：显示下一班或首班时间
        ENDED,       // 今天没车了
        NO_SERVICE,  // 暂停运营 / 未开通实时 / 暂无在途车辆
    }

    /** 到站结果：UI 按 status 读对应字段。 */
    public static class Arrival {
        /**
         * Set only by the constructor; toDisplay switches on it to choose which fields to read.
         */
        public ArrivalStatus status;
        /** 还差几站（0=下一站就到）；null=暂无站数。 */
        public Integer stopsAway;
        /** 服务返回的 ETA 折算的分钟；没有=null。 */
        public Integer minutes;
        /** 下一辆还有几分钟（ARRIVING 时）；没有=null。 */
        public Integer nextMinutes;
        /** 下一辆还有几站（ARRIVING 时）；没有=null。 */
        public Integer nextStopsAway;
        public String firstDeparture = "";   // ALL_PASSED/NOT_STARTED：下一班时间
        public String departureStation = "";      // ALL_PASSED/NOT_STARTED：发车站名
        public String startTime = "";   // NOT_STARTED/ENDED：首班时间
        public String endTime = "";     // ALL_PASSED/ENDED：末班时间
        public String errorTitle = "";  // NO_SERVICE：标题
        public String errorDetail = ""; // NO_SERVICE：说明

        /**
         * Every string field starts empty and every Integer null, so each builder sets only the
         * fields its status uses.
         */
        public Arrival(ArrivalStatus status) {
            this.status = status;
        }
    }

}
