package org.belrito.iris.util;

public class StoragePaths {
	
	public static String filesDirPath = AppUtils.getAppContext().getFilesDir().toString();
	 public static String irisDirPath = "/iris/";
}
