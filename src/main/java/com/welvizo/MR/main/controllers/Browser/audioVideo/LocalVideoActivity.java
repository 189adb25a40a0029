/*
 * Builds the intent that carries a playable location under the "uri" extra, then plays that extra
 * in a full-window VideoView with platform media controls. LocalAudioActivity reuses both steps
 * with its own class.
 */
package com.welvizo.MR.main.controllers.Browser.audioVideo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.datamodel.nodes.VideoNode;

import java.io.File;

/**
 * Plays a media file full screen: a "local" node's file under the content directory, or a
 * "reeldx" node's uri as given.
 */
public class LocalVideoActivity extends Activity {

    /**
     * The class argument picks which screen opens, so the audio subclass shares this resolution.
     */
    static Intent createIntent(Activity activity, Class<?> activityClass, String source, String uri) {
        // A "local" uri is taken as a path relative to the content directory and becomes a file:
        // uri. Any other source is passed through unchanged.
        String location = "local".equals(source)
                ? Uri.fromFile(new File(DocumentStore.getContentDir(), uri)).toString()
                : uri;
        return new Intent(activity, activityClass).putExtra("uri", location);
    }

    public static Intent createIntent(Activity activity, VideoNode node) {
        return createIntent(activity, LocalVideoActivity.class, node.getSource(), node.getUri());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("uri")));
        setContentView(videoView);
        // VideoView starts playing once the media is prepared.
        videoView.start();
    }
}
