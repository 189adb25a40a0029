/*
 * Performs a request whose successful in-memory reply is parsed as a JSON object, after checking
 * that the network is available. It is the JSON-object counterpart of the array request and
 * follows the same flow through JsonObjectRequest and HttpRequest.
 */
package com.welvizo.MR.network.request.base;

import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

//返回一个json结构的对象
public class AuthenticatedJsonObjectRequest extends JsonObjectRequest {
    private static final String TAG = AuthenticatedJsonObjectRequest.class.getSimpleName();

    /**
     * Authenticated JSON GET with a null URL that the subclass fills in.
     */
    public AuthenticatedJsonObjectRequest(ProgressCallback progressListener) {
        super(progressListener, true, null, "GET", "application/json", null, false);
    }

    /**
     * Uses the given Authorization value instead of the session token; requiresAuth stays false.
     */
    public AuthenticatedJsonObjectRequest(String url, String auth) {
        super(url, auth);
    }

    /**
     * Authenticated request with no content type; the byte argument is ignored.
     */
    public AuthenticatedJsonObjectRequest(String url, String method, byte unused) {//特殊请求
        super(null, true, url, method, null, null, false);
    }

    //进行获取返回的对象
    @Override
    public TaskResult execute() {
        TaskResult result = null;
        if (!NetworkSession.getInstance().isNetworkAvailable()) {    // check if device is actually connected to internet
            return new TaskResult(NetworkSession.noConnectionError, null);
        }
        // Parent folders are made before the download writes the file.
        if (targetFile != null)
            FileUtils.createParentDirs(targetFile.getAbsolutePath());
        result = super.execute();// now call base class to get the document

        boolean result_success = (result.error == null);

        if (result_success && !(targetFile != null)) { // just return data, if we need to get file
            try {
                result.value = new JSONObject(new String((byte[]) result.value));
            } catch (JSONException e) {
                return new TaskResult(NetworkSession.jsonError, null);
            }
        }

        return result;
    }
}
