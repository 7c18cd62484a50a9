/*
 * Writes Android log lines prefixed with the caller's file name and line number, which it reads
 * from the stack trace of a newly created Throwable. Each logging method first checks the switch
 * ATCompileUtil.LOG_PRINT_ENABLED and then its own static flag, so any one level can be turned
 * off. The one-argument debug, warning and error pass a null tag on to the two-argument form,
 * which replaces an empty tag with a default.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quaviro.sled.atcompile.ATCompileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogPrint {

	/**
	 * These flags are public and mutable, so callers can turn a level on or off at runtime; toast
	 * starts false, so toast() shows nothing until it is set.
	 */
	public static boolean time = true;
	public static boolean debug = true;
	public static boolean warning = true;
	public static boolean error = true;
	public static boolean toast = false;
	
	public static void toast(Context context, String text)
	{
		if(toast)
		{
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void prinstTime()
	{
		if(!ATCompileUtil.LOG_PRINT_ENABLED)
			return;
		
		if(!time)
			return;
		
		// Index 0 is prinstTime itself, so index 1 is the method that called it.
		StackTraceElement traceElement = ((new Throwable()).getStackTrace())[1];  
		if(traceElement != null)
		{
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());
			// Logs the epoch milliseconds, not the formatted clock time.
			Log.d("TIME", "["+traceElement.getFileName()+":"+traceElement.getLineNumber()+"]: "+System.currentTimeMillis());
		}
	}
	
	public static void mark()
	{
		if(!ATCompileUtil.LOG_PRINT_ENABLED)
			return;
		
		if(!debug)
			return;
		
		StackTraceElement traceElement = ((new Throwable()).getStackTrace())[1];  
		if(traceElement != null)
			Log.d("DEBUG", "["+traceElement.getFileName()+":"+traceElement.getLineNumber()+"]: ");
	}
	
	public static void debug(Object msg)
	{
		debug(null, msg);
	}
	
	public static void debug(String tag, Object msg)
	{
		if(!ATCompileUtil.LOG_PRINT_ENABLED)
			return;
		
		if(!debug)
			return;
		
		if(TextUtils.isEmpty(tag))
			tag = "DEBUG";
		// skip the LogPrint frames to find the caller
		StackTraceElement traceElement = ((new Throwable()).getStackTrace())[1];
		// Through debug(msg) the frames are [0] debug(tag,msg), [1] debug(msg) and [2] the caller;
		// frame 1 is still in LogPrint.java, so the loop moves on to frame 2.
		for(int i=1;traceElement.getFileName().contains("LogPrint");i++){
			traceElement = ((new Throwable()).getStackTrace())[i+1];
		}
		Log.d(tag, "["+traceElement.getFileName()+":"+traceElement.getLineNumber()+"]: "+msg);
	}
	
	public static void warning(Object msg)
	{
		warning(null, msg);
	}
	
	public static void warning(String tag, Object msg)
	{
		if(!ATCompileUtil.LOG_PRINT_ENABLED)
			return;
		
		if(!warning)
			return;
		
		if(TextUtils.isEmpty(tag))
			tag = "WARNING";
		StackTraceElement traceElement = ((new Throwable()).getStackTrace())[1];
		for(int i=1;traceElement.getFileName().contains("LogPrint");i++){
			traceElement = ((new Throwable()).getStackTrace())[i+1];
		}
		Log.d(tag, "["+traceElement.getFileName()+":"+traceElement.getLineNumber()+"]: "+msg);
	}
	
	public static void error(Object msg)
	{
		error(null, msg);
	}
	
	public static void error(String tag, Object msg)
	{
		if(!ATCompileUtil.LOG_PRINT_ENABLED)
			return;
		
		if(!error)
			return;
		
		if(TextUtils.isEmpty(tag))
			tag = "ERROR";
		StackTraceElement traceElement = ((new Throwable()).getStackTrace())[1];
		for(int i=1;traceElement.getFileName().contains("LogPrint");i++){
			traceElement = ((new Throwable()).getStackTrace())[i+1];
		}
		// Errors go to Log.e, while debug and warning both use Log.d.
		Log.e(tag, "["+traceElement.getFileName()+":"+traceElement.getLineNumber()+"]: "+msg);
	}
}
