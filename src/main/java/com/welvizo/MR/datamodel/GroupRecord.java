/*
 * Holds one group row as plain fields and converts it between a database Cursor, a server
 * JSONObject and ContentValues. Every value is set through GroupRecordBuilder. fromCursor returns
 * the built record itself, while fromJson returns the builder, and toBuilder wraps a copy of an
 * existing record for editing. toContentValues writes the same column names fromCursor reads, with
 * booleans as 1 or 0.
 */
package com.welvizo.MR.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupRecord {
	
	private final static String TAG = GroupRecord.class.getSimpleName();
	
	public String name = null;
	String description = null;
	public int id = 0;
	public int versionCounter = 0;
	public int syncCounter = 0;
	public int parentId = 0;
	public boolean open = true;
	public boolean isPublic = false;
	public boolean joined = false;
	public boolean installed = false;
	public boolean isGroup = false;
	int groupId = 0;
	
	
	GroupRecord(){}

	/**
	 * Copies every field; with a null source the defaults stay, including open as true.
	 */
	GroupRecord(GroupRecord source) {
		this();
		if (source != null) {
			id = source.id;
			versionCounter = source.versionCounter;
			syncCounter = source.syncCounter;
			parentId = source.parentId;
			open = source.open;
			isPublic = source.isPublic;
			joined = source.joined;
			installed = source.installed;
			isGroup = source.isGroup;
			groupId = source.groupId;
			name = source.name;
			description = source.description;
		}
	}
	
	/**
	 * Starting from toBuilder(null) gives a default record, and then every column overwrites it;
	 * each integer flag column becomes true for any value above 0. Unlike BookRecord.fromCursor,
	 * this returns the record itself, not the builder.
	 */
	public static GroupRecord fromCursor(Cursor cursor) {
		return GroupRecord.toBuilder(null) // create builder with default "empty" record inside
			.withId(cursor.getInt(cursor.getColumnIndex("id")))
			.withVersionCounter(cursor.getInt(cursor.getColumnIndex("version_counter")))
			.withSyncCounter(cursor.getInt(cursor.getColumnIndex("sync_counter")))
			.withParentId(cursor.getInt(cursor.getColumnIndex("parent")))
			.withOpen(cursor.getInt(cursor.getColumnIndex("open")) > 0)
			.withPublic(cursor.getInt(cursor.getColumnIndex("public")) > 0)
			.withJoined(cursor.getInt(cursor.getColumnIndex("joined")) > 0)
			.withInstalled(cursor.getInt(cursor.getColumnIndex("is_installed")) > 0)
			.withGroup(cursor.getInt(cursor.getColumnIndex("is_group")) > 0)
			.withGroupId(cursor.getInt(cursor.getColumnIndex("group_id")))
			.withName(cursor.getString(cursor.getColumnIndex("name")))
			.withDescription(cursor.getString(cursor.getColumnIndex("description"))).record;
	
	}

	/**
	 * The builder holds a copy, so its setters never change recordToBuild; pass null for a default
	 * record.
	 */
	public static GroupRecordBuilder toBuilder(GroupRecord recordToBuild) {
		return new GroupRecordBuilder(recordToBuild);
	}
	
	/**
	 * isOwner picks which keys are read beyond id, version_counter, name and description. For an
	 * owner, sync_counter, public, open and joined come from the JSON, isGroup is true and groupId
	 * equals id, so id 7 gives groupId 7. Otherwise group_id is read, so id 7 with group_id 3
	 * gives groupId 3, every flag is false and syncCounter stays 0. A missing key in the chosen
	 * set yields null.
	 */
	public static GroupRecordBuilder fromJson(JSONObject jsonObject, boolean isOwner) {
		GroupRecordBuilder recordBuilder = null;
		try {
			recordBuilder = new GroupRecordBuilder()
					.withInstalled(false)
					.withId(jsonObject.getInt("id"));
			if(isOwner)
				recordBuilder = recordBuilder
					.withSyncCounter(jsonObject.getInt("sync_counter"))
					.withVersionCounter(jsonObject.getInt("version_counter"));
			else
				recordBuilder = recordBuilder
					.withVersionCounter(jsonObject.getInt("version_counter"));
			
			recordBuilder = recordBuilder
					.withName(jsonObject.getString("name"))
					.withDescription(jsonObject.getString("description"));
					
			if(isOwner)
				recordBuilder = recordBuilder
					.withGroup(true)
					.withParentId(0)
					.withGroupId(jsonObject.getInt("id"))
					.withPublic(jsonObject.getBoolean("public"))
					.withOpen(jsonObject.getBoolean("open"))
					.withJoined(jsonObject.getBoolean("joined"));
			else
				recordBuilder = recordBuilder
					.withGroup(false)
					.withParentId(0)
					.withGroupId(jsonObject.getInt("group_id"))
					.withJoined(false)
					.withPublic(false)
					.withOpen(false);
		} catch (JSONException e) {
			e.printStackTrace();
			recordBuilder = null;
		}
		return recordBuilder;
	}
	
	/**
	 * Flag columns get 1 or 0, and a null name or description is written as an explicit NULL.
	 */
	public final ContentValues toContentValues() {
		ContentValues groupRecordContentValues = new ContentValues();
		groupRecordContentValues.put("is_group", isGroup ? 1 : 0);
		groupRecordContentValues.put("is_installed", installed ? 1 : 0);
		groupRecordContentValues.put("parent", parentId);
		groupRecordContentValues.put("public", isPublic ? 1 : 0);
		groupRecordContentValues.put("open", open ? 1 : 0);
		groupRecordContentValues.put("version_counter", versionCounter);
		groupRecordContentValues.put("sync_counter", syncCounter);
		groupRecordContentValues.put("id", id);
		groupRecordContentValues.put("joined", joined ? 1 : 0);
		if (name != null) groupRecordContentValues.put("name", name);
		else groupRecordContentValues.putNull("name");
		if (description != null) groupRecordContentValues.put("description", description);
		else groupRecordContentValues.putNull("description");
		groupRecordContentValues.put("group_id", groupId);
		return groupRecordContentValues;
	}
	
	@Override
	public int hashCode() {
		return id;
	}
	
	@Override
	public String toString() {
		return id + "  " + name;
	}

	
}
