/*
 * Contract for clearing, reading the session, submitting messages and recording outcomes per
 * SessionConfig.
 */
package app.stats;

import java.util.Map;

public interface Reporter {
    void clearFor(SessionConfig config);

    app.location.LocationResult getSession();

    void submit(SessionConfig config, message.Message message, Map extras);

    void update(SessionConfig config, boolean success, message.Message response);
}
