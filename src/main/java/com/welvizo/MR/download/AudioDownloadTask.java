/*
 * Downloads a list of audio files one after another into one folder, each through its own
 * AudioFileDownload, and stops at the first failure. An AudioProgressListener scales each file's
 * progress into a list-wide percentage and passes it to this task's listener. The sub-request that
 * is running is kept in currentTask.
 */
package com.welvizo.MR.download;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.request.base.BaseRequest;
import com.welvizo.MR.util.FileUtils;

public class AudioDownloadTask extends BaseRequest {
	
	private static final String TAG = AudioDownloadTask.class.getSimpleName();

	String documentId;
	JSONArray items;
	File outputDir;
	BaseRequest currentTask;
	
	public AudioDownloadTask(ProgressCallback progressListener, String documentId, JSONArray items, File outputDir) {
		this.progressListener = progressListener;	
		this.callback = null;
		this.items = items;
		this.documentId = documentId;
		this.outputDir = outputDir;
	}
	
	/**
	 * Returns the last file's result when every file succeeds and the first failing result
	 * otherwise. It returns null if cancelled between files or if the list is empty, since the
	 * loop then never runs. An entry such as "../x.mp3" resolves outside outputDir and ends the
	 * run with jsonError before that file is requested.
	 */
	@Override
	public final TaskResult execute() {

		if(!NetworkSession.getInstance().isNetworkAvailable()) 
                return new TaskResult(NetworkSession.noConnectionError);
		
		if(outputDir != null) {
			FileUtils.createParentDirs(outputDir.getAbsolutePath());
		}

		if(items == null || outputDir == null || documentId == null)
			return new TaskResult(new Error(), null);

		try {			
			TaskResult result = null;
			int count = items.length();
			for (int i = 0; i < count; i++) {
				if(isCancelled())
					return null;
				String fName = items.getString(i);
				if(progressListener != null) {
					// Reports the start of file i before it is fetched: file index 2 of 4 gives
					// 100*2/4 = 50.
					progressListener.onProgress(100 * i / count, fName);
				}
				if(currentTask != null) {
					currentTask.cancel();
				}				
				File outFile = new File(outputDir, fName);
				if(!isInsideDir(outputDir, outFile))
					return new TaskResult(NetworkSession.jsonError, null);
				currentTask = new AudioFileDownload(
						new AudioProgressListener(this, i, count, fName), 
						documentId, 
						items.getString(i), 
						outFile
						);
				result = currentTask.execute();
				if(result.error != null)
					return result;
			}
			return result;
		} catch (JSONException e) {
			return new TaskResult(NetworkSession.jsonError, null);
		}
		
	}

	/**
	 * Appending the separator stops a sibling folder such as "audio2" from matching "audio". A
	 * name that resolves to the folder itself also fails, and a path that cannot be resolved
	 * counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
