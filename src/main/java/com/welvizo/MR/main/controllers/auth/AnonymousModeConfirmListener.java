/*
 * Once the warning dialog is confirmed, switches the shared NetworkSession into anonymous mode
 * with an empty token. It then closes the hosting activity with RESULT_OK, so its caller treats
 * the user as signed in.
 */
package com.welvizo.MR.main.controllers.auth;

import android.app.Activity;
import android.content.DialogInterface;

import com.welvizo.MR.network.NetworkSession;

/**
 * Listener for confirmation of switching to anonymous mode
 *
 */

final class AnonymousModeConfirmListener implements DialogInterface.OnClickListener {
    final AnonymousModeClickListener parentListener;

    AnonymousModeConfirmListener(AnonymousModeClickListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        NetworkSession session = parentListener.fragment.session;
        session.setAuthenticated(true);
        session.setAnonymous(true);
        session.setToken("");
        // The fragment may already be detached when the dialog is confirmed; the session is still
        // changed, but nothing is finished.
        if (parentListener.fragment.getActivity() != null) {
            parentListener.fragment.getActivity().setResult(Activity.RESULT_OK);
            parentListener.fragment.getActivity().finish();
        }
    }
}
