/*
 * Signs a user in with email and password, stores the returned auth token in the shared
 * NetworkSession and, if configured, joins a fixed open group. The credentials are saved in the
 * session and the token is cleared before the request is sent, so a failed attempt leaves the
 * session with no token. Errors from the base chain are remapped for not-found and unprocessable
 * replies.
 */
package com.welvizo.MR.network.request;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.network.request.base.AuthenticatedJsonObjectRequest;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;

import org.json.JSONException;
import org.json.JSONObject;

//用户登录函数
//返回token
public class SignInRequest extends AuthenticatedJsonObjectRequest {
    private static final String TAG = SignInRequest.class.getSimpleName();
    private String email;
    private String password;

    /**
     * super(null) gives requiresAuth true and no progress listener; the method is then changed to
     * POST.
     */
    public SignInRequest(String email, String password)  {
        super(null);
        url = NetworkSession.apiHost + "users/sign_in";
        httpMethod = "POST";
        this.email = email;
        this.password = password;
    }
    //获取返回值
    @Override
    public final TaskResult execute() {
        TaskResult result = null;

        // A null email or password fails at once with loginError and leaves the session untouched.
        if (email != null && password != null) {
            NetworkSession.getInstance().setToken("");    // mark user as not signed in未登录
            NetworkSession.getInstance().setLogin(email); //设置email
            NetworkSession.getInstance().setPassword(password);
            JSONObject signInParameters = new JSONObject();
            try {
                JSONObject credentials = new JSONObject();
                credentials.put("email", email);
                credentials.put("password", password);
                signInParameters.put("user", credentials);
            } catch (JSONException e) {
                return new TaskResult(NetworkSession.jsonError, null);
            }
            
            body = signInParameters.toString();

            // requiresAuth is true, so the header carries the token just cleared, and a 401 reply
            // also marks the session unauthenticated.
            result = super.execute();
            if (result.error == null) {
                try {
                    JSONObject jo = (JSONObject) result.value;
                    // A reply without a success key counts as success; auth_token must then be
                    // present or the result becomes jsonError.
                    if (!jo.has("success") || jo.getBoolean("success")) {
                        String token = jo.getString("auth_token");
                        NetworkSession.getInstance().setToken(token);

                        //sign in successful
                        if (BaseApplication.autoJoinAfterSignup) {
                            TaskResult joinResult = new JoinOpenGroupRequest(BaseApplication.singleGroupValue).execute();
                            if (joinResult.error == null || joinResult.error == NetworkSession.unprocessableError) { //success, or already joined
                                result = new TaskResult(null, token);
                            } else {
                                // The token stays stored in the session even when the join fails.
                                result = joinResult;
                            }
                        } else {
                            result = new TaskResult(null, token);
                        }
                    } else { //sign in failed
                        // The parsed reply is returned as the value together with loginError.
                        result = new TaskResult(NetworkSession.loginError, jo);

                    }
                } catch (JSONException e) {
                    result = new TaskResult(NetworkSession.jsonError, null);
                }
            } else {
                // JsonObjectRequest has already parsed the error body to JSON; only the error
                // changes here, 404 to redeemMissingError and 422 to redeemUsedError.
                if (result.error == NetworkSession.notFoundError) {
                    result.error = NetworkSession.redeemMissingError;
                }
                if (result.error == NetworkSession.unprocessableError) {
                    result.error = NetworkSession.redeemUsedError;
                }
            }
        } else {
            return new TaskResult(NetworkSession.loginError, null);
        }

        return result;
    }
}
