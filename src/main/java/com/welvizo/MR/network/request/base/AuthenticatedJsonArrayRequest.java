/*
 * Performs an authenticated GET whose successful reply is parsed as a JSON array, failing early
 * with noConnectionError when the device is offline. The url starts null and must be set before
 * execute.
 */
package com.welvizo.MR.network.request.base;

import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;

//请求的json数组
public class AuthenticatedJsonArrayRequest extends JsonObjectRequest {
    private static final String TAG = AuthenticatedJsonArrayRequest.class.getSimpleName();

    public AuthenticatedJsonArrayRequest() {
        super(null, true, null, "GET", "application/json", null, false);//基类构造
    }
    
    //请求结果
    @Override
    public TaskResult execute() {
        TaskResult result = null;
        if (!NetworkSession.getInstance().isNetworkAvailable()) {
        	//判断网络是否可用
            return new TaskResult(NetworkSession.noConnectionError, null);
        }
        // The file's parent folders are created first so the download can be written.
        if (targetFile != null)
            FileUtils.createParentDirs(targetFile.getAbsolutePath());
        result = super.execute(); // now call base class to get the document

        boolean result_success = (result.error == null);

        // A file download returns the File unchanged; error replies keep the JSONObject made by
        // JsonObjectRequest.
        if (result_success && !(targetFile != null)) { // just return data, if we need to get file
            try {
                result.value = new JSONArray(new String((byte[]) result.value));
            } catch (JSONException e) {
            	//返回异常
                return new TaskResult(NetworkSession.jsonError, null);
            }
        }

        return result;
    }
}
