/*
 * Creates the main SQLite database in its version-2 form and upgrades databases that are still at
 * version 1. onCreate builds the documents, document_sets, relation and usc tables from fixed SQL.
 * It builds the nodes table from the parallel name and type arrays in NodeTableColumns, with an
 * autoincrement _id added last. onUpgrade only adds columns to nodes.
 */
package com.welvizo.MR.data.mainprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvizo.MR.data.mainprovider.tables.NodeTableColumns;

import java.io.File;

/**
 * Helper for managing database creation and version management.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	@SuppressWarnings("unused")
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	/**
	 * Raising this number calls onUpgrade with the old number. onUpgrade only has a branch for
	 * oldVersion 1.
	 */
	private static final int DATABASE_VERSION = 2;

	public DatabaseHelper(Context context) {
		// The file is main.db in the app's private "db" directory, not the default databases
		// directory.
		super(context, context.getDir("db", Context.MODE_PRIVATE) + File.separator + "main.db" , null, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE document_sets(_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, parent INTEGER, name TEXT NOT NULL, description TEXT, version_counter INTEGER, sync_counter INTEGER, open INTEGER, public INTEGER, joined INTEGER, is_group INTEGER, is_installed INTEGER, group_id INTEGER );");
		db.execSQL("CREATE TABLE documents(_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, title TEXT NOT NULL, description TEXT, version_counter INTEGER, installed INTEGER, thumbnail_fname TEXT, content_pname TEXT, group_id INTEGER, sync_counter INTEGER, storage_key TEXT, root_section_uid TEXT );");
		
		// With AUTOINCREMENT, SQLite records the largest _id it has used in sqlite_sequence.
		// Deleting the row does not lower that record, so the first real document gets _id
		// 500000001.
		db.execSQL("INSERT INTO documents (_id, title)  VALUES (500000000, 'aaa');");  // это гарантирует,
		// что автоинкремент по id начнется с не нуля. Более простых способов пока не наблюдается.
		db.execSQL("DELETE FROM documents;");  // очистка	
	
		db.execSQL("CREATE TABLE relation(doc_id INTEGER, set_id INTEGER, group_id INTEGER );");
		
		// Column i takes its name and its type from the same index, so arrays of different lengths
		// would pair names with the wrong types.
		if (NodeTableColumns.columnNames.length != NodeTableColumns.columnTypes.length) {
			throw new AssertionError("Inconsistent data in UniversalFields!");
		}
		
		String cstr = "CREATE TABLE nodes( ";
		
		// For example, names {a, b} and types {TEXT, INTEGER} give "CREATE TABLE nodes(   a  TEXT
		// ,   b  INTEGER  , _id integer primary key autoincrement );".
		for (int i = 0; i < NodeTableColumns.columnNames.length; i++) {
			String nameType;
			if(i > 0){
				nameType = " , ";
				cstr += nameType;
			}
			nameType = "  " + NodeTableColumns.columnNames[i];
			cstr += nameType;
			nameType = "  " + NodeTableColumns.columnTypes[i];
			cstr += nameType;
		}
		
					
		cstr += "  , _id integer primary key autoincrement";
		cstr += " );";
		
		db.execSQL(cstr);
		
		db.execSQL("CREATE TABLE usc(doc_id INTEGER, _id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, json TEXT, upload_counter INTEGER );");


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			   int newVersion) {
			String sql;
		if(oldVersion == 1)  {
			sql = "ALTER TABLE nodes ADD COLUMN inactive INTEGER";
			db.execSQL(sql);
			// add columns T6..T9 and I6..I9 in table nodes
			for (int col = 6; col < 10; col++) {
				String sCol = Integer.toString(col);
				sql = "ALTER TABLE nodes ADD COLUMN T" + sCol + " TEXT";
				db.execSQL(sql);
				sql = "ALTER TABLE nodes ADD COLUMN I" + sCol + " INTEGER";
				db.execSQL(sql);
			}
		}
	}
}
