/*
 * Plays the audio of one node at a time for the browser list through a single MediaPlayer, and
 * keeps at most one row view in step with it. play loads and prepares a node's file, onPrepared
 * starts it, and togglePlayback pauses or resumes it. Each start launches a ProgressUpdater thread
 * that pushes the position to the view. currentUid names the node that owns playback, and viewRef
 * holds its row weakly, so a recycled row can be re-bound through attachIfCurrent.
 */
package com.welvizo.MR.main.controllers.Browser;

import android.media.MediaPlayer;

import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.datamodel.nodes.AudioNode;
import com.welvizo.MR.main.views.AudioPlayerView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AudioPlayer implements MediaPlayer.OnPreparedListener {

	private static final String TAG = AudioPlayer.class.getSimpleName();
	protected MediaPlayer mediaPlayer;
	protected String currentUid;
	/**
	 * Holds the updater thread only while playing; every start or pause interrupts and drops it
	 * first, so at most one updater runs.
	 */
	protected Thread progressThread;
	protected WeakReference<AudioPlayerView> viewRef;

	public AudioPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
	}

	private void pausePlayback() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		if (progressThread != null) {
			progressThread.interrupt();
			progressThread = null;
		}
		if (viewRef != null && viewRef.get() != null) {
			viewRef.get().setIsPlaying(false);
		}
	}

	private void startPlayback() {
		if (progressThread != null) {
			progressThread.interrupt();
			progressThread = null;
		}
		// When an earlier run reached the end, the position equals the duration, so the player
		// rewinds and a toggle replays from the start.
		if (mediaPlayer.getCurrentPosition() >= mediaPlayer.getDuration()) {
			mediaPlayer.seekTo(0);
		}
		mediaPlayer.start();
		if (viewRef != null && viewRef.get() != null) {
			viewRef.get().setIsPlaying(true);
		}

		progressThread = new Thread(new ProgressUpdater(this));
		progressThread.start();
	}

	public final void togglePlayback() {
		if (mediaPlayer.isPlaying()) {
			pausePlayback();
		} else {
			startPlayback();
		}
	}

	public final void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}


	/**
	 * Called when a list row is bound. If the row's node owns playback, the row becomes the
	 * tracked view and takes on the player's state. The method returns false for any other row,
	 * and for every row after stopAndRelease has cleared currentUid.
	 */
	public final boolean attachIfCurrent(AudioNode audioNode, AudioPlayerView audioPlayerView) {
		boolean curVisible = false;
		if (audioNode.getUid().equals(currentUid)) {
			viewRef = new WeakReference<>(audioPlayerView);
			audioPlayerView.setIsPlaying(mediaPlayer.isPlaying());
			audioPlayerView.setPosition(mediaPlayer.getCurrentPosition());
			audioPlayerView.setDuration(mediaPlayer.getDuration());
			curVisible = true;
		}
		return curVisible;
	}

	public final void stopAndRelease() {
		pausePlayback();
		if (viewRef != null && viewRef.get() != null) {
			viewRef.get().reset();
		}
		// With both fields cleared, no row matches in attachIfCurrent until play runs again.
		currentUid = null;
		viewRef = null;
	}

	public final void play(AudioNode audioNode, AudioPlayerView audioPlayerView) {
		// The previously tracked row is reset first so that it stops showing the old node's state.
		if (viewRef != null && viewRef.get() != null) {
			viewRef.get().reset();
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		// reset returns the player to the idle state, which setDataSource needs before it takes a
		// new file.
		mediaPlayer.reset();
		currentUid = audioNode.getUid();
		viewRef = new WeakReference<>(audioPlayerView);

		try {
			// The path is the content directory joined by a slash to the node's relative uri.
			mediaPlayer.setDataSource(DocumentStore.getContentDir().getAbsolutePath() + "/" + audioNode.getUri());
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// Nothing plays, so no row is current.
			currentUid = null;
		}


	}


	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Syncs the tracked view with the freshly prepared player before startPlayback flips it to
		// playing.
		mediaPlayer.seekTo(0);
		if (viewRef != null && viewRef.get() != null) {
			viewRef.get().setIsPlaying(this.mediaPlayer.isPlaying());
			viewRef.get().setPosition(this.mediaPlayer.getCurrentPosition());
			viewRef.get().setDuration(this.mediaPlayer.getDuration());
		}
		startPlayback();
	}
}
