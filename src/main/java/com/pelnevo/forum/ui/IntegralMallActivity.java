/*
 * Shows the points-mall goods list to logged-in users. onCreate checks login, binds the views and
 * starts loadGoods, which asks IntegralMall for goods asynchronously. Each callback moves to the
 * UI thread and settles on one of three views (loading, error or list) through setLoading,
 * showError and showGoods. Tapping an item opens the detail screen when it has a positive tid. A
 * session-expired failure opens login with request code 1, which onActivityResult watches for.
 */
package com.pelnevo.forum.ui;

import app.bus.IntegralMall;
import app.bus.ResultCallback;

import com.pelnevo.forum.R;

import app.ui.adapter.IntegralGoodsAdapter;

import app.util.PrefsStore;
import app.util.ReportDialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevo.forum.model.IntegralGoods;

import java.util.List;

/**
 * 积分商城：加载并展示商品列表。
 */
public class IntegralMallActivity extends AppCompatActivity implements IntegralGoodsAdapter.OnGoodsClickListener {

    /**
     * These view fields are assigned only after the login check passes, and loadGoods and the view
     * helpers use them without null checks, so they must run only after the setup block in
     * onCreate.
     */
    public RecyclerView recyclerView;
    public IntegralGoodsAdapter adapter;
    public LinearLayout loadingView;
    public LinearLayout errorView;
    public TextView errorText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When not logged in, this returns before setContentView, so no views are bound; the
        // prompt's action, navigateToLogin, opens login and closes this screen.
        if (!PrefsStore.isLoggedIn(this)) {
            ReportDialogs.showLoginPrompt(this, "积分商城", this::navigateToLogin);
            return;
        }

        // Any throwable from inflating the layout, finding views or starting the load shows a
        // toast with its message and closes the activity; the finish call is guarded as well.
        try {
            setContentView(R.layout.activity_integral_mall);
            findViewById(R.id.iv_back).setOnClickListener(v -> finish());

            recyclerView = findViewById(R.id.rv_goods);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new IntegralGoodsAdapter(this);
            recyclerView.setAdapter(adapter);

            loadingView = findViewById(R.id.ll_loading);
            errorView = findViewById(R.id.ll_error);
            errorText = findViewById(R.id.tv_error);

            loadGoods();
        } catch (Throwable t) {
            Toast.makeText(this, "积分商城加载失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
            try {
                finish();
            } catch (Throwable ignored) {
            }
        }
    }

    private void loadGoods() {
        // The loading state is shown before the request, and each callback posts its work through
        // runOnUiThread before touching views.
        setLoading(true);
        IntegralMall.fetchGoodsAsync(new ResultCallback() {
            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    setLoading(false);
                    // An expired session is detected only by substring: the Chinese word for
                    // login, or "need login". A null error skips this check and shows the generic
                    // failure text.
                    if (error != null && (error.contains("登录") || error.contains("need login"))) {
                        Toast.makeText(IntegralMallActivity.this, "登录状态已失效，请重新登录", Toast.LENGTH_LONG).show();
                        showError("登录状态已失效，请重新登录");
                        // 会话失效时只打开登录页，不关闭商城
                        // The error stays shown; onActivityResult reloads the goods after a login.
                        ReportDialogs.showLoginPrompt(IntegralMallActivity.this, "积分商城",
                                () -> startActivityForResult(new Intent(IntegralMallActivity.this, LoginActivity.class), 1));
                        return;
                    }
                    showError(error == null ? "加载失败" : error);
                });
            }

            @Override
            public void onSuccess(Object data) {
                // The result is cast on the callback's thread, before the hop to the UI thread; a
                // null or empty list leads to the "no goods listed" message instead of the list.
                List<IntegralGoods> goods = (List<IntegralGoods>) data;
                runOnUiThread(() -> {
                    // Rendering errors here only show a toast and leave the screen open, unlike
                    // setup failures in onCreate, which close it.
                    try {
                        setLoading(false);
                        if (goods == null || goods.isEmpty()) {
                            showError("暂无商品上架");
                            return;
                        }
                        showGoods(goods);
                    } catch (Throwable t) {
                        Toast.makeText(IntegralMallActivity.this,
                                "渲染商品列表失败：" + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the login that the expired-session prompt opens; a successful login
        // reloads the goods.
        if (requestCode == 1 && resultCode == RESULT_OK) loadGoods();
    }

    /**
     * Hides the loading and list views; a null message falls back to the generic failure text.
     */
    private void showError(String message) {
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorText.setText(message == null ? "加载失败" : message);
    }

    private void showGoods(List<IntegralGoods> goods) {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.setItems(goods);
    }

    /**
     * setLoading(false) briefly shows the empty list; the callbacks then call showError or
     * showGoods to set the final state.
     */
    private void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    /** 点击商品：有 tid 时进入积分详情页，否则按链接情况提示。 */
    @Override
    public void onGoodsSelected(IntegralGoods goods) {
        if (goods == null) {
            return;
        }
        // Only a tid above zero opens the detail screen, with the title added when present.
        // Otherwise the thread URL is checked, and even a non-empty URL only produces a toast;
        // nothing is opened.
        if (goods.tid > 0) {
            Intent intent = new Intent(this, IntegralDetailActivity.class);
            intent.putExtra("tid", goods.tid);
            if (goods.title != null) {
                intent.putExtra("title", goods.title);
            }
            startActivity(intent);
            return;
        }
        String url = goods.threadUrl;
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "商品链接无效", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "该商品暂不支持原生查看，请在浏览器打开", Toast.LENGTH_LONG).show();
    }

    /**
     * Closes the mall after opening login, unlike the expired-session path, which keeps the mall
     * open and waits for the login result.
     */
    private void navigateToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
