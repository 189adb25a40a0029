/*
 * Registers a new account. execute resets the session to signed out, then posts the first name,
 * last name, email and password as a JSON "user" object without an auth header. A not-found or
 * unprocessable error is renamed to the redeem errors, and on success the credentials are stored
 * in the session.
 */
package com.welvizo.MR.network.request;

import com.welvizo.MR.network.request.base.AuthenticatedJsonObjectRequest;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.TaskResult;

import org.json.JSONException;
import org.json.JSONObject;

//用户注册请求
public class SignUpRequest extends AuthenticatedJsonObjectRequest {
    private static final String TAG = SignUpRequest.class.getSimpleName();
    private String email;
    private String password;
    private String firstName;
    private String lastName;

    public SignUpRequest(String firstName, String lastName, String email, String password)  {
        super(null);
        url = NetworkSession.apiHost + "/users/";
        httpMethod = "POST";
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        // No token header is sent, since the user has no token yet.
        requiresAuth = false;
    }

    @Override
    public final TaskResult execute() {
        // Stays null only on branches that return early.
        TaskResult result = null;

        // Any null field returns loginError before the session is touched.
        if (email != null && password != null && firstName != null && lastName != null) {
            // defaults for sign up
            NetworkSession.getInstance().setToken("");                   // mark user as not signed in
            // Clearing these with the token leaves the session neither anonymous nor
            // authenticated, even if the request later fails.
            NetworkSession.getInstance().setAnonymous(false);
            NetworkSession.getInstance().setAuthenticated(false);

            JSONObject signUpParameters = new JSONObject();
            try {
                JSONObject credentials = new JSONObject();
                credentials.put("first_name", firstName);
                credentials.put("last_name", lastName);
                credentials.put("email", email);
                credentials.put("password", password);
                signUpParameters.put("user", credentials);
            } catch (JSONException e) {
                // Unlike the null-field case, the session has already been reset when this
                // returns.
                return new TaskResult(NetworkSession.jsonError);
            }

            // The four fields are nested under "user". HttpRequest writes the body as UTF-8 with
            // the application/json content type.
            body = signUpParameters.toString();
            // On success the value is the reply as a JSONObject. On an error with a JSON body, it
            // is that body parsed.
            result = super.execute();
            if (result.error != null) {
                if (result.error == NetworkSession.notFoundError) {
                    result.error = NetworkSession.redeemMissingError;
                }
                if (result.error == NetworkSession.unprocessableError) {
                    result.error = NetworkSession.redeemUsedError;
                }
            } else {
                // Login and password are stored only after the server accepts the sign-up.
                NetworkSession.getInstance().setLogin(email);
                NetworkSession.getInstance().setPassword(password);
            }
        } else {
            return new TaskResult(NetworkSession.loginError);
        }

        return result;
    }
}
