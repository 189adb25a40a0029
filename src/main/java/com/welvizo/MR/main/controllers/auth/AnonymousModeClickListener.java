/*
 * Shows a cancelable warning dialog when the anonymous-mode button is tapped. Only its OK button
 * acts, handing off to AnonymousModeConfirmListener, which reaches the fragment's session through
 * this listener.
 */
package com.welvizo.MR.main.controllers.auth;

import android.app.AlertDialog;
import android.view.View;

import com.mrendering.unikron.android.R;

/**
 * Listener for click to anonymous mode
 *
 */

final class AnonymousModeClickListener implements View.OnClickListener {

    /**
     * Read by AnonymousModeConfirmListener to reach the session and the activity.
     */
    final AuthFragment fragment;

    AnonymousModeClickListener(AuthFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder builder1 =
                new AlertDialog.Builder(fragment.getActivity());
        builder1.setMessage(R.string.anonymous_mode_warning)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new
                        AnonymousModeConfirmListener(this))
                .setNegativeButton(R.string.cancel, null)
                .setTitle(R.string.warning);
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }
}
