/*
 * Handles one line's realtime response in a queryEachLine round. Success hands the JSON to
 * applyRealtime, and failure marks the line unavailable. Either way the shared counter is
 * decremented, so the last callback ends the round.
 */
package com.pelnevo.forum.ui;

import app.bus.ResultCallback;

import com.pelnevo.forum.model.BusLine;

import org.json.JSONObject;

final class RealtimeLineCallback implements ResultCallback {
    private final BusQueryActivity activity;
    private final BusLine line;
    private final int[] counter;

    RealtimeLineCallback(BusQueryActivity activity, BusLine line, int[] counter) {
        this.activity = activity;
        this.line = line;
        this.counter = counter;
    }

    @Override
    public void onSuccess(Object value) {
        handleRealtimeResponse((JSONObject) value);
    }

    void handleRealtimeResponse(JSONObject response) {
        activity.applyRealtime(line, response);
        activity.decrementPending(counter);
    }

    @Override
    public void onFailure(String error) {
        line.rtState = "error";
        line.rtText = "不可用";
        line.rtSub = "";
        activity.decrementPending(counter);
    }
}
