/*
 * Sits between HttpRequest and the authenticated requests and turns the body bytes of an error
 * reply into a JSON object, leaving successful results for subclasses to parse.
 */
package com.welvizo.MR.network.request.base;

import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

//Object request
public class JsonObjectRequest extends HttpRequest {

    public JsonObjectRequest(ProgressCallback progressListener, boolean requiresAuth, String url, String method, String contentType, File targetFile, boolean unpackArchive) {
        // No result callback is passed; progress goes only to the given listener.
        super(progressListener, null, requiresAuth, url, method, contentType, targetFile, unpackArchive);
    }

    public JsonObjectRequest(String url, String auth) {
        super(url, auth);
    }

    //出错时把返回的内容解析为JSON
    @Override
    public TaskResult execute() {
        TaskResult result = super.execute();// now call base class to get the document
        boolean isSuccessful = (result.error == null);

        Object data = result.value;
        // On an error the value is the raw body bytes; if they are not JSON, the result becomes
        // jsonError and the HTTP error is replaced.
        if (!isSuccessful && (data != null)) {
            try {
                result.value = new JSONObject(new String((byte[]) data));
            } catch (JSONException e) {
                e.printStackTrace();
                result = new TaskResult(NetworkSession.jsonError, null);
            }
        }
        
        return result;
    }
}
