/*
 * Fetches one audio file from the storage base URL at <documentId>/original/audios/<filename> into
 * outputFile. When offline it fails at once with noConnectionError; otherwise it prepares the
 * target's folders and hands off to the inherited request.
 */
package com.welvizo.MR.download;

import java.io.File;

import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.request.base.JsonObjectRequest;
import com.welvizo.MR.util.FileUtils;

public final class AudioFileDownload extends JsonObjectRequest {
	
	public AudioFileDownload(ProgressCallback progressListener, String documentId, String filename, File outputFile) {
		super(progressListener, false, NetworkSession.awsBaseUrl + "/" + documentId + "/original/audios/" + filename, "GET", null, outputFile, false);
	}
	
	@Override
	public final TaskResult execute() {
		if(!NetworkSession.getInstance().isNetworkAvailable()) 
            return new TaskResult(NetworkSession.noConnectionError);
		if(targetFile != null) {			
			FileUtils.createParentDirs(targetFile.getAbsolutePath());
		}
		return super.execute();
	}
}
