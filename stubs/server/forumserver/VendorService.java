// Part of the forum site replacement (see ForumServer): the app vendor's side, seeded from
// data/vendor.json. On the forum host, app-api.php?type=app_config answers the app config ("config",
// the JSON AppConfig.parse reads) and type=push_bind / push_unbind keep each user's push tokens.
// On the vendor hosts (*.appvendor.example) it serves the update package that config.update.url
// names, the redirects and the images the config names, and 404 for anything else. The package
// is made at start ("package": a zip holding a text manifest and filler, not an APK of this app
// signed with its key, so UpdateManager.verifyApk refuses it); its sha256 and size are put into
// the served config.
package forumserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class VendorService implements ForumServer.Handler {
    private byte[] apk;
    private final Map<String, byte[]> images = new HashMap<>();

    @Override
    public boolean handle(Call c, Store store) throws Exception {
        prepare(store);
        if (c.host.equals("appvendor.example") || c.host.endsWith(".appvendor.example")) {
            download(c, store);
            return true;
        }
        if (!c.path.endsWith("/app-api.php")) return false;
        switch (c.param("type")) {
            case "app_config":
                c.json(store.map("vendor", "config"));
                return true;
            case "push_bind":
            case "push_unbind":
                push(c, store);
                return true;
            default:
                return false;
        }
    }

    /** Binds (or unbinds) the push tokens of uid; the posted uid and auth must be a live session's. */
    private void push(Call c, Store store) throws IOException {
        Map<String, Object> user = store.user(c);
        int uid = c.intParam("uid");
        if (user == null || Store.num(user, "uid") != uid || !store.token(c).equals(c.param("auth"))) {
            c.send(403, "application/json; charset=utf-8",
                    Json.write(Json.obj("ok", false, "error", "登录状态已失效，请重新登录")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> bound = store.map("vendor", "pushTokens");
        if ("push_bind".equals(c.param("type"))) {
            Map<String, Object> tokens = Json.obj("jpush", c.param("jpush"), "getui", c.param("getui"), "dateline", Store.now());
            bound.put(String.valueOf(uid), tokens);
            c.json(Json.obj("ok", true, "uid", uid, "tokens", tokens));
        } else {
            c.json(Json.obj("ok", true, "uid", uid, "removed", bound.remove(String.valueOf(uid)) != null));
        }
    }

    private void download(Call c, Store store) throws IOException {
        if (c.path.equals(Store.str(store.map("vendor", "package"), "path"))) {
            c.send(200, "application/vnd.android.package-archive", apk);
            return;
        }
        Object target = store.map("vendor", "redirects").get(c.path);
        if (target != null) {
            c.redirect(String.valueOf(target));
            return;
        }
        byte[] image = images.get(c.path);
        if (image != null) c.send(200, "image/png", image);
        // else not answered: ForumServer answers 404
    }

    /** Makes the update package (and the images) once, and puts its sha256 and size into the config. */
    @SuppressWarnings("unchecked")
    private void prepare(Store store) throws Exception {
        if (apk != null) return;
        Map<String, Object> pkg = store.map("vendor", "package");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
            manifest.setTime(0L);
            zip.putNextEntry(manifest);
            zip.write(Store.str(pkg, "manifest").getBytes(StandardCharsets.UTF_8));
            ZipEntry dex = new ZipEntry("classes.dex");
            dex.setTime(0L);
            zip.putNextEntry(dex);
            byte[] filler = new byte[Store.num(pkg, "filler")];
            new Random(140L).nextBytes(filler);
            zip.write(filler);
        }
        apk = bytes.toByteArray();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        Map<String, Object> update = (Map<String, Object>) store.map("vendor", "config").get("update");
        if (update != null) {
            update.put("sha256", hex.toString());
            update.put("size", (long) apk.length);
        }
        for (Map.Entry<String, Object> e : store.map("vendor", "images").entrySet()) {
            Map<String, Object> spec = (Map<String, Object>) e.getValue();
            BufferedImage img = new BufferedImage(Store.num(spec, "width"), Store.num(spec, "height"), BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(Store.str(spec, "color")).getRGB();
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            images.put(e.getKey(), png.toByteArray());
        }
    }
}
