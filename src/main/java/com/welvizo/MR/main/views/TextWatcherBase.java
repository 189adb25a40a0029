/*
 * Turns TextWatcher into a single callback: after every change, subclasses get the view's full
 * current text as a String through onTextUpdated, and the before and on-change hooks do nothing.
 */
package com.welvizo.MR.main.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class TextWatcherBase implements TextWatcher {
    private final TextView view;

    public TextWatcherBase(final TextView _view) {
        view = _view;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = view.getText().toString();
        onTextUpdated(text);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public abstract void onTextUpdated(String text);
}
