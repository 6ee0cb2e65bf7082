/*
 * Holds the app's current palette in static fields derived from one primary colour and applies it
 * to views and system bars. applyThemeColor validates a hex string and recomputes every derived
 * colour; applyAndSaveTheme also stores the normalized string through PrefsStore, and
 * applySavedTheme restores it, falling back to the built-in default when nothing valid is stored.
 * Getters and view helpers read the fields directly, so they show whichever theme was applied
 * last.
 */
package app.util;

import com.pelnevo.forum.R;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;

public abstract class ThemeColors {
    /**
     * Starting values before any theme is applied; applyThemeColor overwrites all six together.
     */
    public static int primaryColor = 0xFF3B82F6;
    public static int primaryDarkColor = 0xFF2563EB;
    public static int primaryLightColor = 0xFFEAF1FF;
    public static int contentColor = 0xFFFFFFFF;
    public static int primaryTintColor = 0xFFEAF1FF;
    public static int primaryMutedColor = 0xFFDCE8FF;

    public static synchronized boolean applyThemeColor(String value) {
        // Accepts six or eight hex digits, with or without '#', after trimming.
        String clean = normalizeHexColor(value);
        if (clean == null) {
            // 非法主题色：忽略并保持当前配色
            return false;
        }

        try {
            int parsed = Color.parseColor(clean);
            primaryColor = parsed;
            // Each channel moves 18% toward black and is truncated: red 0x3B (59) becomes 59 ×
            // 0.82 = 48.38, so 48.
            primaryDarkColor = blendColors(parsed, Color.BLACK, 0.18f);
            primaryLightColor = blendColors(parsed, Color.WHITE, 0.90f);
            // Dark text on light primaries, white text otherwise, by isLightColor.
            contentColor = isLightColor(parsed) ? 0xFF1A1D24 : 0xFFFFFFFF;
            primaryTintColor = primaryLightColor;
            primaryMutedColor = blendColors(parsed, Color.WHITE, 0.78f);
            return true;
        } catch (Exception ex) {
            // 主题色解析失败：保持当前配色
            return false;
        }
    }

    public static synchronized boolean applyAndSaveTheme(Context context, String value) {
        boolean applied = applyThemeColor(value);
        if (applied && context != null) {
            // Saves the normalized form (trimmed, with '#'), not the raw input; nothing is saved
            // on failure or with a null context.
            PrefsStore.setThemeColor(context, normalizeHexColor(value));
        }
        return applied;
    }

    public static void applySavedTheme(Context context) {
        String saved = context == null ? null : PrefsStore.getThemeColor(context);
        if (!applyThemeColor(saved)) {
            // The fallback is applied but not saved, so the stored value is left as it was.
            applyThemeColor("#3B82F6");
        }
    }

    public static void applyHeaderBackground(View root) {
        if (root == null) return;
        View statusBar = root.findViewById(R.id.status_bar_bg);
        // Both views are optional; a layout missing either id is skipped.
        if (statusBar != null) statusBar.setBackgroundColor(primaryColor);
        View header = root.findViewById(R.id.header_container);
        if (header != null) header.setBackgroundColor(primaryColor);
    }

    public static void applyLightSystemBars(Activity activity) {
        if (activity == null) return;
        try {
            // 用深色状态栏文字
            int bg = ContextCompat.getColor(activity, R.color.lightBarBackground);
            Window w = activity.getWindow();
            w.setStatusBarColor(bg);
            w.setNavigationBarColor(bg);
            View decor = w.getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decor.setSystemUiVisibility(flags);
        } catch (Exception ignored) {
        }
    }

    public static void applyThemeSystemBars(Activity activity) {
        if (activity == null) return;
        try {
            Window w = activity.getWindow();
            w.setStatusBarColor(primaryColor);
            w.setNavigationBarColor(Color.WHITE);
            View decor = w.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Status bar icons turn dark only over a light primary; the navigation bar is always
            // white with dark icons.
            if (isLightColor(primaryColor)) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decor.setSystemUiVisibility(flags);
        } catch (Exception ignored) {
        }
    }

    public static void applyTheme(Activity activity) {
        applySavedTheme(activity);
    }

    public static void applyStatusBar(Activity activity) {
        applyThemeSystemBars(activity);
    }

    public static void applyWindowInsets(View root) {
        if (root == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Pads the root by the system bar insets and returns the insets unconsumed.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    public static int blendColors(int base, int cover, float ratio) {
        float inverse = 1f - ratio;
        // Linear mix per channel, alpha included: ratio 0 keeps base, 1 gives cover; results are
        // truncated toward zero.
        int a = (int) (Color.alpha(base) * inverse + Color.alpha(cover) * ratio);
        int r = (int) (Color.red(base) * inverse + Color.red(cover) * ratio);
        int g = (int) (Color.green(base) * inverse + Color.green(cover) * ratio);
        int b = (int) (Color.blue(base) * inverse + Color.blue(cover) * ratio);
        return Color.argb(a, r, g, b);
    }

    public static GradientDrawable createOvalDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    public static GradientDrawable createRoundedDrawable(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radiusDp);
        return drawable;
    }

    public static boolean isLightColor(int color) {
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;
        // Weighted RGB luminance. Example: the default #3B82F6 gives 0.299×0.231 + 0.587×0.510 +
        // 0.114×0.965 ≈ 0.48, below 0.62, so it is dark and gets white content.
        double luminance = (0.299 * r) + (0.587 * g) + (0.114 * b);
        return luminance > 0.62;
    }

    public static boolean isValidHexColor(String value) {
        // Exactly six or eight hex digits after '#'; three-digit shorthand is rejected.
        return value != null && value.matches("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");
    }

    public static String normalizeHexColor(String value) {
        if (value == null) return null;
        String result = value.trim();
        if (result.isEmpty()) return null;
        // Adds a missing '#', so "3B82F6" is accepted.
        if (!result.startsWith("#")) result = "#" + result;
        return isValidHexColor(result) ? result : null;
    }

    public static int getPrimaryColor() {
        return primaryColor;
    }

    public static int getContentColor() {
        return contentColor;
    }

    public static int getPrimaryLightColor() {
        return primaryLightColor;
    }

    public static int getPrimaryDarkColor() {
        return primaryDarkColor;
    }
}
