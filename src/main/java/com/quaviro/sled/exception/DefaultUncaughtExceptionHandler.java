package com.quaviro.sled.exception;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's crash handler. Subclasses record the crash and then call uncaughtException of this
 * class, which hands the crash on to the handler that was installed before (the system's, which
 * ends the process).
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	protected final Context context;
	protected final Thread.UncaughtExceptionHandler previousHandler;

	public DefaultUncaughtExceptionHandler(Context context) {
		this.context = context;
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (previousHandler != null && previousHandler != this) {
			previousHandler.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * Tells the user about the crash before it is handed on; here it is only printed.
	 */
	protected void alert(String errorMsg, Thread thread, Throwable ex) {
		ex.printStackTrace();
	}

	/**
	 * The stack trace of the throwable (with its causes) as text.
	 */
	public static String getStackMessage(Throwable ex) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.flush();
		return writer.toString();
	}
}
