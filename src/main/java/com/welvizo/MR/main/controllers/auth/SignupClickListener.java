/*
 * Opens SignupActivity for a result with request code 9210. AuthActivity.onActivityResult matches
 * that code and, on RESULT_OK, signs in with the returned login and password.
 */
package com.welvizo.MR.main.controllers.auth;

import android.content.Intent;
import android.view.View;

import com.welvizo.MR.main.controllers.signup.SignupActivity;

/**
 * Listener for SignUp button
 *
 */
final class SignupClickListener implements View.OnClickListener {

    final AuthFragment fragment;

    SignupClickListener(AuthFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        AuthActivity activity = ((AuthActivity) fragment.getActivity());
        activity.startActivityForResult(new Intent(activity, SignupActivity.class),
                9210);
    }
}
