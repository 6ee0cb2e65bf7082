/*
 * Tests App.onCreate under Robolectric. The theme colour and the crash reporter are set up without
 * consent, while library setup, notification channels and the push client id wait for the stored
 * privacy consent.
 */
package com.pelnevo.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;


import app.util.CrashReporter;
import app.util.PrefsStore;
import app.util.ThemeColors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // App.initialized and the reporter instance are static, so they are cleared to make
        // onCreate behave as a fresh start.
        App.initialized = false;
        CrashReporter.instance = null;
    }

    @Test
    public void onCreateAppliesThemeAndCrashReporterButWaitsForPrivacy() {
        PrefsStore.setThemeColor(app, "#FF0000");
        app.onCreate();
        // The hex string is parsed into an opaque ARGB int.
        assertEquals(0xFFFF0000, ThemeColors.primaryColor);
        assertNotNull(CrashReporter.instance);
        assertSame(CrashReporter.instance, Thread.getDefaultUncaughtExceptionHandler());
        // Without consent nothing is initialised and no notification channel exists.
        assertFalse(App.initialized);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(nm.getNotificationChannels().isEmpty());
    }

    @Test
    public void onCreateInitialisesLibrariesOnceAgreed() {
        // Consent is stored before onCreate, which reads it to decide on library setup.
        PrefsStore.setPrivacyAgreed(app, true);
        app.onCreate();
        assertTrue(App.initialized);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(nm.getNotificationChannels().isEmpty());
        // the push SDK handed its client id to GetuiIntentService, which stored it
        assertFalse(PrefsStore.getPushToken(app, "getui").isEmpty());
    }
}
