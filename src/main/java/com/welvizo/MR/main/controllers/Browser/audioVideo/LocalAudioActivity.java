package com.welvizo.MR.main.controllers.Browser.audioVideo;

import android.app.Activity;
import android.content.Intent;

import com.welvizo.MR.datamodel.nodes.AudioNode;

/**
 * Plays a "local" audio node's file under the content directory, with the media controls of
 * LocalVideoActivity.
 */
public class LocalAudioActivity extends LocalVideoActivity {

    public static Intent createIntent(Activity activity, AudioNode node) {
        return createIntent(activity, LocalAudioActivity.class, node.getSource(), node.getUri());
    }
}
