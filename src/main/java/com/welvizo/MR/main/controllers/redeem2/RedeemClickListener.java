/*
 * Redeem button handler doing the same submit steps as the keyboard action: cancel, start the
 * request, show progress, reset the result.
 */
package com.welvizo.MR.main.controllers.redeem2;

import android.view.View;

import com.welvizo.MR.network.NetworkSession;

final class RedeemClickListener implements View.OnClickListener {
    final RedeemFragment fragment;

    RedeemClickListener(final RedeemFragment parent) {
        this.fragment = parent;
    }

    @Override
    public final void onClick(final View v) {
        fragment.cancelRequest();
        // The fragment is the result callback, so its onResult handles the response.
        fragment.redeemTask = NetworkSession.redeemCode(fragment.codeEditText.getText().toString(), fragment);
        fragment.showProgress();
        fragment.docId = 0;
        fragment.groupId = 0;
        fragment.resultText = "";
        fragment.resultView.setText(fragment.resultText);
    }
}
