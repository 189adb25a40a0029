/*
 * Looks up a Vimeo video's thumbnail address off the main thread, then loads that image into the
 * preview's thumbnail view. The reply must be a JSON array whose first object has
 * "thumbnail_medium". Any error or missing field yields null, and null skips the load.
 */
package com.welvizo.MR.main.views;

import android.os.AsyncTask;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welvizo.MR.network.TaskResult;
import com.welvizo.MR.network.request.base.HttpRequest;

import org.json.JSONArray;

class VimeoThumbnailTask extends AsyncTask<String, Void, String> {
    final VideoPreviewView outer;

    VimeoThumbnailTask(final VideoPreviewView _videoPreviewView) {
        outer = _videoPreviewView;
    }

    @Override
    protected String doInBackground(String... url) {
        try {
            HttpRequest hr = new HttpRequest(null, null, false, url[0], "GET", "application/json", null, false);
            TaskResult result = hr.execute();
            if (result.error != null) {
                return null;
            }

            // The body is decoded with the platform's default charset.
            String str = new String((byte[]) result.value);

            JSONArray array = new JSONArray(str);
            return array.getJSONObject(0).getString("thumbnail_medium");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String url) {
        super.onPostExecute(url);

        // The load also needs a live fragment and activity, so a view whose screen has gone gets
        // nothing.
        if (url != null && outer.activityRef.get() != null && outer.activityRef.get().getActivity() != null) {
            RequestCreator request = Picasso.with(outer.activityRef.get().getActivity())
                .load(url);
            request.fit();
            request.into(outer.thumbnailView, new ThumbnailLoadCallback(this));
        }
    }
}
