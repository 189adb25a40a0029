/*
 * Posted by AudioPlayerView.setDuration to set the seek bar's maximum on the UI thread; a null
 * duration gives a maximum of zero.
 */
package com.welvizo.MR.main.views;

final class DurationUpdater implements Runnable {
    final Integer duration;
    final AudioPlayerView owner;

    DurationUpdater(AudioPlayerView audioPlayerView, Integer integer) {
        owner = audioPlayerView;
        duration = integer;
    }

    @Override
    public final void run() {
        owner.seekBar.setMax(duration == null ? 0 : duration.intValue());
    }
}
