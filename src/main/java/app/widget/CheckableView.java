package app.widget;

import android.widget.Checkable;

/**
 * A view that a CheckableGroup can hold: it has an id and a checked state, and it tells the group
 * through the internal listener whenever that state changes.
 */
public interface CheckableView extends Checkable {
    int getId();

    void setInternalOnCheckedChangeListener(CheckedListener listener);

    interface CheckedListener {
        void onCheckedChanged(Object view, boolean checked);
    }
}
