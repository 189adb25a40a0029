package com.welvizo.MR.network.request.base;

import com.welvizo.MR.network.callback.ProgressCallback;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

//Object request
public class JsonObjectRequest extends HttpRequest {

    public JsonObjectRequest(ProgressCallback p, boolean a, String u, String m, String ct, File f, boolean unpackArchive) {
        super(p, null, a, u, m, ct, f, unpackArchive);
    }

    public JsonObjectRequest(String u, String a) {
        super(u, a);
    }

    //出错时把返回的内容解析为JSON
    @Override
    public TaskResult execute() {
        // On error, the body bytes are parsed as a JSONObject and decoded with the platform
        // default charset.
        TaskResult result = super.execute();// now call base class to get the document
        boolean isSuccessful = (result.error == null);

        Object data = result.value;
        // Value is null for cancellation and I/O errors, so those keep their original error.
        if (!isSuccessful && (data != null)) {
            try {
                String temp = new String(((byte[])data));
                result.value = new JSONObject(temp);
            } catch (JSONException e) {
                e.printStackTrace();
                // A non-JSON error body replaces the original error with jsonError.
                result = new TaskResult(NetworkSession.jsonError, null);
            }
        }
        
        return result;
    }
}
