package com.privanor.sendsilentmail;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class Logging {

	static FileOutputStream fos = null;
	static PrintStream ps = null;
	static File file = null;
	private FileOutputStream own = null;
	
	@Override
	protected void finalize() throws Throwable {
		// Only the streams this instance opened; a newer instance shares the static ones
		if(fos != null && fos == own){
			ps.flush();
			fos.flush();
			ps.close();
			fos.close();
		}
		super.finalize();
	}
	public Logging(Context context)
	{
		try {
			File dir = new File(Environment.getExternalStorageDirectory()+"/sendsilentmail");
			if(!dir.exists())
				dir.mkdirs();

			file = new File(Environment.getExternalStorageDirectory()+"/sendsilentmail/debug.log");
			
			
	    	// Truncates any existing debug.log. The streams are static, so a new instance closes and
	    	// replaces the ones all instances share.
	    	if(ps != null)
	    		ps.close();
	    	fos = new FileOutputStream(file);
	    	own = fos;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if(fos != null)
			ps = new PrintStream(fos);
	}
	public void Log(Exception e)
	{
		if(ps != null)
			e.printStackTrace(ps);
		e.printStackTrace();
	}
	public void Log(String Text)
	{
		Log.v("sendsilentmail",Text+"\n");
		
		if(fos != null) {
			try {
				// Uses the platform default charset. A null Text reaches logcat, then throws
				// NullPointerException here.
				fos.write(Text.getBytes());
				fos.write("\n".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
