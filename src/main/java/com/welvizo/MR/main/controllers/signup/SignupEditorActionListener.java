/*
 * Runs the same validation and sign-up start as the button listener, triggered from the keyboard
 * action on the password-confirm field. It always returns false, so the editor's default handling
 * of the action still runs after the request starts.
 */
package com.welvizo.MR.main.controllers.signup;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.network.BackgroundTask;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.AuthResultHandler;
import com.welvizo.MR.network.request.SignUpRequest;

final class SignupEditorActionListener implements TextView.OnEditorActionListener
{
    final SignupFragment fragment;

    SignupEditorActionListener(SignupFragment signupFragment)
    {
        fragment = signupFragment;
    }

    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Accepts the IME search or done action, or a hardware Enter key-down. && binds tighter
        // than ||, so the key checks apply only when the action id is neither. event can be null,
        // hence the check. Enter key-up and all other actions do nothing.
        if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        {
            // Checks run in field order and stop at the first empty field, which alone gets a
            // toast.
            if(!fragment.isFieldEmpty(fragment.nameEditText) &&
                    !fragment.isFieldEmpty(fragment.lastNameEditText) &&
                    !fragment.isFieldEmpty(fragment.emailEditText) &&
                    !fragment.isFieldEmpty(fragment.passwordEditText) &&
                    !fragment.isFieldEmpty(fragment.passwordConfirmEditText))
            {
                if(fragment.passwordEditText.getText().toString().equals(fragment.passwordConfirmEditText.getText().toString()))
                {
                    // Drops any task already running before the new one starts. The new task is
                    // saved on the fragment so onResume and cancelSignup can find it.
                    fragment.cancelSignup();
                    NetworkSession session = NetworkSession.getInstance();
                    String name = fragment.nameEditText.getText().toString();
                    String lastName = fragment.lastNameEditText.getText().toString();
                    String email = fragment.emailEditText.getText().toString();
                    String password = fragment.passwordEditText.getText().toString();
                    BackgroundTask task = new BackgroundTask(new AuthResultHandler(session, fragment), new SignUpRequest(name, lastName, email, password));
                    task.execute();
                    fragment.signupTask = task;
                    fragment.showProgress();
                }
                else
                {
                    // On mismatch no request is sent; the user only sees an error with a plain OK
                    // button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.passwords_do_not_match_error);
                    builder.setNegativeButton(R.string.ok, null);
                    builder.create().show();
                }
            }
        }
        // Returning false leaves the action unconsumed.
        return false;
    }
}
