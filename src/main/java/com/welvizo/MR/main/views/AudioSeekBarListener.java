/*
 * Lets the user scrub the audio seek bar. While dragging, progress changes update the shown time;
 * on release, the player seeks to the chosen position.
 */
package com.welvizo.MR.main.views;

import android.widget.SeekBar;


final class AudioSeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    final AudioPlayerView owner;

    AudioSeekBarListener(AudioPlayerView audioPlayerView) {
        owner = audioPlayerView;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // Only user-made changes count; setProgress from ProgressUpdater also fires this callback,
        // but with the flag false.
        if (flag) {
            owner.position = Integer.valueOf(i);
            owner.refreshTime();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
        owner.seeking = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
        owner.seeking = false;
        // The seek goes through the fragment's player and is skipped if the fragment is gone or no
        // position has been set.
        if (owner.activityRef.get() != null && owner.position != null)
            owner.activityRef.get().getPlayer().seekTo(owner.position.intValue());
    }
}
