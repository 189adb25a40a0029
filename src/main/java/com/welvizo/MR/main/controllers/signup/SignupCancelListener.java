/*
 * Runs cancelSignup when the progress dialog is cancelled, which dismisses that dialog and cancels
 * the running sign-up task.
 */
package com.welvizo.MR.main.controllers.signup;

import android.content.DialogInterface;

final class SignupCancelListener implements DialogInterface.OnCancelListener
{
    final SignupFragment fragment;

    SignupCancelListener(SignupFragment signupFragment)
    {
        fragment = signupFragment;
    }

    public final void onCancel(DialogInterface dialog)
    {
        fragment.cancelSignup();
    }
}
