package com.sap.android.util.logging;

import android.content.Context;
import android.util.Log;

import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.Security;

import java.util.ArrayList;
import java.util.List;

/**
 * Houses a static logger facade allowing for fine-granular control and
 * easy adjustment according to distribution needs/wishes.
 * 
 * An {@link Logger#init(Context, String) initialization} is required.
 * 
 */
public class Logger {

	// Flag controlling logging routines.
	private static final boolean PERFORM_LOGGING = Misc.isDebugVersion();
	// Flag controlling appending of callstack for log statements.
	private static final boolean ADD_CALLSTACK_OF_LOG_STATEMENTS = false;
	// Flag controlling appending of callstack for given throwables.
	private static final boolean DUMP_CALLSTACK_OF_GIVEN_THROWABLES = true;

	// Used log tag.
	private static String TAG;


	/**
	 * Initializes the logging tag.
	 * 
	 * @param tag
	 */
	public static void init(Context context, String tag) {
		// TAG stays null until this runs, so every earlier log call passes a null tag. The context
		// argument is not used.
		TAG = tag;
	}

	public static int v(Class<?> source, String msg) {
		return log(Log.VERBOSE, source.getSimpleName() + ": " + msg);
	}

	public static int v(Class<?> source, String msg, Throwable tr) {
		return log(Log.VERBOSE, source.getSimpleName() + ": " + msg, tr);
	}

	public static int d(Class<?> source, String msg) {
		return log(Log.DEBUG, source.getSimpleName() + ": " + msg);
	}

	public static int d(Class<?> source, String msg, Throwable tr) {
		return log(Log.DEBUG, source.getSimpleName() + ": " + msg, tr);
	}

	public static int i(Class<?> source, String msg) {
		return log(Log.INFO, source.getSimpleName() + ": " + msg);
	}

	public static int i(Class<?> source, String msg, Throwable tr) {
		return log(Log.INFO, source.getSimpleName() + ": " + msg, tr);
	}

	public static int w(Class<?> source, String msg) {
		return log(Log.WARN, source.getSimpleName() + ": " + msg);
	}

	public static int w(Class<?> source, String msg, Throwable tr) {
		return log(Log.WARN, source.getSimpleName() + ": " + msg, tr);
	}

	public static int e(Class<?> source, String msg) {
		return log(Log.ERROR, source.getSimpleName() + ": " + msg);
	}

	public static int e(Class<?> source, String msg, Throwable tr) {
		return log(Log.ERROR, source.getSimpleName() + ": " + msg, tr);
	}

	/**
	 * Performs actual logging.
	 * 
	 * @param priority
	 *          The logging level priority.
	 * @param msg
	 *          The message to be logged.
	 * @return The number of bytes written to the log.
	 */
	private static int log(int priority, String msg) {
		int numberOfBytesWritten = 0;

		// PERFORM_LOGGING is fixed when the class loads. When it is off, this writes nothing and
		// returns 0.
		if(PERFORM_LOGGING) {
			// Write to log...
			numberOfBytesWritten += logWrappedMessage(priority, msg);
		}
		return numberOfBytesWritten;
	}

	private static int log(int priority, String msg, Throwable tr) {
		// Error tracing runs before PERFORM_LOGGING is checked and does not depend on it, so
		// builds with logging off still hand ERROR throwables to the security object. This happens
		// only when both the security object and the throwable are non-null.
		Security security = AppGlobal._security;
		if (priority == Log.ERROR&&security!=null&&tr!=null){
			security.traceException(tr, AppGlobal._context);
		}

		int numberOfBytesWritten = 0;

		if(PERFORM_LOGGING) {
			// Write message to log.
			numberOfBytesWritten += logWrappedMessage(priority, msg);

			// Write stacktrace to log.
			if(tr != null) {
				if(DUMP_CALLSTACK_OF_GIVEN_THROWABLES) {
					// Runtime wrappers are stripped first, so the printed header and frames belong
					// to the underlying cause.
					tr = unwrapRuntimeException(tr);
					numberOfBytesWritten += Log.println(priority, TAG, tr.toString());
					List<String> stackTrace = prepStackTrace(tr.getStackTrace());
					for(String line : stackTrace) {
						// Only the throwable header line counts toward the returned total. The
						// stack lines are written but their bytes are not added.
						Log.println(priority, TAG, "\tat " + line);
					}
				}
			}
		}
		return numberOfBytesWritten;
	}

	/**
	 * Wraps message logging lines that are too long into multiple
	 * lines.
	 * 
	 * @param priority
	 *          The logging level priority.
	 * @param msg
	 *          The message to be logged.
	 * @return The number of bytes written to the log.
	 */
	private static int logWrappedMessage(int priority, String msg) {
		int numberOfBytesWritten = 0;

		// Lines are limited to 256 characters and split into
		// multiple log statements if required.
		List<String> msgLines = new ArrayList<String>();

		int index = 0;
		// The first chunk takes at most 253 characters and later chunks at most 250, so every
		// printed line stays within 256 once the "..." markers are added. Example: 600 characters
		// without line breaks become chunks of 253, 250 and 97, printed as 256, 256 and 100
		// characters. An empty message yields no lines and returns 0.
		while(index < msg.length()) {
			int len = Math.min(
					// We need space for three periods at the beginning and the end of the
					// line...
					(index == 0 ? 256 - 3 : 256 - 3 - 3),
					msg.length() - index);
			String msgLine = msg.substring(index, index + len);

			// Look for a consecutive line-break...
			int newLineTerminatorIndex = msgLine.indexOf('\n');
			if(newLineTerminatorIndex == -1) {
				// No line-break found. follow on...
				msgLines.add(msgLine);
				index += len;
			} else {
				// Line-break found. Cut there and proceed...
				msgLines.add(msgLine.substring(0, newLineTerminatorIndex));
				// The line break is consumed, not printed. Two consecutive breaks produce an empty
				// chunk.
				index += newLineTerminatorIndex + 1;
			}
		}

		for(int i = 0; i < msgLines.size(); i++) {
			// Chunks cut at a line break also get the markers, because every line after the first
			// is prefixed and every line before the last is suffixed.
			numberOfBytesWritten += Log.println(priority, TAG,
					(i > 0 ? "..." : "") + msgLines.get(i) + (i + 1 < msgLines.size() ? "..." : ""));
		}

		return numberOfBytesWritten;
	}

	/**
	 * Unwraps runtime exceptions...
	 * 
	 * @param throwable
	 *          The exception to be unwrapped.
	 * @return The unwrapped exception.
	 */
	public static Throwable unwrapRuntimeException(Throwable throwable) {
		// Only RuntimeException wrappers that have a cause are peeled. The loop stops at the first
		// checked exception or Error, even if that one has a cause.
		while(throwable instanceof RuntimeException &&
				throwable.getCause() != null) {
			throwable = throwable.getCause();
		}
		return throwable;
	}

	/**
	 * Prepares the given stacktrace to be more easy to read.
	 * Namely, it removes the inner core of the framework and
	 * removes calls of the logger itself. Also, class names are
	 * shortened by their package.
	 * 
	 * @param trace
	 *          The stacktrace to be prepared. 
	 * @return A list of cleaned-up lines of the prepared stacktrace.
	 */
	public static List<String> prepStackTrace(StackTraceElement[] trace) {
		// A null trace yields an empty list.
		List<String> result = new ArrayList<String>(0);
		if(trace != null) {
			boolean skip = true;
			// Frames are walked from the outermost (last) to the innermost. Everything before the
			// first com.sap frame, such as thread startup, is dropped, and every frame from there
			// on is kept.
			for(int i = trace.length; --i >= 0;) {
				String call = trace[i].toString();
				// Start at com.sap as first line. This way, stacktraces which
				// start from Thread.run() are spared of the internals...
				if(skip) {
					if(call.startsWith("com.sap")) {
						skip = false;
					} else {
						skip = true;
					}
				}
				// Ignore any calls from the logger itself.
				if(!skip && !call.startsWith(Logger.class.getName())) {
					// Call line is assumed to look as follows:
					// com.sap.util.logging.Logger.e(Logger.java:99)
					// To shorten, we extract the class and method call
					// only:
					// Logger.e(Logger.java:99)
					int indexOfLine = call.indexOf("(");
					// Example: "com.sap.x.Foo.bar(Foo.java:12)" gives indexOfLine 17,
					// indexOfMethod 13 and indexOfClass 9, so "Foo.bar(Foo.java:12)" is kept. If
					// no dot is found, lastIndexOf returns -1 and the whole string is kept.
					int indexOfMethod = call.lastIndexOf(".", indexOfLine - 1 > 0 ? indexOfLine - 1 : 0);
					int indexOfClass = call.lastIndexOf(".", indexOfMethod - 1 > 0 ? indexOfMethod - 1 : 0);
					// Inserting at the front restores innermost-first order, since the loop runs
					// backwards.
					result.add(0, call.substring(indexOfClass + 1));
				}
			}
		}
		return result;
	}

}
