/*
 * Writes timestamped text lines to a new file under a Positioner folder on external storage
 * through one shared instance. getInstance creates and initialises it on first call; log appends
 * and flushes a line; close shuts the file and clears the instance so the next getInstance opens a
 * fresh file.
 */
package com.garvevio.ibeacon.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
	
	protected static final String TAG = "FileLogger";
	private static FileLogger instance = null;
	
	private boolean readable = false;
	private boolean writable = false;
	private BufferedWriter writer = null;
	private boolean closed = false;
	
	
    /**
     * The null check is not synchronized, so concurrent first calls can create two loggers.
     */
    public static FileLogger getInstance(Context context) {
    	if (instance == null) {
    		instance = new FileLogger();
    		instance.init(context);
    	}
    	
        return instance;
    }
    
    public void init(Context context) { 
    	String storageState = Environment.getExternalStorageState(); 
	
    	if (Environment.MEDIA_MOUNTED.equals(storageState)) { 
    		writable = true; 
    		readable = true; 
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) { 
    		readable = true; 
    		writable = false; 
    	} else { 
    		writable = false; 
    		readable = false; 
    	} 
    	
    	// The dialog only warns; setup continues and, if the file cannot be opened, writer stays
    	// null.
    	if (!readable || !writable) {
    		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("FileLogger")
				.setMessage("External Storage Not Available")
				.create();
    		dialog.show();
    	}
    	
    	String dirPath = Environment.getExternalStorageDirectory() + "/Positioner/";
    	File dir = new File(dirPath);
    	dir.mkdirs();
    	
    	SimpleDateFormat formatter = new SimpleDateFormat
				("yyyy-MM-dd-HH-mm-ss", Locale.TAIWAN);
    	Date date = new Date(System.currentTimeMillis());
		// Names the file by creation time to the second; a second logger made in the same second
		// reuses the name and truncates it, since append is false.
		String filename = formatter.format(date) + "_log.txt";
		File logfile = new File(dir, filename);
		try {
			writer = new BufferedWriter(new FileWriter(logfile, false));
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
    
    public void log(String message) {
    	if (writer == null) {
        	Log.e(TAG, "file writer null");
    		return;
    	}
    	
    	SimpleDateFormat formatter = new SimpleDateFormat
				("MM-dd HH:mm:ss.SSS", Locale.TAIWAN);
    	Date date = new Date(System.currentTimeMillis());
		String content = formatter.format(date) + "," + message;
		try {
			writer.write(content);
			writer.newLine();
			// Flushing each line keeps written entries on disk even if close is never called.
			writer.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public void close() {
    	try {
			if (writer != null)
				writer.close();
			instance = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
