/*
 * When the login button is clicked, hides the soft keyboard and starts sign-in with the current
 * text of the fragment's login and password fields.
 */
package com.welvizo.MR.main.controllers.auth;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Listener for click on Login button
 *
 */

final class LoginClickListener implements View.OnClickListener {

    final AuthFragment fragment;

    LoginClickListener(AuthFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        InputMethodManager imm = (InputMethodManager) fragment.getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Both strings are non-null, so login also writes the same text back into the fields.
        fragment.login(fragment.loginEditText.getText()
                        .toString(),
                fragment.passwordEditText.getText().toString());
    }
}
