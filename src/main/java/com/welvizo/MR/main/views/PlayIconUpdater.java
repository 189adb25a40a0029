/*
 * Posted by AudioPlayerView.setIsPlaying to swap the button icon on the UI thread, showing the
 * platform pause icon while playing and the play icon otherwise.
 */
package com.welvizo.MR.main.views;

final class PlayIconUpdater implements Runnable {
    final AudioPlayerView owner;
    final boolean playing;

    PlayIconUpdater(AudioPlayerView audioPlayerView, boolean flag) {
        owner = audioPlayerView;
        playing = flag;
    }

    @Override
    public final void run() {
        if (!playing)
            owner.playButton.setImageResource(android.R.drawable.ic_media_play);
        else
            owner.playButton.setImageResource(android.R.drawable.ic_media_pause);
    }
}
