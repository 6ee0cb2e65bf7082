/*
 * Provides a feedback form with a tag row, content text with a live character counter, a contact
 * field and up to three screenshots that are uploaded as soon as they are picked. tags, tagViews
 * and selectedTag are kept in step by renderTags and selectTag. imagePaths and uploadingCount
 * drive refreshImageViews and also gate both adding images and submitting. Login is checked
 * through PrefsStore before picking an image, before submitting and before fetching tags. A
 * successful submit sends the selected tag, trimmed content, contact and a copy of the uploaded
 * paths, then opens MyFeedbackActivity and finishes.
 */
package com.pelnevo.forum.ui;

import com.pelnevo.forum.R;

import app.bus.ForumClient;
import app.bus.ResultCallback;

import app.util.PrefsStore;
import app.util.ReportDialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 反馈提交页。
 * 支持：标签(category) / 内容 / 联系方式 / 最多 3 张截图；图片选取后即上传，
 * 提交成功后跳转「我的反馈」。
 */
public class FeedbackActivity extends AppCompatActivity {

    private LinearLayout tagContainer;
    private LinearLayout imageContainer;
    private EditText contentInput;
    private EditText contactInput;
    private TextView counterText;
    private Button submitButton;

    /**
     * Registered in onCreate because AndroidX requires result launchers to be registered before
     * the activity is started. The picked Uri arrives in onImagePicked.
     */
    private ActivityResultLauncher<String> pickImageLauncher;

    // 标签列表、对应的标签视图与当前选中的标签
    private final List<String> tags = new ArrayList<>();
    /**
     * Parallel to tags by index: selectTag uses the same index into both lists to choose the text
     * and to restyle each view.
     */
    private final List<TextView> tagViews = new ArrayList<>();
    /**
     * Sent as the category on submit. renderTags always resets it to the first tag, or to "" when
     * the list is empty.
     */
    private String selectedTag = "";

    // 图片：上传成功后返回的地址，提交时一并回传，最多 3 张
    private final List<String> imagePaths = new ArrayList<>();

    /**
     * Set when the request is sent and cleared in both callbacks. Together with the disabled
     * button, it stops a second submission while one is in flight.
     */
    private boolean submitting = false;
    // 当前上传中的图片数；>0 时禁止提交
    private int uploadingCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        tagContainer = findViewById(R.id.tag_container);
        imageContainer = findViewById(R.id.image_container);
        contentInput = findViewById(R.id.feedback_content);
        contactInput = findViewById(R.id.feedback_contact);
        counterText = findViewById(R.id.feedback_counter);
        submitButton = findViewById(R.id.feedback_submit);

        findViewById(R.id.feedback_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.my_feedback).setOnClickListener(this::onMyFeedbacksClicked);

        // 相册选取，回调里走上传流程
        pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> onImagePicked(uri));

        // Rewrites the counter after every edit; for example, 12 characters shows "12/500".
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                counterText.setText(s.length() + "/500");
            }
        });

        submitButton.setOnClickListener(this::onSubmitClicked);
        // First draw: with no paths and no uploads, the image area contains only the "＋" button.
        refreshImageViews();
        // 默认标签占位；登录后从后台拉取标签替换
        renderTags(new ArrayList<>(Arrays.asList("功能建议", "内容举报", "使用问题", "其他")));
        // Runs after the placeholder tags are drawn. If the fetch returns a non-empty list,
        // renderTags replaces the placeholders and moves the selection back to the first tag.
        loadTags();
    }

    private void onBackClicked(View view) { finish(); }

    private void onMyFeedbacksClicked(View view) {
        startActivity(new Intent(this, MyFeedbackActivity.class));
    }

    /**
     * GetContent delivers null when the picker is cancelled, so nothing is uploaded in that case.
     */
    private void onImagePicked(Uri uri) {
        if (uri != null) uploadImage(uri);
    }

    private void onSubmitClicked(View view) { submitFeedback(); }

    // ------------------------------------------------------------------ 图片选取（选择图片 → 上传 → 列表预览，最多 3 张）

    private void onAddImageClicked(View v) {
        // Only one upload can be pending from this button. Because "＋" is shown only below three
        // images, imagePaths never exceeds three; for example, with two paths one more pick is
        // allowed, and "＋" vanishes once the third path lands.
        if (uploadingCount > 0) {
            Toast.makeText(this, "图片上传中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        // Unlike submitting, picking is blocked before the picker opens, so an image is never
        // uploaded without a login.
        if (!PrefsStore.isLoggedIn(this)) {
            ReportDialogs.showLoginPrompt(this, "上传图片", this::goToLoginForUpload);
            return;
        }
        pickImageLauncher.launch("image/*");
    }

    private void uploadImage(Uri uri) {
        // The count is raised and the view redrawn before the request, so the placeholder shows
        // "上传中…" at once. Each callback lowers the count exactly once.
        uploadingCount++;
        refreshImageViews();
        ForumClient.getInstance(this).uploadFeedbackImageAsync(uri, new ResultCallback<String>() {
            @Override
            public void onSuccess(String path) {
                uploadingCount--;
                // An empty returned path is dropped: the upload slot is freed, but no image is
                // added.
                if (!TextUtils.isEmpty(path)) imagePaths.add(path);
                refreshImageViews();
            }

            @Override
            public void onFailure(String message) {
                uploadingCount--;
                refreshImageViews();
                Toast.makeText(FeedbackActivity.this,
                    TextUtils.isEmpty(message) ? "图片上传失败" : message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void goToLoginForUpload() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * 重绘图片区：已添加的图片带关闭按钮（点击移除），未满 3 张时显示「＋」按钮。
     */
    private void refreshImageViews() {
        // Rebuilt from scratch on every call, so the image area always reflects the current
        // imagePaths and uploadingCount.
        imageContainer.removeAllViews();
        for (int i = 0; i < imagePaths.size(); i++) {
            final String path = imagePaths.get(i);
            // 用 FrameLayout 叠加关闭按钮到右上角
            FrameLayout itemLayout = new FrameLayout(this);
            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(dp(76), dp(76));
            layoutParams.setMarginEnd(dp(8));
            itemLayout.setLayoutParams(layoutParams);

            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundResource(R.drawable.bg_item_normal);
            // Glide loads the path string returned by the upload, not the local Uri that was
            // picked.
            Glide.with(this).load(path).into(imageView);
            itemLayout.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

            // 关闭按钮（右上角）
            TextView closeButton = new TextView(this);
            closeButton.setText("×");
            closeButton.setTextColor(getColor(R.color.text_on_selected));
            closeButton.setTextSize(13);
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setBackgroundResource(R.drawable.bg_item_selected);
            FrameLayout.LayoutParams closeParams =
                new FrameLayout.LayoutParams(dp(20), dp(20));
            closeParams.gravity = Gravity.TOP | Gravity.END;
            closeButton.setLayoutParams(closeParams);
            // The lambda captures the path value, not the position, so removal still targets the
            // right entry after earlier items shift.
            closeButton.setOnClickListener(v -> removeImage(path, v));
            itemLayout.addView(closeButton);

            imageContainer.addView(itemLayout);
        }
        // 还有空位就显示「＋」按钮（上限为 3 张）
        if (imagePaths.size() < 3) {
            TextView plus = new TextView(this);
            // 上传中给占位提示，完成后恢复「＋」
            plus.setText(uploadingCount > 0 ? "上传中…" : "＋");
            plus.setTextSize(uploadingCount > 0 ? 11 : 22);
            plus.setGravity(Gravity.CENTER);
            plus.setTextColor(getColor(R.color.text_hint));
            plus.setBackgroundResource(R.drawable.bg_item_normal);
            plus.setLayoutParams(new LinearLayout.LayoutParams(dp(76), dp(76)));
            plus.setOnClickListener(this::onAddImageClicked);
            imageContainer.addView(plus);
        }
    }

    /**
     * List.remove(Object) drops the first equal entry, so if the same path were present twice,
     * only one copy would be removed per click.
     */
    private void removeImage(String path, View v) {
        imagePaths.remove(path);
        refreshImageViews();
    }

    // ------------------------------------------------------------------ 标签

    /** 拉取标签库：成功且非空时替换占位，失败保留占位。 */
    private void loadTags() {
        // Logged-out users keep the four placeholder tags.
        if (!PrefsStore.isLoggedIn(this)) return; // 未登录直接用占位标签
        ForumClient.getInstance(this).fetchCategoriesAsync(new ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> categories) {
                // A null or empty list leaves the current tags and selection untouched.
                if (categories == null || categories.isEmpty()) return;
                renderTags(categories);
            }

            @Override
            public void onFailure(String message) {
                // 拉取失败保留默认占位标签，不影响提交
            }
        });
    }

    /**
     * 重绘标签行，默认选中首项。
     */
    private void renderTags(List<String> list) {
        // Copies the entries into tags, so later changes to the caller's list do not alter what is
        // shown or submitted.
        tags.clear();
        tags.addAll(list);
        // Covers the empty-list case, where selectTag(0) below returns early and would otherwise
        // leave a stale tag selected.
        selectedTag = tags.isEmpty() ? "" : tags.get(0);
        tagContainer.removeAllViews();
        tagViews.clear();
        for (int i = 0; i < tags.size(); i++) {
            TextView tag = new TextView(this);
            tag.setText(tags.get(i));
            tag.setTextSize(14);
            tag.setGravity(Gravity.CENTER);
            int paddingH = dp(16);
            int paddingV = dp(7);
            tag.setPadding(paddingH, paddingV, paddingH, paddingV);
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(dp(8));
            tag.setLayoutParams(params);
            final int index = i;
            // Captures the loop index so each view selects its own position in tags.
            tag.setOnClickListener(v -> onTagClicked(index, v));
            tagViews.add(tag);
            tagContainer.addView(tag);
        }
        // Highlights the first tag so the visible selection matches selectedTag.
        selectTag(0);
    }

    private void onTagClicked(final int index, View v) {
        selectTag(index);
    }

    private void selectTag(int index) {
        // An out-of-range index changes nothing; for example, index 0 with an empty tag list
        // returns here.
        if (index < 0 || index >= tags.size()) return;
        selectedTag = tags.get(index);
        // Every view is restyled, so exactly one tag looks selected after each call.
        for (int i = 0; i < tagViews.size(); i++) {
            TextView view = tagViews.get(i);
            boolean selected = (i == index);
            view.setBackgroundResource(selected ? R.drawable.bg_item_selected : R.drawable.bg_item_normal);
            view.setTextColor(getColor(selected ? R.color.text_on_selected : R.color.text_normal));
        }
    }

    // ------------------------------------------------------------------ 提交

    private void submitFeedback() {
        // The checks run in order: a send already in progress, login, content length, then pending
        // uploads. A rejection at any step leaves the button enabled and nothing sent.
        if (submitting) return;
        // 未登录时弹框引导登录
        if (!PrefsStore.isLoggedIn(this)) {
            ReportDialogs.showLoginPrompt(this, "提交反馈", this::goToLoginForSubmit);
            return;
        }
        String content = contentInput.getText().toString().trim();
        // Length is measured after trimming; for example, "  abcd " counts as 4 and is rejected.
        if (content.length() < 5) {
            Toast.makeText(this, "反馈内容至少 5 个字", Toast.LENGTH_SHORT).show();
            return;
        }
        // 还有图片在上传时拦截提交
        if (uploadingCount > 0) {
            Toast.makeText(this, "图片还在上传，请稍候再提交", Toast.LENGTH_SHORT).show();
            return;
        }
        String contact = contactInput.getText().toString().trim();

        // These are set only after every check passes, so a rejected attempt never leaves the
        // button disabled.
        submitting = true;
        submitButton.setEnabled(false);
        submitButton.setText("提交中…");

        // A new list built from imagePaths is passed, so removing an image during the request does
        // not alter the submitted list.
        ForumClient.getInstance(this).submitFeedbackAsync(selectedTag, content, contact,
            new ArrayList<>(imagePaths), new ResultCallback<String>() {
            @Override
            public void onSuccess(String message) {
                submitting = false;
                Toast.makeText(FeedbackActivity.this,
                    TextUtils.isEmpty(message) ? "提交成功，我们会尽快处理" : message,
                    Toast.LENGTH_SHORT).show();
                // 提交成功后跳到「我的反馈」
                startActivity(new Intent(FeedbackActivity.this, MyFeedbackActivity.class));
                // Finishing after starting MyFeedbackActivity means Back from there does not
                // return to this form. The button is never re-enabled on this path.
                finish();
            }

            @Override
            public void onFailure(String message) {
                submitting = false;
                // Restores the button so the user can retry with the same inputs.
                submitButton.setEnabled(true);
                submitButton.setText("提交反馈");
                Toast.makeText(FeedbackActivity.this,
                    TextUtils.isEmpty(message) ? "提交失败，请稍后再试" : message,
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    /** 从提交入口引导到登录页。 */
    private void goToLoginForSubmit() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Converts dp to pixels using the screen density. At density 1.5, dp(7) is 10.5, which
     * Math.round turns into 11 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
