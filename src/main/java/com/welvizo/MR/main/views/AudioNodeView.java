/*
 * Row view for an audio node. It shows the node's title as HTML and installs an
 * AudioClickListener. bind may run again to reuse the view for another entry, so each branch
 * resets the text and the movement method.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mrendering.unikron.android.R;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.AudioNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

public class AudioNodeView extends BaseItemView
{
    public ImageView icon;
    public TextView titleText;

    @Override
    public final void bind(NodeCacheEntry entry, BrowserFragment activity)
    {
        super.bind(entry, activity);
        AudioNode audioNode = (AudioNode) entry.node;
        // The content description is the title with its HTML rendered to plain text, or null when
        // there is no title.
        icon.setContentDescription(audioNode.getTitle() != null ? Html.fromHtml(audioNode.getTitle()).toString() : null);
        titleText.setVisibility(View.VISIBLE);
        // A blank or whitespace-only title clears the text instead of showing an empty span.
        if(audioNode.getTitle() != null && audioNode.getTitle().trim() != null && !"".equals(audioNode.getTitle().trim()))
        {
            titleText.setText(Html.fromHtml(audioNode.getTitle()));
            // Links in a TextView are clickable only with LinkMovementMethod. It is set when the
            // raw title contains an anchor tag and cleared otherwise, so a reused view does not
            // keep it.
            if(audioNode.getTitle().contains("<a href"))
            {
                titleText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
            {
                titleText.setMovementMethod(null);
            }
        }
        else
        {
            titleText.setText(null);
        }
        // Set after super.bind, replacing any listener from an earlier bind.
        clickListener = new AudioClickListener(this);
    }

    public AudioNodeView(Context context, NodeCacheEntry entry, BrowserFragment fragment)
    {
        // The child views are looked up before bind, which uses them.
        super(context, R.layout.item_audio);
        icon = (ImageView) findViewById(R.id.item_audio_icon);
        titleText = (TextView) findViewById(R.id.item_audio_textView);
        bind(entry, fragment);
    }
}
