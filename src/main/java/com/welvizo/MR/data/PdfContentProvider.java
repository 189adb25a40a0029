/*
 * Serves files under DocumentStore's content directory as read-only descriptors, choosing the file
 * by the URI path. Every other ContentProvider operation does nothing and returns 0, null or
 * false.
 */
package com.welvizo.MR.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PdfContentProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		
		File docsDir = DocumentStore.getContentDir();
		
		String fName = uri.getPath();
		File fullPath = new File(docsDir,fName);
		try {
			// Both sides are made canonical, which resolves ".." and symbolic links. For example,
			// a URI path "/../db/main.db" lands outside basePath and is rejected. The trailing
			// separator also rejects the base directory itself.
			String basePath = docsDir.getCanonicalPath();
			fullPath = fullPath.getCanonicalFile();
			if (!fullPath.getPath().startsWith(basePath + File.separator)) {
				throw new FileNotFoundException("File not found: " + uri);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it is rethrown here to keep
			// it from reaching the broader handler below.
			throw e;
		} catch (IOException e) {
			throw new FileNotFoundException("File not found: " + uri);
		}
		// The file is always opened read-only, whatever mode the caller asks for.
		return ParcelFileDescriptor.open(fullPath,
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}	

}
