/*
 * Hosts the sign-up screen: it inflates the container layout, attaches one SignupFragment under a
 * fixed tag, and finishes when the home button is pressed. The result starts as cancelled.
 * SignupDialogListener later passes the email and password back under the two extra keys with
 * RESULT_OK.
 */
package com.welvizo.MR.main.controllers.signup;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.mrendering.unikron.android.R;

public class SignupActivity extends Activity
{
    private static final String TAG = SignupActivity.class.getSimpleName();

    public static final String LOGIN_EXTRA_KEY = TAG + "-login";
    public static final String PASSWORD_EXTRA_KEY = TAG + "-password";

    private static final String FRAGMENT_TAG = TAG + "-SF";
    private SignupFragment signupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // With this default, leaving by back or home before a finished sign-up reports
        // RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        FragmentManager fm = getFragmentManager();
        // The fragment retains its instance, so after a configuration change it is found here by
        // tag instead of a second copy being added.
        signupFragment = (SignupFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if(signupFragment == null)
        {
            signupFragment = new SignupFragment();
            fm.beginTransaction().add(R.id.container, signupFragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
