/*
 * Holds the remote app configuration as public, mutable nested records that start with defaults,
 * fills them from a JSON object in parse, and writes them back out in toJson. parse starts from a
 * fresh instance and overwrites only the sections present in the input. Its list sections drop
 * entries that fail a per-type filter, so callers read only usable items. toJson writes every
 * section and every list entry under the primary key names that parse reads, with booleans as 1/0,
 * so its output can be parsed again. parseHosts turns a loose host list into normalised host names
 * for the update section.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.update.UpdateInfo;

import org.json.JSONObject;

public class AppConfig {
    /**
     * Every section starts as a default instance and every list starts empty. parse can therefore
     * skip absent sections, and readers see defaults rather than null.
     */
    public SiteInfo site = new SiteInfo();
    public UpdateInfo update = new UpdateInfo();
    public Announcement announcement = new Announcement();
    public SplashConfig splash = new SplashConfig();
    public List<Banner> banners = new ArrayList<>();
    public Maintenance maintenance = new Maintenance();
    public AboutInfo about = new AboutInfo();
    public HomeConfig home = new HomeConfig();
    public List<Shortcut> shortcuts = new ArrayList<>();
    public List<AdSlot> adSlots = new ArrayList<>();
    public List<FeaturedForum> featuredForums = new ArrayList<>();
    /**
     * All strings default to empty except themeColor. parse keeps each of these defaults when its
     * key is missing.
     */
    public static class SiteInfo {
        public String siteUrl = "", appName = "", themeColor = "#3b82f6";
        public String logoUrl = "", splashLogoUrl = "", slogan = "", splashTopUrl = "";
        public String mapType = "", mapKey = "";
        public String analyticsProvider = "";
    }
    public static class Announcement {
        public boolean enabled;
        public String title = "", content = "";
    }
    public static class SplashConfig {
        public boolean enabled;
        public String imageUrl = "", link = "";
        /**
         * parse falls back to this same 3000 when "duration" is absent, so both paths give one
         * value.
         */
        public int duration = 3000;
    }
    public static class Banner {
        public boolean enabled;
        public String imageUrl = "", link = "";
    }
    public static class Maintenance {
        public boolean enabled;
        /**
         * This built-in message stays in place when the JSON's maintenance object has no
         * "message".
         */
        public String message = "系统维护中，请稍后再试";
    }
    public static class AboutInfo {
        public String content = "", appName = "", subtitle = "";
        public String qq = "", wechat = "", email = "", website = "";
        public String copyright = "", footer = "", icp = "";
        public String featureUrl = "", feedbackUrl = "";
    }
    public static class HomeConfig {
        /**
         * This default survives parse unless "home" carries its own latestForumId.
         */
        public String latestForumId = "13";
        public String featuredForumIds = "";
        public String quickTitle1 = "", quickLink1 = "";
        public String quickTitle2 = "", quickLink2 = "";
        public String quickTitle3 = "", quickLink3 = "";
    }
    public static class Shortcut {
        public boolean enabled;
        public String title = "", icon = "", url = "";
    }
    public static class AdSlot {
        public boolean enabled;
        public String position = "", title = "", imageUrl = "", link = "";
    }
    public static class FeaturedForum {
        public boolean enabled;
        public String fid = "", tag = "";
        /**
         * parse uses the same literal as its fallback, so a forum without "tagColor" gets this
         * colour.
         */
        public String tagColor = "#FF4F7CF7";
    }
    /**
     * A null root returns pure defaults. Each section is read only when optJSONObject or
     * optJSONArray finds a value of the right type, so a section given as a string or number
     * leaves that part at its defaults. Nothing here throws for missing keys.
     */
    public static AppConfig parse(JSONObject root) {
        AppConfig cfg = new AppConfig();
        if (root == null) return cfg;
        JSONObject site = root.optJSONObject("site");
        if (site != null) {
            // Passing the current value as the fallback keeps the default when the key is missing.
            // A present "site" object therefore only changes the keys it actually has.
            cfg.site.siteUrl = site.optString("siteUrl", cfg.site.siteUrl);
            cfg.site.appName = site.optString("appName", cfg.site.appName);
            // The camelCase key wins, the snake_case alias is used only when camelCase is absent,
            // and the default applies when both are absent. For example, {"theme_color":"#000000"}
            // yields "#000000", and {} keeps "#3b82f6".
            cfg.site.themeColor = site.optString("themeColor", site.optString("theme_color", cfg.site.themeColor));
            cfg.site.logoUrl = site.optString("logoUrl", cfg.site.logoUrl);
            cfg.site.splashLogoUrl = site.optString("splashLogoUrl", cfg.site.splashLogoUrl);
            cfg.site.slogan = site.optString("slogan", cfg.site.slogan);
            cfg.site.splashTopUrl = site.optString("splashTopUrl", cfg.site.splashTopUrl);
            cfg.site.mapType = site.optString("mapType", cfg.site.mapType);
            cfg.site.mapKey = site.optString("mapKey", cfg.site.mapKey);
            cfg.site.analyticsProvider = site.optString("analyticsProvider", cfg.site.analyticsProvider);
        }
        JSONObject update = root.optJSONObject("update");
        if (update != null) {
            // Unlike "site", the update fields have no fallbacks. Absent keys become 0 or an empty
            // string, so a present "update" object replaces every field.
            cfg.update.versionCode = update.optInt("versionCode");
            cfg.update.versionName = update.optString("versionName");
            cfg.update.downloadUrl = update.optString("url");
            cfg.update.md5 = update.optString("sha256");
            cfg.update.fileSize = update.optLong("size");
            // Any nonzero integer forces the update. For example, "force": 2 gives true, and a
            // missing key gives 0, which is false.
            cfg.update.forced = update.optInt("force", 0) != 0;
            cfg.update.changelog = update.optString("changelog");
            // "downloadHosts" may be an array or a delimited string, and parseHosts accepts both.
            cfg.update.allowedHosts = parseHosts(update.opt("downloadHosts"));
        }
        JSONObject announcement = root.optJSONObject("announcement");
        if (announcement != null) {
            // Enabled flags are read as integers. A JSON boolean true is not a number, so optInt
            // returns the fallback 0 and the flag stays off. Only nonzero numbers turn it on.
            cfg.announcement.enabled = announcement.optInt("enabled", 0) != 0;
            cfg.announcement.title = announcement.optString("title");
            cfg.announcement.content = announcement.optString("content");
        }
        JSONObject splash = root.optJSONObject("splash");
        if (splash != null) {
            cfg.splash.enabled = splash.optInt("enabled", 0) != 0;
            cfg.splash.imageUrl = splash.optString("imageUrl");
            cfg.splash.link = splash.optString("link");
            cfg.splash.duration = splash.optInt("duration", 3000);
        }
        // Elements that are not objects are skipped. Banners are kept when they have an image even
        // if disabled, and getEnabledBanners filters by the flag later.
        org.json.JSONArray banners = root.optJSONArray("banners");
        if (banners != null) {
            for (int i = 0; i < banners.length(); i++) {
                JSONObject b = banners.optJSONObject(i);
                if (b == null) continue;
                Banner banner = new Banner();
                banner.enabled = b.optInt("enabled", 0) != 0;
                banner.imageUrl = b.optString("imageUrl");
                banner.link = b.optString("link");
                // A banner without an imageUrl is dropped here whatever its enabled value.
                if (!banner.imageUrl.isEmpty()) {
                    cfg.banners.add(banner);
                }
            }
        }
        JSONObject maint = root.optJSONObject("maintenance");
        if (maint != null) {
            cfg.maintenance.enabled = maint.optInt("enabled", 0) != 0;
            // The default maintenance message is kept when the server sends none.
            cfg.maintenance.message = maint.optString("message", cfg.maintenance.message);
        }
        JSONObject about = root.optJSONObject("about");
        if (about != null) {
            cfg.about.content = about.optString("content", cfg.about.content);
            // As with themeColor, "appName" takes precedence over "app_name", which in turn takes
            // precedence over the current value.
            cfg.about.appName = about.optString("appName", about.optString("app_name", cfg.about.appName));
            cfg.about.subtitle = about.optString("subtitle", cfg.about.subtitle);
            cfg.about.qq = about.optString("qq", cfg.about.qq);
            cfg.about.wechat = about.optString("wechat", cfg.about.wechat);
            cfg.about.email = about.optString("email", cfg.about.email);
            cfg.about.website = about.optString("website", cfg.about.website);
            cfg.about.copyright = about.optString("copyright", cfg.about.copyright);
            cfg.about.footer = about.optString("footer", cfg.about.footer);
            cfg.about.icp = about.optString("icp", cfg.about.icp);
            cfg.about.featureUrl = about.optString("featureUrl", about.optString("feature_url", cfg.about.featureUrl));
            cfg.about.feedbackUrl = about.optString("feedbackUrl", about.optString("feedback_url", cfg.about.feedbackUrl));
        }
        JSONObject home = root.optJSONObject("home");
        if (home != null) {
            // latestForumId keeps its default when absent, but the quick titles and links have no
            // fallback and become empty strings.
            cfg.home.latestForumId = home.optString("latestForumId", cfg.home.latestForumId);
            cfg.home.featuredForumIds = home.optString("featuredForumIds", cfg.home.featuredForumIds);
            cfg.home.quickTitle1 = home.optString("quickTitle1");
            cfg.home.quickLink1 = home.optString("quickLink1");
            cfg.home.quickTitle2 = home.optString("quickTitle2");
            cfg.home.quickLink2 = home.optString("quickLink2");
            cfg.home.quickTitle3 = home.optString("quickTitle3");
            cfg.home.quickLink3 = home.optString("quickLink3");
        }
        org.json.JSONArray shortcuts = root.optJSONArray("shortcuts");
        if (shortcuts != null) {
            for (int i = 0; i < shortcuts.length(); i++) {
                JSONObject s = shortcuts.optJSONObject(i);
                if (s == null) continue;
                Shortcut sc = new Shortcut();
                sc.enabled = s.optInt("enabled", 0) != 0;
                sc.title = s.optString("title");
                sc.icon = s.optString("icon");
                sc.url = s.optString("url");
                // Only enabled shortcuts with a non-empty title are kept; the icon and url are not
                // checked.
                if (sc.enabled && !sc.title.isEmpty()) {
                    cfg.shortcuts.add(sc);
                }
            }
        }
        org.json.JSONArray ads = root.optJSONArray("adSlots");
        if (ads != null) {
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.optJSONObject(i);
                if (ad == null) continue;
                AdSlot slot = new AdSlot();
                slot.enabled = ad.optInt("enabled", 0) != 0;
                slot.position = ad.optString("position");
                slot.title = ad.optString("title");
                slot.imageUrl = ad.optString("imageUrl");
                slot.link = ad.optString("link");
                // Ad slots are kept by the enabled flag alone; empty position, image or link
                // values pass through.
                if (slot.enabled) {
                    cfg.adSlots.add(slot);
                }
            }
        }
        org.json.JSONArray forums = root.optJSONArray("featuredForums");
        if (forums != null) {
            for (int i = 0; i < forums.length(); i++) {
                JSONObject f = forums.optJSONObject(i);
                if (f == null) continue;
                FeaturedForum ff = new FeaturedForum();
                ff.enabled = f.optInt("enabled", 0) != 0;
                ff.fid = f.optString("fid");
                ff.tag = f.optString("tag");
                // A missing tagColor gets the same default as the field initialiser.
                ff.tagColor = f.optString("tagColor", "#FF4F7CF7");
                // A featured forum needs both the enabled flag and a non-empty fid to be kept.
                if (ff.enabled && !ff.fid.isEmpty()) {
                    cfg.featuredForums.add(ff);
                }
            }
        }
        return cfg;
    }
    public static List<String> parseHosts(Object raw) {
        List<String> hosts = new ArrayList<>();
        if (raw == null) return hosts;

        List<String> values = new ArrayList<>();
        if (raw instanceof org.json.JSONArray) {
            org.json.JSONArray arr = (org.json.JSONArray) raw;
            for (int i = 0; i < arr.length(); i++) values.add(arr.optString(i));
        } else {
            // Commas, semicolons and whitespace all separate entries. A leading separator produces
            // an empty first element, which the empty check below skips.
            String[] parts = String.valueOf(raw).split("[,;\\s]+");
            for (String part : parts) values.add(part);
        }

        for (String value : values) {
            if (value == null) continue;
            // Locale.US keeps lowercasing independent of the device locale, so, for example, an
            // 'I' always becomes 'i'.
            String trimmed = value.trim().toLowerCase(Locale.US);
            if (trimmed.isEmpty()) continue;
            try {
                String host;
                if (trimmed.contains("://")) {
                    // Full URLs go through URI so that the scheme, port, path and query are
                    // stripped. A host-less URI returns null and is skipped below.
                    host = new java.net.URI(trimmed).getHost();
                } else {
                    // Bare entries are cut at the first slash, so "m.example.org/x" becomes
                    // "m.example.org"; a port after a colon is not removed here.
                    host = trimmed.split("/", 2)[0];
                }
                if (host == null) continue;
                host = host.trim();
                // A lone "*." has length 2 and falls through to the character check, which rejects
                // it for the asterisk.
                if (host.startsWith("*.") && host.length() > 2) {
                    hosts.add("*." + host.substring(2));
                } else if (!host.isEmpty() && host.matches("[a-z0-9.-]+")) {
                    hosts.add(host);
                }
            } catch (Throwable ignored) {
            }
        }
        return hosts;
    }
    /**
     * Returns a new list on each call, holding the banners whose flag is set. parse has already
     * removed banners without an image.
     */
    public List<Banner> getEnabledBanners() {
        List<Banner> list = new ArrayList<>();
        for (Banner b : banners) {
            if (b.enabled) list.add(b);
        }
        return list;
    }
    /**
     * Serialises every section and every list entry, including disabled ones. Booleans are written
     * as 1/0 to match the optInt reads in parse. Any exception makes the whole result "{}" rather
     * than a partial object.
     */
    public String toJson() {
        try {
            JSONObject root = new JSONObject();
            JSONObject site = new JSONObject();
            site.put("siteUrl", this.site.siteUrl);
            site.put("appName", this.site.appName);
            site.put("themeColor", this.site.themeColor);
            site.put("logoUrl", this.site.logoUrl);
            site.put("splashLogoUrl", this.site.splashLogoUrl);
            site.put("slogan", this.site.slogan);
            site.put("splashTopUrl", this.site.splashTopUrl);
            site.put("mapType", this.site.mapType);
            site.put("mapKey", this.site.mapKey);
            site.put("analyticsProvider", this.site.analyticsProvider);
            root.put("site", site);
            JSONObject update = new JSONObject();
            update.put("versionCode", this.update.versionCode);
            update.put("versionName", this.update.versionName);
            update.put("url", this.update.downloadUrl);
            update.put("sha256", this.update.md5);
            update.put("size", this.update.fileSize);
            update.put("force", this.update.forced ? 1 : 0);
            update.put("changelog", this.update.changelog);
            // The hosts are written as a JSON array, one of the two shapes parseHosts accepts when
            // the result is parsed again.
            update.put("downloadHosts", new org.json.JSONArray(this.update.allowedHosts));
            root.put("update", update);
            JSONObject announcement = new JSONObject();
            announcement.put("enabled", this.announcement.enabled ? 1 : 0);
            announcement.put("title", this.announcement.title);
            announcement.put("content", this.announcement.content);
            root.put("announcement", announcement);
            JSONObject splash = new JSONObject();
            splash.put("enabled", this.splash.enabled ? 1 : 0);
            splash.put("imageUrl", this.splash.imageUrl);
            splash.put("link", this.splash.link);
            splash.put("duration", this.splash.duration);
            root.put("splash", splash);
            org.json.JSONArray bannersArr = new org.json.JSONArray();
            for (Banner b : banners) {
                JSONObject bo = new JSONObject();
                bo.put("enabled", b.enabled ? 1 : 0);
                bo.put("imageUrl", b.imageUrl);
                bo.put("link", b.link);
                bannersArr.put(bo);
            }
            root.put("banners", bannersArr);
            JSONObject maintenance = new JSONObject();
            maintenance.put("enabled", this.maintenance.enabled ? 1 : 0);
            maintenance.put("message", this.maintenance.message);
            root.put("maintenance", maintenance);
            JSONObject about = new JSONObject();
            about.put("content", this.about.content);
            about.put("appName", this.about.appName);
            about.put("subtitle", this.about.subtitle);
            about.put("qq", this.about.qq);
            about.put("wechat", this.about.wechat);
            about.put("email", this.about.email);
            about.put("website", this.about.website);
            about.put("copyright", this.about.copyright);
            about.put("footer", this.about.footer);
            about.put("icp", this.about.icp);
            about.put("featureUrl", this.about.featureUrl);
            about.put("feedbackUrl", this.about.feedbackUrl);
            root.put("about", about);
            JSONObject home = new JSONObject();
            home.put("latestForumId", this.home.latestForumId);
            home.put("featuredForumIds", this.home.featuredForumIds);
            home.put("quickTitle1", this.home.quickTitle1);
            home.put("quickLink1", this.home.quickLink1);
            home.put("quickTitle2", this.home.quickTitle2);
            home.put("quickLink2", this.home.quickLink2);
            home.put("quickTitle3", this.home.quickTitle3);
            home.put("quickLink3", this.home.quickLink3);
            root.put("home", home);
            org.json.JSONArray shortcutsArr = new org.json.JSONArray();
            for (Shortcut s : shortcuts) {
                JSONObject so = new JSONObject();
                so.put("enabled", s.enabled ? 1 : 0);
                so.put("title", s.title);
                so.put("icon", s.icon);
                so.put("url", s.url);
                shortcutsArr.put(so);
            }
            root.put("shortcuts", shortcutsArr);
            org.json.JSONArray adsArr = new org.json.JSONArray();
            for (AdSlot slot : adSlots) {
                JSONObject ao = new JSONObject();
                ao.put("enabled", slot.enabled ? 1 : 0);
                ao.put("position", slot.position);
                ao.put("title", slot.title);
                ao.put("imageUrl", slot.imageUrl);
                ao.put("link", slot.link);
                adsArr.put(ao);
            }
            root.put("adSlots", adsArr);
            org.json.JSONArray forumsArr = new org.json.JSONArray();
            for (FeaturedForum ff : featuredForums) {
                JSONObject fo = new JSONObject();
                fo.put("enabled", ff.enabled ? 1 : 0);
                fo.put("fid", ff.fid);
                fo.put("tag", ff.tag);
                fo.put("tagColor", ff.tagColor);
                forumsArr.put(fo);
            }
            root.put("featuredForums", forumsArr);
            return root.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
