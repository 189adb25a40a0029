/*
 * Drives sign-in, sign-up, anonymous mode, password reset, code redemption and logout through the
 * real screens against the stub server. Robolectric records started activities without starting
 * them, so each test reads the recorded intent, launches it with TestSupport.launch, and hands
 * results back with receiveResult. Replies come on background threads. Tests wait for them with
 * TestSupport.waitUntil, which idles the main looper between polls so that callbacks posted to the
 * main thread can run. Each test starts from cleared singletons and a fresh copy of the stub data.
 */
package com.welvizo.MR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.mrendering.unikron.stub.StubServer;
import com.welvizo.MR.main.controllers.Browser.MainActivity;
import com.welvizo.MR.main.controllers.auth.AuthActivity;
import com.welvizo.MR.main.controllers.groupselection.GroupSelectionActivity;
import com.welvizo.MR.main.controllers.groupselection.GroupSelectionFragment;
import com.welvizo.MR.main.controllers.redeem2.RedeemCodeActivity;
import com.welvizo.MR.main.controllers.signup.SignupActivity;
import com.welvizo.MR.network.NetworkSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * This field is reassigned when a test restarts the server, so tearDown stops whichever server
     * is running.
     */
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before the stub starts, so the session and stores are built anew
        // for this test's application.
        TestSupport.resetSingletons();
        stub = TestSupport.startStub();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the launched activities newest first and waits for the executors and main looper
        // to go idle. The stub is stopped even if that wait fails.
        TestSupport.endTest(stub);
    }

    /**
     * Sets the field's whole text at once, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signInReturnsToMainWhichOpensGroupSelection() throws Exception {
        ActivityController<MainActivity> main = TestSupport.launch(MainActivity.class, null);
        // Signed out, main asks for the sign-in screen; follow checks the class and launches it.
        final AuthActivity auth = TestSupport.follow(main.get(), AuthActivity.class).get();
        type(auth, R.id.loginEditText, TestSupport.EMAIL);
        type(auth, R.id.passwordEditText, TestSupport.PASSWORD);
        auth.findViewById(R.id.login_button).performClick();
        // Sign-in runs in the background; idling between polls lets the reply's main-thread work
        // finish the screen.
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        NetworkSession session = NetworkSession.getInstance();
        assertTrue(session.authenticated);
        assertFalse(session.anonymous);
        // A real sign-in leaves a non-empty token, unlike anonymous mode.
        assertFalse(session.token.isEmpty());
        // After sign-in the password is not kept in the default preferences under
        // "MRNetworkPassword".
        assertFalse(PreferenceManager.getDefaultSharedPreferences(auth).contains("MRNetworkPassword"));

        main.pause();
        // The result arrives between pause and resume, the order the platform uses when a screen
        // comes back to the front. Main answers by asking for group selection with request code
        // 23112.
        shadowOf(main.get()).receiveResult(new Intent(main.get(), AuthActivity.class), Activity.RESULT_OK, null);
        main.resume();
        ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(GroupSelectionActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(23112, next.requestCode);
    }

    @Test
    public void wrongPasswordMarksBothFields() throws Exception {
        ActivityController<AuthActivity> controller = TestSupport.launch(AuthActivity.class, null);
        final AuthActivity auth = controller.get();
        type(auth, R.id.loginEditText, TestSupport.EMAIL);
        final EditText password = (EditText) auth.findViewById(R.id.passwordEditText);
        password.setText("wrong");
        // The Done action on the password field starts sign-in just as the button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The screen marks an error by giving the field a ColorDrawable background, so its
                // appearance is the sign the reply came back.
                return password.getBackground() instanceof ColorDrawable;
            }
        });
        int error = auth.getResources().getColor(R.color.error_color);
        assertEquals(error, ((ColorDrawable) password.getBackground()).getColor());
        // Both fields get the error colour, a toast shows incorrect_login, and the screen stays
        // open with the session unauthenticated.
        assertEquals(error, ((ColorDrawable) auth.findViewById(R.id.loginEditText).getBackground()).getColor());
        assertEquals(auth.getString(R.string.incorrect_login), ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isFinishing());
        assertFalse(NetworkSession.getInstance().authenticated);

        // Leaving the screen cancels a sign-in; back and turned, it shows no progress for it.
        auth.findViewById(R.id.login_button).performClick();
        // recreate destroys this instance and builds a new one from its saved state, as turning
        // the device would. The latest alert dialog must then not be showing.
        controller.pause().resume().recreate();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void backDoesNothingUntilSignedIn() {
        AuthActivity auth = TestSupport.launch(AuthActivity.class, null).get();
        // Before any sign-in, back is ignored and the screen stays.
        auth.onBackPressed();
        assertFalse(auth.isFinishing());
    }

    @Test
    public void anonymousModeAfterConfirming() {
        AuthActivity auth = TestSupport.launch(AuthActivity.class, null).get();
        // The anonymous button first asks for confirmation with anonymous_mode_warning.
        auth.findViewById(R.id.anonym_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(auth.getString(R.string.anonymous_mode_warning), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posted before the session is checked.
        shadowOf(Looper.getMainLooper()).idle();
        NetworkSession session = NetworkSession.getInstance();
        assertTrue(session.authenticated);
        assertTrue(session.anonymous);
        // Anonymous mode counts as authenticated but carries an empty token, and the screen closes
        // with RESULT_OK.
        assertEquals("", session.token);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void signUpChecksItsFieldsAndSignsTheNewUserIn() throws Exception {
        ActivityController<AuthActivity> authController = TestSupport.launch(AuthActivity.class, null);
        AuthActivity auth = authController.get();
        auth.findViewById(R.id.signup_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(auth).getNextStartedActivityForResult();
        // The sign-up button starts SignupActivity for a result with request code 9210. The test
        // launches it by hand with that intent.
        assertEquals(9210, started.requestCode);
        final SignupActivity signup = TestSupport.launch(SignupActivity.class, started.intent).get();

        signup.findViewById(R.id.signup_button).performClick();
        // With every field empty, a click shows a toast ending in empty_field_warning.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(signup.getString(R.string.empty_field_warning)));

        type(signup, R.id.nameEditText, "Sam");
        type(signup, R.id.lastNameEditText, "New");
        type(signup, R.id.emailEditText, TestSupport.EMAIL);
        type(signup, R.id.passwordEditText, "secret-1");
        type(signup, R.id.passwordConfirmEditText, "secret-2");
        signup.findViewById(R.id.signup_button).performClick();
        // A mismatched confirmation is caught on the click itself, so its dialog is checked
        // without waiting.
        assertEquals(signup.getString(R.string.passwords_do_not_match_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        type(signup, R.id.passwordConfirmEditText, "secret-1");
        signup.findViewById(R.id.signup_button).performClick();
        // The stub's data already holds the account's address, so the reply says it is taken.
        // Passing null accepts any new dialog except the mismatch one, which is still the latest.
        final AlertDialog taken = waitForDialog(null);
        assertTrue(shadowOf(taken).getMessage().toString().contains("email has already been taken"));
        // Dismissed, and then passed as previous so the next wait cannot return it.
        taken.dismiss();

        type(signup, R.id.emailEditText, "sam@example.com");
        signup.findViewById(R.id.signup_button).performClick();
        AlertDialog done = waitForDialog(taken);
        // On success, the session's login becomes the new address before the user presses OK.
        assertTrue(shadowOf(done).getMessage().toString().startsWith(signup.getString(R.string.successfully_signed_up)));
        assertEquals("sam@example.com", NetworkSession.getInstance().login);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());

        // Signup's result intent is handed to the sign-in screen. That screen then signs the new
        // user in and finishes with RESULT_OK.
        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(signup).getResultIntent());
        final AuthActivity signedIn = auth;
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return signedIn.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("sam@example.com", NetworkSession.getInstance().login);
        assertTrue(NetworkSession.getInstance().authenticated);
    }

    /**
     * Waits for a showing alert dialog newer than previous that is a server reply. Progress
     * dialogs, dialogs with no message and the mismatch dialog are passed over. The mismatch
     * dialog matters because it stays the latest dialog until another replaces it. For example, at
     * the first call previous is null, so only that last rule keeps the wait from returning the
     * mismatch dialog at once.
     */
    private static AlertDialog waitForDialog(final AlertDialog previous) throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != previous && latest != null && latest.isShowing() && !(latest instanceof ProgressDialog)
                        && shadowOf(latest).getMessage() != null
                        && !shadowOf(latest).getMessage().toString().equals(
                        latest.getContext().getString(R.string.passwords_do_not_match_error));
            }
        });
        // The dialog has not changed since waitUntil's last check, because the main looper does
        // not run in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void resetPasswordOpensTheSiteInABrowser() {
        AuthActivity auth = TestSupport.launch(AuthActivity.class, null).get();
        auth.findViewById(R.id.reset_password_button).performClick();
        Intent browser = shadowOf(auth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The reset page opens in a browser through ACTION_VIEW rather than inside the app.
        assertEquals(Uri.parse(auth.getString(R.string.general_host) + "/users/password/new"), browser.getData());
    }

    /**
     * Signs in through the sign-in screen and then opens group selection directly, not through
     * main.
     */
    private static GroupSelectionActivity signedInGroupSelection() throws Exception {
        TestSupport.signIn(TestSupport.EMAIL, TestSupport.PASSWORD);
        return TestSupport.launch(GroupSelectionActivity.class, null).get();
    }

    /**
     * A null code leaves the field as the screen filled it, for example from a link. The wait ends
     * once the result view shows any text, success or error. The controller is returned so a
     * caller can recreate the screen.
     */
    private static ActivityController<RedeemCodeActivity> redeem(Intent intent, String code) throws Exception {
        ActivityController<RedeemCodeActivity> controller = TestSupport.launch(RedeemCodeActivity.class, intent);
        final RedeemCodeActivity redeemActivity = controller.get();
        if (code != null) {
            type(redeemActivity, R.id.codeEditText, code);
        }
        redeemActivity.findViewById(R.id.redeem_button).performClick();
        final TextView result = (TextView) redeemActivity.findViewById(R.id.redeem_result_textview);
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return result.getText().length() > 0;
            }
        });
        return controller;
    }

    @Test
    public void redeemACodeFromTheMenuAndOpenItsGroup() throws Exception {
        GroupSelectionActivity groups = signedInGroupSelection();
        TestSupport.select(groups, R.id.action_redeem);
        ShadowActivity.IntentForResult started = shadowOf(groups).getNextStartedActivityForResult();
        // The redeem menu item starts RedeemCodeActivity for a result with request code 781.
        assertEquals(781, started.requestCode);

        RedeemCodeActivity redeemActivity = redeem(started.intent, "WORKSHOP-1").get();
        String text = ((TextView) redeemActivity.findViewById(R.id.redeem_result_textview)).getText().toString();
        // A redeemed group shows group_redeemed, a newline, then the group's name.
        assertEquals(redeemActivity.getString(R.string.group_redeemed) + "\nWorkshop", text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(redeemActivity).getResultCode());
        // Pressing OK on the result dialog sets RESULT_OK and puts 4 in the result intent under
        // "redeemactivityGroupTag".
        assertEquals(4L, shadowOf(redeemActivity).getResultIntent().getLongExtra("redeemactivityGroupTag", 0));

        // Kept to hand to group selection after the two failing attempts below.
        Intent result = shadowOf(redeemActivity).getResultIntent();

        RedeemCodeActivity again = redeem(started.intent, "WORKSHOP-1").get();
        // A second use of the same code shows the message of redeemUsedError, and an unknown code
        // the message of redeemMissingError.
        assertEquals(NetworkSession.redeemUsedError.getMessage(),
                ((TextView) again.findViewById(R.id.redeem_result_textview)).getText().toString());
        again = redeem(started.intent, "NO-SUCH-CODE").get();
        assertEquals(NetworkSession.redeemMissingError.getMessage(),
                ((TextView) again.findViewById(R.id.redeem_result_textview)).getText().toString());

        // Offline, so that the refresh which the result also starts can't race the opening of
        // the group: a refresh rewrites the group's rows while the screen reads them.
        stub.stop();
        // Given the result, group selection opens the redeemed group, which shows as the action
        // bar title.
        shadowOf(groups).receiveResult(started.intent, Activity.RESULT_OK, result);
        final GroupSelectionActivity shown = groups;
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Workshop".equals(String.valueOf(shown.getActionBar().getTitle()));
            }
        });
        // Restarted with a fresh data copy so the field holds a running server for tearDown to
        // stop.
        stub = TestSupport.startStub();
    }

    @Test
    public void aRedeemLinkFillsTheCode() throws Exception {
        TestSupport.signIn(TestSupport.EMAIL, TestSupport.PASSWORD);
        // A view intent as an outside link would send it, with the code in the ref parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/redeem?ref=GUIDE-101"));
        ActivityController<MainActivity> mainController = TestSupport.launch(MainActivity.class, link);
        MainActivity main = mainController.get();
        ShadowActivity.IntentForResult toGroups = shadowOf(main).getNextStartedActivityForResult();
        // Signed in and opened with the link, main asks only for group selection, with request
        // code 81253. The next call returns null, so nothing else was started.
        assertEquals(81253, toGroups.requestCode);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Had the user come back from it without a choice, the default selection would open.
        mainController.pause();
        shadowOf(main).receiveResult(toGroups.intent, Activity.RESULT_CANCELED, null);
        mainController.resume();
        // After a cancelled choice, main starts the default selection with request code 23112.
        assertEquals(23112, shadowOf(main).getNextStartedActivityForResult().requestCode);
        GroupSelectionActivity groups = TestSupport.launch(GroupSelectionActivity.class, toGroups.intent).get();
        ShadowActivity.IntentForResult toRedeem = shadowOf(groups).getNextStartedActivityForResult();
        // Launched with main's intent, group selection goes straight on to redeem with request
        // code 781, so the link travels through that intent.
        assertEquals(781, toRedeem.requestCode);
        // With a null code, the field keeps what the link filled, and that code is submitted.
        ActivityController<RedeemCodeActivity> redeemed = redeem(toRedeem.intent, null);
        RedeemCodeActivity redeemActivity = redeemed.get();
        assertEquals("GUIDE-101", ((EditText) redeemActivity.findViewById(R.id.codeEditText)).getText().toString());
        // A redeemed document shows document_redeemed, a newline, then its title.
        assertEquals(redeemActivity.getString(R.string.document_redeemed) + "\nField guide",
                ((TextView) redeemActivity.findViewById(R.id.redeem_result_textview)).getText().toString());
        // Turned after the result, the screen shows the result again and no progress.
        redeemed.recreate();
        // No dialog shown so far, from either instance, may be a progress dialog still showing.
        // The latest alert dialog, the result, shows again.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theLogoutItemOpensTheSignInScreen() throws Exception {
        GroupSelectionActivity groups = signedInGroupSelection();
        assertEquals(groups.getString(R.string.action_logout),
                TestSupport.optionsMenu(groups).findItem(R.id.action_authenticate).getTitle());
        TestSupport.select(groups, R.id.action_authenticate);
        ShadowActivity.IntentForResult started = shadowOf(groups).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 338 is the same one main uses to send a signed-out user to sign-in.
        assertEquals(338, started.requestCode);
    }

    @Test
    public void aRejectedTokenSendsTheUserBackToSignIn() throws Exception {
        final GroupSelectionActivity groups = signedInGroupSelection();
        // Runs what the screen posted on start before the token is replaced.
        shadowOf(Looper.getMainLooper()).idle();
        // The stub never issued this token, so the reload's request is rejected.
        NetworkSession.getInstance().setToken("never-given-out");
        ((GroupSelectionFragment) groups.getFragmentManager().findFragmentByTag("GroupSelectionActivity-GSF")).reloadGroups();
        TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so polling does not consume it.
                Intent next = shadowOf(groups).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(AuthActivity.class.getName());
            }
        });
        // The rejection also clears the session's authenticated flag.
        assertFalse(NetworkSession.getInstance().authenticated);
    }
}
