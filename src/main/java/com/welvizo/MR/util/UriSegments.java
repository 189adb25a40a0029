package com.welvizo.MR.util;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.List;

/**
 * Utility class for extracting string and numeric parameters from ContentProvider's URI
 */
public final class UriSegments {

	/**
	 * @return result of parameter for long type in this case
	 */
	public static long getLongSegment(Uri uri, Uri pattern){

		// -1 means the URI does not match or the '#' segment cannot be read as a long.
		if ( !matches(uri, pattern) ) {
			return -1;
		}
		
		List<String> paths = pattern.getPathSegments();
		List<String> segs  = uri.getPathSegments();

		int esize = paths.size();
		
		// A match means the URI has one segment per pattern segment, so index ii names the same
		// position in both lists.
		for ( int ii = 0; ii < esize; ii++ ){
			try	{
				String ss = paths.get(ii);
			
				if ( "#".equals(ss) ) {
					// Only the first '#' is read. A value past Long.MAX_VALUE throws
					// NumberFormatException, which is caught and gives -1.
					return Long.valueOf(segs.get(ii));
                }
			}
			catch (Exception ignored)	{
				// treat any exception as if the given URI does not match to 
				// the pattern or its behavior is irregular
				return -1;
			}
		}		
		
		return -1;
	}

	/**
	 * @return result of parameter for string type in this case
	 */
	public static String getStringSegment(Uri uri, Uri pattern){
		
		// Returns the first '*' segment, or null when the URI does not match.
		if ( !matches(uri, pattern) ) {
			return null;
		}
		
		List<String> paths = pattern.getPathSegments();
		List<String> segs  = uri.getPathSegments();
		
		int esize = paths.size();
		
		for ( int ii = 0; ii < esize; ii++ ){
			try	{
				String ss = paths.get(ii);
				
				if ( "*".equals(ss) ) {
					return segs.get(ii);
                }
			}
			catch (Exception ignored)	{
				// treat any exception as if the given URI does not match to 
				// the pattern or its behavior is irregular
				return null;
			}
		}
		
		return null;
	}


	// checking whether uri matches to pattern with '#' or '*'
	private static boolean matches(Uri uri, Uri pattern){
		// A fresh matcher holding this one pattern; code 1 marks that pattern.
		UriMatcher umatcher = new UriMatcher( UriMatcher.NO_MATCH );
		
		umatcher.addURI(pattern.getAuthority(), pattern.getPath(), 1);
		
		int uriCode = umatcher.match(uri);
		
		return uriCode == 1;
	}
}
