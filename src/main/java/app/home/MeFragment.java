/*
 * Shows the current user's card and a list of personal entry points, and holds no login state of
 * its own: every refresh reads it again from PrefsStore. Views are bound in onViewCreated, and
 * updateUserViews runs then, on resume and whenever the fragment is shown again, so the card
 * follows login changes made on other screens. Entry clicks go through openWithLogin, directly or
 * via openMyThreads, which checks the login state at click time and either starts the target
 * activity or gives openLogin to ReportDialogs as the prompt's action.
 */
package app.home;

import app.util.PrefsStore;
import app.util.ReportDialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.pelnevo.forum.R;
import com.pelnevo.forum.model.SiteStats;
import com.pelnevo.forum.ui.AuthRecordActivity;
import com.pelnevo.forum.ui.BrowseHistoryActivity;
import com.pelnevo.forum.ui.CreditActivity;
import com.pelnevo.forum.ui.LoginActivity;
import com.pelnevo.forum.ui.MainActivity;
import com.pelnevo.forum.ui.MyReplyListActivity;
import com.pelnevo.forum.ui.MyThreadListActivity;
import com.pelnevo.forum.ui.NoticeActivity;
import com.pelnevo.forum.ui.ProfileEditActivity;
import com.pelnevo.forum.ui.PromotionActivity;
import com.pelnevo.forum.ui.UserProfileActivity;

/**
 * 「我的」页：用户卡片（登录状态取自 PrefsStore）与个人功能入口，设置页也从这里进入。
 * 未登录时点击卡片直接去登录，点击需要登录的入口弹出登录提示。
 */
public class MeFragment extends Fragment {
    /**
     * The four card views stay null until onViewCreated binds them. updateUserViews checks
     * nameText for null so that a refresh arriving earlier is skipped.
     */
    public ImageView avatarImage;
    public TextView nameText;
    public TextView groupText;
    public TextView statsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarImage = view.findViewById(R.id.userAvatar);
        nameText = view.findViewById(R.id.userName);
        groupText = view.findViewById(R.id.userGroup);
        statsText = view.findViewById(R.id.userStats);

        view.findViewById(R.id.userCard).setOnClickListener(v -> onUserCardClicked());
        // Each Intent is built when its click happens, from getActivity() at that moment, not when
        // the listener is set.
        view.findViewById(R.id.meProfileEdit).setOnClickListener(v -> openWithLogin("编辑资料", new Intent(getActivity(), ProfileEditActivity.class)));
        view.findViewById(R.id.meCredit).setOnClickListener(v -> openWithLogin("查看积分", new Intent(getActivity(), CreditActivity.class)));
        // The three thread lists share one activity and differ only in the type extra that
        // openMyThreads puts in.
        view.findViewById(R.id.meThreads).setOnClickListener(v -> openMyThreads(MyThreadListActivity.TYPE_POSTED));
        view.findViewById(R.id.meFavorites).setOnClickListener(v -> openMyThreads(MyThreadListActivity.TYPE_FAVORITE));
        view.findViewById(R.id.meRated).setOnClickListener(v -> openMyThreads(MyThreadListActivity.TYPE_RATED));
        view.findViewById(R.id.meReplies).setOnClickListener(v -> openWithLogin("查看回复", new Intent(getActivity(), MyReplyListActivity.class)));
        // 浏览历史保存在本机，未登录也可查看
        view.findViewById(R.id.meHistory).setOnClickListener(v -> startActivity(new Intent(getActivity(), BrowseHistoryActivity.class)));
        view.findViewById(R.id.meNotices).setOnClickListener(v -> openWithLogin("查看消息", new Intent(getActivity(), NoticeActivity.class)));
        view.findViewById(R.id.meAuth).setOnClickListener(v -> openWithLogin("实名认证", new Intent(getActivity(), AuthRecordActivity.class)));
        view.findViewById(R.id.mePromotion).setOnClickListener(v -> openWithLogin("推广赚积分", new Intent(getActivity(), PromotionActivity.class)));
        // 设置页没有底部标签，只能经 MainActivity 切换过去
        view.findViewById(R.id.meSettings).setOnClickListener(v -> {
            // The instanceof test also covers getActivity() returning null, in which case the
            // click does nothing.
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).showSettingsTab();
        });
        // Fills the card right away, so it is not blank while waiting for onResume.
        updateUserViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从登录页返回时刷新
        updateUserViews();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 标签切换只隐藏/显示 Fragment，不会回调 onResume
        if (!hidden) updateUserViews();
    }

    /** 按登录状态刷新用户卡片 */
    public void updateUserViews() {
        // Skips while the views are unbound or the fragment is detached, because every PrefsStore
        // read below needs a Context.
        if (nameText == null || getContext() == null) return;
        if (!PrefsStore.isLoggedIn(getContext())) {
            nameText.setText("未登录");
            groupText.setText("点击登录，解锁更多功能");
            // The stats line is cleared so that counts from a previously logged-in user do not
            // stay on screen.
            statsText.setText("");
            avatarImage.setImageResource(R.drawable.ic_mine_empty_avatar);
            return;
        }
        // credits is read once and feeds both the level on the group line and the stats line, so
        // the two always agree.
        int uid = PrefsStore.getUid(getContext());
        int credits = PrefsStore.getUserCredits(getContext());
        nameText.setText(PrefsStore.getUsername(getContext()));
        // With uid 42 this reads the group title, then " · UID 42 · ", then the level SiteStats
        // gives for the credit count read above.
        groupText.setText(PrefsStore.getGroupTitle(getContext()) + " · UID " + uid + " · " + SiteStats.levelByCredits(credits));
        statsText.setText("主题 " + PrefsStore.getUserThreads(getContext())
                + " · 回帖 " + PrefsStore.getUserPosts(getContext())
                + " · 积分 " + credits);
        String avatar = PrefsStore.getAvatar(getContext());
        // An empty stored avatar falls back to a URL built from the uid at the "middle" size.
        if (TextUtils.isEmpty(avatar)) avatar = PrefsStore.buildAvatarUrl(uid, "middle");
        // Glide is bound to this fragment, so the load follows its lifecycle. The empty-avatar
        // drawable shows while loading and also when the load fails.
        Glide.with(this).load(avatar)
                .placeholder(R.drawable.ic_mine_empty_avatar)
                .error(R.drawable.ic_mine_empty_avatar)
                .into(avatarImage);
    }

    private void onUserCardClicked() {
        if (!PrefsStore.isLoggedIn(getContext())) {
            openLogin();
            return;
        }
        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
        // The profile opened is always the user's own, using the uid and username read from
        // PrefsStore at click time.
        intent.putExtra("uid", PrefsStore.getUid(getContext()));
        intent.putExtra("username", PrefsStore.getUsername(getContext()));
        startActivity(intent);
    }

    private void openMyThreads(int type) {
        Intent intent = new Intent(getActivity(), MyThreadListActivity.class);
        intent.putExtra(MyThreadListActivity.EXTRA_TYPE, type);
        // The prompt wording follows the type: favorite and rated each have their own text, and
        // any other value, TYPE_POSTED included, gets the posts wording.
        openWithLogin(type == MyThreadListActivity.TYPE_FAVORITE ? "查看我的收藏" : type == MyThreadListActivity.TYPE_RATED ? "查看我赞过的帖子" : "查看我的帖子", intent);
    }

    /** 需要登录的入口：未登录时弹出登录提示 */
    private void openWithLogin(String action, Intent intent) {
        if (!PrefsStore.isLoggedIn(getContext())) {
            // The login check happens on every click, so logging in elsewhere takes effect without
            // rebinding listeners. openLogin is passed as the prompt's action rather than called
            // here.
            ReportDialogs.showLoginPrompt(getContext(), action, this::openLogin);
            return;
        }
        startActivity(intent);
    }

    private void openLogin() {
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }
}
