/*
 * Base for rows that render one node. The constructor inflates a layout into the view itself, then
 * bind stores the entry and a weak fragment reference and shows disabled nodes at half opacity.
 * Subclasses call bind from their constructors and override it to fill their widgets; they may set
 * clickListener, which dispatchClick forwards only for enabled nodes.
 */
package com.welvizo.MR.main.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import java.lang.ref.WeakReference;

public abstract class BaseItemView extends LinearLayout {
    private static final String TAG = BaseItemView.class.getSimpleName();
    public NodeCacheEntry entry;
    /**
     * Held weakly so the row does not keep the fragment alive; users must check get() for null.
     */
    protected WeakReference<BrowserFragment> activityRef;
    protected Context context;
    protected OnClickListener clickListener;

    public BaseItemView(Context context, int layoutId) {
        super(context);
        this.context = context;
        LayoutInflater layoutInflater =
                context instanceof Activity ?
                        ((Activity) context).getLayoutInflater() :
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's views sit directly under this LinearLayout, so
        // subclasses can call findViewById on themselves.
        layoutInflater.inflate(layoutId, this, true);
    }

    /**
     * Requires bind to have run first, since entry is null before then.
     */
    public final void dispatchClick(View v) {
        if (!entry.node.isDisabled() && clickListener != null) {
            clickListener.onClick(v);
        }
    }

    public void bind(NodeCacheEntry entry, BrowserFragment activity) {
        this.entry = entry;
        activityRef = new WeakReference<>(activity);
        setAlpha(entry.node.isDisabled() ? 0.5f : 1f);
    }

    public NodeCacheEntry getWidget() {
        return entry;
    }

}
