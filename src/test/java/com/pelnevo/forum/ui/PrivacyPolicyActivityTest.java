/*
 * Checks the policy screen for both policy types: the title, the WebView URL that points at the
 * bundled policy.html asset with the type as fragment, and that the back button finishes. It also
 * reads the asset to confirm it really holds an element with that id and the same title, so the
 * fragment has a target.
 */
package com.pelnevo.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnevo.forum.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void eachPolicyTypeShowsItsTitleAndItsSectionOfTheAssetAndBackCloses() throws Exception {
        String html;
        // The asset is read once as UTF-8 so each case can look for its anchor in the text.
        try (InputStream in = ctx.getAssets().open("policy.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each pair is the policy_type extra and the title expected for it; the extra is also the
        // anchor id in the asset.
        String[][] cases = {{"agreement", "用户协议"}, {"privacy", "隐私政策"}};
        for (String[] c : cases) {
            PrivacyPolicyActivity a = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                    new Intent(ctx, PrivacyPolicyActivity.class).putExtra("policy_type", c[0])).setup().get();
            assertEquals(c[1], ((TextView) a.findViewById(R.id.title_text)).getText().toString());
            assertEquals("file:///android_asset/policy.html#" + c[0], shadowOf((WebView) a.findViewById(R.id.webview_content)).getLastLoadedUrl());
            // Matching the literal id="type">title< requires the fragment to land on an element
            // whose text is the title the screen shows.
            assertTrue(html.contains("id=\"" + c[0] + "\">" + c[1] + "<"));
            a.findViewById(R.id.back_button).performClick();
            assertTrue(a.isFinishing());
        }
    }
}
