/*
 * Shows a slider node as a seek bar whose progress counts from the node's minimum, so progress 0
 * means minValue. Dragging snaps the progress to the step and updates the value label. Releasing
 * writes minimum plus progress into the node and into its provider row as "I1", then hands the
 * node to the network session.
 */
package com.welvizo.MR.main.views;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.SliderBarNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;
import com.welvizo.MR.network.NetworkSession;

public final class SliderBarView extends BaseItemView {
    final static String TAG6 = CheckListItemView.class.getSimpleName();
    public SeekBar seekBar;
    public TextView valueText;
    /**
     * Entry from the latest bind; the listener reads its node on every event.
     */
    public NodeCacheEntry widget;

    class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            SliderBarNode slider = (SliderBarNode) widget.node;
            // snap the progress to the slider step
            progress = (progress / slider.getStep()) * slider.getStep();
            // Integer division rounds down to a multiple of the step: step 5 and progress 13 give
            // 13/5=2, then 10. Setting 10 calls this listener again, and 10 already snaps to
            // itself.
            seekBar.setProgress(progress);
            // The label adds the minimum back: minimum 20 and progress 10 show 30.
            valueText.setText(Integer.toString(progress + slider.getMinValue()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            SliderBarNode slider = (SliderBarNode) widget.node;
            slider.setValue(seekBar.getProgress() + slider.getMinValue());

            ContentValues cv = new ContentValues();
            cv.put("uid", slider.getUid());
            cv.put("I1", slider.getValue());

            Uri nodeUri = NodesContract.getAllDocsUri(slider.getUid());
            BaseApplication.getAppContext().getContentResolver().update(nodeUri, cv, null, null);
            NetworkSession.getInstance().storeNode(slider, true, "I1");
        }
    }

    public SliderBarView(Context context, NodeCacheEntry _entry, BrowserFragment _activity) {
        super(context, R.layout.item_sliderbar);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        seekBar = (SeekBar) findViewById(R.id.item_sliderbar);
        valueText = (TextView) findViewById(R.id.item_sliderbar_value);
        bind(_entry, _activity);
    }

    @Override
    public void bind(NodeCacheEntry _entry, BrowserFragment _activity) {
        super.bind(_entry, _activity);
        widget = _entry;

        SliderBarNode _slider = (SliderBarNode) widget.node;

        seekBar.setOnSeekBarChangeListener(new SliderChangeListener());

        valueText.setVisibility(_slider.isShowValue() ? VISIBLE : GONE);
        // The bar spans the width of the range: minimum 20 and maximum 100 give progress 0 to 80.
        seekBar.setMax(_slider.getMaxValue() - _slider.getMinValue());
        // The listener is already attached, so a change of progress here also refreshes the label.
        seekBar.setProgress(_slider.getValue() - _slider.getMinValue());
        seekBar.setEnabled(!_slider.isDisabled());
    }

    @Override
    public NodeCacheEntry getWidget() {
        return widget;
    }
}
