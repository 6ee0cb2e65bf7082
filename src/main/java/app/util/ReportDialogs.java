/*
 * Builds the app's custom dialogs on AlertDialog. showReportDialog inflates one row per reason and
 * gives each a ReasonClickListener, which reaches selectReason through onReasonSelected.
 * submitReport then checks the choice and delivers it through ResultCallback, and all of these
 * share a one-element int array holding the selected index. showConfirmDialog backs the simple,
 * confirm and login-prompt dialogs, and showLoadingDialog reuses the same layout without buttons.
 * Each show method swallows show failures and still returns its dialog.
 */
package app.util;

import com.pelnevo.forum.R;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ReportDialogs {

    /**
     * Action run after a confirm or cancel button has dismissed its dialog.
     */
    public interface ActionCallback {

        void run();

    }

    /**
     * Receives a dialog result. From submitReport the object is a String[] holding the reason and
     * the extra text.
     */
    public interface ResultCallback {

        void onResult(Object obj);

    }

    /**
     * Shows the report dialog and returns it. callback is invoked only after a valid reason is
     * submitted, and with a null callback submitting just closes the dialog.
     */
    public static AlertDialog showReportDialog(Context context, List reasonLabels, ResultCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_report, null, false);
        LinearLayout llReasonList = dialogView.findViewById(R.id.ll_reason_list);
        View btnCancel = dialogView.findViewById(R.id.btn_report_cancel);
        View btnSubmit = dialogView.findViewById(R.id.btn_report_submit);
        View llOtherContainer = dialogView.findViewById(R.id.ll_other_container);
        EditText etOtherReason = dialogView.findViewById(R.id.et_other_reason);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // A null list falls back to five built-in labels. The last of them is the label that
        // selectReason and submitReport treat as needing extra text.
        List labels = reasonLabels == null ? Arrays.asList("垃圾广告", "色情低俗", "政治敏感", "人身攻击", "其他违规") : reasonLabels;
        // Index -1 means nothing is chosen yet, and submitReport refuses to submit until a row
        // click replaces it.
        int[] selectedIndex = {-1};
        try {
            context.getResources().getColor(android.R.color.black);
        } catch (Exception e) {
        }

        List itemViews = new ArrayList();

        // Icons are matched by position, and rows past the fifth reuse the last icon. With seven
        // labels, rows 6 and 7 show the same icon as row 5.
        String[] icons = {"📢", "🔞", "⚠️", "🤬", "🚩"};

        for (int i = 0; i < labels.size(); i++) {
            // llReasonList is passed only for layout parameters. attachToRoot is false because the
            // row is added below, together with its divider.
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_report_reason, llReasonList, false);
            TextView tvIcon = itemView.findViewById(R.id.tv_reason_icon);
            TextView tvLabel = itemView.findViewById(R.id.tv_reason_label);

            String icon = i < 5 ? icons[i] : "🚩";
            tvIcon.setText(icon);
            tvLabel.setText((CharSequence) labels.get(i));

            // Rows are added before the listener is built, and the list keeps growing afterwards,
            // so every listener sees all rows when a click arrives.
            itemViews.add(itemView);

            ReasonClickListener listener = new ReasonClickListener(selectedIndex, i, itemViews, itemView, tvLabel, labels, llOtherContainer, etOtherReason, context);
            itemView.setOnClickListener(listener);

            // Dividers go only between rows: three labels give row, divider, row, divider, row.
            if (i < labels.size() - 1) {
                View divider = new View(context);
                divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(0x15000000);
                llReasonList.addView(itemView);
                llReasonList.addView(divider);
            } else {
                llReasonList.addView(itemView);
            }
        }

        // Submit and cancel close over the same selectedIndex array the row listeners write to.
        btnSubmit.setOnClickListener(v -> ReportDialogs.submitReport(selectedIndex, context, labels, etOtherReason, dialog, callback, v));
        btnCancel.setOnClickListener(v -> ReportDialogs.cancelReport(context, etOtherReason, dialog, v));

        try {
            dialog.show();
            // A transparent window background leaves only the inflated layout's own background
            // visible, with the screen behind dimmed to 0.55.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setDimAmount(0.55f);
            }
        } catch (Exception e) {
        }
        return dialog;
    }

    public static void onReasonSelected(int[] selectedIndexHolder, int index, List itemViews, View itemView, TextView reasonView, List reasonLabels, View otherContainer, EditText extraInput, Context context, View v) {
        selectReason(selectedIndexHolder, index, itemViews, itemView, reasonView, reasonLabels, otherContainer, extraInput, context, v);
    }

    /**
     * Records the choice, resets every row to no background and the default text color, then
     * highlights the clicked row.
     */
    public static void selectReason(int[] selectedIndexHolder, int index, List itemViews, View itemView, TextView reasonView, List reasonLabels, View otherContainer, EditText extraInput, Context context, View v) {
        selectedIndexHolder[0] = index;
        for (View iv : (Iterable<View>) itemViews) {
            iv.setBackground(null);
            TextView label = iv.findViewById(R.id.tv_reason_label);
            if (label != null) {
                label.setTextColor(0xFF1D2433);
            }
        }
        try {
            itemView.setBackgroundResource(R.drawable.bg_reason_selected);
        } catch (Exception e) {
        }
        reasonView.setTextColor(0xFFFF6B8B);
        // "Other" reasons need a free-text description.
        boolean isOther = ((String) reasonLabels.get(index)).equals("其他违规") || ((String) reasonLabels.get(index)).contains("其他");
        otherContainer.setVisibility(isOther ? View.VISIBLE : View.GONE);
        if (isOther) {
            // Posted to the input's queue, so focus and the keyboard are requested after the
            // visibility change has been handled.
            extraInput.post(() -> ReportDialogs.showKeyboard(extraInput, context));
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Choosing a normal reason closes a keyboard left open for the extra text, but only
            // while the input holds focus.
            if (imm != null && extraInput.hasFocus()) {
                imm.hideSoftInputFromWindow(extraInput.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    public static void showKeyboard(EditText extraInput, Context context) {
        extraInput.requestFocus();
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(extraInput, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
        }
    }

    /**
     * With no row chosen, this only shows a toast. For an "other" reason with blank trimmed text
     * it toasts and refocuses the input, and the dialog stays open. Otherwise it dismisses and
     * passes {reason, extra}, where extra may be empty.
     */
    public static void submitReport(int[] selectedIndexHolder, Context context, List reasonLabels, EditText extraInput, AlertDialog dialog, ResultCallback callback, View v) {
        int selectedIndex = selectedIndexHolder[0];
        if (selectedIndex < 0) {
            Toast.makeText(context, "请先选择举报理由", Toast.LENGTH_SHORT).show();
            return;
        }
        String reason = (String) reasonLabels.get(selectedIndex);
        String extra = extraInput.getText().toString().trim();
        // Uses the same test as selectReason, so the row that revealed the text box is the one
        // that requires it.
        boolean isOtherSelected = reason.equals("其他违规") || reason.contains("其他");
        if (isOtherSelected && extra.isEmpty()) {
            Toast.makeText(context, "请填写补充描述", Toast.LENGTH_SHORT).show();
            extraInput.requestFocus();
        } else {
            dialog.dismiss();
            if (callback != null) {
                callback.onResult(new String[]{reason, extra});
            }
        }
    }

    /**
     * Errors from the input service are caught, so the dismissal still happens.
     */
    public static void cancelReport(Context context, EditText extraInput, AlertDialog dialog, View v) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(extraInput.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
        dialog.dismiss();
    }

    /**
     * Passing a null cancel label removes the cancel button, leaving one button that only
     * dismisses.
     */
    public static AlertDialog showSimpleDialog(Context context, String title, String message, String icon, String btnLabel) {
        return showConfirmDialog(context, title, message, icon, btnLabel, null, null, null);
    }

    /**
     * Fills the shared common layout. A null or empty icon hides the icon view, and a null okLabel
     * gets the default label. Each button dismisses before running its callback. A null
     * cancelLabel removes the cancel view from the button row instead of hiding it.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, String icon, String okLabel, ActionCallback onOk, String cancelLabel, ActionCallback onCancel) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null, false);
        TextView tvIcon = dialogView.findViewById(R.id.tv_dialog_icon);
        TextView tvTitle = dialogView.findViewById(R.id.tv_dialog_title);
        TextView tvMessage = dialogView.findViewById(R.id.tv_dialog_message);
        TextView tvOk = dialogView.findViewById(R.id.btn_dialog_ok);
        TextView tvCancel = dialogView.findViewById(R.id.btn_dialog_cancel);
        LinearLayout llButtons = dialogView.findViewById(R.id.ll_dialog_buttons);
        if (icon != null && !icon.isEmpty()) {
            tvIcon.setText(icon);
            tvIcon.setVisibility(View.VISIBLE);
        } else {
            tvIcon.setVisibility(View.GONE);
        }
        tvTitle.setText(title);
        tvMessage.setText(message);
        tvOk.setText(okLabel == null ? "确定" : okLabel);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).setCancelable(true).create();
        tvOk.setOnClickListener(v -> ReportDialogs.onConfirmClick(dialog, onOk, v));
        if (cancelLabel != null) {
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setText(cancelLabel);
            tvCancel.setOnClickListener(v -> ReportDialogs.onCancelClick(dialog, onCancel, v));
        } else {
            llButtons.removeView(tvCancel);
        }
        try {
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setDimAmount(0.55f);
            }
        } catch (Exception e) {
        }
        return dialog;
    }

    public static void onConfirmClick(AlertDialog dialog, ActionCallback onOk, View v) {
        dialog.dismiss();
        if (onOk != null) {
            onOk.run();
        }
    }

    public static void onCancelClick(AlertDialog dialog, ActionCallback onCancel, View v) {
        dialog.dismiss();
        if (onCancel != null) {
            onCancel.run();
        }
    }

    /**
     * Shows the message in the title view, with the buttons hidden. setCancelable(false) keeps the
     * user from closing it, so the caller must keep the returned dialog and dismiss it.
     */
    public static AlertDialog showLoadingDialog(Context context, String message) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null, false);
        TextView tvIcon = dialogView.findViewById(R.id.tv_dialog_icon);
        TextView tvTitle = dialogView.findViewById(R.id.tv_dialog_title);
        TextView tvMessage = dialogView.findViewById(R.id.tv_dialog_message);
        View llButtons = dialogView.findViewById(R.id.ll_dialog_buttons);
        llButtons.setVisibility(View.GONE);
        tvIcon.setText("⏳");
        tvTitle.setText(message);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(false)
                .create();
        try {
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setDimAmount(0.55f);
            }
        } catch (Exception e) {
        }
        return dialog;
    }

    /**
     * A null or empty action gets a generic hint; otherwise action is spliced into the sentence.
     * onLogin runs from the confirm button, while the cancel button only dismisses.
     */
    public static AlertDialog showLoginPrompt(Context context, String action, ActionCallback onLogin) {
        String hint = (action == null || action.isEmpty()) ? "登录后即可发帖、回复、签到赚积分，还能收藏喜欢的内容哦~" : "登录后即可" + action + "，还能发帖、签到赚积分，收藏喜欢的内容哦~";
        return showConfirmDialog(context, "登录后更好玩 ✨", hint, "🔐", "立即登录 →", onLogin, "再逛逛", null);
    }
}
