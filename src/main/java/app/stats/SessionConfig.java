/*
 * Holds per-session network settings and state: timeouts, a time-to-live, error count, throttling
 * and status flags. Subclasses decide how applyTo writes these into a location result. The
 * defaults are connectTimeout 3000, readTimeout 10000 and ttlMillis 86400000.
 */
package app.stats;

public abstract class SessionConfig {
    public boolean active;
    public boolean cached;
    public int connectTimeout = 3000;
    public int errorCount;
    public long lastUpdate;
    public boolean offline;
    public int readTimeout = 10000;
    public boolean throttled;
    /**
     * 86400000 ms is 24 hours.
     */
    public int ttlMillis = 86400000;
    public int type;

    public SessionConfig(int sessionType) {
        this.type = sessionType;
    }

    public abstract void applyTo(app.location.LocationResult locationResult, app.context.LocationContext locationContext);

    public int getErrorCount() {
        return this.errorCount;
    }

    /**
     * When throttled, returns the smaller of the TTL and 1000: a TTL of 500 gives 500, and the
     * default TTL gives 1000. When not throttled, it returns 86400000 whatever the TTL is.
     */
    public long getRetryInterval() {
        if (this.throttled) {
            return Math.min(this.ttlMillis, 1000);
        }
        return 86400000;
    }

    public int getTtl() {
        return this.ttlMillis;
    }

    public long getLastUpdate() {
        return this.lastUpdate;
    }

    public boolean isThrottled() {
        return this.throttled;
    }

    public int getType() {
        return this.type;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public boolean isCached() {
        return this.cached;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isOffline() {
        return this.offline;
    }

    public void setTtl(int ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setThrottled(boolean throttled) {
        this.throttled = throttled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
}
