package com.welvizo.MR.main.controllers.redeem2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.network.BackgroundTask;
import com.welvizo.MR.network.NetworkSession;
import com.welvizo.MR.network.callback.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeem code screen: sends the entered code, shows progress, and on success shows a dialog whose
 * OK returns the group and document ids. The instance is retained across configuration changes.
 */
public class RedeemFragment extends Fragment implements ResultCallback {
    static final String TAG = RedeemFragment.class.getSimpleName();

    /**
     * Zero means nothing redeemed. onResume shows the result dialog again only when this is
     * non-zero.
     */
    long groupId = 0;
    /**
     * Zero means a whole group was redeemed, not a single document.
     */
    long docId = 0;
    Uri uri = null;
    private Button redeemButton;                 // кнопка активации карточки
    EditText codeEditText;   // поле ввода кода для активации
    BackgroundTask redeemTask;               // экземпляр сетевого потока активации кода
    TextView resultView;                        // поле результатов
    String resultText;
    private ProgressDialog progressDialog;  // экземпляр диалога прогресса погашения кода
    /**
     * The link's code is read only once, so rebuilding the view keeps what the user typed.
     */
    private boolean refParsed = false;
    private String refCode;
    private NetworkSession apiClient;   // экземпляр сессии
    private AlertDialog resultDialog;

    /**
     * Конструктор фрагмента
     */
    public RedeemFragment() {

        super();
    }


    // region ////////////////////////////// <Методы> /////////////////////////////////////////////

    /**
     * Завершение и обнуление погашения кода
     * Выполняется при изменении конфигурации, на паузе активити, повторной активации кода
     */
    final void cancelRequest() {
        // Both steps check for null, so repeated calls do nothing extra.
        dismissProgress();
        if (redeemTask != null) {
            redeemTask.cancelTask();
            redeemTask = null;
        }
    }

    /**
     * Отображение диалога прогресса погашения кода
     */
    final void showProgress() {
        // Any previous dialog is removed first, so two never stack. Nothing is shown while
        // detached.
        dismissProgress();
        if (getActivity() != null)
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.redeem_progress_dialog_title), getString(R.string.redeem_progress_dialog_text));
    }

    /**
     * Скрытие диалога прогресса погашения кода
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Убрать диалог результатов погашения кода
     */
    private void dismissResultDialog() {
        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }
    }

    /**
     * Отобразить диалог результатов погашения
     */
    private void showResultDialog() {
        dismissResultDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable: the dialog closes only through OK, which finishes the activity.
        builder.setMessage(resultText)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new ResultOkListener(this))
                .setTitle(R.string.success);
        resultDialog = builder.create();
        resultDialog.show();
    }
    // endregion ///////////////////////////// </Методы> ////////////////////////////////////////////
    // region ////////////////////////////// <Сетевое взаимодействие> /////////////////////////////

    /**
     * Обработчик результатов погашения кода
     *
     * @param success true в случае успешного погашения
     * @param o       результаты в JSONObject формате
     * @param error   ошибка
     */
    @Override
    public final void onResult(final boolean success, final Object o, final Error error) {
        // The request is over, so onResume shows no progress for it.
        redeemTask = null;
        dismissProgress();  // убираем диалог активации

        // On failure the error must be non-null. The ids stay zero from the request start, so no
        // result dialog returns on resume.
        if (!success) { // если прогресс не успешен, то размещаем ошибку в поле результатов (resultView) и выскакиваем
            resultView.setText(error.getMessage());
            Toast.makeText(BaseApplication.getAppContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Разбираем ответ сервера и размещаем результат в поле результатов
        JSONObject json = (JSONObject) o;
        Log.d(TAG, "Result of redemption: " + json.toString());
        try {
            // A missing "type", name, title or id field throws JSONException, which is handled
            // below as a server error.
            String type = json.getString("type");
            if ("group".equals(type)) {
                resultText = getResources().getString(R.string.group_redeemed) + "\n" + json.getString("name");
                resultView.setText(resultText);
                // docId 0 tells ResultOkListener to leave out the document extra.
                docId = 0;
                groupId = json.getInt("id");
                showResultDialog();
            } else if ("document".equals(type)) {
                resultText = getResources().getString(R.string.document_redeemed) + "\n" + json.getString("title");
                resultView.setText(resultText);
                docId = json.getInt("id");
                groupId = json.getInt("group_id");
                showResultDialog();
            } else {
                // Unknown type: no dialog is shown, and the ids stay zero.
                resultView.setText(R.string.server_error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resultView.setText(R.string.server_error);
            Toast.makeText(BaseApplication.getAppContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
        }
    }

    // endregion //////////////////////////// </Сетевое взаимодействие> //////////////////////////
    // region ////////////////////////////// <Обработчики событий Fragment> ////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the task, ids and texts survive rotation. The activity finds it again by
        // tag.
        setRetainInstance(true);
    }

    /**
     * Обработчик создания view фрагмента
     *
     * @param inflater           ...
     * @param container          ...
     * @param savedInstanceState сохранённое состояние
     * @return результат создания вью
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_redeem, container, false);

        // найдём вьюхи
        redeemButton = (Button) rootView.findViewById(R.id.redeem_button);
        codeEditText = (EditText) rootView.findViewById(R.id.codeEditText);

        // вытащим код погашения
        if (!refParsed) {
            refParsed = true;
            if (uri != null) {
                refCode = uri.getQueryParameter("ref");
            }
        }
        resultView = (TextView) rootView.findViewById(R.id.redeem_result_textview);
        resultView.setText(resultText);

        // отобразим домашнюю кнопку, если есть action bar
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // заведём сессию и установим код погашения в поле ввода
        apiClient = NetworkSession.getInstance();
        // On later view rebuilds, refCode holds the text saved in onPause.
        codeEditText.setText(refCode);

        // обработчики событий ввода кода и нажатий на кнопку погашения
        codeEditText.setOnEditorActionListener(new EditorActionListener(this));
        redeemButton.setOnClickListener(new RedeemClickListener(this));

        return rootView;
    }

    /**
     * Обработчик паузы на активити
     */
    @Override
    public void onPause() {
        // Saved here because a retained instance writes refCode and resultText back into its new
        // views.
        refCode = codeEditText.getText().toString();
        resultText = resultView.getText().toString();
        super.onPause();
        // The request is cancelled only on a real pause. During rotation it keeps running and the
        // retained fragment receives the result. Dialogs are removed either way.
        if (getActivity() != null && !getActivity().isChangingConfigurations())
            cancelRequest();
        dismissProgress();
        dismissResultDialog();
    }

    /**
     * Обработчик возобновления фрагмента
     */
    @Override
    public void onResume() {
        super.onResume();
        // The progress dialog comes back while a request is pending. The result dialog comes back
        // after a successful redemption.
        if (redeemTask != null) {
            showProgress();
        } else {
            dismissProgress();
        }
        dismissResultDialog();
        if (groupId != 0) {
            showResultDialog();
        }
    }

    // endregion ////////////////////////////// </Обработчики событий Fragment> ///////////////////////////


}
