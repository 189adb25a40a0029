/*
 * Folds one video file's progress into that file's share of the whole list and forwards it, with
 * this file's name, to the owning VideoDownloadTask's listener.
 */
package com.welvizo.MR.download;

import com.welvizo.MR.network.callback.ProgressCallback;

/*package*/ final class VideoProgressListener implements ProgressCallback {
	
	final VideoDownloadTask owner;	
	final int index, total;
	final String fileName;

	VideoProgressListener(VideoDownloadTask owner, int index, int total, String fileName) {
		this.owner = owner;
		this.index = index;
		this.total = total;
		this.fileName = fileName;	
	}
	
	/**
	 * Example: file index 2 of 5 at 40% gives (200 + 40) / 5 = 48. The incoming arg is ignored in
	 * favour of fileName.
	 */
	@Override
	public final void onProgress(int value, String arg) {
		if(owner.progressListener != null) {
			// calculate total percents
			owner.progressListener.onProgress((index * 100 + value) / total, fileName);
		}			
	}
}
