/*
 * Shows a page in an embedded WebView: the title and the address both come from the launching
 * Intent's extras, and tapping the back area closes the screen.
 */
package com.example.a13724.ztrj.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.a13724.ztrj.BaseActivity;
import com.example.a13724.ztrj.R;

/**
 * 网页：标题是"title"，网页地址是"url"
 */
public class UrlActivity extends BaseActivity {
    RelativeLayout backLayout;
    TextView titleText;
    WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);
        backLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        titleText = (TextView) findViewById(R.id.textView);
        webView = (WebView) findViewById(R.id.webView);

        titleText.setText(getIntent().getStringExtra("title"));
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links that the page opens inside this WebView instead of
        // handing them to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole screen at once; pages visited inside the WebView are not
                // stepped back through first.
                finish();
            }
        });
    }
}
