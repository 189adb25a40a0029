package com.welvizo.MR.main.controllers.groupselection.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.main.controllers.groupselection.GroupSelectionFragment;
import com.welvizo.MR.network.BackgroundTask;

import java.lang.ref.WeakReference;

/**
 * Tracks the join-group wait dialog and its network task. The fragment is held weakly.
 */
public class GroupJoiner {

    private static final String TAG = GroupJoiner.class.getCanonicalName();
    public WeakReference<GroupSelectionFragment> host;                                  // "хозяин" - экземпляр фрагмента выбора группы
    private ProgressDialog joinDialog = null;     // диалог присоединения к группе
    public BackgroundTask joinTask = null;        // текущий сетевой поток присоединения к группе

    /**
     * Конструктор
     */
    public GroupJoiner(GroupSelectionFragment host) {
        super();
        this.host = new WeakReference<>(host);
    }

    /**
     * Отмена присоединения к группе
     */
    public final void cancel() {
        // Each step checks for null, so repeated calls do nothing extra.
        if (joinTask != null) { // если поток подключения к группе ещё выполняется
            joinTask.cancelTask();
            joinTask = null;
        }
        dismissDialog();
    }

    /**
     * Скрытие диалога присоединения к группе
     */
    public final void dismissDialog() {
        if (joinDialog != null) {
            joinDialog.dismiss();
            joinDialog = null;
        }
    }

    /**
     * Показ диалога присоединения к группе
     */
    public final void showDialog() {
        // Nothing is shown if the fragment was collected or is detached from its activity.
        if (host.get() == null || host.get().getActivity() == null)
            return;
        Activity activity = host.get().getActivity();

        // Убираем предыдущий диалог присоединения (если он ещё отображается)
        dismissDialog();

        // Подготавливаем диалог присоединения к группе
        joinDialog = new ProgressDialog(activity);
        joinDialog.setMessage(activity.getString(R.string.publicdocument_joindialog_message));
        joinDialog.setTitle(activity.getString(R.string.publicdocument_joindialog_title));
        // Back key and outside taps are ignored. Only Cancel closes it, and that also stops the
        // request.
        joinDialog.setCancelable(false);
        joinDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(R.string.cancel), new CancelJoinListener(this));

        joinDialog.show();
    }
}
