package app.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides functionalities similar to RadioGroup, but for individual views.
 * This enables managing click events and UI updates for checkable elements that are not necessarily radio buttons.
 */
public class CheckableGroup {

    /**
     * Keyed by view id. Ids must be unique, because a second view with the same id replaces the
     * first here.
     */
    public final Map<Integer, CheckableView> viewsById = new HashMap<>();
    public final Set<Integer> checkedIds = new HashSet<>();

    public OnCheckedChangeListener listener; 
    public boolean singleSelection; // Determines if only one element can be checked at a time
    public boolean requireOne; // Determines if at least one element must always be checked  
    
    public interface OnCheckedChangeListener {
    	void onCheckedChanged(Set checkedIds);
    }

    public void addView(CheckableView view) {
        this.viewsById.put(view.getId(), view);
        if (view.isChecked()) {
            // A view that is already checked goes through checkView, so in single selection it
            // displaces the current choice. The listener is not notified here.
            this.checkView(view);
        }
        view.setInternalOnCheckedChangeListener(new CheckableView.CheckedListener() {
            @Override
            public void onCheckedChanged(Object o, boolean checked) {
                handleCheckedChange((CheckableView) o, checked);
            }

            /**
             * Handles the check and uncheck actions for a CheckableView in the group.
             * @param view The CheckableView that triggered the check/uncheck action
             * @param checked The new checked state (true for checked, false for unchecked)
             */
            public void handleCheckedChange(CheckableView view,
                    boolean checked) {
                // Handle the check/uncheck action for the view
                if (checked) {
                    // Returning early when nothing changed keeps the listener from firing for
                    // echoes of the group's own setChecked calls.
                    if (!checkInternal(CheckableGroup.this, view)) {
                        return;
                    }
                } else {
                    // With requireOne, unchecking the last checked view is refused: uncheckView
                    // re-checks it and returns false, so no notification is sent.
                    if (!uncheckInternal(CheckableGroup.this, view, isRequireOne(CheckableGroup.this))) {
                        return;
                    }
                }
                notifyChangeStatic(CheckableGroup.this);
            }
        });
    }

    public void checkById(int viewId) {
        CheckableView view = this.viewsById.get(viewId);
        if (view == null) {
            return;
        }

        if (this.checkView(view)) {
            this.notifyListener();
        }
    }
    
    /**
     * Checks a view in the group. 
     * 
     * @param view The view to check
     * @return true if the view state changed (checked/unchecked), false otherwise
     */
    public final boolean checkView(CheckableView view) {
        boolean changed = false;
        int id = view.getId();
        // If the view is already checked, return false to indicate no change
        if (this.checkedIds.contains(id)) {
            return changed;
        }

        // If single selection is on, uncheck the previously checked view
        CheckableView checkedView =
            this.viewsById.get(this.getFirstCheckedId());
        if (checkedView != null) {
            // force is false, so requireOne never blocks replacing the current selection.
            this.uncheckView(checkedView, false);
        }

        // If the view is not already checked, add it to the set of checked ids and mark as modified
        changed |= this.checkedIds.add(id);
        // The id is added before setChecked. If that call reaches the internal listener, checkView
        // finds the id present and returns false.
        if (!view.isChecked()) {
            view.setChecked(true);
        }
        return changed;
    }

    public void clearChecked() {
        // Computed before the loop, because uncheckView empties checkedIds.
        boolean changed = !this.checkedIds.isEmpty();
        for (CheckableView view : this.viewsById.values()) {
            // force is false, so clearing ignores requireOne.
            this.uncheckView(view, false);
        }
        if (changed) {
            this.notifyListener();
        }
    }

    /**
     * Returns the IDs of all checked views in the group.
     * @return A set of IDs representing checked views
     */
    public Set getCheckedIds() {
        // Returns a copy, so callers cannot change the group's state through it.
        return new HashSet(this.checkedIds);
    }

    /**
     * Collects the IDs of all checked children in the provided ViewGroup.
     * @param viewGroup The parent ViewGroup to collect checked IDs from
     * @return A list of IDs that are currently checked within the given ViewGroup children
     */
    public List collectCheckedIds(ViewGroup viewGroup) { 
        Set checked = this.getCheckedIds();
        List ids = new ArrayList();
        // Order follows the children of viewGroup. Children that are not CheckableView, or are
        // unchecked, are skipped.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (!(child instanceof CheckableView)
                || !checked.contains(child.getId())) {
                    continue;
            }
            ids.add(child.getId());
        }
        return ids;
    }

    public int getFirstCheckedId() {
        if (!this.singleSelection
                || this.checkedIds.isEmpty()) {
            // -1 for multiple selection or when nothing is checked. In single selection the set
            // holds at most one id.
            return -1;
        }
        // Return the first element in the set of checked IDs
        return this.checkedIds.iterator().next();
    }

    public boolean isSingleSelection() {
        return this.singleSelection;
    }

    public final void notifyListener() {
        if (this.listener != null) {
            this.listener.onCheckedChanged(this.getCheckedIds());
        }
    }
    
    /**
     * Unchecks a view in the group.
     * 
     * @param view The view to uncheck
     * @return true if the view state changed (checked/unchecked), false otherwise
     */
    public final boolean uncheckView(CheckableView view, boolean force) {
        boolean changed = false;
        int id = view.getId();

        if (!this.checkedIds.contains(id)) {
            return changed;
        }

        // Special case: if force is true and there's only one checked view, set it to checked
        if (force && this.checkedIds.size() == 1 && this.checkedIds.contains(id)) {
            view.setChecked(true);
            return changed;
        }

        // If the view is still checked, remove it and mark as modified
        changed |= this.checkedIds.remove(id);
        if (view.isChecked()) {
            view.setChecked(false);
        }

        return changed;
    }

    public void removeView(CheckableView child) {
        // Remove listener and elements from internal data structures
        child.setInternalOnCheckedChangeListener(null);
        this.viewsById.remove(child.getId());
        this.checkedIds.remove(child.getId());
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setRequireOne(boolean requireOne) {
        // Only applied when a view unchecks itself. checkById and clearChecked do not enforce it,
        // and enabling it checks nothing.
        this.requireOne = requireOne;
    }

    public void setSingleSelection(boolean singleSelection) {
        // When changing between single and multiple selection, clear all checks
        if (this.singleSelection != singleSelection) {
            this.singleSelection = singleSelection;
            this.clearChecked();
        }
    }

    public static boolean isRequireOne(CheckableGroup group) {
        return group.requireOne;
    }

    public static boolean checkInternal(CheckableGroup group, CheckableView view) {
        return group.checkView(view);
    }

    public static boolean uncheckInternal(CheckableGroup group, CheckableView view, boolean force) {
        return group.uncheckView(view, force);
    }

    public static void notifyChangeStatic(CheckableGroup group) {
        group.notifyListener();
    }
}
