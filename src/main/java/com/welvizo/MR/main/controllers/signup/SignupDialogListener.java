/*
 * Handles OK on the success dialog. It returns the entered email and password to the caller under
 * SignupActivity's extra keys with RESULT_OK, then closes the activity.
 */
package com.welvizo.MR.main.controllers.signup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class SignupDialogListener implements DialogInterface.OnClickListener
{
    final SignupFragment fragment;

    SignupDialogListener(SignupFragment signupFragment)
    {
        fragment = signupFragment;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // Values are read from the fields at click time, the same text onResult already stored in
        // NetworkSession.
        Intent intent = new Intent();
        intent.putExtra(SignupActivity.LOGIN_EXTRA_KEY, fragment.emailEditText.getText().toString());
        intent.putExtra(SignupActivity.PASSWORD_EXTRA_KEY, fragment.passwordEditText.getText().toString());

        fragment.getActivity().setResult(Activity.RESULT_OK, intent);
        fragment.getActivity().finish();
    }
}
