/*
 * Handles a tap on an audio row's play button by driving the shared audio player held by the row's
 * fragment.
 */
package com.welvizo.MR.main.views;

import android.view.View;

import com.welvizo.MR.datamodel.nodes.AudioNode;
import com.welvizo.MR.main.controllers.Browser.AudioPlayer;

final class AudioPlayClickListener implements android.view.View.OnClickListener {
    final AudioPlayerView owner;

    AudioPlayClickListener(AudioPlayerView audioPlayerView) {
        owner = audioPlayerView;
    }

    @Override
    public final void onClick(View view) {
        // The fragment is held weakly; once it is gone the tap does nothing.
        if (owner.activityRef.get() != null) {
            AudioPlayer controller = owner.activityRef.get().getPlayer();
            // When attachIfCurrent reports true for this node and view, the tap toggles playback;
            // otherwise the player is asked to play this node with this view as its display.
            if (controller.attachIfCurrent((AudioNode) owner.entry.node, owner))
                controller.togglePlayback();
            else
                controller.play((AudioNode) owner.entry.node, owner);
        }
    }
}
