/*
 * Submits the entered code for redemption on the keyboard's Search or Done action or on an Enter
 * key press.
 */
package com.welvizo.MR.main.controllers.redeem2;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.welvizo.MR.network.NetworkSession;

final class EditorActionListener implements TextView.OnEditorActionListener {
    final RedeemFragment fragment;

    EditorActionListener(final RedeemFragment parent) {
        super();
        this.fragment = parent;
    }

    @Override
    public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        // если нажаты клавиши поиска/готово на клавиатуре или <Enter>
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // погашаем коды
            fragment.cancelRequest();
            // Any earlier request was cancelled just above, so only one redeem task runs; the
            // fragment itself receives the result.
            fragment.redeemTask = NetworkSession.redeemCode(fragment.codeEditText.getText().toString(), fragment);
            fragment.showProgress();
            // Clearing the ids and the shown result keeps onResume from reopening an old result
            // dialog, since it opens one whenever groupId is nonzero.
            fragment.docId = 0;
            fragment.groupId = 0;
            fragment.resultText = "";
            fragment.resultView.setText(fragment.resultText);
        }
        return false;
    }
}
