package com.welvizo.MR.main.controllers.auth;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.main.controllers.signup.SignupActivity;
import com.welvizo.MR.network.NetworkSession;

/**
 * Top-level authorization activity(screen)
 */
public class AuthActivity extends Activity {

    private static final String TAG = AuthActivity.class.getSimpleName();

    /**
     * Tag of the fragment that holds authorization logic. The fragment
     * saves its execution state in setRetainInstance mode to help with orientation
     * changes handling.
     */
    private static final String FRAGMENT_TAG = TAG + "-AF";

    /* fragment instance */
    private AuthFragment authFragment;

    /**
     * Receives result from signup screen, if signup is enabled.
     *
     * @param requestCode the code to distinguish between started activities
     * @param resultCode  the code to indicate success user signup
     * @param data        signed up login and password
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9210 is handled, the code SignupClickListener uses to start
        // SignupActivity; other codes are ignored.
        switch (requestCode) {
            case 9210:
                switch (resultCode) {
                    case RESULT_OK:
                        // After a successful signup, the returned credentials go straight to the
                        // retained fragment, which fills the fields and starts sign-in.
                        authFragment.login(data.getStringExtra(SignupActivity.LOGIN_EXTRA_KEY),
                                data.getStringExtra(SignupActivity.PASSWORD_EXTRA_KEY));
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * We are half-locked in the authorization activity.
     * Back button will work only if user is
     * already authenticated.
     */
    @Override
    public void onBackPressed() {
        // Back is swallowed until the session is authenticated, so the screen can only be left by
        // logging in or confirming anonymous mode.
        if (NetworkSession.getInstance().authenticated) {
            super.onBackPressed();
        }
    }

    /**
     * On activity start. Creating auth fragment if needed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        FragmentManager fm = getFragmentManager();
        // After recreation the retained fragment is found by tag and reused, so a running login
        // task survives; only the first creation adds it.
        authFragment = (AuthFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (authFragment == null) {
            authFragment = new AuthFragment();
            fm.beginTransaction().add(R.id.container, authFragment, FRAGMENT_TAG)
                    .commit();
        }

    }
}
