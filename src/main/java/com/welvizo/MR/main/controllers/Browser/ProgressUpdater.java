/*
 * Polls the audio player's MediaPlayer about once a second while it plays, pushing the position to
 * the row view it currently tracks and skipping the update when that view has been collected. An
 * interrupt during the sleep ends the loop, which is how AudioPlayer stops it.
 */
package com.welvizo.MR.main.controllers.Browser;

import com.welvizo.MR.main.views.AudioPlayerView;

final class ProgressUpdater implements Runnable {

    final AudioPlayer player;

    ProgressUpdater(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public final void run(){
        try {
            while (player.mediaPlayer.isPlaying()) {
                AudioPlayerView view = player.viewRef.get();
                if (view != null) {
                    view.setPosition(player.mediaPlayer.getCurrentPosition());
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException ie) {
            // just quit
        }

    }
}
