/*
 * Lets a logged-in user write a new thread or a reply and sends it through ForumClient, whose
 * async calls answer through ResultCallback. onCreate reads the extras and restores the draft. For
 * a new thread, the chosen forum drives loadForumOptions, which refills the thread types and the
 * sticky box. Picked images are uploaded and their tags inserted into the message. The uploading
 * flag blocks a second pick and submitting; the submitting flag blocks a double submit and keeps
 * onPause from re-saving a draft after a successful post, and submit tries the mobile endpoint
 * before the web form, both ending in PostCallback.
 */
package com.pelnevo.forum.ui;

import app.bus.ForumCatalog;
import app.bus.ForumClient;
import app.bus.ResultCallback;

import app.util.PrefsStore;
import app.util.ThemeColors;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnevo.forum.R;
import com.pelnevo.forum.model.Forum;

import java.util.ArrayList;
import java.util.List;

/**
 * 发帖 / 回复编辑页
 * Started with extras "mode" ("new" or "reply"), "fid" (may be ""), "tid" and "subject". A new
 * thread without a forum id asks for one through the forum picker. Drafts are kept in PrefsStore
 * per thread or forum, and a successful post returns RESULT_OK.
 */
public class PostEditorActivity extends AppCompatActivity {

    /**
     * Only the value "reply" selects reply mode through isReply; any other value, null included,
     * is handled as a new thread.
     */
    public String mode;
    public String fid;
    public String tid;
    public String subject;
    /**
     * Drafts of a reply are kept per thread, drafts of a new thread per forum.
     */
    public String draftKey;
    /**
     * Set when a post is sent and reset only by PostCallback.onFailure, so after a success it
     * stays true through finish and saveDraft writes nothing.
     */
    public boolean submitting;
    /**
     * True from the start of an upload until its callback returns; while it is set, pickImage and
     * submit refuse with a toast.
     */
    public boolean uploading;
    /**
     * Stays 0 unless a type is picked in showTypePicker, and loadForumOptions resets it to 0 on
     * every forum change.
     */
    public int typeId = 0;
    public List<ForumClient.ThreadType> threadTypes = new ArrayList<>();
    /**
     * Starts as an empty object so it is never null before fetchForumPermsAsync answers.
     */
    public ForumClient.ForumPerms perms = new ForumClient.ForumPerms();
    /** Tags of the uploaded attachments, in upload order. */
    public final List<String> attachTags = new ArrayList<>();

    public EditText subjectInput;
    public EditText messageInput;
    public TextView forumText;
    public TextView typeText;
    public TextView attachText;
    public TextView submitButton;
    public CheckBox stickyCheck;

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * reaches the started state.
     */
    public final ActivityResultLauncher<String> imageLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeColors.applyTheme(this);

        setContentView(R.layout.activity_post_editor);

        ThemeColors.applyStatusBar(this);
        ThemeColors.applyWindowInsets(getWindow().getDecorView());

        mode = getIntent().getStringExtra("mode");
        fid = getIntent().getStringExtra("fid");
        tid = getIntent().getStringExtra("tid");
        subject = getIntent().getStringExtra("subject");
        // An absent forum id becomes "" so the draft key reads "new_" and the TextUtils.isEmpty
        // tests for a missing forum hold.
        if (fid == null) fid = "";

        // A guest cannot post, so the editor sends them to login and closes.
        if (!PrefsStore.isLoggedIn(this)) {
            Toast.makeText(this, "请先登录后再发帖", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Returning here leaves draftKey and every view field null; the null checks in
            // saveDraft allow for that.
            return;
        }

        TextView title = findViewById(R.id.tv_title);
        subjectInput = findViewById(R.id.et_subject);
        messageInput = findViewById(R.id.et_message);
        forumText = findViewById(R.id.tv_forum);
        typeText = findViewById(R.id.tv_thread_type);
        attachText = findViewById(R.id.tv_attachments);
        submitButton = findViewById(R.id.btn_submit);
        stickyCheck = findViewById(R.id.cb_sticky);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        submitButton.setOnClickListener(v -> submit());
        findViewById(R.id.btn_add_image).setOnClickListener(v -> pickImage());
        forumText.setOnClickListener(v -> showForumPicker());
        typeText.setOnClickListener(v -> showTypePicker());

        if (isReply()) {
            // 回复：没有标题、板块和分类
            title.setText("回复");
            submitButton.setText("回复");
            subjectInput.setVisibility(View.GONE);
            forumText.setVisibility(View.GONE);
            typeText.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(subject)) {
                messageInput.setHint("回复：" + subject);
            }
            // A tid of "42" gives the key "reply_42"; replies store no subject draft.
            draftKey = "reply_" + tid;
        } else {
            title.setText("发表帖子");
            submitButton.setText("发布");
            // A fid of "7" gives "new_7", with the subject kept under "new_7_subject".
            draftKey = "new_" + fid;
            subjectInput.setText(PrefsStore.getPostDraft(this, draftKey + "_subject"));
            if (TextUtils.isEmpty(fid)) {
                // 没有板块时先选择板块
                showForumPicker();
            } else {
                // With a forum already known, types and permissions are fetched at once; otherwise
                // onForumChosen fetches them after a pick.
                loadForumOptions();
            }
        }
        // The message draft is restored in both modes, using the key set above for the current
        // mode.
        messageInput.setText(PrefsStore.getPostDraft(this, draftKey));
        updateAttachText();
    }

    public final boolean isReply() {
        return "reply".equals(mode);
    }

    /**
     * Whatever is typed is kept as a draft when the editor is left without posting.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveDraft();
    }

    public final void saveDraft() {
        // A finished post has already removed its draft; nothing is written again.
        if (draftKey == null || submitting || messageInput == null) {
            return;
        }
        PrefsStore.savePostDraft(this, draftKey, messageInput.getText().toString());
        if (!isReply()) {
            PrefsStore.savePostDraft(this, draftKey + "_subject", subjectInput.getText().toString());
        }
    }

    /**
     * Removes both the message key and the _subject key; in reply mode the second key is never
     * written, so removing it changes nothing.
     */
    public final void clearDraft() {
        PrefsStore.removePostDraft(this, draftKey);
        PrefsStore.removePostDraft(this, draftKey + "_subject");
    }

    // ==================== 板块、分类、权限 ====================

    public final void showForumPicker() {
        // The forum index is fetched again on each call; a failure only shows the message and
        // leaves the current forum as it was.
        ForumClient.getInstance(this).fetchForumIndexAsync(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                showForums((ForumCatalog) result);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(PostEditorActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void showForums(ForumCatalog catalog) {
        if (catalog == null || catalog.forums.isEmpty()) {
            Toast.makeText(this, "暂无可发帖的板块", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog index which maps straight back into forums because names is built in the same
        // order.
        final List<Forum> forums = catalog.forums;
        String[] names = new String[forums.size()];
        for (int i = 0; i < forums.size(); i++) {
            names[i] = forums.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle("选择板块")
                .setItems(names, (dialog, which) -> onForumChosen(forums.get(which)))
                .show();
    }

    public final void onForumChosen(Forum forum) {
        // The draft follows the forum it is written for; text typed so far moves with it.
        clearDraft();
        fid = forum.fid;
        // Example: moving from forum "" to "12" clears "new_" and "new__subject", and later saves
        // go to "new_12".
        draftKey = "new_" + fid;
        forumText.setText(forum.name);
        // A saved draft for the new forum fills only fields that are still empty, so text already
        // typed is kept over it.
        if (subjectInput.getText().length() == 0) {
            subjectInput.setText(PrefsStore.getPostDraft(this, draftKey + "_subject"));
        }
        if (messageInput.getText().length() == 0) {
            messageInput.setText(PrefsStore.getPostDraft(this, draftKey));
        }
        loadForumOptions();
    }

    /**
     * Thread types and moderator rights belong to the chosen forum, so both are read again when
     * the forum changes.
     */
    public final void loadForumOptions() {
        typeId = 0;
        threadTypes = new ArrayList<>();
        typeText.setText("选择分类");
        // The type row and sticky box stay hidden until the matching call answers, and remain
        // hidden if that call fails.
        typeText.setVisibility(View.GONE);
        stickyCheck.setVisibility(View.GONE);
        // The forum id at request time; each callback compares it with the current fid and drops
        // the answer after a switch, for example a late reply for forum A arriving after forum B
        // was chosen.
        final String forForum = fid;

        ForumClient.getInstance(this).fetchThreadTypesAsync(fid, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (!forForum.equals(fid)) return;
                threadTypes = (List<ForumClient.ThreadType>) result;
                // The type row appears only when the forum defines at least one type.
                typeText.setVisibility(threadTypes.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFailure(String message) {
            }
        });

        ForumClient.getInstance(this).fetchForumPermsAsync(fid, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (!forForum.equals(fid)) return;
                perms = (ForumClient.ForumPerms) result;
                if (!TextUtils.isEmpty(perms.forumName)) forumText.setText(perms.forumName);
                // Only moderators may pin their own thread.
                stickyCheck.setVisibility(perms.isModerator > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }

    public final void showTypePicker() {
        // There is nothing to choose before the types load or when the forum has none.
        if (threadTypes.isEmpty()) {
            return;
        }
        String[] names = new String[threadTypes.size()];
        for (int i = 0; i < threadTypes.size(); i++) {
            names[i] = threadTypes.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle("选择分类")
                .setItems(names, (dialog, which) -> {
                    typeId = threadTypes.get(which).typeId;
                    typeText.setText(threadTypes.get(which).name);
                })
                .show();
    }

    // ==================== 图片附件 ====================

    public final void pickImage() {
        if (uploading) {
            Toast.makeText(this, "图片上传中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        // A new thread needs a forum because the upload is sent with fid.
        if (!isReply() && TextUtils.isEmpty(fid)) {
            Toast.makeText(this, "请先选择板块", Toast.LENGTH_SHORT).show();
            return;
        }
        imageLauncher.launch("image/*");
    }

    public final void onImagePicked(Uri uri) {
        // A cancelled picker gives null.
        if (uri == null) {
            return;
        }
        uploading = true;
        attachText.setText("图片上传中...");
        String mimeType = getContentResolver().getType(uri);
        // Replies send their tid with the upload; new threads send "".
        ForumClient.getInstance(this).uploadAttachmentAsync(uri, queryFileName(uri), mimeType, fid, isReply() ? tid : "", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                uploading = false;
                ForumClient.UploadResult upload = (ForumClient.UploadResult) result;
                attachTags.add(upload.attachTag);
                // The tag goes in at the cursor so the picture appears where it was inserted.
                int at = Math.max(0, messageInput.getSelectionStart());
                messageInput.getText().insert(at, "\n" + upload.attachTag + "\n");
                updateAttachText();
            }

            @Override
            public void onFailure(String message) {
                uploading = false;
                // Refreshing replaces the "上传中" text with the count of tags already added.
                updateAttachText();
                Toast.makeText(PostEditorActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final String queryFileName(Uri uri) {
        // Without a display name ForumClient picks a generic name by MIME type.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        // Used when the query throws, gives no cursor or has no row.
        return uri.getLastPathSegment();
    }

    public final void updateAttachText() {
        // Example: three uploads show "已添加 3 张图片", and no uploads leave the label blank.
        attachText.setText(attachTags.isEmpty() ? "" : "已添加 " + attachTags.size() + " 张图片");
    }

    // ==================== 提交 ====================

    public final void submit() {
        if (submitting) {
            return;
        }
        // Both fields are trimmed, so input of only spaces counts as empty.
        String title = subjectInput.getText().toString().trim();
        String message = messageInput.getText().toString().trim();
        // Checks run in order: forum, title, message, then a running upload; the first that fails
        // shows its toast and stops the submit.
        if (!isReply() && TextUtils.isEmpty(fid)) {
            Toast.makeText(this, "请先选择板块", Toast.LENGTH_SHORT).show();
            showForumPicker();
            return;
        }
        if (!isReply() && TextUtils.isEmpty(title)) {
            Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(message)) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        if (uploading) {
            Toast.makeText(this, "图片上传中，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before any request so a second tap during the round trip returns at the top.
        submitting = true;
        submitButton.setEnabled(false);
        if (isReply()) {
            ForumClient.getInstance(this).replyThreadAsync(fid, tid, message, new PostCallback());
            return;
        }
        final ForumClient.PostOptions opts = new ForumClient.PostOptions();
        opts.typeId = typeId;
        // The box is visible only when perms for the current forum report isModerator above 0, so
        // a box that is checked but hidden is ignored; otherwise displayOrder keeps the
        // PostOptions default.
        if (stickyCheck.getVisibility() == View.VISIBLE && stickyCheck.isChecked()) {
            opts.displayOrder = 1;
        }
        // The mobile API is tried first; the web form is the fallback when it refuses.
        ForumClient.getInstance(this).postThreadMobileAsync(fid, title, message, opts, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                new PostCallback().onSuccess(result);
            }

            @Override
            public void onFailure(String error) {
                // The mobile error is dropped, and the same title, message and options go to the
                // web form; only its outcome reaches the user, through PostCallback.
                ForumClient.getInstance(PostEditorActivity.this).postThreadWebAsync(fid, title, message, opts, new PostCallback());
            }
        });
    }

    /**
     * A successful post drops the draft and returns RESULT_OK so the caller reloads.
     */
    public class PostCallback implements ResultCallback {
        @Override
        public void onSuccess(Object result) {
            clearDraft();
            // The result is shown as the toast text, so it is expected to be a String.
            Toast.makeText(PostEditorActivity.this, (String) result, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailure(String message) {
            // Clearing the flag lets the user retry and lets saveDraft store the text again.
            submitting = false;
            submitButton.setEnabled(true);
            Toast.makeText(PostEditorActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
