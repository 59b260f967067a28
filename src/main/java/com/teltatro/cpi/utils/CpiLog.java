/*
 * Static logger under one tag. init stores a context and picks a mode, and every level method goes
 * through print, which may append to a file and may forward to Android Log. Both flags start
 * false, so nothing is written until init sets a mode that the code recognises.
 */
package com.teltatro.cpi.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CpiLog {
    private static boolean writeToSd = false;
    private static Context mContext;
    public static String tag = "TeltatroCpi";
    public static boolean logFlag = false;

    public static void init(Context context, String debugMode){
        mContext = context;
        setMode(debugMode);
    }

    /**
     * "file" turns on both the console and the file, and "console" turns on the console only. Any
     * other string, including "disable" and empty, leaves the flags as they were.
     */
    private static void setMode(String debug ){
        if( debug.equals("file") ) { logFlag = true; writeToSd = true; }
        else if( debug.equals("console") ) { logFlag = true; }
    }

    public static void v(String log){
        print('v', log);
    }

    public static void d(String log){
        print('d', log);
    }

    public static void e(String log){
        print('e', log);
    }

    public static void w(String log){
        print('w', log);
    }

    public static void i(String log){
        print('i', log);
    }

    private static void print(char logType, String log) {
        // File output ignores the level character, so every level goes to the file.
        if ( writeToSd ) writeToSd(log);
        if ( logFlag ) {
            switch (logType){
                case 'v':       Log.v(tag, log); break;
                case 'd':       Log.d(tag, log); break;
                case 'e':       Log.e(tag, log); break;
                case 'w':       Log.w(tag, log); break;
                case 'i':       Log.i(tag, log); break;
            }
        }
    }

    /**
     * Each call opens the file from FileCache in append mode and writes a timestamp line, the
     * message and a blank line, then closes the file. Errors are only printed, so logging never
     * throws into callers. It relies on mContext, which init sets before it can enable this path.
     */
    private static void writeToSd(String log){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String timeString = sdf.format(date);

        BufferedWriter bw = null;
        try
        {
            // BufferedWriter for performance, true to set append to file flag
            File file = new FileCache(mContext).getFile();
            FileWriter fw = new FileWriter(file, true);
            bw = new BufferedWriter(fw);
            bw.write(  timeString + "::" + "\n" + log + "\n\n" );
            bw.newLine();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try { if ( bw != null ) bw.close(); } catch (Exception e) { e.printStackTrace(); }
        }
    }
}
