package com.welvizo.MR.main.controllers.Browser.audioVideo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welvizo.MR.datamodel.nodes.AudioNode;

/**
 * Plays a "soundcloud" audio node's track in the hosted player page of VideoActivity.
 */
public class StreamAudioActivity extends VideoActivity {

    public static Intent createIntent(Activity activity, AudioNode node) {
        return new Intent(activity, StreamAudioActivity.class)
                .putExtra("url", "https://w.soundcloud.com/player/?auto_play=true&url=" + Uri.encode(node.getUri()));
    }
}
