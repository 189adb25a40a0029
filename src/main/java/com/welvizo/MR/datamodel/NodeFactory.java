/*
 * Creates content nodes from a database row or a JSON object by their type name. A fixed list of
 * template nodes is filled once when the class loads. A lookup scans that list for the template
 * whose type matches, asks it for a fresh instance and lets that instance fill itself from the
 * source. Cursor rows match getType and JSON objects match getJSONType, so the two sources may
 * name the same kind of node differently.
 */
package com.welvizo.MR.datamodel;

import android.database.Cursor;

import com.welvizo.MR.datamodel.nodes.AudioNode;
import com.welvizo.MR.datamodel.nodes.BaseNode;
import com.welvizo.MR.datamodel.nodes.ButtonNode;
import com.welvizo.MR.datamodel.nodes.CheckBoxNode;
import com.welvizo.MR.datamodel.nodes.ExtraTextNode;
import com.welvizo.MR.datamodel.nodes.ImageGalleryNode;
import com.welvizo.MR.datamodel.nodes.ImageNode;
import com.welvizo.MR.datamodel.nodes.ListItemNode;
import com.welvizo.MR.datamodel.nodes.MatcherNode;
import com.welvizo.MR.datamodel.nodes.MultipleChoiceAnswerNode;
import com.welvizo.MR.datamodel.nodes.MultipleChoiceNode;
import com.welvizo.MR.datamodel.nodes.NumberedListNode;
import com.welvizo.MR.datamodel.nodes.ParagraphNode;
import com.welvizo.MR.datamodel.nodes.RatingBarNode;
import com.welvizo.MR.datamodel.nodes.RegularListNode;
import com.welvizo.MR.datamodel.nodes.SectionNode;
import com.welvizo.MR.datamodel.nodes.SliderBarNode;
import com.welvizo.MR.datamodel.nodes.TextInputNode;
import com.welvizo.MR.datamodel.nodes.VideoNode;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class NodeFactory {

	/**
	 * The scan follows list order, so if two templates reported the same type name, the earlier
	 * one would be used.
	 */
	public final static ArrayList<BaseNode> prototypes = new ArrayList<>();
	
	static {
		prototypes.add(new AudioNode());
		prototypes.add(new CheckBoxNode());
		prototypes.add(new ExtraTextNode());
		prototypes.add(new ImageGalleryNode());
		prototypes.add(new ImageNode());
		prototypes.add(new ListItemNode());
		prototypes.add(new MatcherNode());
		prototypes.add(new MatcherNode.MatchItemNode());
		prototypes.add(new MultipleChoiceAnswerNode());
		prototypes.add(new MultipleChoiceNode());
		prototypes.add(new NumberedListNode());
		prototypes.add(new ParagraphNode());
		prototypes.add(new RatingBarNode());
		prototypes.add(new RegularListNode());
		prototypes.add(new SectionNode());
		prototypes.add(new SliderBarNode());
		prototypes.add(new TextInputNode());
		prototypes.add(new VideoNode());
		prototypes.add(new ButtonNode());
	}

	/**
	 * Returns null when the type column is NULL, when no template matches, when populateFromCursor
	 * reports false, or when any exception is thrown while reading or populating.
	 */
	public static BaseNode fromCursor(Cursor cursor) {
		BaseNode createdNode = null;
		try {
		    String nodeType = cursor.getString(cursor.getColumnIndex("type"));

			if (nodeType != null) {
				createdNode = prototypeForType(nodeType);
				
				if (createdNode != null && !createdNode.populateFromCursor(cursor)) {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			createdNode = null;
		}
		return createdNode;
	}

	/**
	 * docId, parentUid and orderInParent are handed unchanged to populateFromJson. Only
	 * JSONException is caught and turned into null, including a missing type key; other exceptions
	 * reach the caller.
	 */
	public static BaseNode fromJson(JSONObject jsonObject, int docId, String parentUid, int orderInParent) {
		BaseNode createdNode = null;
		try {
		    String nodeType = jsonObject.getString("type");

			if (nodeType != null) {
				createdNode = prototypeForJsonType(nodeType);
				
				if (createdNode != null && !createdNode.populateFromJson(jsonObject, docId, parentUid, orderInParent)) {
					return null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			createdNode = null;
		}
		return createdNode;
	}
	
	/**
	 * For example, a row whose type equals ParagraphNode's getType gets a new ParagraphNode, and
	 * an unknown type returns null.
	 */
	private static BaseNode prototypeForType(String nodeType) {
		for (BaseNode prototype : prototypes) {
			if(prototype.getType().equals(nodeType))
				return prototype.createNewInstance();
		}
		return null;
	}

	private static BaseNode prototypeForJsonType(String jsonType) {
		for (BaseNode prototype : prototypes) {
			if(prototype.getJSONType().equals(jsonType))
				return prototype.createNewInstance();
		}
		return null;
	}
}
