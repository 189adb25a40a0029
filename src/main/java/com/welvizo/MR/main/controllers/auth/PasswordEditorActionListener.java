/*
 * Starts sign-in from the password field's keyboard action, as the login button does: it hides the
 * soft keyboard and passes both fields' text to the fragment's login.
 */
package com.welvizo.MR.main.controllers.auth;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Listener for pressing 'Enter' in password edittext
 *
 */
final class PasswordEditorActionListener implements TextView.OnEditorActionListener {

    final AuthFragment fragment;

    PasswordEditorActionListener(AuthFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int
            actionId, KeyEvent keyEvent) {
        // Fires on the Search or Done IME action, or on an Enter key-down event; any other action
        // is ignored.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId ==
                EditorInfo.IME_ACTION_DONE || (keyEvent.getAction() ==
                KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() ==
                KeyEvent.KEYCODE_ENTER)) {
            String TAG = fragment.TAG;
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().
                    getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            fragment.login(fragment.loginEditText.getText().toString(), fragment.passwordEditText.getText().toString());
        }
        // Returning false leaves the event unconsumed, so the editor's default handling still
        // runs.
        return false;
    }
}
