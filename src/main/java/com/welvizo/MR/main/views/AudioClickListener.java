/*
 * Opens the player screen for an audio node when its view is clicked: the source string picks a
 * screen for local files or one for streamed audio, and the intent is started from the activity of
 * the owning view's fragment.
 */
package com.welvizo.MR.main.views;

import android.app.Activity;
import android.view.View;

import com.welvizo.MR.datamodel.nodes.AudioNode;
import com.welvizo.MR.main.controllers.Browser.audioVideo.LocalAudioActivity;
import com.welvizo.MR.main.controllers.Browser.audioVideo.StreamAudioActivity;

import org.apache.commons.lang3.StringUtils;

class AudioClickListener implements View.OnClickListener {
    final AudioNodeView outer;

    AudioClickListener(final AudioNodeView _audioNodeView) {
        outer = _audioNodeView;
    }

    @Override
    public void onClick(View view) {
        // With no fragment there is no activity to start a screen from, so the click is dropped.
        if (outer.activityRef.get() == null) {
            return;
        }

        final AudioNode audioNode = (AudioNode) outer.entry.node;
        Activity activity = outer.activityRef.get().getActivity();

        // Audio without a source opens nothing.
        switch (StringUtils.defaultString(audioNode.getSource())) {
            case "local":
                activity.startActivity(LocalAudioActivity.createIntent(activity, audioNode));
                break;
            case "soundcloud":
                activity.startActivity(StreamAudioActivity.createIntent(activity, audioNode));
                break;
        }
    }
}
