/*
 * Shows a full-screen WebView with JavaScript on and loads the "url" string extra. The plain
 * WebViewClient keeps link navigation inside this WebView instead of passing it to a browser.
 * Without extras nothing is loaded.
 */
package com.example.a13724.ztrj.zfb;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * H5支付页面：WebView打开传进来的"url"
 */
public class H5PayDemoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            webView.loadUrl(extras.getString("url"));
        }
    }
}
