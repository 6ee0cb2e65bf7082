package net.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * A request that is still open to change: the gateway rewrites its url and adds headers before
 * it is sent.
 */
public class HttpRequest {
    public String url;
    public final Map<String, String> headers = new HashMap<>();

    public HttpRequest(String url) {
        this.url = url;
    }
}
