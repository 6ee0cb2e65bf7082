/*
 * Drives CheckableGroup through three check boxes that report state changes via the internal
 * listener hook. It covers single selection, the require-one rule, mode switching, ordered
 * collection and removal. Each box joins both a LinearLayout, which gives on-screen order, and the
 * group, which tracks checked ids.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckableGroupTest {
    /** A check box that tells its group, like a Material chip does. */
    static class Box extends CheckBox implements CheckableView {
        /**
         * Receives the group's listener through setInternalOnCheckedChangeListener. While it is
         * null, changes are not reported.
         */
        CheckedListener internal;

        Box(Context context, int id) {
            super(context);
            setId(id);
        }

        @Override
        public void setInternalOnCheckedChangeListener(CheckedListener listener) {
            internal = listener;
        }

        @Override
        public void setChecked(boolean checked) {
            // Only a real flip is reported, so setting the current state again does not notify the
            // group.
            boolean changed = checked != isChecked();
            super.setChecked(checked);
            if (changed && internal != null) internal.onCheckedChanged(this, checked);
        }
    }

    @Test
    public void singleSelectionAndRequireOne() {
        Context ctx = RuntimeEnvironment.getApplication();
        LinearLayout parent = new LinearLayout(ctx);
        Box a = new Box(ctx, 11), b = new Box(ctx, 12), c = new Box(ctx, 13);
        CheckableGroup group = new CheckableGroup();
        group.setSingleSelection(true);
        List<Set> changes = new ArrayList<>();
        group.setOnCheckedChangeListener(changes::add);
        // The boxes are added in the order c, a, b, so parent order differs from id order.
        for (Box box : new Box[]{c, a, b}) {
            parent.addView(box);
            group.addView(box);
        }

        group.checkById(11);
        group.checkById(12);
        assertFalse(a.isChecked());
        assertTrue(b.isChecked());
        assertEquals(12, group.getFirstCheckedId());
        c.setChecked(true);                       // the user taps c
        assertFalse(b.isChecked());
        assertEquals(Collections.singleton(13), group.getCheckedIds());
        // There is one notification per selection change: checking 11, moving to 12, and c's tap.
        // Unchecking the previous box adds no separate entry.
        assertEquals(3, changes.size());

        group.setRequireOne(true);
        // c stays checked and no notification is added.
        c.setChecked(false);                      // the last checked one cannot be unchecked
        assertTrue(c.isChecked());
        assertEquals(3, changes.size());
        group.checkById(99);                      // unknown id: nothing happens
        assertEquals(3, changes.size());

        group.setSingleSelection(false);          // switching mode clears
        assertTrue(group.getCheckedIds().isEmpty());
        assertEquals(-1, group.getFirstCheckedId());
        group.checkById(12);
        a.setChecked(true);
        group.checkById(13);
        // The order follows the parent's children c, a, b, not the order in which they were
        // checked.
        assertEquals(Arrays.asList(13, 11, 12), group.collectCheckedIds(parent));
        group.removeView(a);
        a.setChecked(false);
        // Removing a drops id 11 from the checked set even though a was checked.
        assertEquals(new HashSet<>(Arrays.asList(12, 13)), group.getCheckedIds());
        group.clearChecked();
        assertFalse(b.isChecked() || c.isChecked());
    }
}
