package net.codec;

import java.util.Map;

/**
 * A received response: status code, error code (0 when none) and headers.
 */
public class HttpResponse {
    public int statusCode;
    public int errorCode;
    public Map<String, String> headers;

    /**
     * Header names match without regard to case; null when absent.
     */
    public String getHeader(String name) {
        if (headers == null || name == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
