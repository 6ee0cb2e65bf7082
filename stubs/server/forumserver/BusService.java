// Part of the forum site replacement (see ForumServer): the bus query plugin (busquery).
// plugin.php?id=busquery:ajax&action=… answers JSON: lines, stops (both directions), and vehicles
// whose places and arrival times follow the clock (each vehicle runs its direction end to end at the
// line's speed during service hours); plugin.php?id=busquery:index is the page holding BQCONFIG
// (city, notices) and the city select. Data: stubs/server/data/bus.json.
package forumserver;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BusService implements ForumServer.Handler {
    /** Within this many metres of a stop a vehicle counts as arrived there. */
    private static final double AT_STOP = 30;
    /** Stops this near a position count for nearby arrivals. */
    private static final double NEARBY = 1000;

    @Override
    public boolean handle(Call c, Store store) throws Exception {
        if (!c.path.equals("/plugin.php")) return false;
        String id = c.query.getOrDefault("id", "");
        if (id.equals("busquery:index")) {
            c.html(indexPage(store));
            return true;
        }
        if (!id.equals("busquery:ajax")) return false;
        c.json(ajax(c, store));
        return true;
    }

    private Object ajax(Call c, Store store) {
        String action = c.param("action");
        switch (action) {
            case "list": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> l : store.list("bus", "lines")) out.add(lineJson(store, l, 0));
                return Json.obj("ok", 1, "lines", out);
            }
            case "search": {
                String kw = c.param("keyword").trim().toLowerCase(Locale.ROOT);
                List<Object> out = new ArrayList<>();
                if (!kw.isEmpty()) {
                    for (Map<String, Object> l : store.list("bus", "lines")) {
                        boolean hit = Store.str(l, "lineno").toLowerCase(Locale.ROOT).contains(kw)
                                || Store.str(l, "name").toLowerCase(Locale.ROOT).contains(kw);
                        String station = "";
                        for (Map<String, Object> s : route(store, l, 0)) {
                            if (Store.str(s, "name").toLowerCase(Locale.ROOT).contains(kw)) { station = Store.str(s, "name"); break; }
                        }
                        if (hit || !station.isEmpty()) {
                            Map<String, Object> j = lineJson(store, l, 0);
                            if (!station.isEmpty()) j.put("match_station", station);
                            out.add(j);
                        }
                    }
                }
                return Json.obj("ok", 1, "keyword", c.param("keyword"), "lines", out);
            }
            case "line": {
                Map<String, Object> l = Store.find(store.list("bus", "lines"), "lineid", c.intParam("lineid"));
                if (l == null) return Json.obj("ok", 0, "error", "线路不存在");
                return Json.obj("ok", 1, "line", lineDetail(store, l));
            }
            case "stops": {
                Map<String, Object> l = Store.find(store.list("bus", "lines"), "lineid", c.intParam("lineid"));
                if (l == null) return Json.obj("ok", 0, "error", "线路不存在", "stops", new ArrayList<>());
                return Json.obj("ok", 1, "lineid", Store.num(l, "lineid"), "direction", dir(c), "stops", route(store, l, dir(c)));
            }
            case "realtime": {
                Map<String, Object> l = Store.find(store.list("bus", "lines"), "lineid", c.intParam("lineid"));
                if (l == null) return Json.obj("ok", 0, "error", "线路不存在", "items", new ArrayList<>());
                return realtime(store, l, dir(c), c.intParam("stn"));
            }
            case "timetable": {
                Map<String, Object> l = Store.find(store.list("bus", "lines"), "lineid", c.intParam("lineid"));
                if (l == null) return Json.obj("ok", 0, "error", "线路不存在");
                String[] h = hours(l, dir(c));
                List<Object> times = new ArrayList<>();
                for (int m : departures(l, dir(c))) times.add(hhmm(m));
                return Json.obj("ok", 1, "lineid", Store.num(l, "lineid"), "direction", dir(c), "first", h[0], "last", h[1],
                        "interval", Store.num(l, "interval"), "times", times);
            }
            case "nearby_arrivals":
                return nearby(c, store);
            case "chelaile_line": {
                Map<String, Object> l = null;
                for (Map<String, Object> x : store.list("bus", "lines")) {
                    if (!c.param("lineId").isEmpty() && Store.str(x, "chelaile_line_id").equals(c.param("lineId"))
                            && (c.param("cityId").isEmpty() || Store.str(x, "chelaile_city_id").equals(c.param("cityId")))) l = x;
                }
                if (l == null) return Json.obj("ok", 0, "error", "线路不存在");
                Map<String, Object> rt = realtime(store, l, dir(c), c.intParam("stn"));
                rt.put("line", lineJson(store, l, dir(c)));
                rt.put("stops", route(store, l, dir(c)));
                return rt;
            }
            default:
                return Json.obj("ok", 0, "error", "未知操作");
        }
    }

    private static int dir(Call c) { return c.intParam("direction") == 1 ? 1 : 0; }

    // ---- lines and stops ----

    /** The stops of a direction in riding order, seq from 1: direction 1 runs up_stops backwards. */
    static List<Map<String, Object>> route(Store store, Map<String, Object> line, int direction) {
        @SuppressWarnings("unchecked") List<Object> ids = new ArrayList<>((List<Object>) line.get("up_stops"));
        if (direction == 1) java.util.Collections.reverse(ids);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> s = Store.find(store.list("bus", "stops"), "stopid", id);
            if (s == null) continue;
            Map<String, Object> o = new LinkedHashMap<>(s);
            o.put("seq", out.size() + 1);
            out.add(o);
        }
        return out;
    }

    private static Map<String, Object> lineJson(Store store, Map<String, Object> l, int direction) {
        List<Map<String, Object>> up = route(store, l, 0);
        Map<String, Object> j = new LinkedHashMap<>();
        for (String k : new String[] {"lineid", "city", "lineno", "name"}) j.put(k, l.get(k));
        j.put("direction", direction);
        j.put("start_station", up.isEmpty() ? "" : up.get(0).get("name"));
        j.put("end_station", up.isEmpty() ? "" : up.get(up.size() - 1).get("name"));
        for (String k : new String[] {"price", "card_support", "card_discount", "qr_support", "qr_discount",
                "first_time", "last_time", "first_time2", "last_time2"}) j.put(k, l.get(k));
        j.put("depart_times", Store.num(l, "interval") > 0 ? "约" + Store.num(l, "interval") + "分钟一班" : "");
        j.put("rt_lineid", Store.num(l, "lineid") + "-0");
        j.put("rt_lineid_down", Store.num(l, "lineid") + "-1");
        j.put("chelaile_line_id", Store.str(l, "chelaile_line_id"));
        j.put("chelaile_city_id", Store.str(l, "chelaile_city_id"));
        // The app reads polyline as a string holding JSON; points are "lng,lat" joined by ";".
        j.put("polyline", Json.write(Json.obj("up", polyline(up), "down", polyline(route(store, l, 1)))));
        return j;
    }

    private static Map<String, Object> lineDetail(Store store, Map<String, Object> l) {
        Map<String, Object> j = lineJson(store, l, 0);
        List<Object> dirTimes = new ArrayList<>();
        for (int d = 0; d < 2; d++) {
            String[] h = hours(l, d);
            dirTimes.add(Json.obj("first", h[0], "last", h[1]));
        }
        j.put("dir_times", dirTimes);
        List<Object> up = new ArrayList<>(), down = new ArrayList<>();
        for (Map<String, Object> s : route(store, l, 0)) up.add(s.get("name"));
        for (Map<String, Object> s : route(store, l, 1)) down.add(s.get("name"));
        j.put("up_stops", up);
        j.put("down_stops", down);
        j.put("stop_count", up.size());
        return j;
    }

    private static String polyline(List<Map<String, Object>> stops) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> s : stops) {
            if (b.length() > 0) b.append(';');
            b.append(s.get("lng")).append(',').append(s.get("lat"));
        }
        return b.toString();
    }

    /** First and last departure of a direction; direction 1 without its own times uses direction 0's. */
    static String[] hours(Map<String, Object> l, int direction) {
        if (direction == 1 && !Store.str(l, "first_time2").isEmpty()) return new String[] {Store.str(l, "first_time2"), Store.str(l, "last_time2")};
        return new String[] {Store.str(l, "first_time"), Store.str(l, "last_time")};
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
    }

    private static String hhmm(int m) { return String.format(Locale.ROOT, "%02d:%02d", (m / 60) % 24, m % 60); }

    private static List<Integer> departures(Map<String, Object> l, int direction) {
        String[] h = hours(l, direction);
        int first = minutes(h[0]), last = minutes(h[1]), step = Math.max(1, Store.num(l, "interval"));
        if (last < first) last += 24 * 60;
        List<Integer> out = new ArrayList<>();
        for (int m = first; m <= last; m += step) out.add(m);
        return out;
    }

    private static boolean inService(Map<String, Object> l, int direction, int nowMin) {
        String[] h = hours(l, direction);
        int first = minutes(h[0]), last = minutes(h[1]);
        return last >= first ? nowMin >= first && nowMin <= last : nowMin >= first || nowMin <= last;
    }

    // ---- vehicles ----

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private static double d(Map<String, Object> m, String k) { return ((Number) m.get(k)).doubleValue(); }

    /**
     * The vehicles of a direction now: vehicle k of K runs the route over and over at the line's
     * speed, the K evenly spaced, during service hours. With stn > 0 only vehicles not yet past
     * stop stn come, with the distance and time to it.
     */
    private static Map<String, Object> realtime(Store store, Map<String, Object> l, int direction, int stn) {
        List<Map<String, Object>> stops = route(store, l, direction);
        LocalTime now = LocalTime.now();
        int nowMin = now.getHour() * 60 + now.getMinute();
        double sec = System.currentTimeMillis() / 1000.0;
        String start = stops.isEmpty() ? "" : Store.str(stops.get(0), "name");
        String depDesc = "";
        for (int m : departures(l, direction)) {
            if (m >= nowMin) { depDesc = "下一班 " + hhmm(m) + " 从 " + start + " 发车"; break; }
        }
        if (depDesc.isEmpty()) depDesc = "首班 " + hours(l, direction)[0] + " 从 " + start + " 发车";
        Map<String, Object> out = Json.obj("ok", 1, "lineid", Store.num(l, "lineid"), "direction", direction,
                "realtime_available", Store.num(store.area("bus"), "rtEnabled") == 1 ? 1 : 0, "degraded", 0, "depDesc", depDesc);
        List<Map<String, Object>> items = new ArrayList<>();
        out.put("items", items);
        if (stops.size() < 2 || stn > stops.size() || !inService(l, direction, nowMin)) return out;

        double[] cum = new double[stops.size()];
        for (int i = 1; i < stops.size(); i++) {
            cum[i] = cum[i - 1] + metres(d(stops.get(i - 1), "lat"), d(stops.get(i - 1), "lng"), d(stops.get(i), "lat"), d(stops.get(i), "lng"));
        }
        double total = cum[cum.length - 1];
        double speed = Store.num(l, "speed_kmh") / 3.6;
        int count = Store.num(l, "vehicles");
        for (int k = 0; k < count; k++) {
            double pos = (sec * speed + total * k / count + (direction == 1 ? total / (2.0 * count) : 0)) % total;
            int seg = 0;
            while (seg < cum.length - 2 && pos >= cum[seg + 1]) seg++;
            double frac = (pos - cum[seg]) / Math.max(1, cum[seg + 1] - cum[seg]);
            Map<String, Object> a = stops.get(seg), b = stops.get(seg + 1);
            double lat = d(a, "lat") + (d(b, "lat") - d(a, "lat")) * frac;
            double lng = d(a, "lng") + (d(b, "lng") - d(a, "lng")) * frac;
            boolean arrived = cum[seg + 1] - pos < AT_STOP || pos - cum[seg] < AT_STOP;
            int order = cum[seg + 1] - pos < AT_STOP ? seg + 2 : seg + 1;
            int nextIdx = Math.min(order, stops.size() - 1);
            Map<String, Object> v = new LinkedHashMap<>();
            String licence = String.format(Locale.ROOT, "临A%05d", Store.num(l, "lineid") * 100 + direction * 10 + k + 1);
            v.put("busId", Store.num(l, "lineid") + "-" + direction + "-" + (k + 1));
            v.put("licence", licence);
            v.put("vehicle", licence);
            v.put("order", order);
            v.put("stop_name", Store.str(stops.get(order - 1), "name"));
            v.put("next_stop", Store.str(stops.get(nextIdx), "name"));
            v.put("is_arrived", arrived ? 1 : 0);
            v.put("state", arrived ? 1 : 0);
            v.put("speed", arrived ? 0 : Store.num(l, "speed_kmh"));
            v.put("lat", Math.round(lat * 1e6) / 1e6);
            v.put("lng", Math.round(lng * 1e6) / 1e6);
            v.put("name", Store.str(l, "lineno"));
            v.put("depDesc", depDesc);
            double toNext = Math.max(0, cum[nextIdx] - pos);
            if (stn > 0) {
                double dist = cum[stn - 1] - pos;
                if (dist < -AT_STOP) continue;
                dist = Math.max(0, dist);
                int eta = (int) Math.ceil(dist / speed);
                v.put("stops_remaining", Math.max(0, stn - order));
                v.put("distance", Math.round(dist));
                v.put("distance_to_stop", Math.round(dist));
                v.put("eta_seconds", eta);
                v.put("eta_tip", dist < AT_STOP ? "已到站" : eta < 60 ? "即将到站" : "约" + (eta + 59) / 60 + "分钟");
            } else {
                v.put("distance_to_stop", Math.round(toNext));
                v.put("eta_tip", "距" + Store.str(stops.get(nextIdx), "name") + " " + Math.round(toNext) + "米");
            }
            items.add(v);
        }
        if (stn > 0) items.sort(Comparator.comparingInt(v -> Store.num(v, "eta_seconds")));
        else items.sort(Comparator.comparingInt(v -> -Store.num(v, "order")));
        return out;
    }

    private Object nearby(Call c, Store store) {
        double lat, lng;
        try {
            lat = Double.parseDouble(c.param("lat"));
            lng = Double.parseDouble(c.param("lng"));
        } catch (NumberFormatException e) {
            return Json.obj("ok", 0, "error", "缺少坐标");
        }
        String city = c.param("city");
        List<Object> lines = new ArrayList<>();
        for (Map<String, Object> l : store.list("bus", "lines")) {
            if (!city.isEmpty() && !city.equals(Store.str(l, "city")) && !city.equals(cityId(store, Store.str(l, "city")))) continue;
            Map<String, Object> best = null;
            for (int dir = 0; dir < 2; dir++) {
                Map<String, Object> stop = null;
                double near = NEARBY;
                for (Map<String, Object> s : route(store, l, dir)) {
                    double m = metres(lat, lng, d(s, "lat"), d(s, "lng"));
                    if (m <= near) { near = m; stop = s; }
                }
                if (stop == null) continue;
                Map<String, Object> rt = realtime(store, l, dir, Store.num(stop, "seq"));
                @SuppressWarnings("unchecked") List<Map<String, Object>> items = (List<Map<String, Object>>) rt.get("items");
                int eta = items.isEmpty() ? Integer.MAX_VALUE : Store.num(items.get(0), "eta_seconds");
                if (best == null || eta < (int) best.get("_eta")) {
                    Map<String, Object> j = lineJson(store, l, dir);
                    best = Json.obj("line_id", Store.str(l, "chelaile_line_id"), "lineid", Store.num(l, "lineid"),
                            "lineno", Store.str(l, "lineno"), "name", Store.str(l, "name"), "direction", dir,
                            "start_station", j.get("start_station"), "end_station", j.get("end_station"),
                            "city_id", Store.str(l, "chelaile_city_id"), "stop_name", Store.str(stop, "name"),
                            "stop_seq", Store.num(stop, "seq"), "stop_distance", Math.round(near), "depDesc", rt.get("depDesc"),
                            "items", items, "_eta", eta);
                }
            }
            if (best != null) {
                best.remove("_eta");
                lines.add(best);
            }
        }
        return Json.obj("ok", 1, "lines", lines);
    }

    private static String cityId(Store store, String name) {
        Map<String, Object> city = Store.find(store.list("bus", "cities"), "name", name);
        return Store.str(city, "id");
    }

    // ---- the plugin page ----

    private static String indexPage(Store store) {
        List<Object> notices = new ArrayList<>(store.list("bus", "notices"));
        Map<String, Object> config = Json.obj("city", Store.str(store.area("bus"), "city"),
                "cityId", cityId(store, Store.str(store.area("bus"), "city")),
                "rtEnabled", Store.num(store.area("bus"), "rtEnabled"),
                "ajaxUrl", "plugin.php?id=busquery:ajax", "lineCount", store.list("bus", "lines").size(),
                "allNotices", notices);
        // The app reads BQCONFIG up to the first "};", so no text in it may hold one.
        String json = Json.write(config).replace("};", "}\\u003b");
        StringBuilder options = new StringBuilder();
        String current = Store.str(store.area("bus"), "city");
        for (Map<String, Object> city : store.list("bus", "cities")) {
            options.append("<option value=\"").append(esc(Store.str(city, "id"))).append('"')
                    .append(Store.str(city, "name").equals(current) ? " selected=\"selected\"" : "")
                    .append('>').append(esc(Store.str(city, "name"))).append("</option>\n");
        }
        StringBuilder noticeHtml = new StringBuilder();
        for (Map<String, Object> n : store.list("bus", "notices")) {
            noticeHtml.append("<li class=\"bq-notice\" data-id=\"").append(Store.num(n, "noticeid")).append("\"><b>")
                    .append(esc(Store.str(n, "title"))).append("</b> ").append(esc(Store.str(n, "content"))).append("</li>\n");
        }
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\" />\n<title>公交查询</title>\n"
                + "<script type=\"text/javascript\">\nvar BQCONFIG = " + json + ";\n</script>\n</head>\n<body>\n"
                + "<div class=\"bq-head\">\n<label for=\"bq-city\">城市</label>\n<select name=\"city\" id=\"bq-city\" class=\"bq-select\">\n"
                + options + "</select>\n</div>\n<ul class=\"bq-notices\">\n" + noticeHtml + "</ul>\n"
                + "<div id=\"bq-app\"></div>\n</body>\n</html>\n";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
