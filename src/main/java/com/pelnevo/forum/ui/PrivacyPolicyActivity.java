/*
 * Shows either the user agreement or the privacy policy from one bundled HTML asset, taking the
 * title and the page anchor from the policy_type intent extra.
 */
package com.pelnevo.forum.ui;

import com.pelnevo.forum.R;

import app.util.ThemeColors;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeColors.applySavedTheme(this);
        setContentView(R.layout.activity_privacy_policy);

        // 根据 Intent 决定显示哪个文档
        String policyType = getIntent() == null ? "privacy" : getIntent().getStringExtra("policy_type");
        boolean isAgreement = "agreement".equals(policyType);

        TextView title = findViewById(R.id.title_text);
        title.setText(isAgreement ? "用户协议" : "隐私政策");

        findViewById(R.id.back_button).setOnClickListener(v -> onCloseClick(v));

        WebView webView = findViewById(R.id.webview_content);
        webView.setBackgroundColor(getColor(R.color.fs_card_inner_bg));
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowFileAccess(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        // 根据 policyType 加载对应的 HTML 锚点
        String anchor = isAgreement ? "agreement" : "privacy";
        // Both documents share one asset file and differ only in the fragment.
        webView.loadUrl("file:///android_asset/policy.html#" + anchor);
    }

    private void onCloseClick(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back just closes the screen, like the back button.
        finish();
    }
}
