/*
 * OK button of the redeem result dialog: returns the redeemed ids to the calling activity and
 * closes it.
 */
package com.welvizo.MR.main.controllers.redeem2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class ResultOkListener implements DialogInterface.OnClickListener {
    final RedeemFragment fragment;

    ResultOkListener(final RedeemFragment parent) {
        super();
        this.fragment = parent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Intent extraIntent = new Intent();
        extraIntent.putExtra("redeemactivityGroupTag", fragment.groupId);
        // A group redemption sets docId to 0, so only a document result adds the doc extra; the
        // group id is always sent.
        if (fragment.docId != 0) {
            extraIntent.putExtra("redeemactivityDocTag", fragment.docId);
        }
        fragment.getActivity().setResult(Activity.RESULT_OK, extraIntent);
        fragment.getActivity().finish();
    }
}
