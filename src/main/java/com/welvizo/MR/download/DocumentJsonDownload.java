/*
 * Requests a document's JSON description from the API host at /documents/<docId> through the
 * authenticated request base. execute only delegates, and PublishedDocumentDownload casts the
 * result's value to a JSONObject.
 */
package com.welvizo.MR.download;

import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.request.base.AuthenticatedJsonObjectRequest;

public class DocumentJsonDownload extends AuthenticatedJsonObjectRequest {
	
	private static final String TAG = DocumentJsonDownload.class.getSimpleName();
	
    public DocumentJsonDownload(ProgressCallback progressListener, String docId) {

    	super(progressListener);

        url = NetworkSession.apiHost + "/documents/" + docId;
        
    }
    
    @Override
    public final TaskResult execute() {
    	return super.execute();
    }

}
