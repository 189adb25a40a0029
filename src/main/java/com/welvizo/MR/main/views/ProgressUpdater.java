package com.welvizo.MR.main.views;

/**
 * Redraws the time text and the seek bar from the current position.
 */
final class ProgressUpdater implements Runnable {
    final AudioPlayerView owner;

    ProgressUpdater(AudioPlayerView audioplayerview) {
        owner = audioplayerview;
    }

    @Override
    public final void run() {
        // Both values are needed. Until the duration is known the text stays empty.
        if (owner.duration != null && owner.position != null) {
            owner.timeView.setText((new StringBuilder()).append(AudioPlayerView.formatTime(owner.position.intValue()))
                            .append(" / ").append(AudioPlayerView.formatTime(owner.duration.intValue())).toString());
            owner.seekBar.setProgress(owner.position.intValue());
        } else {
            owner.timeView.setText("");
        }
    }
}
