/*
 * Shows one audio node as a row with a title, play button, seek bar and elapsed/total time, and
 * acts as the display the fragment's audio player reports into. The player side calls setDuration,
 * setPosition and setIsPlaying; each stores state or queues a Runnable with post, so widget
 * changes run on the UI thread. Duration and position live in fields that ProgressUpdater reads
 * when it runs. The seeking flag is set by AudioSeekBarListener while the user drags, and blocks
 * player position updates so the thumb is not pulled back mid-drag.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.AudioNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

public class AudioPlayerView extends BaseItemView {
    boolean seeking;
    /**
     * Treated as milliseconds by formatTime; while null, together with a null position, the time
     * text stays blank.
     */
    Integer duration;
    Integer position;
    public ImageButton playButton;
    public SeekBar seekBar;
    public TextView timeView;
    public TextView titleView;

    public AudioPlayerView(Context context, NodeCacheEntry entry, BrowserFragment fragment) {
        super(context, R.layout.item_audioplayer);
        titleView = (TextView) findViewById(R.id.item_audioplayer_title);
        playButton = (ImageButton) findViewById(R.id.item_audioplayer_play);
        seekBar = (SeekBar) findViewById(R.id.item_audioplayer_seekbar);
        timeView = (TextView) findViewById(R.id.item_audioplayer_time);
        bind(entry, fragment);
    }

    /**
     * Splits milliseconds into h:mm:ss, or m:ss below one hour. For example, 3725000 gives 1:02:05
     * and 65000 gives 1:05.
     */
    public static String formatTime(long time) {
        long seconds = (time / 1000) % 60;
        long minutes = (time / 60000) % 60;
        long hours = time / 3600000;
        if (hours > 0)
            return String.format("%d:%02d:%02d", new Object[]{
                    Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)
            });
        else
            return String.format("%d:%02d", new Object[]{Long.valueOf(minutes), Long.valueOf(seconds)});
    }

    final void refreshTime() {
        post(new ProgressUpdater(this));
    }

    /**
     * Returns the row to the stopped state at position zero; the position part is skipped if the
     * user is mid-drag.
     */
    public final void reset() {
        setIsPlaying(false);
        setPosition(0);
        refreshTime();
    }

    @Override
    public final void bind(NodeCacheEntry nodeCacheEntry, BrowserFragment browserFragment) {
        super.bind(nodeCacheEntry, browserFragment);
        AudioNode audionode = (AudioNode) nodeCacheEntry.node;
        titleView.setVisibility(VISIBLE);
        // A null or blank title clears the text but leaves the label visible, unlike
        // ImageItemView, which hides it.
        if (audionode.getTitle() == null || audionode.getTitle().trim() == null || "".equals(audionode.getTitle().trim())) {
            titleView.setText(null);
        } else {
            titleView.setText(Html.fromHtml(audionode.getTitle()));
            // Link movement is enabled only for titles containing an anchor; otherwise it is
            // reset, since a view can be bound again with a new node.
            if (audionode.getTitle().contains("<a href"))
                titleView.setMovementMethod(LinkMovementMethod.getInstance());
            else
                titleView.setMovementMethod(null);
        }
        // Each bind installs fresh listeners. They read owner.entry when an event fires, so a
        // rebound view controls its new node.
        playButton.setOnClickListener(new AudioPlayClickListener(this));
        playButton.setEnabled(!audionode.isDisabled());
        seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
        seekBar.setEnabled(!audionode.isDisabled());
        // If this node is the player's current one, the player is pointed at this view so its
        // updates land here.
        browserFragment.getPlayer().attachIfCurrent(audionode, this);
        refreshTime();
    }

    /**
     * The field is set before posting, so the queued ProgressUpdater sees it. DurationUpdater is
     * queued first, so the seek bar maximum is set before progress is applied.
     */
    public void setDuration(Integer duration) {
        this.duration = duration;
        post(new DurationUpdater(this, duration));
        refreshTime();
    }

    public void setIsPlaying(boolean playing) {
        post(new PlayIconUpdater(this, playing));
    }

    public void setPosition(Integer position) {
        // While dragging, player ticks are dropped; AudioSeekBarListener writes position itself
        // until the drag ends.
        if (!seeking) {
            this.position = position;
            refreshTime();
        }
    }
}
