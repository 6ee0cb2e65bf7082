/*
 * Lets a logged-in user apply for a verification type. It loads the available types, builds a form
 * for the chosen type, uploads proof images as they are picked, and submits the field values with
 * the image addresses. Control runs from onResume to loadCenter, then renderTypes, then
 * selectType, which rebuilds fieldInputs. Later, submit reads those inputs through fieldValue in
 * the order of the selected type's fields. uploadingCount is shared by the upload callbacks, the
 * image strip and submit, and submit refuses to send while it is above zero; submitting blocks a
 * second submission until the server answers.
 */
package com.pelnevo.forum.ui;

import com.pelnevo.forum.R;

import app.bus.ForumClient;
import app.bus.ResultCallback;

import app.util.PrefsStore;
import app.util.ReportDialogs;
import app.util.ThemeColors;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 认证申请页：从认证中心取可申请的类型，按所选类型的资料项生成表单（文本框 / 选项），
 * 可附证明图片（选取后即上传），提交成功后回到认证记录页（其 onResume 会重新拉取记录）。
 * 可选 int extra "auth_typeid"：认证记录页「重新申请」时预选该类型。
 */
public class AuthApplyActivity extends AppCompatActivity {

    private ProgressBar loadingBar;
    private TextView messageText;
    private View formLayout;
    private Spinner typeSpinner;
    private TextView typeDescText;
    private LinearLayout fieldContainer;
    private LinearLayout imageContainer;
    private TextView submitButton;

    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires. The callback receives a null uri when the user cancels
     * the picker.
     */
    private final ActivityResultLauncher<String> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> onImagePicked(uri));

    /**
     * The spinner positions index into this list. It is filled once by renderTypes, and it stays
     * empty after any load failure, so the next onResume retries.
     */
    private final List<ForumClient.AuthType> types = new ArrayList<>();
    /**
     * Null until the first type is chosen, and submit does nothing while it is null. selectType
     * compares by reference, so choosing the same object again keeps what was typed.
     */
    private ForumClient.AuthType selectedType;
    // 资料项 id → 输入控件（EditText 或 Spinner），顺序同类型的 fields
    private final Map<String, View> fieldInputs = new LinkedHashMap<>();
    // 证明图片：上传成功后返回的地址，提交时一并回传
    private final List<String> imageUrls = new ArrayList<>();
    /**
     * Number of uploads in flight. It goes up before each request and down in either callback.
     */
    private int uploadingCount = 0;
    /**
     * True from the submit request until either submit callback runs.
     */
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColors.applySavedTheme(this);
        setContentView(R.layout.activity_auth_apply);
        loadingBar = findViewById(R.id.applyProgressBar);
        messageText = findViewById(R.id.applyMessageText);
        formLayout = findViewById(R.id.applyForm);
        typeSpinner = findViewById(R.id.typeSpinner);
        typeDescText = findViewById(R.id.typeDescText);
        fieldContainer = findViewById(R.id.fieldContainer);
        imageContainer = findViewById(R.id.proofContainer);
        submitButton = findViewById(R.id.applySubmitButton);
        findViewById(R.id.applyBackButton).setOnClickListener(v -> finish());
        submitButton.setOnClickListener(v -> submit());
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // position matches types because the adapter's names were built in the same order as
            // types.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { selectType(types.get(position)); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Draws the initial "＋" slot before any image exists.
        refreshImageViews();
        // 类型在 onResume 中加载（登录页回来后也会加载）
        if (!PrefsStore.isLoggedIn(this)) {
            // The form stays hidden behind the message. Once the user returns logged in, onResume
            // loads the types.
            ReportDialogs.showLoginPrompt(this, "申请认证", () -> startActivity(new Intent(this, LoginActivity.class)));
            showMessage("登录后可申请认证");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The types.isEmpty() check means returning from the image picker or another screen does
        // not reload the types or reset a filled form.
        if (PrefsStore.isLoggedIn(this) && types.isEmpty()) loadCenter();
    }

    private void loadCenter() {
        loadingBar.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
        ForumClient.getInstance(this).getAuthCenterAsync(new ResultCallback<ForumClient.AuthCenter>() {
            @Override public void onSuccess(ForumClient.AuthCenter center) { renderTypes(center); }
            @Override public void onFailure(String error) {
                showMessage(TextUtils.isEmpty(error) ? "认证类型加载失败" : error);
            }
        });
    }

    private void renderTypes(ForumClient.AuthCenter center) {
        // Each early return hides the form and leaves types empty, so a later onResume tries
        // loadCenter again.
        if (center == null) { showMessage("认证类型加载失败"); return; }
        if (!center.enabled) { showMessage("站点尚未启用用户认证插件"); return; }
        if (center.types.isEmpty()) { showMessage("暂无可申请的认证类型"); return; }
        loadingBar.setVisibility(View.GONE);
        types.clear();
        types.addAll(center.types);
        List<String> names = new ArrayList<>();
        // Falls back to the first type when the extra is absent (0) or matches no type. For
        // example, with type ids 3, 5, 7 and an extra of 5, preset becomes 1.
        int preset = 0;
        int typeId = getIntent().getIntExtra("auth_typeid", 0);
        for (int i = 0; i < types.size(); i++) {
            names.add(types.get(i).typeName);
            if (types.get(i).typeId == typeId) preset = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setSelection(preset);
        // The listener fires later on the looper; building the form now keeps it in step with the selection.
        selectType(types.get(preset));
        formLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 按类型重建资料项：type 为 select / radio 且带 choices（每行一项）的用下拉框，首项「请选择」即未填；
     * 其余用文本框，desc 作提示。必填项标题后加 *。
     */
    private void selectType(ForumClient.AuthType type) {
        // When the spinner listener later fires for the preset type, this reference check skips
        // rebuilding the form that renderTypes already built.
        if (type == selectedType) return;
        selectedType = type;
        typeDescText.setText(type.description);
        typeDescText.setVisibility(TextUtils.isEmpty(type.description) ? View.GONE : View.VISIBLE);
        // The views and fieldInputs are cleared together so the map only holds inputs that are on
        // screen. Values typed for the previous type are dropped.
        fieldContainer.removeAllViews();
        fieldInputs.clear();
        for (ForumClient.AuthField field : type.fields) {
            TextView title = new TextView(this);
            title.setText(field.required ? field.title + " *" : field.title);
            title.setTextSize(14);
            title.setPadding(0, dp(12), 0, dp(4));
            fieldContainer.addView(title);
            View input;
            // A select or radio field whose choices are empty gets a text box instead.
            if (("select".equals(field.type) || "radio".equals(field.type)) && !TextUtils.isEmpty(field.choices)) {
                List<String> choices = new ArrayList<>();
                choices.add("请选择");
                // Splits on runs of CR/LF, trims each entry and drops blank lines. For example,
                // "A\r\nB\n\n C " yields 请选择, A, B, C.
                for (String choice : field.choices.split("[\\r\\n]+")) if (!choice.trim().isEmpty()) choices.add(choice.trim());
                Spinner spinner = new Spinner(this);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, choices);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                input = spinner;
            } else {
                EditText edit = new EditText(this);
                edit.setHint(field.desc);
                edit.setTextSize(14);
                input = edit;
            }
            fieldContainer.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The map is keyed by field id, and submit looks inputs up by the same id.
            fieldInputs.put(field.id, input);
        }
    }

    private String fieldValue(View input) {
        if (input instanceof Spinner) {
            Spinner spinner = (Spinner) input;
            // Position 0 is the 请选择 placeholder, so it is reported as "" and a required choice
            // left there counts as unfilled.
            return spinner.getSelectedItemPosition() > 0 ? String.valueOf(spinner.getSelectedItem()) : "";
        }
        // Any input that is not a Spinner is cast to EditText. The text is trimmed, so an entry of
        // only spaces counts as empty.
        return ((EditText) input).getText().toString().trim();
    }

    // ------------------------------------------------------------------ 证明图片（选择 → 上传 → 预览）

    private void onAddImageClicked(View v) {
        // Only one pick can start while uploads are running; the button shows a toast instead of
        // opening the picker.
        if (uploadingCount > 0) {
            Toast.makeText(this, "图片上传中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        pickImageLauncher.launch("image/*");
    }

    private void onImagePicked(Uri uri) {
        if (uri != null) uploadImage(uri);
    }

    private void uploadImage(Uri uri) {
        // The counter rises and the strip redraws before the request, so the slot shows 上传中… at
        // once.
        uploadingCount++;
        refreshImageViews();
        ForumClient.getInstance(this).uploadAuthImageAsync(uri, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                uploadingCount--;
                // uploadAuthImage guarantees a filename; the url is preferred when the plugin sends one.
                String url = data.optString("url");
                imageUrls.add(TextUtils.isEmpty(url) ? data.optString("filename") : url);
                refreshImageViews();
            }

            @Override
            public void onFailure(String message) {
                // A failure also lowers the counter, which returns the slot to "＋" and unblocks
                // submit.
                uploadingCount--;
                refreshImageViews();
                Toast.makeText(AuthApplyActivity.this, TextUtils.isEmpty(message) ? "图片上传失败" : message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** 重绘图片区：已上传的图片点击移除，末尾是「＋」（上传中显示占位文字）。 */
    private void refreshImageViews() {
        // Every child is rebuilt from imageUrls each time, so that list alone decides what is
        // shown and sent.
        imageContainer.removeAllViews();
        for (String url : imageUrls) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundResource(R.drawable.image_placeholder);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(64), dp(64));
            lp.setMarginEnd(dp(8));
            image.setLayoutParams(lp);
            Glide.with(this).load(url).into(image);
            // List.remove(Object) removes only the first equal string, so if the same address was
            // added twice, one tap removes one copy.
            image.setOnClickListener(v -> { imageUrls.remove(url); refreshImageViews(); });
            imageContainer.addView(image);
        }
        TextView plus = new TextView(this);
        // The label and size switch together: 11sp 上传中… while uploading, 22sp ＋ otherwise.
        plus.setText(uploadingCount > 0 ? "上传中…" : "＋");
        plus.setTextSize(uploadingCount > 0 ? 11 : 22);
        plus.setGravity(Gravity.CENTER);
        plus.setBackgroundResource(R.drawable.image_placeholder);
        plus.setLayoutParams(new LinearLayout.LayoutParams(dp(64), dp(64)));
        plus.setOnClickListener(this::onAddImageClicked);
        imageContainer.addView(plus);
    }

    // ------------------------------------------------------------------ 提交

    private void submit() {
        // Repeated taps while waiting, and taps before any type has loaded, do nothing.
        if (submitting || selectedType == null) return;
        JSONObject values = new JSONObject();
        try {
            // Fields are checked in their declared order. The first empty required field shows a
            // toast and stops the submission before anything is sent.
            for (ForumClient.AuthField field : selectedType.fields) {
                String value = fieldValue(fieldInputs.get(field.id));
                if (field.required && value.isEmpty()) {
                    Toast.makeText(this, "请填写" + field.title, Toast.LENGTH_SHORT).show();
                    return;
                }
                values.put(field.id, value);
            }
        } catch (JSONException e) {
            // On a JSONException the submission is dropped without a message.
            return;
        }
        // This check comes after validation, so missing fields are reported before a running
        // upload.
        if (uploadingCount > 0) {
            Toast.makeText(this, "图片还在上传，请稍候再提交", Toast.LENGTH_SHORT).show();
            return;
        }
        submitting = true;
        submitButton.setEnabled(false);
        submitButton.setText("提交中…");
        // A new list is built from imageUrls here, so tapping thumbnails after this point does not
        // change what is sent.
        ForumClient.getInstance(this).submitAuthApplicationAsync(selectedType.typeId, values, new ArrayList<>(imageUrls), new ResultCallback<String>() {
            @Override
            public void onSuccess(String message) {
                submitting = false;
                Toast.makeText(AuthApplyActivity.this, TextUtils.isEmpty(message) ? "提交成功" : message, Toast.LENGTH_SHORT).show();
                // 回到认证记录页，它在 onResume 中刷新记录
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(String message) {
                // The button and its label are restored and the field values kept, so the user can
                // retry.
                submitting = false;
                submitButton.setEnabled(true);
                submitButton.setText("提交申请");
                Toast.makeText(AuthApplyActivity.this, TextUtils.isEmpty(message) ? "提交失败，请稍后再试" : message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** This hides the progress bar and the form; the text replaces whatever the screen showed. */
    private void showMessage(String text) {
        loadingBar.setVisibility(View.GONE);
        formLayout.setVisibility(View.GONE);
        messageText.setText(text);
        messageText.setVisibility(View.VISIBLE);
    }

    private int dp(int value) {
        // Rounds dp to pixels. At a density of 2.75, dp(64) = 176 and dp(12) = 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
