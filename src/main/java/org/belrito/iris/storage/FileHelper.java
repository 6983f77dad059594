package org.belrito.iris.storage;

import java.io.File;

/** File utilities. */
public class FileHelper {

    /** Deletes what the directory holds, and the directory itself when asked. */
    public static void deleteDirectory(String path, boolean deleteRoot) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child.getPath(), true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteRoot) {
            dir.delete();
        }
    }
}
