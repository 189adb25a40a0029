/*
 * Exposes the main database as a single content provider and sends each query, insert, bulk
 * insert, update and delete to a table handler. onCreate opens the DatabaseHelper and registers
 * five DocumentOperations handlers. For each call, the first handler whose getType returns
 * non-null for the URI gets the call and the database. An unmatched URI throws
 * UnsupportedOperationException. applyBatch runs a whole batch inside one transaction. insertRows
 * is a static helper that inserts many rows through one compiled statement.
 */
package com.welvizo.MR.data.mainprovider;

import android.content.ContentProvider;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.welvizo.MR.data.mainprovider.tables.DocumentOperations;
import com.welvizo.MR.data.mainprovider.tables.DocumentSetProvider;
import com.welvizo.MR.data.mainprovider.tables.DocumentsProviderHandler;
import com.welvizo.MR.data.mainprovider.tables.NodesProvider;
import com.welvizo.MR.data.mainprovider.tables.RelationProvider;
import com.welvizo.MR.data.mainprovider.tables.UscProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Provider extends ContentProvider {

	/**
	 * The list is searched in the order handlers are added, so an earlier handler wins if two of
	 * them claim the same URI.
	 */
	private List<DocumentOperations> handlers = new ArrayList<>();
	
	protected DatabaseHelper dbHelper;

	/**
	 * For columns {a, b} the SQL is "insert into T(a,b) values (?,?);". Keys that are not in
	 * columnNames are ignored, and missing keys are bound as NULL. All rows share one transaction,
	 * so an exception skips setTransactionSuccessful and rolls back every row. The return value is
	 * the number of rows passed in.
	 */
	public static int insertRows(String tableName, Set columnNames,
			ContentValues[] contentValuesArray, SQLiteDatabase db) {
		db.beginTransaction();
		try {
			int size = columnNames.size();
			String[] colsStringsArray = new String[size];
			columnNames.toArray(colsStringsArray);
			String stmt = "insert into " + tableName + "(";
			String vals = "";
			for (int i = 0; i < size; i++) {
				if (i > 0) {
					stmt += ",";
					vals += ",";
				}
				stmt += colsStringsArray[i];
				vals += "?";
			}
			stmt += ") values (" + vals + ");";
			SQLiteStatement insertStatement = db.compileStatement(stmt);

			for (ContentValues contentValues : contentValuesArray) {
				for (int i = 0; i < size; i++) {
					String columnName = colsStringsArray[i];
					// Every value is bound as text. SQLite's column type affinity converts
					// numeric-looking text back to a number in INTEGER columns.
					String strValue = contentValues.getAsString(columnName);
					if (strValue != null)
						insertStatement.bindString(i + 1, strValue);
					else
						insertStatement.bindNull(i + 1);
				}
				insertStatement.execute();
			}
			insertStatement.close();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// in case of success ..
		return contentValuesArray.length;
	}
	
	private DocumentOperations findHandler(Uri uri){
		for (DocumentOperations dop : handlers) {
			String thisType = dop.getType(uri);
			if(thisType != null){
				return dop;
			}
		}
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList operations) throws OperationApplicationException {
		// super.applyBatch calls this provider's insert, update and delete. Those get the same
		// cached database from the helper, so their work joins this transaction, and one failing
		// operation rolls back the whole batch.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results =  super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}	
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] contentValuesArray) {
		// An empty array returns before the database is opened or a handler is looked up, so even
		// an unknown URI gives 0 here.
		if ( contentValuesArray.length == 0 ){
			return 0;
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		DocumentOperations handler = findHandler(uri);
		return handler.bulkInsert(uri, contentValuesArray, db);
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		DocumentOperations handler = findHandler(uri);
		return handler.delete(uri, selection, selectionArgs, db);
	}

	@Override
	public String getType(Uri uri) {
		// This repeats the lookup in findHandler but returns the matched MIME type instead of the
		// handler.
		for (DocumentOperations dop : handlers) {
			String thisType = dop.getType(uri);
			if(thisType != null){
				return thisType;
			}
		}
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		DocumentOperations handler = findHandler(uri);
		return handler.insert(uri, values, db);
	}

	@Override
	public boolean onCreate() {

		dbHelper = new DatabaseHelper(getContext());
		
		// DocumentsProviderHandler also gets this provider, unlike the other handlers.
		handlers.add(new DocumentSetProvider(getContext()));
		handlers.add(new DocumentsProviderHandler(getContext(), this));

		handlers.add(new RelationProvider(getContext()));
		handlers.add(new NodesProvider(getContext()));
		handlers.add(new UscProvider(getContext()));

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Reads use the readable database. All other operations open the writable one.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		DocumentOperations handler = findHandler(uri);
		return handler.query(uri, projection, selection, selectionArgs,  sortOrder, db);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		DocumentOperations handler = findHandler(uri);
		return handler.update(uri, values, selection, selectionArgs, db);
		
	}

}
