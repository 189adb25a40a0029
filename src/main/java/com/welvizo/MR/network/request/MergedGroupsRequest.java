/*
 * Runs the joined-groups request and, when asked, the public-groups request, then merges the
 * public groups into the joined map. Both requests always use the short format. A failure of
 * either request is returned unchanged, and on any shared id the joined group is kept.
 */
package com.welvizo.MR.network.request;

import com.welvizo.MR.datamodel.GroupRecord;
import com.welvizo.MR.network.request.base.BaseRequest;
import com.welvizo.MR.network.TaskResult;

import java.util.Map;
import java.util.Set;

//合并查询：先查询已加入的分组，再按需合并公开分组
public class MergedGroupsRequest extends BaseRequest {
    private static final String TAG = MergedGroupsRequest.class.getSimpleName();
    private boolean shortFormat = false;
    private boolean mergePublic = false;

    /**
     * shortFormat is forced to true whatever the caller wants, and both the listener and the
     * callback start null.
     */
    public MergedGroupsRequest(boolean mergePublic) {
        shortFormat = true;
        this.mergePublic = mergePublic;
        progressListener = null;
        callback = null;
    }

    @Override
    public final TaskResult execute() {
        TaskResult result = (new GroupsRequest(shortFormat)).execute();
        if (result.error == null) {
            if (mergePublic) {
                //已加入的分组
                @SuppressWarnings("unchecked")
				Map<Integer, GroupRecord> groups = (Map<Integer, GroupRecord>) result.value;

                TaskResult publicResult = new PublicGroupsRequest(shortFormat).execute();
                // A failed public request is returned as it is, like a failed joined request.
                if (publicResult.error != null) {
                    return publicResult;
                }
                @SuppressWarnings("unchecked")
                Map<Integer, GroupRecord> publicGroups = (Map<Integer, GroupRecord>) publicResult.value;
                
                //只补充尚未包含的公开分组
                for (Map.Entry<Integer, GroupRecord> group: publicGroups.entrySet()) {
                    // The joined map is filled in place; for joined {1, 2} and public {2, 3} the
                    // result is {1, 2, 3}, with group 2 taken from the joined reply.
                    if (!groups.containsKey(group.getKey())) {
                        groups.put(group.getKey(), group.getValue());
                    }
                }
                result = new TaskResult(null, groups);
            }
        }
        return result;
    }
}
