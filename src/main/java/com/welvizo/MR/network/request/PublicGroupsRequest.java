/*
 * Fetches public groups with the same parsing as GroupsRequest, replacing the URL after the parent
 * constructor sets it.
 */
package com.welvizo.MR.network.request;

import com.welvizo.MR.network.NetworkSession;

//公开分组查询
public class PublicGroupsRequest extends GroupsRequest {
    private static final String TAG = PublicGroupsRequest.class.getSimpleName();
    
    public PublicGroupsRequest(boolean shortFormat) {
        super(shortFormat);
        url = NetworkSession.apiHost + "/public_groups/";
    }
}
