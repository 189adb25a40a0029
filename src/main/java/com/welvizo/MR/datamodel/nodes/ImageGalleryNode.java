/*
 * Defines a node type that adds one text value, its images, to what BaseNode stores, and moves it
 * between a database row, a sync JSON object and a list view. asContentValues writes the value to
 * the T1 text column, and obtainValueFromCursor reads it back from the same column.
 * generateUSCJson copies it under the "images" key when T1 is among the requested columns.
 * populateFromJson adds nothing to BaseNode's handling, so no "images" key is read here.
 */
package com.welvizo.MR.datamodel.nodes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.welvizo.MR.datamodel.NodeCacheEntry;
import com.welvizo.MR.main.controllers.Browser.BrowserFragment;
import com.welvizo.MR.main.views.BaseItemView;
import com.welvizo.MR.main.views.ImageGalleryView;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageGalleryNode extends BaseNode {

    public final static String NODE_TYPE_DB = "imageGallery";
    public final static String NODE_TYPE_JSON = "imageGallery";
    public final static String IMAGES_JSON = "images";
    
    /**
     * Other node classes in this package use the same T1 column for their own fields.
     */
    public final static String IMAGES = "T1";

    protected String mImages;
    
    @Override
    public ContentValues asContentValues() {
        ContentValues initialValues = super.asContentValues();
        // A null field is written as an explicit SQL NULL rather than left out, so an update built
        // from these values clears any stored images text.
        if (mImages != null) {
            initialValues.put(IMAGES, mImages);
        } else {
            initialValues.putNull(IMAGES);
        }
        return initialValues;
    }

    @Override
    public JSONObject generateUSCJson(long uscTimestamp, String... columns){
        JSONObject o = null;
        try {
            // The base class builds the object from the same column list, and the loop only adds
            // this class's field; other column names pass through the switch untouched. Any
            // JSONException turns the whole result into null.
            o = super.generateUSCJson(uscTimestamp, columns);
            for(String column : columns){
                switch (column){
                    case IMAGES: o.put(IMAGES_JSON, mImages); break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            o = null;
        }
        return  o;
    }

    @Override
    public View generateWidgetView(NodeCacheEntry nodeCacheEntry,
                                   Context parentActivity, View itemView,
                                   ViewGroup parentView,
                                   BrowserFragment browserFragment) {
        // A recycled view is rebound only when it is already an ImageGalleryView; null or any
        // other view class is replaced by a new ImageGalleryView.
        if (itemView != null && itemView instanceof ImageGalleryView) {
            ((BaseItemView) itemView).bind(nodeCacheEntry, browserFragment);
        } else {
            itemView = new ImageGalleryView(parentActivity, nodeCacheEntry, browserFragment);
        }
        return itemView;
    }

    public String getImages() {
        return mImages;
    }

    @Override
    public String getJSONType() {
        return NODE_TYPE_JSON;
    }

    @Override
    public String getType() {
        return NODE_TYPE_DB;
    }

    @Override
    protected boolean obtainValueFromCursor(Cursor cursor, String column, int colIndex) {
        boolean ret = true;
        switch (column) {
            // This class's own column always reports true; any other column is passed to BaseNode,
            // whose answer is returned.
            case IMAGES: setImages(cursor.getString(colIndex)); break;
            default: ret = super.obtainValueFromCursor(cursor, column, colIndex);
        }
        return ret;
    }

    @Override
    public boolean populateFromJson(JSONObject node, int docId, String parentUid, int orderInParent) {
        return super.populateFromJson(node, docId, parentUid, orderInParent);
    }

    public void setImages(String images) {
        mImages = images;
    }
}
