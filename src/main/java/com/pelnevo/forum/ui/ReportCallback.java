/*
 * Shows the outcome of a thread report as a long toast on the given activity, with the server's
 * success text as is or the failure message after a fixed prefix.
 */
package com.pelnevo.forum.ui;

import app.bus.ResultCallback;

import android.widget.Toast;

public class ReportCallback implements ResultCallback {
    public final ThreadDetailActivity activity;
    
    public ReportCallback(ThreadDetailActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onSuccess(Object result) {
        // The success result is expected to be a String, and it is shown unchanged.
        showMessage((String) result);
    }
    
    public void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onFailure(String message) {
        Toast.makeText(activity, "\u4e3e\u62a5\u5931\u8d25\uff1a" + message, Toast.LENGTH_LONG).show();
    }
}
