/*
 * Posted by AudioPlayerView to redraw the elapsed/total text and the seek bar progress. It reads
 * the duration and position fields when it runs, not when it was posted.
 */
package com.welvizo.MR.main.views;

final class ProgressUpdater implements Runnable {
    final AudioPlayerView owner;

    ProgressUpdater(AudioPlayerView audioPlayerView) {
        owner = audioPlayerView;
    }

    @Override
    public final void run() {
        // Until both values are known, the time text is blank and the seek bar keeps its last
        // progress.
        if (owner.duration != null && owner.position != null) {
            owner.timeView.setText(AudioPlayerView.formatTime(owner.position.intValue())
                    + " / " + AudioPlayerView.formatTime(owner.duration.intValue()));
            owner.seekBar.setProgress(owner.position.intValue());
        } else {
            owner.timeView.setText("");
        }
    }
}
