/*
 * Fetches the document's images.zip from <storage base>/<documentId>/published/ into outputDir. Of
 * the download requests here, it is the only one whose target is a folder and whose last
 * constructor flag is true.
 */
package com.welvizo.MR.download;

import java.io.File;

import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.request.base.JsonObjectRequest;
import com.welvizo.MR.util.FileUtils;

public final class ImagesArchiveDownload extends JsonObjectRequest {
	
	public ImagesArchiveDownload(ProgressCallback progressListener, String documentId, File outputDir) {
		super(progressListener, false,  NetworkSession.awsBaseUrl + "/" + documentId + "/published/images.zip", "GET", null, outputDir, true);
	}

	/**
	 * A null target ends the call with unzipError before the network is even checked. Otherwise an
	 * offline device gets noConnectionError, and when online the target's folders are prepared
	 * before the inherited request runs.
	 */
	@Override
	public final TaskResult execute() {
		TaskResult result = null;
		if(targetFile == null)
			result = new TaskResult(NetworkSession.unzipError);
		
		else {
			if(!NetworkSession.getInstance().isNetworkAvailable()) 
                result = new TaskResult(NetworkSession.noConnectionError);
			else {
				if(targetFile != null) {			
					FileUtils.createParentDirs(targetFile.getAbsolutePath());
				}
				result = super.execute();
			}
		}
		return result;
	}
}
