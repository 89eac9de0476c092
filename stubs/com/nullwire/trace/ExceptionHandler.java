/*
 * Stand-in for the crash-report library (com.nullwire.trace), which no package registry serves.
 * register() keeps the current default uncaught-exception handler and installs one that writes
 * the stack trace to a file in the app's files folder, then hands the exception on. Nothing is
 * sent: the report server can't be had here.
 */
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ExceptionHandler {

	public static boolean register(Context context, String url) {
		final File dir = context.getFilesDir();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof Handler) {
			return false;
		}
		Thread.setDefaultUncaughtExceptionHandler(new Handler(dir, previous));
		return true;
	}

	static class Handler implements Thread.UncaughtExceptionHandler {
		private final File dir;
		private final Thread.UncaughtExceptionHandler previous;

		Handler(File dir, Thread.UncaughtExceptionHandler previous) {
			this.dir = dir;
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				PrintWriter out = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".stacktrace")));
				ex.printStackTrace(out);
				out.close();
			} catch (IOException e) {
				// the trace is lost, but the exception still goes on below
			}
			if (previous != null) {
				previous.uncaughtException(thread, ex);
			}
		}
	}
}
