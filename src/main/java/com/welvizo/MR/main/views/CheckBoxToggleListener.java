/*
 * Makes a tap on a checklist row toggle its checkbox, which fires CheckBoxCheckedListener to save
 * the change.
 */
package com.welvizo.MR.main.views;

import android.view.View;

final class CheckBoxToggleListener implements android.view.View.OnClickListener {
    final CheckListItemView itemView;

    CheckBoxToggleListener(CheckListItemView checkListItemView) {
        itemView = checkListItemView;
    }

    @Override
    public final void onClick(View view) {
        itemView.checkBox.toggle();
    }
}
