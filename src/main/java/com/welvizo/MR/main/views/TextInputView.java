/*
 * Edits a text input node's value and saves it when the field loses focus. A watcher checks every
 * change against the node's regex and puts back the last accepted value when the check fails.
 * Losing focus starts a thread that waits 100 ms and then posts the save to the main thread; if
 * focus comes back in that window, the thread is interrupted and no save runs. The save writes the
 * provider row as "T2" and hands the node to the network session, but only when the stored value
 * differs.
 */
package com.welvizo.MR.main.views;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.NodeFactory;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.TextInputNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;
import com.welvizo.MR.network.NetworkSession;

import org.apache.commons.lang3.StringUtils;

public class TextInputView extends BaseItemView {
    final static String TAG7 = TextInputView.class.getSimpleName();
    public EditText editText;
    /**
     * Caret position after the last accepted text, shared by the watcher's accept and revert
     * paths.
     */
    public int selectionStart = 0;
    /**
     * Pending delayed save. Each focus change interrupts it, so at most one is waiting.
     */
    protected Thread focusThread;
    public NodeCacheEntry widget;
    /**
     * Kept so the next bind can detach it before replacing the text.
     */
    TextInputWatcher watcher;

    /**
     * Compares with the stored row rather than the view. A null cursor saves nothing; an empty row
     * set, a stored node of another type or a different value forces a write. TextUtils.equals
     * treats two nulls as equal, so stored "abc" against "abc", or null against null, writes and
     * syncs nothing.
     */
    public static void saveTextValue(final TextInputNode _node) {
        Cursor cursor = BaseApplication.getAppContext().getContentResolver().query(NodesContract.getAllDocsUri(_node.getUid()), null, null, null, null);
        if (cursor == null) {
            return;
        }

        BaseNode oldNode = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            oldNode = NodeFactory.fromCursor(cursor);
        }
        cursor.close();

        if (oldNode == null || !(oldNode instanceof TextInputNode) || !TextUtils.equals(((TextInputNode) oldNode).getValue(), _node.getValue())) {
            // update if necessary
            ContentValues cv = new ContentValues();
            cv.put("uid", _node.getUid());
            cv.put("T2", _node.getValue());

            Uri nodeUri = NodesContract.getAllDocsUri(_node.getUid());
            BaseApplication.getAppContext().getContentResolver().update(nodeUri, cv, null, null);
            NetworkSession.getInstance().storeNode(_node, true, "T2");
        }
    }

    class FocusDelayRunnable implements Runnable {
        final FocusChangeListener outer;

        FocusDelayRunnable(final FocusChangeListener _focusChangeListener) {
            outer = _focusChangeListener;
        }

        @Override
        public void run() {
            try {
                // delay saving, because focus can return very soon.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the thread without saving; this is how
                // regaining focus, or losing it again, cancels the pending save.
                return;
            }

            // The save itself runs on the main looper.
            Handler handler = new Handler(BaseApplication.getInstance().getMainLooper());
            handler.post(new SaveTextRunnable(this));
        }
    }

    class SaveTextRunnable implements Runnable {
        final FocusDelayRunnable outer;

        SaveTextRunnable(final FocusDelayRunnable _focusDelayRunnable) {
            outer = _focusDelayRunnable;
        }

        @Override
        public void run() {
            // Saves the node given to the focus listener, which is the node bound when that
            // listener was made.
            saveTextValue(outer.outer.node);
        }
    }

    class TextInputWatcher extends TextWatcherBase {
        final TextInputNode node;

        TextInputWatcher(final TextView _view, final TextInputNode _node) {
            super(_view);
            node = _node;
        }

        public void onTextUpdated(String text) {
            // Without a regex, or for null text, every change is accepted.
            if (text == null || node.getRegex() == null) {
                node.setValue(text);
                return;
            }

            // String.matches needs the whole text to fit: with regex "[0-9]*", "12" fits and "12a"
            // does not.
            final boolean fits = text.matches(node.getRegex());
            if (fits) {
                // save position
                node.setValue(editText.getText().toString());
                // The caret is recorded so a later revert can restore it.
                selectionStart = editText.getSelectionStart();
                editText.setSelection(selectionStart);
            } else if (!text.equals(StringUtils.defaultString(node.getValue()))) {
                // set old value; setText runs this watcher again, which moves selectionStart to 0.
                // A stored value that does not fit is kept as it is, or this would repeat forever.
                int caret = selectionStart;
                editText.setText(node.getValue());
                // set position: the caret of the last accepted text
                selectionStart = caret;
                editText.setSelection(selectionStart);
            }
        }
    }

    class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done or Search without Shift hides the keyboard and clears focus; Send clears focus
            // on key-up only. Clearing focus fires the focus listener, which starts the delayed
            // save.
            boolean handled = false;

            // A null event counts as Shift not pressed.
            if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) && (event == null ||
                    !event.isShiftPressed())) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                v.clearFocus();
                handled = true;
            } else if (event != null && event.getAction() == KeyEvent.ACTION_UP && actionId == EditorInfo.IME_ACTION_SEND) {
                v.clearFocus();
                handled = true;
            }
            return handled;
        }
    }

    class FocusChangeListener implements View.OnFocusChangeListener {
        final TextInputNode node;

        FocusChangeListener(final TextInputNode _node) {
            node = _node;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG7, "onFocusChange: " + widget.node.getUid() + " - " + hasFocus);
            if (!hasFocus) {
                if (focusThread != null) {
                    focusThread.interrupt();
                }
                focusThread = new Thread(new FocusDelayRunnable(this));
                focusThread.start();
            } else {
                // Regaining focus cancels any pending save and forgets the thread.
                if (focusThread != null) {
                    focusThread.interrupt();
                    focusThread = null;
                }
            }
        }
    }

    public TextInputView(Context context, NodeCacheEntry _entry, BrowserFragment _activity) {
        super(context, R.layout.item_textinput);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        editText = (EditText) findViewById(R.id.item_edittext);
        // The text is cleared while no watcher is attached yet.
        editText.setText(null);

        bind(_entry, _activity);
    }

    @Override
    public void bind(NodeCacheEntry _entry, BrowserFragment _activity) {
        widget = _entry;
        super.bind(_entry, _activity);

        TextInputNode node = (TextInputNode) widget.node;

        // One line or fewer gives a single-line field with a Done action; more lines give a
        // multi-line field at least that many lines tall.
        if (node.getBoxLines() <= 1) { //single line
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setMinLines(1);
            editText.setVerticalScrollBarEnabled(false);
            editText.setHorizontallyScrolling(true);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine(true);
        } else {
            editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMinLines(node.getBoxLines());
            editText.setVerticalScrollBarEnabled(true);
            editText.setHorizontallyScrolling(false);
            editText.setSingleLine(false);
            editText.setMaxLines(Integer.MAX_VALUE);
        }
        // The watcher of an earlier bind goes first, so it leaves its node alone.
        editText.removeTextChangedListener(watcher);
        // No watcher is attached at this point, so the stored value is shown without the regex
        // check.
        editText.setText(node.getValue());
        // This runs after both branches, so even a multi-line box is capped at boxLines lines,
        // replacing the unlimited maximum set above.
        editText.setMaxLines(node.getBoxLines());

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(node.getCharacterLimit());
        // setFilters replaces earlier filters, so only the current node's length limit applies.
        editText.setFilters(filterArray);

        editText.addTextChangedListener(watcher = new TextInputWatcher(editText, node));
        editText.setOnEditorActionListener(new EditorActionListener());

        editText.setOnFocusChangeListener(new FocusChangeListener(node));

        editText.setEnabled(!node.isDisabled());
    }

    @Override
    public NodeCacheEntry getWidget() {
        return widget;
    }
}
