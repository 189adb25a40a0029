/*
 * Fetches the document's PDF from <storage base>/<documentId>/published/pdf.pdf into outputFile,
 * returning noConnectionError without any file work when the network is down.
 */
package com.welvizo.MR.download;

import java.io.File;

import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.request.base.JsonObjectRequest;
import com.welvizo.MR.util.FileUtils;

public final class PdfDownload extends JsonObjectRequest {

	public PdfDownload(ProgressCallback progressListener, String documentId, File outputFile) {
		super(progressListener, false, NetworkSession.awsBaseUrl + "/" + documentId + "/published/pdf.pdf", "GET", null, outputFile, false);
	}
	
	/**
	 * The target's folders are created only after the network check passes, so that the inherited
	 * request has a place to write.
	 */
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
