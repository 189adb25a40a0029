/*
 * Fetches the group list with an authenticated GET and turns the JSON array reply into a map of
 * GroupRecord objects keyed by group id. The base request chain checks the network, sends the
 * request and parses the body. This class then builds one record per array element and fills the
 * descriptive fields only in full format. Any missing key or wrong type in any element ends the
 * whole request with jsonError.
 */
package com.welvizo.MR.network.request;

import com.welvizo.MR.network.request.base.AuthenticatedJsonArrayRequest;
import com.welvizo.MR.datamodel.GroupRecord;
import com.welvizo.MR.datamodel.GroupRecordBuilder;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//分组查询函数
public class GroupsRequest extends AuthenticatedJsonArrayRequest {
    private static final String TAG = GroupsRequest.class.getSimpleName();
    
    /**
     * When true, records carry only ids and counters; when false they also get name, description
     * and membership flags.
     */
    boolean shortFormat = false;

    public GroupsRequest(boolean shortFormat) {
        this.shortFormat = shortFormat;
        url = NetworkSession.apiHost + "/groups/";
    }
    
    //返回获取的分组
    @Override
    public final TaskResult execute() {
        try {
            httpMethod = "GET";
            contentType = "application/json";
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("short", shortFormat);
            requiresAuth = true;
            // With targetFile null and no unpacking, the base class reads the reply into memory
            // and parses it as a JSON array, which the cast below relies on.
            unpackArchive = false;
            targetFile = null;
            TaskResult result = super.execute();// call base class to get the document
            if (result.error == null) {
                JSONArray ja = (JSONArray) result.value;
                Map<Integer, GroupRecord> res = new HashMap<Integer, GroupRecord>();
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject j = ja.getJSONObject(i);
                    // The id goes into both id and groupId.
                    GroupRecordBuilder g = GroupRecord.toBuilder(null).withId(j.getInt("id")).withVersionCounter(j.getInt("version_counter")).withSyncCounter(j.getInt("sync_counter")).withGroupId(j.getInt("id"));
                    if (!shortFormat) {
                        // Full format fixes parentId to -1, group to true and installed to false,
                        // and takes the other fields from the server.
                        g.withParentId(-1).withGroup(true).withInstalled(false).withJoined(j.getBoolean("joined")).withOpen(j.getBoolean("open")).withPublic(j.getBoolean("public")).withName(j.getString("name")).withDescription(j.getString("description"));
                    }
                    // A repeated id replaces the earlier record.
                    res.put(j.getInt("id"), g.record);
                }
                result = new TaskResult(null, res);
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return new TaskResult(NetworkSession.jsonError, null);
        }
    }
}
