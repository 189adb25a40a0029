/*
 * Handles the sign-up button. It checks that all five fields are filled and that both passwords
 * match, then starts a sign-up request in the background and shows progress. If the passwords
 * differ it shows an error dialog instead.
 */
package com.welvizo.MR.main.controllers.signup;

import android.app.AlertDialog;
import android.view.View;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.network.BackgroundTask;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.AuthResultHandler;
import com.welvizo.MR.network.request.SignUpRequest;

final class SignupButtonListener implements View.OnClickListener
{
    final SignupFragment fragment;

    SignupButtonListener(SignupFragment signupFragment)
    {
        fragment = signupFragment;
    }

    public final void onClick(View v)
    {
        // Each isFieldEmpty call shows its own toast, and && stops at the first true result, so
        // only the first empty field, in top-to-bottom order, is reported.
        if(!fragment.isFieldEmpty(fragment.nameEditText) &&
                !fragment.isFieldEmpty(fragment.lastNameEditText) &&
                !fragment.isFieldEmpty(fragment.emailEditText) &&
                !fragment.isFieldEmpty(fragment.passwordEditText) &&
                !fragment.isFieldEmpty(fragment.passwordConfirmEditText))
        {
            if(fragment.passwordEditText.getText().toString().equals(fragment.passwordConfirmEditText.getText().toString()))
            {
                // Any earlier request and its progress dialog are cancelled first, so a repeated
                // tap replaces the stored task instead of leaving it running unseen.
                fragment.cancelSignup();
                NetworkSession session = NetworkSession.getInstance();
                String name = fragment.nameEditText.getText().toString();
                String lastName = fragment.lastNameEditText.getText().toString();
                String email = fragment.emailEditText.getText().toString();
                String password = fragment.passwordEditText.getText().toString();
                // The fragment, which implements ResultCallback, is given to the handler as the
                // target for the outcome.
                BackgroundTask task = new BackgroundTask(new AuthResultHandler(session, fragment), new SignUpRequest(name, lastName, email, password));
                task.execute();
                // Stored on the fragment so cancelSignup can stop it and onResume can reshow
                // progress while it is non-null.
                fragment.signupTask = task;
                fragment.showProgress();
            }
            else
            {
                // On mismatch nothing is sent, and the dialog's OK button has no listener, so the
                // typed fields stay as they are for correction.
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.passwords_do_not_match_error);
                builder.setNegativeButton(R.string.ok, null);
                builder.create().show();
            }
        }
    }
}
