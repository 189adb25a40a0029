/*
 * Runs the sign-in screen: it fills the login and password fields, wires the buttons and the
 * password field to listener classes that call back into login, and shows the outcome. login
 * starts a BackgroundTask whose AuthResultHandler reports to onResult. onResult hides the progress
 * dialog, clears the task, and either finishes the activity with RESULT_OK or marks both fields in
 * the error colour. The instance is retained across configuration changes, so loginTask,
 * savedLogin and savedPassword survive rotation while the views are rebuilt in onCreateView.
 */
package com.welvizo.MR.main.controllers.auth;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.network.AuthResultHandler;
import com.welvizo.MR.network.BackgroundTask;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.callback.ResultCallback;
import com.welvizo.MR.network.request.SignInRequest;

/**
 * Authorises user.
 *
 */
public class AuthFragment extends Fragment implements ResultCallback {

    /* for logging */
    static final String TAG = AuthFragment.class.getSimpleName();

    /* UI elements */
    private ProgressDialog progressDialog;
    /**
     * Package-visible so the click and editor listeners can read the typed credentials.
     */
    EditText loginEditText;
    EditText passwordEditText;

    /* saved data */
    private String savedLogin;
    /**
     * Filled from the session in onCreateView and from the fields in onPause, so a view rebuilt
     * after rotation shows what was typed.
     */
    private String savedPassword;


    /* login task */
    private BackgroundTask loginTask;

    /* sessionInstance */
    NetworkSession session;

    /**
     * Shows progress dialog
     */
    private void showProgress() {
        // Dismisses any dialog left from an earlier call, so only one progress dialog is held.
        hideProgress(); // just in case
        if (getActivity() != null) {
            progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.login_progress_dialog_title),
                    getString(R.string.login_progress_dialog_text));
        }
    }

    /**
     * Hides progress dialog
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Authenticates user to the server.
     *
     * @param name login of user
     * @param pass password of user
     */
    final protected void login(String name, final String pass) {
        showProgress();
        // Only one attempt is tracked: any pending task is cancelled before loginTask is
        // overwritten.
        if (loginTask != null) {
            loginTask.cancelTask();
        }
        // if some parameters received, this is an automatic signup process
        if (name != null || pass != null) {
            loginEditText.setText(name);
            passwordEditText.setText(pass);
        }
        // creating callback
        loginTask = new BackgroundTask(new AuthResultHandler(session, this),
                new SignInRequest(name, pass));
        loginTask.execute();
    }

    @Override
    public final void onResult(boolean success, Object value, Error error) {
        hideProgress();
        // With loginTask cleared, onCreateView will not show the progress dialog again.
        loginTask = null;
        if (success) {
            BaseApplication.getAppContext();
            DocumentStore.getInstance();
            // The DocumentStore tables are cleared after each successful sign-in, before the
            // activity closes.
            DocumentStore.clearAllTables();
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } else {
            // On failure the screen stays open; both fields are tinted with the error colour and a
            // short toast is shown.
            loginEditText.setBackgroundColor(
                    getResources().getColor(R.color.error_color));
            passwordEditText.setBackgroundColor(
                    getResources().getColor(R.color.error_color));
            Toast.makeText(BaseApplication.getAppContext(), R.string.incorrect_login,
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * On fragment creation
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its task and saved text, across activity recreation;
        // AuthActivity finds it again by tag instead of adding a new one.
        setRetainInstance(true);
    }

    /**
     * Loading fragment ui
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_auth, container, false);
        Button loginButton = (Button) rootView.findViewById(R.id.login_button);
        Button anonymousModeButton = (Button) rootView.findViewById(R.id.anonym_button);
        Button signupButton = (Button) rootView.findViewById(R.id.signup_button);
        Button passwordResetButton = (Button) rootView.findViewById(R.id.reset_password_button);
        loginEditText = (EditText) rootView.findViewById(R.id.loginEditText);
        passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);

        session = NetworkSession.getInstance();
        // Session credentials are copied only when nothing was saved yet and the session is not
        // anonymous, so text kept by onPause wins over the session values.
        if (savedLogin == null && savedPassword == null && !NetworkSession.getInstance().anonymous) {
            savedLogin = NetworkSession.getInstance().login;
            savedPassword = NetworkSession.getInstance().password;
        }

        loginEditText.setText(savedLogin);
        passwordEditText.setText(savedPassword);

        loginButton.setOnClickListener(new LoginClickListener(this));
        signupButton.setOnClickListener(new SignupClickListener(this));
        anonymousModeButton.setOnClickListener(new AnonymousModeClickListener(this));
        passwordResetButton.setOnClickListener(new ResetPasswordClickListener(this));
        passwordEditText.setOnEditorActionListener(new PasswordEditorActionListener(this));

        // A task still running after a rotation lost its dialog when onPause hid it, so the
        // progress dialog is shown again.
        if (loginTask != null) {
            showProgress();
        }

        // The anonymous and signup blocks are removed from layout when disabled, while the support
        // block only becomes INVISIBLE and so keeps its space.
        rootView.findViewById(R.id.anonym_block).setVisibility(
                BaseApplication.anonymAllowed ?
                        View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.signup_block).setVisibility(
                BaseApplication.signupAllowed ?
                        View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.support_block).setVisibility(
                BaseApplication.showSupportText ?
                        View.VISIBLE : View.INVISIBLE);
        ((TextView) rootView.findViewById(R.id.support_textview)).setText(
                Html.fromHtml(BaseApplication.supportText)
        );
        // Links are clickable only when the support HTML contains an anchor tag; otherwise no
        // movement method is set.
        if (BaseApplication.supportText.contains("<a href")) {
            ((TextView) rootView.findViewById(R.id.support_textview)).setMovementMethod(
                    LinkMovementMethod.getInstance());
        } else {
            ((TextView) rootView.findViewById(R.id.support_textview)).setMovementMethod(null);
        }



        return rootView;
    }

    /**
     * When fragment pauses.
     */
    @Override
    public void onPause() {
        // Typed text is saved before anything else, so onCreateView can restore it after rotation.
        savedLogin = loginEditText.getText().toString();
        savedPassword = passwordEditText.getText().toString();
        super.onPause();
        // A pause caused by a configuration change keeps the task running for the retained
        // instance; any other pause cancels it and drops the reference.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            if (loginTask != null) {
                loginTask.cancelTask();
                loginTask = null;
            }
            hideProgress();
        }
        hideProgress();
    }
}
