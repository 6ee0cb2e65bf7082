package testsupport;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * A device's runtime always has a default uncaught-exception handler that CrashReporter chains to;
 * the test JVM has none, so CrashReporter would end the whole test run with System.exit. This
 * listener gives the test JVM one (it prints the exception) before any test starts.
 */
public class DeviceUncaughtHandler extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            System.err.println("uncaught in " + t.getName() + ":");
            e.printStackTrace();
        });
    }
}
