/*
 * Versioned string payload that is encoded as "v1#<version>#<payload>". A sent encode is
 * suppressed when the same version was already sent within 10000 Clock time units.
 */
package app.stats;

import core.Clock;

public class VersionedValue {
    public long updatedAt;
    public int version;
    public int lastSentVersion;
    public String payload = "";

    public void reset() {
        this.version = 0;
        this.payload = "";
    }

    @Override
    public VersionedValue clone() {
        // lastSentVersion is not copied, so the copy starts at 0 and its next sent encode is not
        // suppressed.
        VersionedValue copy = new VersionedValue();
        copy.version = this.version;
        copy.payload = this.payload;
        copy.updatedAt = this.updatedAt;
        return copy;
    }

    public int getVersion() {
        return this.version;
    }

    public String encode(boolean sent) {
        // Version 0 counts as unset and encodes to "".
        if (this.version == 0) {
            return "";
        }
        if (sent) {
            long now = Clock.getInstance().getTime();
            // With version 3 sent at time 1000, a second sent encode at time 5000 returns ""; once
            // 10000 have passed since then, or the version has changed, it encodes again and
            // updatedAt moves to the new time.
            if (this.lastSentVersion == this.version && now - this.updatedAt < 10000) {
                return "";
            }
            this.updatedAt = now;
            this.lastSentVersion = this.version;
        }
        StringBuffer sb = new StringBuffer();
        // For version 3 and payload "x", the result is "v1#3#x".
        sb.append("v1");
        sb.append("#");
        sb.append(this.version);
        sb.append("#");
        sb.append(this.payload);
        return sb.toString();
    }

    public void set(int version, String value) {
        this.version = version;
        this.payload = value;
    }
}
