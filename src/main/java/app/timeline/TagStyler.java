/*
 * Styles short text labels as colored tags on Android TextViews. styleTag writes the
 * normalizeLabel form of the text with fixed white bold styling and padding, then tints the tag
 * background with colorFor. colorFor picks a palette entry from the hash of the trimmed text, so
 * equal labels always get equal colors. removeRedundantSuffix strips a given suffix from a label
 * for separate use.
 */
package app.timeline;

import com.pelnevo.forum.R;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public abstract class TagStyler {
    public static final int[] palette = {
            0xFF2F7DF6,
            0xFF12B76A,
            0xFFF79009,
            0xFFE5484D,
            0xFF7A5AF8,
            0xFF0E9F9F,
            0xFFDB5461,
            0xFF475FE8,
    };

    public static void styleTag(TextView label, String text) {
        if (label == null)
            return;
        float density = label.getResources().getDisplayMetrics().density;
        label.setText(normalizeLabel(text));
        label.setTextColor(0xffffffff);
        label.getPaint().setFakeBoldText(true);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setPadding((int)(10f * density), (int)(5f * density), (int)(10f * density), (int)(5f * density));
        label.setBackgroundResource(R.drawable.tag_background);
        Drawable background = label.getBackground();
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // views that use the same background resource.
        if (background != null)
            background.mutate().setTint(colorFor(text));
    }

    public static int colorFor(String label) {
        String text = label == null ? "" : label.trim();
        int value = text.hashCode();
        // Math.abs(Integer.MIN_VALUE) stays negative, so that hash is mapped to 0 to keep the
        // index in range. Null, empty and blank labels all land on palette[0].
        if (value == Integer.MIN_VALUE)
            value = 0;
        return palette[Math.abs(value) % palette.length];
    }

    public static String normalizeLabel(String label) {
        if (label == null || label.trim().isEmpty())
            return "";
        String value = label.trim();
        // All-digit labels get 路 appended; for example " 12 " becomes "12路".
        if (value.matches("\\d+"))
            return value + "路";
        return value;
    }

    public static String removeRedundantSuffix(String suffix, String label) {
        if (label == null)
            return "";
        String value = label.trim();
        if (value.isEmpty())
            return "";
        String clue = suffix == null ? "" : suffix.trim();
        if (clue.isEmpty())
            return value;
        // Removes every occurrence of the suffix. Example: "12路 Express" with suffix "Express"
        // gives "12路", then the trailing 路 is dropped, leaving "12". A lone 路 becomes empty.
        String result = value.replace(clue, "").trim();
        if (result.equals("路"))
            result = "";
        if (result.length() > 1 && result.endsWith("路"))
            result = result.substring(0, result.length() - 1);
        return result;
    }
}
