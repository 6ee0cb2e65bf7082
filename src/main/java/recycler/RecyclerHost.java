/*
 * A RecyclerView subclass that only passes its two constructors through, so layouts and code can
 * create it by type.
 */
package recycler;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The list of a page shell.
 */
public class RecyclerHost extends RecyclerView {
    public RecyclerHost(Context context) {
        super(context);
    }

    public RecyclerHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
