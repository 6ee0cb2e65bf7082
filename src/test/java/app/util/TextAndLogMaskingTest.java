/*
 * Robolectric tests of TextFilter's HTML cleanup and image-URL extraction, and of LogMasker's
 * hiding of secrets and mobile numbers.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextAndLogMaskingTest {
    @Test
    public void toPlainTextDropsHiddenJammerAttachAndTags() {
        String html = "你好<font class=\"jammer\">干扰</font><span style=\"display:none\">藏</span>"
                + "[hidden]隐藏[/hidden]<font color=\"#ff0000\">红字</font>[attach]12[/attach][b]粗[/b]<img src=\"a.png\">";
        // Jammer, display:none and [hidden] parts vanish with their content, while the coloured
        // font and [b] keep only their text. The [attach] id and the img tag leave nothing behind.
        assertEquals("你好红字粗", TextFilter.toPlainText(html));
    }

    @Test
    public void extractImageUrlsResolvesRelativeAndSkipsData() {
        String html = "<img src=\"//cdn.example/a.png\"><img src=\"/data/b.jpg\"><img src=\"data:image/png;base64,xx\">";
        // Protocol-relative and root-relative sources both become https URLs, and the data: URI is
        // skipped.
        assertEquals(Arrays.asList("https://cdn.example/a.png", "https://www.exampleforum.example/data/b.jpg"),
                TextFilter.extractImageUrls(html));
    }

    @Test
    public void maskSensitiveHidesSecretsAndMobiles() {
        // The 14-character auth value keeps 4 characters at each end around 4 stars, and the
        // mobile keeps its first 3 and last 4 digits.
        assertEquals("auth=abcd****wxyz&pwd=***&tid=5 call 1381****5678",
                LogMasker.maskSensitive("auth=abcdefghijwxyz&pwd=123&tid=5 call 13812345678"));
    }
}
