/*
 * Shows a full-screen WebView that loads the static url field, which must be set before this
 * activity is created.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WebActivity extends Activity {

    // set before UrlCheckTask starts this screen
    public static String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(url);
    }
}
