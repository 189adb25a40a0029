/*
 * Shows one image from the app's content directory in a zoomable WebView. Callers build the
 * launching intent with newIntent, passing the image path relative to that directory, and onCreate
 * wraps that path in a small HTML page.
 */
package com.welvizo.MR.main.controllers.Browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.AuthGuardActivity;
import com.welvizo.MR.data.DocumentStore;

public class BrowserImageActivity extends AuthGuardActivity {
    private static final String logTag = BrowserImageActivity.class.getSimpleName();
    private static final String imagePathExtra = BrowserImageActivity.class.getSimpleName() + "-IMAGE_PATH_TAG";

    /**
     * The path is stored under a class-specific extra key, which onCreate reads back.
     */
    public static Intent newIntent(Context context, String imgPath) {
        Intent intent = new Intent(context, BrowserImageActivity.class);
        intent.putExtra(imagePathExtra, imgPath);
        return intent;
    }

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        webView = (WebView)findViewById(R.id.image_webview);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        String imgUrl = "file://" + DocumentStore.getContentDir().getAbsolutePath() + "/" + getIntent().getStringExtra(imagePathExtra);

        String html = "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{width:100%;} </style></head>" +
                "<body><img src='" + imgUrl + "'/></body></html>";

        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
