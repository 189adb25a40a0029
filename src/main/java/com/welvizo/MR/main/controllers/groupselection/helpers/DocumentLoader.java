package com.welvizo.MR.main.controllers.groupselection.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.main.controllers.groupselection.GroupSelectionFragment;
import com.welvizo.MR.network.NetworkTask;

import java.lang.ref.WeakReference;

/**
 * Holds the progress dialog and network task for one document download. The fragment is held
 * weakly so a pending download does not keep it from being collected.
 */
public class DocumentLoader {
    static final String TAG = DocumentLoader.class.getCanonicalName();

    public NetworkTask task; // поток загрузки (выполнения запроса)

    @SuppressWarnings("FieldCanBeLocal")
    private WeakReference<GroupSelectionFragment> host;  // "хозяин" - фрагмент выбора группы
    ProgressDialog progressDialog = null;

    /**
     * Конструктор "Загрузчика"
     *
     * @param host "хозяин" - экземпляр фрагмента выбора группы
     */
    public DocumentLoader(final GroupSelectionFragment host) {
        // showDialog checks for a cleared reference and returns without showing anything.
        this.host = new WeakReference<>(host);
    }

    /**
     * Отмена загрузки
     */
    public final void cancel() {
        // The dialog is removed first, so it goes away even when no task is set.
        dismissDialog();   // Убираем диалог
        if (task != null) {
            task.cancelTask(); // Если запрос загрузки ещё выполняется, то просим сессию отменить его
            task = null;       // Освобождаем поток загрузки
        }
    }

    /**
     * Скрытие диалога загрузки документа
     */
    public final void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Показ диалога загрузки документа
     */
    public final void showDialog() {
        // Returns silently if the fragment is gone or detached, because the dialog needs an
        // Activity context.
        if (host.get() == null || host.get().getActivity() == null) {
            return;
        }
        Activity activity = host.get().getActivity();

        // Убираем диалог загрузки предыдущего документа (если он ещё отображается)
        dismissDialog();

        // Подготавливаем диалог загрузки документа
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Null hides the numeric count next to the bar.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setMessage(activity.getString(R.string.documentselection_documentloadingdialog_message));
        progressDialog.setTitle(activity.getString(R.string.documentselection_documentloadingdialog_title));
        progressDialog.setIndeterminate(false);
        // Back key and outside taps do nothing. Only the Cancel button closes it, and that also
        // cancels the task.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), new CancelDownloadListener(this));

        // Показываем прогрессдиалог
        progressDialog.show();
    }
}
