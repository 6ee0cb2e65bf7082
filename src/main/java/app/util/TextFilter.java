/*
 * Cleans forum post markup with regular expressions. stripHiddenContent removes invisible or
 * protected blocks, normalizeColors drops color styling and font tags, and stripImages removes img
 * tags. toPlainText chains these and then strips bracket tags. extractImageUrls separately
 * collects image addresses as absolute URLs.
 */
package app.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextFilter {

    /**
     * DOTALL lets blocks that span lines be removed too. The lazy .*?
     * ends each block at the first closing tag.
     */
    public static final Pattern JAMMER_FONT_PATTERN = Pattern.compile("<font[^>]*class=\"jammer\"[^>]*>.*?</font>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Matches a span whose style contains display:none, with optional spaces around the colon. The
     * lazy body ends at the first </span>.
     */
    public static final Pattern HIDDEN_SPAN_PATTERN = Pattern.compile("<span[^>]*style=\"[^\"]*display\\s*:\\s*none[^\"]*\"[^>]*>.*?</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static final Pattern JAMMER_SPAN_PATTERN = Pattern.compile("<span[^>]*class=\"jammer\"[^>]*>.*?</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Bracket blocks are removed together with their contents, not just their tags.
     */
    public static final Pattern ENCRYPT_TAG_PATTERN = Pattern.compile("\\[encrypt\\].*?\\[/encrypt\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static final Pattern HIDDEN_TAG_PATTERN = Pattern.compile("\\[hidden\\].*?\\[/hidden\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static final Pattern NOCODE_TAG_PATTERN = Pattern.compile("\\[nocode\\].*?\\[/nocode\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Matches an identifier of 2 to 31 characters in braces, optionally followed by whitespace and
     * more text. {ab} and {name x=1} match, while {a} does not.
     */
    public static final Pattern BRACE_PLACEHOLDER_PATTERN = Pattern.compile("\\{[a-zA-Z_][a-zA-Z0-9_]{1,30}(?:\\s[^}]*)?\\}");

    /**
     * Group 1 keeps the attributes before color, so <font size="3" color="#f00"> becomes <font
     * size="3">.
     */
    public static final Pattern FONT_COLOR_PATTERN = Pattern.compile("<font([^>]*?)\\scolor=\"?#[0-9A-Fa-f]{3,8}\"?", Pattern.CASE_INSENSITIVE);

    /**
     * Removes one color declaration and keeps the rest: style="font-weight:bold;color:red;x"
     * becomes style="font-weight:bold;x".
     */
    public static final Pattern SPAN_COLOR_PATTERN = Pattern.compile("<span([^>]*)style=\"([^\"]*?)color\\s*:\\s*[^;]+;?([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    public static final Pattern IMG_TAG_PATTERN = Pattern.compile("<img[^>]+>", Pattern.CASE_INSENSITIVE);

    public static final Pattern IMG_SRC_PATTERN = Pattern.compile("src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public static final Pattern LINK_HREF_PATTERN = Pattern.compile("href=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Collects the first src of each img tag in document order, skipping data: URIs and keeping
     * duplicates.
     */
    public static List extractImageUrls(String html) {
        List urls = new ArrayList();
        if (TextUtils.isEmpty(html)) {
            return urls;
        }
        Matcher imgMatcher = IMG_TAG_PATTERN.matcher(html);
        while (imgMatcher.find()) {
            String imgTag = imgMatcher.group();
            Matcher srcMatcher = IMG_SRC_PATTERN.matcher(imgTag);
            if (srcMatcher.find()) {
                String src = srcMatcher.group(1);
                if (!TextUtils.isEmpty(src) && !src.startsWith("data:")) {
                    if (src.startsWith("//")) {
                        src = "https:" + src;
                    }
                    if (src.startsWith("/")) {
                        src = "https://www.exampleforum.example" + src;
                    }
                    urls.add(src);
                }
            }
        }
        return urls;
    }

    /**
     * Runs the six block patterns in order and then clears brace placeholders. A null input gives
     * an empty string.
     */
    public static String stripHiddenContent(String html) {
        if (html == null) {
            return "";
        }
        String noJammerFont = JAMMER_FONT_PATTERN.matcher(html).replaceAll("");
        String noHiddenSpan = HIDDEN_SPAN_PATTERN.matcher(noJammerFont).replaceAll("");
        String noJammerSpan = JAMMER_SPAN_PATTERN.matcher(noHiddenSpan).replaceAll("");
        String noEncrypt = ENCRYPT_TAG_PATTERN.matcher(noJammerSpan).replaceAll("");
        String noHidden = HIDDEN_TAG_PATTERN.matcher(noEncrypt).replaceAll("");
        String noNocode = NOCODE_TAG_PATTERN.matcher(noHidden).replaceAll("");
        return BRACE_PLACEHOLDER_PATTERN.matcher(noNocode).replaceAll("");
    }

    public static String stripImages(String html) {
        if (html == null) {
            return "";
        }
        return IMG_TAG_PATTERN.matcher(html).replaceAll("");
    }

    public static String normalizeColors(String html) {
        if (html == null) {
            return "";
        }
        String noFontColor = FONT_COLOR_PATTERN.matcher(html).replaceAll("<font$1");
        String noSpanColor = SPAN_COLOR_PATTERN.matcher(noFontColor).replaceAll("<span$1style=\"$2$3\"");
        // Removes every remaining font tag, opening or closing, and keeps the text inside.
        return noSpanColor.replaceAll("(?is)</?font\\b[^>]*>", "");
    }

    public static String toPlainText(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        String cleaned = stripHiddenContent(raw);
        String noImages = stripImages(normalizeColors(cleaned));
        // Numbered attach tags are removed first, together with their ids. The generic pattern
        // then removes other bracket tags but keeps their content, so [b]hi[/b] becomes hi. Other
        // HTML tags are left as they are.
        return noImages.replaceAll("\\[attach\\]\\d+\\[/attach\\]", "").replaceAll("\\[/?\\w+(=[^\\]]*)?\\]", "").trim();
    }
}
