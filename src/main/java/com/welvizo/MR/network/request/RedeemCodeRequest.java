/*
 * Redeems a code with a token-authenticated POST and renames two request errors to redeem-specific
 * ones. It then runs a DocumentUpdater and returns the result, with a parsed JSON object as its
 * value on success.
 */
package com.welvizo.MR.network.request;

import com.welvizo.MR.network.request.base.AuthenticatedJsonObjectRequest;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.sync.DocumentUpdater;

//兑换码请求
public final class RedeemCodeRequest extends AuthenticatedJsonObjectRequest {
    public RedeemCodeRequest(String code) {
        super(null);
        
        // 404 becomes redeemMissingError and 422 becomes redeemUsedError.
        url = NetworkSession.apiHost + "/redemption_codes/" + code + "/redeem";
        httpMethod = "POST";
    }

    @Override
    public final TaskResult execute() {
        TaskResult result = super.execute();
        // Errors are compared by reference, so only the shared NetworkSession instance matches.
        if (result.error == NetworkSession.notFoundError) {
            result.error = NetworkSession.redeemMissingError;
        }
        if (result.error == NetworkSession.unprocessableError) {
            result.error = NetworkSession.redeemUsedError;
        }
        // Runs whether or not the redeem succeeded, after the error mapping.
        new DocumentUpdater().execute();
        
        return result;
    }
}
