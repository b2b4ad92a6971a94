/*
 * Empties and deletes the app's cache directory depth first, because File.delete removes a
 * directory only once it is empty.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;

import java.io.File;

public class ClearAppCacheUtility {

    /**
     * Deletes the app's cache directory with everything in it.
     */
    public static void deleteCache(Context context) {
        deleteDir(context.getCacheDir());
    }

    private static void deleteDir(File dir) {
        // listFiles returns null for a plain file or an unreadable directory, so plain files go
        // straight to delete.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }
}
