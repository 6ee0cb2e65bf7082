/*
 * Local response that intercept returns in place of a network reply. type marks whether a time
 * window or the interval caused the wait, and the status and error codes are -1.
 */
package app.gateway;

import net.codec.HttpResponse;

import java.util.HashMap;

/**
 * 对限制响应处理
 */
public class GatewayDecision extends HttpResponse {
    public static final int TYPE_TIME_L = 1;
    public static final int TYPE_TIME_I = 2;
    public long waitMillis;
    public int type;

    public GatewayDecision(int type) {
        this.type = type;
        this.statusCode = -1;
        this.errorCode = -1;
        this.headers = new HashMap<>();
    }
}
