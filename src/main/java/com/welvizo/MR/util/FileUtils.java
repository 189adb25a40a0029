package com.welvizo.MR.util;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;

public class FileUtils {
	@SuppressWarnings("unused")
	private static final String TAG = FileUtils.class.getSimpleName();

	/**
	 * Creates the directory and any missing parents; does nothing if the path already exists.
	 */
	public static void createDirs(String path ){
		File folder = new File(path);
		if ( !folder.exists() ){
			folder.mkdirs();
		}
	}

	/**
	 * Creates only the directories above the file, never the file itself. A bare file name has no
	 * parent, so nothing is created.
	 */
	public static void createParentDirs(String path){
		File f = new File(path);
		File dir = f.getParentFile();
		if (dir != null) dir.mkdirs();
	}
	
	/**
	 * Combines two or more column selections with 'AND' operator
	 * Example: selection = "low", selArgs = {"quality < 'low'", "id > 5", "id < 10"}
	 * Selection = "(low) AND (quality < 'low') AND (id > 5) AND (id < 10)"
	 *
	 * @return selection string
	 */
	public static String andSelection(String selection, String ... selArgs){
		// With no extra clauses the selection comes back unchanged, including null.
		if ( selArgs.length == 0 ) {
			return selection;
		}
		
		StringBuilder sb = new StringBuilder(50);
		
		for ( int i = 0; i < selArgs.length; i++ ){
			// Each clause is parenthesised so an OR inside one cannot bind across the AND.
			// Example: selection "a", selArgs {"b", "c"} gives "(a) AND (b) AND (c)".
			if ( i > 0 ){
				sb.append(" AND "); 
			}
			sb.append("(").append(selArgs[i]).append(")"); 
		}
	
		// A null or empty selection adds no "() AND" prefix.
		if ( (selection == null) || (selection.length() == 0) ){
			selection = sb.toString(); 
		}
		else {
			selection = "(" + selection + ") AND " + sb.toString(); 
		}
		
		return selection;
	}

	
	/**
	 * Combines two or more column selections with 'OR' operator
	 * Example:  selection = "low", selArgs = {"quality < 'low'", "id > 5", "id < 10"}
	 * Selection = "(low) OR (quality < 'low') OR (id > 5) OR (id < 10)" 
	 * 
	 * @return selection string
	 */
	public static String orSelection(String selection, String ... selArgs){
		if ( selArgs.length == 0 ) {
			return selection;
		}
		
		StringBuilder sb = new StringBuilder(50);
		
		for ( int i = 0; i < selArgs.length; i++ ){
			if ( i > 0 ){
				sb.append(" OR "); 
			}
			sb.append("(").append(selArgs[i]).append(")"); 
		}
	
		if ( (selection == null) || (selection.length() == 0) ){
			selection = sb.toString(); 
		}
		else {
			// Example: selection "a", selArgs {"b"} gives "(a) OR (b)".
			selection = "(" + selection + ") OR " + sb.toString(); 
		}
		
		return selection;
	}
	
	/**
	 * utility method for merging 
	 */	
	public static String[] mergeArrays(String[] src, String ... items){
		String[] result;
		
		if ( src != null ) {
			result = ArrayUtils.addAll(src, items);
		}
		else	{
			// A null src returns the items array itself.
			result = items;
		}
		
		return result;
	}
	
	/**
	 * removes directory tree
	 */	
	public static void deleteRecursively(File path){
		if ( !path.exists() ) {
			return;
        }
	
		if ( path.isDirectory() ) {
			File[] files = path.listFiles();
			// Children go first because File.delete removes a directory only once it is empty.
			for ( int i = 0; i < files.length; i++ ) {
				if ( files[i].isDirectory() ) { 
					deleteRecursively(files[i]);
                }
				else {
					files[i].delete();
                }
			}
		}
		
		path.delete();
	}

}
