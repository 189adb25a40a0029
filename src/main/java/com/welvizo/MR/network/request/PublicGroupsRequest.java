package com.welvizo.MR.network.request;

import com.welvizo.MR.network.NetworkSession;

//公开分组查询
public class PublicGroupsRequest extends GroupsRequest {
    private static final String TAG4 = PublicGroupsRequest.class.getSimpleName();
    
    public PublicGroupsRequest(boolean s) {
        super(s);
        // Parsing and request settings come from GroupsRequest. Only the URL differs.
        url = NetworkSession.apiHost + "/public_groups/";
    }
}
