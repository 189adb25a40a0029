/*
 * Fetches one video file from the storage base URL at <documentId>/original/videos/<filename> into
 * outputFile. When offline it returns noConnectionError; otherwise it prepares the target's
 * folders and then runs the inherited request.
 */
package com.welvizo.MR.download;

import java.io.File;

import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.request.base.JsonObjectRequest;
import com.welvizo.MR.util.FileUtils;

public final class VideoFileDownload extends JsonObjectRequest {
	

	public VideoFileDownload(ProgressCallback progressListener, String documentId, String filename, File outputFile) {
		super(progressListener, false, NetworkSession.awsBaseUrl + "/" + documentId + "/original/videos/" + filename, "GET", null, outputFile, false);
	}
	
	@Override
	public final TaskResult execute() {
		TaskResult result = null;
		if(!NetworkSession.getInstance().isNetworkAvailable()) 
            result = new TaskResult(NetworkSession.noConnectionError);
		else {
			if(targetFile != null) {			
				FileUtils.createParentDirs(targetFile.getAbsolutePath());
			}
			result = super.execute();
		}
		return result;
	}
}
