/*
 * Joins the signed-in user to an open group by id. The request carries the session token, and
 * execute returns the reply parsed as a JSON object, or an error from the base classes.
 */
package com.welvizo.MR.network.request;

import com.welvizo.MR.network.request.base.AuthenticatedJsonObjectRequest;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;

//加入公开分组
public class JoinOpenGroupRequest extends AuthenticatedJsonObjectRequest {
    private static final String TAG = JoinOpenGroupRequest.class.getSimpleName();

    public JoinOpenGroupRequest(int id) {
        super(null);
        // POST with no body. SignInRequest treats a 422 reply as already joined.
        url = NetworkSession.apiHost + "groups/" + id + "/join_open_group";
        httpMethod = "POST";
    }

    @Override
    public final TaskResult execute() {
        return super.execute();
    }
}
