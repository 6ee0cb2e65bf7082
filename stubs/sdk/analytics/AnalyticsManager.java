// Stand-in for the analytics SDK the app reports to (provider picked by the app config's
// site.analyticsProvider). It keeps what a real SDK would record: whether it was started, the
// signed-in account and the stack of open pages. Calls before init are accepted and do nothing
// beyond that bookkeeping.
package analytics;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Deque;

public class AnalyticsManager {
    private static Context appContext;
    private static String accountId;
    private static String accountName;
    private static final Deque<String> pages = new ArrayDeque<>();

    public static synchronized void init(Context context) {
        if (context != null) appContext = context.getApplicationContext();
    }

    public static synchronized void setAccount(String uid, String username) {
        accountId = uid;
        accountName = username;
    }

    public static synchronized void clearAccount() {
        accountId = null;
        accountName = null;
    }

    public static synchronized void pageStart(String page) {
        pages.push(page);
    }

    /** Closes the most recent open page of that name. */
    public static synchronized void pageEnd(String page) {
        pages.removeFirstOccurrence(page);
    }
}
