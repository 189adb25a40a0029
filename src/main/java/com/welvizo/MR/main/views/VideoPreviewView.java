/*
 * Shows a video node as a title and a thumbnail with a play overlay. The node's source picks how
 * the thumbnail is obtained: a YouTube image URL loaded by Picasso, a frame taken from a local
 * file, a Vimeo lookup run by VimeoThumbnailTask, or a fixed placeholder for "reeldx". For the two
 * network sources, the load callbacks make the overlay visible only once an image arrives.
 */
package com.welvizo.MR.main.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.mrendering.unikron.android.R;
import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.DocumentStore;
import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.datamodel.nodes.VideoNode;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;

import org.apache.commons.lang3.StringUtils;

public class VideoPreviewView extends BaseItemView {

    static final String TAG8 = VideoPreviewView.class.getSimpleName();

    public ImageView thumbnailView;
    public TextView titleView;
    /**
     * Shown by ImageLoadCallback and ThumbnailLoadCallback after a successful network load.
     */
    public ImageView playOverlay;


    public VideoPreviewView(Context context, NodeCacheEntry _entry, BrowserFragment _activity) {
        super(context, R.layout.item_mrvideo_preview);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = (TextView) findViewById(R.id.item_mrvideo_textView);
        thumbnailView = (ImageView) findViewById(R.id.item_mrvideo_imageView);
        playOverlay = (ImageView) findViewById(R.id.play_overlay_image);

        bind(_entry, _activity);

    }

    @Override
    public void bind(NodeCacheEntry _entry, BrowserFragment _activity) {
        super.bind(_entry, _activity);
        VideoNode videoNode = (VideoNode) _entry.node;
        // Markup is stripped so the description is plain text; a null title gives an empty
        // description.
        thumbnailView.setContentDescription(Html.fromHtml(StringUtils.defaultString(videoNode.getTitle())).toString());

        // The title shows only when it has non-space text: "  " hides it just as null does.
        if (videoNode.getTitle() != null && videoNode.getTitle().trim() != null && !"".equals(videoNode.getTitle().trim())) {
            titleView.setText(Html.fromHtml(videoNode.getTitle()));
            // Links become clickable only for titles containing "<a href". Otherwise the movement
            // method is reset, since a rebound view may still hold the earlier one.
            if (videoNode.getTitle().contains(("<a href"))) {
                titleView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                titleView.setMovementMethod(null);
            }
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }

        switch (videoNode.getSource()) {
            case "youtube":
                // The node's uri serves as the video id in the image address.
                String url = "http://img.youtube.com/vi/" + videoNode.getUri() + "/default.jpg";
                RequestCreator request = Picasso.with(_activity.getActivity())
                        .load(url).centerCrop();
                request.fit();
                request.into(thumbnailView, new ImageLoadCallback(this));

                break;
            case "reeldx":
                playOverlay.setVisibility(GONE);
                thumbnailView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_video));
                break;
            case "local":
                playOverlay.setVisibility(VISIBLE);
                // The frame is read on the calling thread from the file at the content dir plus
                // "/" plus the node's uri.
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(DocumentStore.getContentDir().getAbsolutePath() + "/" + videoNode.getUri(), MediaStore.Video.Thumbnails.MINI_KIND);
                thumbnailView.setImageBitmap(thumb);
                break;
            case "vimeo":
                // Loading a null path into the view clears it and cancels its earlier request
                // before the lookup starts.
                Picasso.with(_activity.getActivity()).load((String) null).centerCrop().into(thumbnailView, null);
                new VimeoThumbnailTask(this).executeOnExecutor(BaseApplication.executor, "http://vimeo.com/api/v2/video/" + videoNode.getUri() + ".json");

                break;
        }
    }
}
