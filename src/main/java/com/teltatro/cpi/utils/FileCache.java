/*
 * Chooses the log folder once, at construction, and creates it if it is missing. getFile only
 * names cpilog.txt inside it and does not create the file.
 */
package com.teltatro.cpi.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
    static final String LOG_FILE = "cpilog.txt";
    private File cacheDir;

    /** The log's folder: on external storage when it is mounted, else among the app's files. */
    public FileCache(Context context){
        // Because the choice is made only here, a later mount or unmount of external storage
        // doesn't move the log.
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
            cacheDir = new File(Environment.getExternalStorageDirectory(), CpiLog.tag);
        else
            cacheDir = context.getFilesDir();
        if ( ! cacheDir.exists() ) cacheDir.mkdirs();
    }

    public File getFile(){
        return new File(cacheDir, LOG_FILE);
    }
}
