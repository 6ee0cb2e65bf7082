package com.pelnevo.forum.ui;

import app.push.PushRegistrar;
import app.util.PrefsStore;

import com.pelnevo.forum.R;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Quiet hours for push: on/off with whole start and end hours. Saved through PrefsStore, where
 * SettingsFragment shows them and PushRegistrar hands them to the push SDK.
 */
public class PushSettingsActivity extends AppCompatActivity {
    public CompoundButton quietSwitch;
    public NumberPicker startPicker;
    public NumberPicker endPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_settings);

        quietSwitch = findViewById(R.id.quietSwitch);
        startPicker = findViewById(R.id.quietStartPicker);
        endPicker = findViewById(R.id.quietEndPicker);

        startPicker.setMinValue(0);
        startPicker.setMaxValue(23);
        startPicker.setValue(PrefsStore.getPushQuietStart(this));
        endPicker.setMinValue(0);
        endPicker.setMaxValue(23);
        endPicker.setValue(PrefsStore.getPushQuietEnd(this));

        quietSwitch.setChecked(PrefsStore.isPushQuietEnabled(this));
        setHoursEnabled(quietSwitch.isChecked());
        quietSwitch.setOnCheckedChangeListener((button, checked) -> setHoursEnabled(checked));

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.saveButton).setOnClickListener(this::onSaveClick);
    }

    public final void setHoursEnabled(boolean enabled) {
        startPicker.setEnabled(enabled);
        endPicker.setEnabled(enabled);
    }

    /**
     * The hours are kept even when quiet hours are off, so turning them on again restores them.
     * Getui is restarted so the new silent time reaches the SDK at once.
     */
    private void onSaveClick(View v) {
        PrefsStore.setPushQuietEnabled(this, quietSwitch.isChecked());
        PrefsStore.setPushQuietHours(this, startPicker.getValue(), endPicker.getValue());
        PushRegistrar.restartGetui(this);
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        finish();
    }
}
