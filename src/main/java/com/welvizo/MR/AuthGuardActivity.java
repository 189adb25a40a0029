/*
 * Base activity that sends the user to the sign-in screen whenever the shared NetworkSession is
 * not authenticated. On each resume it checks the session flag and starts listening for local
 * "unauthorized" broadcasts. NetworkSession sends that broadcast when authentication is switched
 * off, and the receiver then runs redirectIfUnauthorized again. On pause the listener is removed,
 * so only a resumed activity reacts.
 */
package com.welvizo.MR;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.welvizo.MR.main.controllers.auth.AuthActivity;
import com.welvizo.MR.network.NetworkSession;

public class AuthGuardActivity extends Activity {

    private String className = getClass().getSimpleName();

    /**
     * Listener for detection of unauthorized state.
     */
    private BroadcastReceiver unauthorizedReceiver = new UnauthorizedReceiver(this);

    /**
     * Checks if user is signed in.
     *
     * @return true if sign-in flow was started
     */
    boolean redirectIfUnauthorized() {
        // Reads the in-memory flag only, with no network call, so the check can run on every
        // resume and on every broadcast.
        NetworkSession session = NetworkSession.getInstance();
        boolean authenticated = session.authenticated;

        if (!authenticated) {
            openAuthScreen();
        }

        return !authenticated;
    }

    /**
     * Opens a sign-in flow.
     */
    public final void openAuthScreen() {
        startActivityForResult(new Intent(this, AuthActivity.class), 338);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityCounter.decrementOpen();
        LocalBroadcastManager.getInstance(BaseApplication.getAppContext()).unregisterReceiver(this.unauthorizedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityCounter.incrementOpen();
        // Uses the same receiver object that onPause unregisters, so each pause and resume cycle
        // adds and removes exactly one registration.
        LocalBroadcastManager.getInstance(BaseApplication.getAppContext()).registerReceiver(this.unauthorizedReceiver, new IntentFilter("unauthorized"));
        redirectIfUnauthorized();
    }
}
