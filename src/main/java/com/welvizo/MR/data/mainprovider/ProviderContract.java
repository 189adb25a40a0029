package com.welvizo.MR.data.mainprovider;

import android.net.Uri;

import com.welvizo.MR.BaseApplication;

/**
 * 
 * This class store all the general definitions that the client needs to
 * interact with the content provider.
 * 
 */
public final class ProviderContract {
    
    
	/**
	 * Example: package "com.example" gives authority "com.example.content". The value is fixed at
	 * class load, so the application context must already be set.
	 */
	public static final String AUTHORITY = BaseApplication.getAppContext().getPackageName() + ".content";
	public static final Uri CONTENT_URI = Uri.parse("content://" + ProviderContract.AUTHORITY);

}
