/*
 * Opens the password-reset page, generalHost followed by /users/password/new, in whichever app
 * handles ACTION_VIEW. No result comes back to the fragment.
 */
package com.welvizo.MR.main.controllers.auth;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welvizo.MR.network.NetworkSession;

/**
 * Listener for click to reset password
 *
 */
final class ResetPasswordClickListener implements View.OnClickListener {

    final AuthFragment fragment;

    ResetPasswordClickListener(AuthFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Uri uri = Uri.parse(NetworkSession.generalHost + "/users/password/new");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        fragment.startActivity(intent);
    }
}
