/*
 * Builds a hosted player address from a node's source and id and shows it in a WebView with
 * JavaScript enabled. StreamAudioActivity reuses the same screen with its own "url" extra.
 */
package com.welvizo.MR.main.controllers.Browser.audioVideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.welvizo.MR.datamodel.nodes.VideoNode;

/**
 * Shows a hosted player page: a "youtube" or "vimeo" node's video, by its id.
 */
public class VideoActivity extends Activity {

    public static Intent createIntent(Activity activity, VideoNode node) {
        // Any source other than "youtube" is sent to the vimeo player.
        String url = "youtube".equals(node.getSource())
                ? "https://www.youtube.com/embed/" + node.getUri()
                : "https://player.vimeo.com/video/" + node.getUri();
        return new Intent(activity, VideoActivity.class).putExtra("url", url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
        setContentView(webView);
    }
}
