/*
 * Broadcast receiver bound to one AuthGuardActivity. On any intent it receives, it runs that
 * activity's sign-in check again, and the check reads the current session flag.
 */
package com.welvizo.MR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class UnauthorizedReceiver extends BroadcastReceiver {

    final AuthGuardActivity activity;

    UnauthorizedReceiver(AuthGuardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.activity.redirectIfUnauthorized();
    }
}
