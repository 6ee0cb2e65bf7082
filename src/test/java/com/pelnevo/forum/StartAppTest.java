/*
 * Runs the full start-up path in one test. It resolves the launcher activity, advances the main
 * looper past splash delays and consent, and follows the started MainActivity. It then dismisses
 * any dialog and renders the decor view to a PNG. The texts and collect helpers walk the view tree
 * to log visible text at each stage.
 */
package com.pelnevo.forum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevo.forum.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.ForumStub;

/**
 * The start (README "Start"): launches the app from its launcher activity, as the system would
 * (App.onCreate has run), against the forum site replacement; gives consent in the privacy dialog
 * as a user does, follows to the screen it reaches, prints it and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartAppTest {

    @Test
    public void start() throws Exception {
        // The stub is started first so every request made during launch reaches it.
        ForumStub.start();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // When no launch intent comes back, the ACTION_MAIN/LAUNCHER query supplies one.
        // found.get(0) throws if no activity matches.
        if (launch == null) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
            List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
            launch = main.setClassName(ctx, found.get(0).activityInfo.name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the launcher's first frame and posted
        // work are queued.
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("START launcher: " + launcher.getName());

        // Advances the paused main looper's clock by 1.2 s so delayed posts from the launcher run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // Consent is given only if a dialog is showing. Otherwise the test goes straight to
        // waiting for the next activity.
        if (consent != null && consent.isShowing()) {
            System.out.println("START privacy dialog: " + texts(consent.getWindow().getDecorView()));
            consent.findViewById(R.id.agreeButton).performClick();
            System.out.println("START consent given");
        }
        // A one-element array lets the lambda store the intent it finds, since captured locals
        // must be effectively final.
        Intent[] next = new Intent[1];
        ForumStub.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Let the tabs load from the server, then close what pops over them (announcement).
        long end = System.currentTimeMillis() + 3000;
        // Idles the main looper in real time for 3 s. The sleep lets background threads finish
        // requests whose results are posted back.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog pop = ShadowAlertDialog.getLatestAlertDialog();
        if (pop != null && pop.isShowing()) {
            System.out.println("START dialog over the screen: " + texts(pop.getWindow().getDecorView()));
            pop.dismiss();
        }
        shadowOf(Looper.getMainLooper()).idle();

        View root = main.getWindow().getDecorView();
        System.out.println("START screen reached: " + main.getClass().getName());
        System.out.println("START visible texts: " + texts(root));

        // Falls back to 1233 × 2673 px when layout has not sized the window: that is 411 dp and
        // 891 dp at xxhdpi's density of 3.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 1233, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 2673, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Drawing views into an ARGB_8888 bitmap relies on the NATIVE graphics mode set on the
        // class.
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must exist or the
        // stream throws.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START screenshot: " + png);
    }

    /**
     * Returns the trimmed, non-empty texts of visible TextViews, depth first.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A non-visible view hides its whole subtree, so recursion stops here.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            // Newlines become spaces so each text prints on one line.
            if (!t.isEmpty()) out.add(t.replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
