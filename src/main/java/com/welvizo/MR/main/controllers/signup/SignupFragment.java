/*
 * Sign-up form that keeps its state across configuration changes. The button and editor listeners
 * read the five fields and start a BackgroundTask, which is stored in signupTask. onResult
 * receives the outcome, saves the login and password in NetworkSession on success, builds a
 * message and shows a result dialog. Because the fragment is retained, field text, the message and
 * the success flag live in instance fields. onPause copies the text out, and onCreateView and
 * onResume restore the fields, the progress dialog and the result dialog after recreation.
 */
package com.welvizo.MR.main.controllers.signup;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.network.BackgroundTask;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.callback.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupFragment extends Fragment implements ResultCallback
{
    static final String TAG = SignupFragment.class.getSimpleName();

    /**
     * Package-visible so the listeners in this package can read them; they are reassigned on every
     * onCreateView.
     */
    EditText nameEditText;
    EditText lastNameEditText;
    EditText emailEditText;
    EditText passwordEditText;
    EditText passwordConfirmEditText;

    private Button signupButton;

    private ProgressDialog progressDialog;

    /**
     * Non-null only while a request is in flight. The listeners set it, and cancelSignup and
     * onResult clear it.
     */
    BackgroundTask signupTask;

    /**
     * Field text copied in onPause and put back in onCreateView, because the retained fragment
     * gets a new view after rotation.
     */
    private String savedName;
    private String savedLastName;
    private String savedEmail;
    private String savedPassword;
    private String savedPasswordConfirm;

    /**
     * Null until the first result. Once set, every onResume rebuilds the result dialog from it.
     */
    private String resultMessage;
    private AlertDialog alertDialog;
    /**
     * Chooses between the success and error variants in showResultDialog.
     */
    private boolean success = false;

    /**
     * Returns true for empty text and also for a null EditText, but shows the warning toast only
     * when the view exists and its text is empty. The toast is the hint, a colon and space, then
     * the warning string.
     */
    final boolean isFieldEmpty(EditText et)
    {
        boolean flag = true;
        if(et != null)
        {
            if(et.getText() == null || et.getText().toString().equals(""))
            {
                Toast.makeText(BaseApplication.getAppContext(), et.getHint()  + ": " + getResources().getString(R.string.empty_field_warning), Toast.LENGTH_SHORT).show();
            }
            else
            {
                flag = false;
            }
        }
        return flag;
    }

    final void showProgress()
    {
        // Dismissed first, so a repeated call replaces the dialog instead of stacking a second
        // one.
        dismissProgress();
        // With no activity the fragment is detached and no dialog can be shown.
        if(getActivity() != null)
        {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.signup_progress_dialog_title), getString(R.string.signup_progress_dialog_text));
            progressDialog.setOnCancelListener(new SignupCancelListener(this));
        }
    }

    private void dismissProgress()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void dismissAlert()
    {
        if(alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private void showResultDialog()
    {
        // Any previous alert is closed first, so onResume can call this repeatedly without piling
        // up dialogs.
        dismissAlert();

        if(getActivity() != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if(success)
            {
                // Non-cancelable, so the success dialog ends only through OK, which returns the
                // credentials and finishes the activity.
                builder.setMessage(resultMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new SignupDialogListener(this))
                        .setTitle(R.string.success);
            }
            else
            {
                // Error variant: OK has no listener and only closes the dialog, so the user stays
                // on the form.
                builder.setMessage(resultMessage)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok, null)
                        .setTitle(R.string.error);
            }
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    protected final void cancelSignup()
    {
        // After this, signupTask is null, so onResume will not reshow progress.
        dismissProgress();
        if(signupTask != null)
        {
            signupTask.cancelTask();
            signupTask = null;
        }
    }

    @Override
    public final void onResult(boolean success, Object result, Error error)
    {
        // Cleared first, so a later onResume does not show progress for a finished task.
        signupTask = null;
        dismissProgress();

        String message;
        if(success)
        {
            // The success text is the resource string, two spaces, then the entered email.
            message = getResources().getString(R.string.successfully_signed_up) + "  " + emailEditText.getText().toString();
            this.success = true;

            // сохраняем логин и пароль
            NetworkSession.getInstance().setLogin(emailEditText.getText().toString());
            NetworkSession.getInstance().setPassword(passwordEditText.getText().toString());
        }
        else
        {
            if(result != null)
            {
                // при ошибке разбора остаётся то, что успели собрать
                message = getResources().getString(R.string.error_while_singing_up);
                try
                {
                    JSONObject resultJSONObject = (JSONObject) result;
                    JSONArray errors = resultJSONObject.getJSONArray("errors");
                    // The header switches to the list form only once the errors array is found;
                    // without that key the plain error text stays. Example: errors ["a","b"] gives
                    // the header, then a and b each on its own line.
                    message = getResources().getString(R.string.error_while_singing_up_list);
                    for(int i = 0; i < errors.length(); i++)
                    {
                        message += "\n" + errors.getString(i);
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                message = getResources().getString(R.string.error_while_singing_up);
            }
            this.success = false;
        }

        // Kept in fields so onResume can rebuild the dialog if the activity is recreated before
        // the user closes it.
        this.resultMessage = message;
        showResultDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the running task, the saved text and the result through
        // rotation. View references are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(getActivity().getActionBar() != null)
        {
            // Shows the up arrow; SignupActivity finishes on android.R.id.home.
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        View v = inflater.inflate(R.layout.fragmen_signup, container, false);

        nameEditText = (EditText) v.findViewById(R.id.nameEditText);
        lastNameEditText = (EditText) v.findViewById(R.id.lastNameEditText);
        emailEditText = (EditText) v.findViewById(R.id.emailEditText);
        passwordEditText = (EditText) v.findViewById(R.id.passwordEditText);
        passwordConfirmEditText = (EditText) v.findViewById(R.id.passwordConfirmEditText);
        signupButton = (Button) v.findViewById(R.id.signup_button);

        // Restores text saved by onPause. On first creation the saved strings are null, which
        // setText shows as empty.
        nameEditText.setText(savedName);
        lastNameEditText.setText(savedLastName);
        emailEditText.setText(savedEmail);
        passwordEditText.setText(savedPassword);
        passwordConfirmEditText.setText(savedPasswordConfirm);

        signupButton.setOnClickListener(new SignupButtonListener(this));
        // Only the confirm field submits from the keyboard.
        passwordConfirmEditText.setOnEditorActionListener(new SignupEditorActionListener(this));

        return v;
    }

    @Override
    public void onPause()
    {
        // Copied while the views still exist, before the view is torn down.
        savedName = nameEditText.getText().toString();
        savedLastName = lastNameEditText.getText().toString();
        savedEmail = emailEditText.getText().toString();
        savedPassword = passwordEditText.getText().toString();
        savedPasswordConfirm = passwordConfirmEditText.getText().toString();

        super.onPause();
        // On rotation the request keeps running for the retained fragment; any other pause, such
        // as leaving the screen, cancels it.
        if(getActivity() != null && !getActivity().isChangingConfigurations())
        {
            cancelSignup();
        }
        // Dialogs belong to the current activity's window, so both are dismissed on every pause
        // and rebuilt in onResume.
        dismissProgress();
        dismissAlert();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reshows progress for a task that survived recreation.
        if(signupTask != null)
        {
            showProgress();
        }
        else
        {
            dismissProgress();
        }
        dismissAlert();
        if(resultMessage != null)
        {
            showResultDialog();
        }
    }
}
