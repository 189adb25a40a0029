/*
 * Keeps the app's current document id and node id in default shared preferences, and removes a
 * document's installed content. The instance fields are read from preferences once, when the
 * single instance is built, and each setter writes the preference and then the field.
 * deleteDocument looks up the document row, deletes its directory under the private "content" dir,
 * deletes its nodes and usc rows, and resets the row to uninstalled. clearAllTables empties five
 * provider tables through the content resolver.
 */
package com.welvizo.MR.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welvizo.MR.BaseApplication;
import com.welvizo.MR.data.mainprovider.tables.DocumentSetContract;
import com.welvizo.MR.data.mainprovider.tables.DocumentsContract;
import com.welvizo.MR.data.mainprovider.tables.NodesContract;
import com.welvizo.MR.data.mainprovider.tables.RelationContract;
import com.welvizo.MR.data.mainprovider.tables.UscContract;
import com.welvizo.MR.datamodel.BookRecord;
import com.welvizo.MR.util.FileUtils;

import java.io.File;

public final class DocumentStore {
	private static DocumentStore sInstance;

	private DocumentStore(){
	}
	
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static DocumentStore getInstance(){
		if( sInstance == null ){
			sInstance = new DocumentStore();
		}
		
		return sInstance;
	}
	
	/**
	 * Resolved once, when the class is initialized. getDir creates the directory if it does not
	 * exist. PdfContentProvider serves files from this same directory through getContentDir.
	 */
	private static File contentDir = BaseApplication.getAppContext().getDir("content", android.content.Context.MODE_PRIVATE);
	public SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
	/**
	 * A value of 0 means no document is selected. deleteDocument returns early for 0.
	 */
	public long currentDocId = prefs.getLong("currentDoc", 0);
	public String currentNodeId = prefs.getString("currentNode", null);
	
	public static void deleteDocument(long docId){
		if(docId == 0){
			return;  // no current document - nothing to delete
		}
		
		BookRecord bookRecord;
		// Only the first row is read. If the cursor is empty, bookRecord stays null and nothing is
		// deleted or updated.
		Cursor cursor = BaseApplication.getAppContext().getContentResolver().query(DocumentsContract.buildDocumentUri(docId), null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			bookRecord = BookRecord.fromCursor(cursor).record;
		} else {
			bookRecord = null;
		}
		cursor.close();
	 	if (bookRecord != null) {  // point is to clean content directory and clean some tables 
	 	 	
	 		File storageDir = new File(contentDir, bookRecord.contentPathName);
	 		FileUtils.deleteRecursively(storageDir);  // убрали все файлики из файловой системы
	
	 		// The nodes and usc rows are deleted outright. The documents row itself is kept and
	 		// only reset by the update below.
	 		BaseApplication.getAppContext().getContentResolver().delete(NodesContract.getDocUri(docId), null, null);
	 		BaseApplication.getAppContext().getContentResolver().delete(UscContract.buildUriForDocId(docId), null, null);
	 		
	 		ContentValues cv = new ContentValues();
	 		cv.put("installed", 0);
	 		cv.putNull("content_pname");  // обнуляем колонку с именем файла контенка
	 		cv.putNull("thumbnail_fname");  // обнуляем колонку с именем файла эскиза
	 		cv.putNull("root_section_uid");  // обнуляем uid корневой главы
	 		
	 		BaseApplication.getAppContext().getContentResolver().update(DocumentsContract.buildDocumentUri(docId), cv, null, null);
	 	}
	}
	
	public static void clearAllTables(){
		ContentResolver resolver = BaseApplication.getAppContext().getContentResolver();

	 	// Each call passes a null selection, so every row of the table is removed.
	 	resolver.delete(NodesContract.CONTENT_URI, null, null);
	 	resolver.delete(RelationContract.CONTENT_URI, null, null);
	 	resolver.delete(DocumentSetContract.CONTENT_URI, null, null);
	 	resolver.delete(DocumentsContract.CONTENT_URI, null, null);
	 	resolver.delete(UscContract.CONTENT_URI, null, null);
	}

	public void setCurrentNodeId(String newValue) {
		// apply() writes to disk asynchronously, but the field below changes at once, so readers
		// of currentNodeId see the new value immediately.
		prefs.edit().putString("currentNode", newValue).apply();
		currentNodeId = newValue;
	}

	public void setCurrentDocId(long newDocId) {
		prefs.edit().putLong("currentDoc", newDocId).apply();
		currentDocId = newDocId;
	}
	public static File getContentDir() {
		return contentDir;
	}
}
