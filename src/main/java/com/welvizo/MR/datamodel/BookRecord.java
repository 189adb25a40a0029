/*
 * Holds one book's row as plain fields and moves it between a database Cursor row, a server
 * JSONObject and ContentValues for writing back. Both fromCursor and fromJson fill a fresh record
 * through a BookRecordBuilder, and also write straight into its public record field for values the
 * builder has no setter for. The caller reads the finished record from that field. toContentValues
 * is the way back to the database and uses the same column names fromCursor reads.
 */
package com.welvizo.MR.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class BookRecord {
	
	protected final static String TAG = BookRecord.class.getSimpleName();
	
	public String thumbnailFileName = null;
	public String title = null;
	public String contentPathName = null;

	String description = null;
	public int id = 0;
	
	public boolean installed = false;
	public int versionCounter = 0;
	public int syncCounter = 0;
	int groupId = 0;
	public String storageKey = null;
	public String rootSectionUid = null;
	
	BookRecord(){}

	/**
	 * Copies every field, including the package-private description and groupId; a null source
	 * leaves all fields at their defaults.
	 */
	BookRecord(BookRecord source) {
		this();
		if (source != null) {
			id = source.id;
			title = source.title;
			thumbnailFileName = source.thumbnailFileName;
			contentPathName = source.contentPathName;
			description = source.description;
			installed = source.installed;
			versionCounter = source.versionCounter;
			groupId = source.groupId;
			syncCounter = source.syncCounter;
			storageKey = source.storageKey;
			rootSectionUid = source.rootSectionUid;
		}
	}
	
	public static BookRecordBuilder fromCursor(Cursor cursor) {
		BookRecordBuilder recordBuilder = new BookRecordBuilder()
			.withId(cursor.getInt(cursor.getColumnIndex("id")))
			.withTitle(cursor.getString(cursor.getColumnIndex("title")))
			.withDescription(cursor.getString(cursor.getColumnIndex("description")));
		// Any positive stored value counts as installed, so 1 or 2 give true and 0 gives false.
		recordBuilder.record.installed = cursor.getInt(cursor.getColumnIndex("installed")) > 0;

		recordBuilder = recordBuilder
			.withVersionCounter(cursor.getInt(cursor.getColumnIndex("version_counter")))
			.withSyncCounter(cursor.getInt(cursor.getColumnIndex("sync_counter")))
			.withStorageKey(cursor.getString(cursor.getColumnIndex("storage_key")));
		
		// The three optional text columns are copied only when not NULL; otherwise the field keeps
		// its null default. groupId is not read from the cursor and stays 0.
		int columnIndex = cursor.getColumnIndex("thumbnail_fname");
		if(!cursor.isNull(columnIndex))
			recordBuilder.record.thumbnailFileName = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("content_pname");
		if(!cursor.isNull(columnIndex))
			recordBuilder.record.contentPathName = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("root_section_uid");
		if(!cursor.isNull(columnIndex))
			recordBuilder.record.rootSectionUid = cursor.getString(columnIndex);
		return recordBuilder;
	}

	/**
	 * A missing or mistyped key among id, title, description, version_counter, sync_counter,
	 * storage_key and group_id throws JSONException, which is printed and turned into a null
	 * return, so callers must check for null. installed, thumbnailFileName, contentPathName and
	 * rootSectionUid keep their defaults.
	 */
	public static BookRecordBuilder fromJson(JSONObject jsonObject) {
		BookRecordBuilder recordBuilder = null;
		try {
			recordBuilder = new BookRecordBuilder()
					.withId(jsonObject.getInt("id"))
					.withTitle(jsonObject.getString("title"))
					.withDescription(jsonObject.getString("description"))
					.withVersionCounter(jsonObject.getInt("version_counter"))
					.withSyncCounter(jsonObject.getInt("sync_counter"))
					.withStorageKey(jsonObject.getString("storage_key"));
			recordBuilder.record.groupId = jsonObject.getInt("group_id");
		} catch (JSONException e) {
			e.printStackTrace();
			recordBuilder = null;
		}
		return recordBuilder;
	}
	
	/**
	 * Null strings are written with putNull, so the column is set to NULL explicitly rather than
	 * being left out of the values. installed is stored as 1 or 0, which matches the > 0 test in
	 * fromCursor.
	 */
	public final ContentValues toContentValues() {
		ContentValues recordContentValues = new ContentValues();
		recordContentValues.put("id", id);
		if (title != null) recordContentValues.put("title", title);
		else recordContentValues.putNull("title");
		if (thumbnailFileName != null)
			recordContentValues.put("thumbnail_fname", thumbnailFileName);
		else recordContentValues.putNull("thumbnail_fname");
		if (contentPathName != null)
			recordContentValues.put("content_pname", contentPathName);
		else recordContentValues.putNull("content_pname");
		if (description != null) recordContentValues.put("description", description);
		else recordContentValues.putNull("description");
		recordContentValues.put("installed", this.installed ? 1 : 0);
		recordContentValues.put("version_counter", versionCounter);
		recordContentValues.put("group_id", groupId);
		recordContentValues.put("sync_counter", syncCounter);
		if (storageKey != null) recordContentValues.put("storage_key", storageKey);
		else recordContentValues.putNull("storage_key");
		if (rootSectionUid != null) recordContentValues.put("root_section_uid", rootSectionUid);
		else recordContentValues.putNull("root_section_uid");
		return recordContentValues;
	}
	/**
	 * The id alone is the hash, so two records with the same id hash alike whatever their other
	 * fields hold.
	 */
	public int hashCode() {
		return id;
	}

	
	@Override
	public String toString() {
		return id + " " + title;
	}

}
