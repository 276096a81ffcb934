package com.eldavex.mycham;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "URL" extra. The home screen hands "ext" actions over with that prefix
 * still on, so it is dropped here.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Without a WebViewClient, links followed in the page would leave for an outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("URL");
        if (url.startsWith("ext")) {
            url = url.substring(3);
        }
        webView.loadUrl(url.trim());
    }
}
