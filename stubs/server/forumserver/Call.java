// Part of the forum site replacement (see ForumServer): one request and its answer. Query, form
// (urlencoded or multipart) and cookies are decoded; the answer helpers set the cookies.
package forumserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Call {
    public static final class Part {
        public String name, filename, contentType;
        public byte[] data;
    }

    public final HttpExchange ex;
    public final String method, host, path, rawQuery;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final Map<String, String> form = new LinkedHashMap<>();
    public final Map<String, Part> files = new LinkedHashMap<>();
    public final Map<String, String> cookies = new LinkedHashMap<>();
    public final byte[] body;
    private final List<String> setCookies = new ArrayList<>();
    public boolean answered;

    Call(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod();
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
        path = ex.getRequestURI().getRawPath();
        rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        decode(rawQuery, query);
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String type = header("Content-Type");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(body, StandardCharsets.UTF_8), form);
        } else if (type.startsWith("multipart/form-data")) {
            multipart(type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        }
        for (String line : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String kv : line.split(";\\s*")) {
                int eq = kv.indexOf('=');
                if (eq > 0) cookies.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
    }

    /** A repeated name keeps its last value, as PHP does (mod=member&mod=password is mod=password). */
    private static void decode(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private void multipart(String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, sep, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = attr(head, "name");
            p.filename = attr(head, "filename");
            p.contentType = head.replaceFirst("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1");
            if (p.contentType.equals(head)) p.contentType = "";
            int dataEnd = next - 2;
            p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            // A repeated plain field in a multipart body keeps its first value here, because
            // putIfAbsent leaves the earlier entry, unlike PHP's $_POST, where the last value
            // wins; a repeated file field keeps its last part.
            if (p.filename == null) form.putIfAbsent(p.name, new String(p.data, StandardCharsets.UTF_8));
            else files.put(p.name, p);
            pos = next;
        }
    }

    private static String attr(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int k = Math.max(0, from); k <= a.length - b.length; k++) {
            for (int j = 0; j < b.length; j++) if (a[k + j] != b[j]) continue outer;
            return k;
        }
        return -1;
    }

    public String header(String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    /** A query parameter, else a form field, else "". */
    public String param(String name) {
        // A name sent both in the query and in the form gives the query value here, unlike PHP's
        // $_REQUEST under its default order, where the POST value overrides the GET one.
        String v = query.get(name);
        if (v == null) v = form.get(name);
        return v == null ? "" : v;
    }

    public int intParam(String name) {
        try { return Integer.parseInt(param(name).trim()); } catch (NumberFormatException e) { return 0; }
    }

    public boolean isPost() { return "POST".equals(method); }

    public void setCookie(String name, String value, long maxAgeSeconds) {
        setCookies.add(name + "=" + value + "; Max-Age=" + maxAgeSeconds + "; Path=/; Domain=" + host);
    }

    public void json(Object value) throws IOException { send(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8)); }

    public void html(String page) throws IOException { send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8)); }

    public void text(String s) throws IOException { send(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

    public void redirect(String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(302, "text/plain", new byte[0]);
    }

    public void send(int status, String type, byte[] data) throws IOException {
        if (answered) return;
        answered = true;
        for (String c : setCookies) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(data); }
        }
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
