/*
 * Static paths inside the app's internal files directory; getStorageDirectory creates the "/iris/"
 * folder there when missing and returns it.
 */
package org.belrito.iris.util;

import android.content.Context;

import java.io.File;

public class StoragePaths {
	
	public static String filesDirPath = AppUtils.getAppContext().getFilesDir().toString();
	 public static String irisDirPath = "/iris/";
	public static String rootPath = filesDirPath + irisDirPath;
	public static String vcardPath = "vcard/";

	public static File getStorageDirectory(Context context) {
		File dir = new File(context.getFilesDir(), irisDirPath);
		dir.mkdirs();
		return dir;
	}
}
