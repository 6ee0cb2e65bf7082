package stats;

import com.pelnevo.forum.App;

/**
 * Process facts for the stats and gateway code.
 */
public class LocationStats {
    public static boolean isMainProcess() {
        App app = App.getInstance();
        // Before the Application exists there is no other process to tell apart.
        return app == null || app.isMainProcess();
    }
}
