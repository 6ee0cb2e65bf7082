/*
 * Click listener for one reason row of the report dialog. It keeps the row's views and the
 * dialog's shared state, and forwards each click to ReportDialogs.onReasonSelected, which records
 * and highlights the choice.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public final class ReasonClickListener implements View.OnClickListener {

    /**
     * A one-element array shared by every row of one dialog and by its submit button, so a click
     * here changes what submitReport reads.
     */
    public final int[] selectedIndexHolder;

    public final int index;

    /**
     * The same list ReportDialogs keeps adding rows to, so it holds every row by the time a click
     * arrives.
     */
    public final List itemViews;

    public final View itemView;

    public final TextView reasonView;

    public final List reasonLabels;

    public final View otherContainer;

    public final EditText extraInput;

    public final Context context;

    public ReasonClickListener(int[] selectedIndexHolder, int index, List itemViews, View itemView, TextView reasonView, List reasonLabels, View otherContainer, EditText extraInput, Context context) {
        this.selectedIndexHolder = selectedIndexHolder;
        this.index = index;
        this.itemViews = itemViews;
        this.itemView = itemView;
        this.reasonView = reasonView;
        this.reasonLabels = reasonLabels;
        this.otherContainer = otherContainer;
        this.extraInput = extraInput;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        ReportDialogs.onReasonSelected(selectedIndexHolder, index, itemViews, itemView, reasonView, reasonLabels, otherContainer, extraInput, context, v);
    }
}
