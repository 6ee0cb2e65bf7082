/*
 * Lets the signed-in user edit their forum profile and avatar. onCreate fills the spinners and
 * then shows the stored avatar and requests the current profile form through ForumClient, whose
 * values and form hash fill the widgets. Spinner positions are turned back into submitted values
 * through parallel value arrays that must stay aligned with the label arrays. Saving runs as a
 * chain: collect the form, upload a newly picked avatar if there is one, then submit the profile,
 * with the submitting flag and the disabled button blocking a second save until a failure
 * re-enables them.
 */
package com.pelnevo.forum.ui;

import app.bus.ResultCallback;
import app.bus.ForumClient;

import app.util.PrefsStore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnevo.forum.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelnevo.forum.model.ProfileForm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Widget and state fields are shared between the load callbacks, the image picker result and the
 * save chain.
 */
public class ProfileEditActivity extends AppCompatActivity {

    /**
     * Each label array pairs index by index with the value array below it, so reordering or adding
     * an entry must be done in both.
     */
    public static final String[] genderOptions = {"保密", "男", "女"};
    public static final String[] genderValues = {"0", "1", "2"};
    public static final String[] bloodTypeOptions = {"保密", "A型", "B型", "AB型", "O型", "其它"};
    /**
     * Index 0 of the blood type values is the empty string, so the first label is submitted as an
     * empty value.
     */
    public static final String[] bloodTypeValues = {"", "A", "B", "AB", "O", "其它"};

    public ImageView avatarView;
    public TextView saveButton;
    public Spinner genderSpinner;
    public Spinner bloodTypeSpinner;
    public Spinner birthYearSpinner;
    public Spinner birthMonthSpinner;
    public Spinner birthDaySpinner;
    public EditText realNameEdit;
    public EditText lookingForEdit;
    public EditText affectiveStatusEdit;

    /**
     * Taken from the loaded profile form and copied into every submitted form by collectForm.
     */
    public String formHash = "";
    /**
     * Holds the downsampled picked image until save uploads it; it stays null when no new avatar
     * was chosen, and then the upload is skipped.
     */
    public Bitmap avatarBitmap;
    /**
     * Guards save against a second run while an upload or submit is in flight; only
     * enableSaveButton clears it.
     */
    public boolean submitting;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    public final ActivityResultLauncher<String> imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(),
            uri -> onImagePicked(uri));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        avatarView = findViewById(R.id.iv_avatar);
        saveButton = findViewById(R.id.btn_save);
        genderSpinner = findViewById(R.id.spinner_gender);
        bloodTypeSpinner = findViewById(R.id.spinner_blood_type);
        birthYearSpinner = findViewById(R.id.spinner_birth_year);
        birthMonthSpinner = findViewById(R.id.spinner_birth_month);
        birthDaySpinner = findViewById(R.id.spinner_birth_day);
        realNameEdit = findViewById(R.id.et_real_name);
        lookingForEdit = findViewById(R.id.et_looking_for);
        affectiveStatusEdit = findViewById(R.id.et_affective_status);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.btn_change_avatar).setOnClickListener(this::onPickAvatarClicked);
        saveButton.setOnClickListener(this::onSaveClicked);

        // Adapters must exist before loadProfile's callback calls setSelection on these spinners.
        populateSpinners();
        loadAvatar();
        loadProfile();
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onPickAvatarClicked(View view) {
        imagePicker.launch("image/*");
    }

    private void onSaveClicked(View view) {
        save();
    }

    public final void loadProfile() {
        ForumClient.getInstance(this).fetchProfileFormAsync(new ResultCallback<ProfileForm>() {
            @Override
            public void onSuccess(ProfileForm form) {
                // Kept so the next save sends back the hash that came with this form.
                formHash = form.formhash;
                selectSpinnerItem(genderSpinner, genderValues, form.gender);
                selectSpinnerItem(bloodTypeSpinner, bloodTypeValues, form.bloodtype);
                realNameEdit.setText(form.realname);
                lookingForEdit.setText(form.lookingfor);
                affectiveStatusEdit.setText(form.affectivestatus);
                selectSpinnerItem(birthYearSpinner, buildYearOptions(), form.birthyear);
                selectSpinnerItem(birthMonthSpinner, buildMonthOptions(), form.birthmonth);
                selectSpinnerItem(birthDaySpinner, buildDayOptions(), form.birthday);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(ProfileEditActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Display labels line up index by index with the values from buildYearOptions/buildMonthOptions/buildDayOptions.
    public final void populateSpinners() {
        populateSpinner(genderSpinner, genderOptions);
        populateSpinner(bloodTypeSpinner, bloodTypeOptions);
        List<String> years = new ArrayList<>();
        years.add("不填");
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int year = currentYear; year >= 1940; year--) {
            years.add(String.valueOf(year));
        }
        populateSpinner(birthYearSpinner, years.toArray(new String[0]));
        List<String> months = new ArrayList<>();
        months.add("不填");
        for (int month = 1; month <= 12; month++) {
            months.add(month + "月");
        }
        populateSpinner(birthMonthSpinner, months.toArray(new String[0]));
        List<String> days = new ArrayList<>();
        days.add("不填");
        for (int day = 1; day <= 31; day++) {
            days.add(day + "日");
        }
        populateSpinner(birthDaySpinner, days.toArray(new String[0]));
    }

    /**
     * Uses the stock Android spinner layouts for both the closed item and the dropdown rows.
     */
    public final void populateSpinner(Spinner spinner, String[] values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Produces submit values matching the year labels by position: index 0 gives "0", index 1
     * gives the current year, and so on down to 1940.
     */
    public final String[] buildYearOptions() {
        List<String> options = new ArrayList<>();
        options.add("0");
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int year = currentYear; year >= 1940; year--) {
            options.add(String.valueOf(year));
        }
        return options.toArray(new String[0]);
    }

    /**
     * Index 0 is "0" for no month, and index n is the number n, for n from 1 to 12.
     */
    public final String[] buildMonthOptions() {
        List<String> options = new ArrayList<>();
        options.add("0");
        for (int month = 1; month <= 12; month++) {
            options.add(String.valueOf(month));
        }
        return options.toArray(new String[0]);
    }

    public final String[] buildDayOptions() {
        List<String> options = new ArrayList<>();
        options.add("0");
        for (int day = 1; day <= 31; day++) {
            options.add(String.valueOf(day));
        }
        return options.toArray(new String[0]);
    }

    /**
     * Selects the position whose value equals target, found by a linear scan of the parallel
     * values array.
     */
    public final void selectSpinnerItem(Spinner spinner, String[] values, String target) {
        // A null target leaves the spinner's current selection unchanged.
        if (target == null) return;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(target)) {
                spinner.setSelection(i);
                return;
            }
        }
        // An unknown value, such as a year before 1940, falls back to position 0.
        spinner.setSelection(0);
    }

    public final void loadAvatar() {
        String avatarUrl = PrefsStore.getAvatar(this);
        if (TextUtils.isEmpty(avatarUrl)) {
            // Without a stored avatar URL, one is built from the stored uid with the "big" size.
            avatarUrl = PrefsStore.buildAvatarUrl(PrefsStore.getUid(this), "big");
        }
        Glide.with(this)
                .load(avatarUrl)
                .apply(new RequestOptions().circleCrop())
                .placeholder(R.drawable.default_avatar)
                .into(avatarView);
    }

    /**
     * A null uri arrives when the user leaves the picker without choosing, so nothing changes.
     */
    public final void onImagePicked(Uri uri) {
        if (uri != null) {
            showAvatar(uri);
        }
    }

    /**
     * Any decoding problem, including a null bitmap, is routed to the catch so the user gets a
     * toast and avatarBitmap keeps its previous value.
     */
    public final void showAvatar(Uri uri) {
        try {
            Bitmap bitmap = decodeSampledBitmap(uri, 1000);
            if (bitmap == null) {
                throw new Exception();
            }
            avatarBitmap = bitmap;
            Glide.with(this)
                    .load(bitmap)
                    .apply(new RequestOptions().circleCrop())
                    .into(avatarView);
        } catch (Exception ex) {
            Toast.makeText(this, "无法读取该图片，请换一张试试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes in two passes, reopening the stream each time because the first pass consumes it.
     */
    public final Bitmap decodeSampledBitmap(Uri uri, int targetSize) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            // With inJustDecodeBounds set this reads only the image dimensions into bounds and
            // allocates no pixels.
            BitmapFactory.decodeStream(input, null, bounds);
        }
        int inSampleSize = 1;
        // Example: a 4000x3000 image with targetSize 1000 loops 4000 to 2000 to 1000 and stops at
        // inSampleSize 4, giving about 1000x750.
        int sourceSize = Math.max(bounds.outWidth, bounds.outHeight);
        // Halve the resolution until the longer side fits within targetSize.
        while (sourceSize / inSampleSize > targetSize) {
            inSampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    /**
     * Completes either by finishing the activity after a successful submit or by re-enabling the
     * button after any failure.
     */
    public final void save() {
        if (submitting) return;
        // The form is captured before the upload starts, so edits made while it runs are not
        // submitted.
        ProfileForm form = collectForm();
        submitting = true;
        saveButton.setText("保存中…");
        saveButton.setEnabled(false);
        if (avatarBitmap != null) {
            ForumClient.getInstance(this).uploadAvatarAsync(avatarBitmap, new ResultCallback<String>() {
                @Override
                public void onSuccess(String avatarUrl) {
                    // The returned avatar URL is not used; only success gates the profile submit.
                    submitProfile(form);
                }

                @Override
                public void onFailure(String message) {
                    Toast.makeText(ProfileEditActivity.this, message, Toast.LENGTH_SHORT).show();
                    // A failed upload stops the chain here and the profile is not submitted.
                    enableSaveButton();
                }
            });
        } else {
            submitProfile(form);
        }
    }

    /**
     * Runs after the optional avatar upload, or directly when no avatar was picked.
     */
    public final void submitProfile(ProfileForm form) {
        ForumClient.getInstance(this).saveProfileAsync(form, new ResultCallback<String>() {
            @Override
            public void onSuccess(String message) {
                Toast.makeText(ProfileEditActivity.this, message, Toast.LENGTH_SHORT).show();
                // The activity closes only after the server reports success.
                finish();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(ProfileEditActivity.this, message, Toast.LENGTH_SHORT).show();
                enableSaveButton();
            }
        });
    }

    /**
     * Converts each spinner position into a submit value through the parallel value arrays and
     * trims the three text fields.
     */
    public final ProfileForm collectForm() {
        ProfileForm form = new ProfileForm();
        form.formhash = formHash;
        form.gender = genderValues[genderSpinner.getSelectedItemPosition()];
        form.bloodtype = bloodTypeValues[bloodTypeSpinner.getSelectedItemPosition()];
        form.realname = realNameEdit.getText().toString().trim();
        form.lookingfor = lookingForEdit.getText().toString().trim();
        form.affectivestatus = affectiveStatusEdit.getText().toString().trim();
        // Example: year spinner position 1 yields the current year as a string, position 0 yields
        // "0".
        form.birthyear = buildYearOptions()[birthYearSpinner.getSelectedItemPosition()];
        form.birthmonth = buildMonthOptions()[birthMonthSpinner.getSelectedItemPosition()];
        form.birthday = buildDayOptions()[birthDaySpinner.getSelectedItemPosition()];
        return form;
    }

    /**
     * Undoes the busy state set in save so the user can retry.
     */
    public final void enableSaveButton() {
        submitting = false;
        saveButton.setText("保存");
        saveButton.setEnabled(true);
    }
}
