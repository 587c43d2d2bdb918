/*
 * Keeps two in-memory text logs, newest entry first, and can replace the screen with a fatal-error
 * form that shows them. init must run once before any other method, because it creates both
 * buffers and sets up the form; the logging methods are synchronized on the class, so entries from
 * several threads do not interleave.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
   simple singleton logging framework and fatal error dismiss mechanism
*/
public final class Logger {
	/**
	 * Gets every debug entry and also a copy of every error and exception entry, so it reads as
	 * the full timeline.
	 */
	private static StringBuffer debugLog;
	private static StringBuffer errorLog;
	private static boolean initialized = false;
	public static MainMidlet midlet = null;
	private static final Form fatalForm = new Form("Fatal Error");
	private static final StringItem messageItem = new StringItem("", "");
	private static final Command exitCommand = new Command("Exit", Command.EXIT,
	  101);

	private Logger() { }

	/**
	   initializes the diagnostics framework.

	   @param midlet backpointer to midlet instance; this enables
	   logger to show the fatal error screen when necessary.
	*/
	public static void init(final MainMidlet midlet) {
		// Repeat calls return here, so the form never gets a second message item, Exit command or
		// listener.
		if (initialized)
			return;
		debugLog = new StringBuffer(2304*2);
		errorLog = new StringBuffer(2304*2);
		Logger.midlet = midlet;
		fatalForm.append(messageItem);
		((Displayable)fatalForm).addCommand(exitCommand);
		((Displayable)fatalForm).setCommandListener(new DismissListener());
		initialized = true;
	}

	/**
	   logs debug message.
	*/
	public static synchronized void debug(final String message) {
		StringBuffer entry;
		// Trimming runs before the insert, so a log can briefly exceed 4096 characters by the size
		// of one entry.
		trimLogs();
		entry = new StringBuffer(512);
		entry.append(StringUtil2.formatTime(System.currentTimeMillis()));
		entry.append(": DEBUG: ");
		entry.append(message);
		entry.append('\n');
		// Inserting at index 0 keeps the newest entry at the front, which is the part trimLogs
		// keeps.
		debugLog.insert(0, entry);
	}

	private static void trimLogs() {
		// Example: a 4100-character log is cut to its first 2048 characters, which are its newest
		// entries; a 4095-character log is left as is.
		if (debugLog.length()>=4096)
			debugLog.delete(2048, debugLog.length());
		if (errorLog.length()>=4096)
			errorLog.delete(2048, errorLog.length());
	}

	/**
	   clears both logs.
	*/
	public static synchronized void clearLogs() {
		debugLog.delete(0, debugLog.length());
		errorLog.delete(0, errorLog.length());
	}

	/**
	   logs an error message.
	*/
	public static synchronized void error(final String message) {
		StringBuffer entry;
		trimLogs();
		entry = new StringBuffer(512);
		entry.append(StringUtil2.formatTime(System.currentTimeMillis()));
		entry.append(": ERROR: ");
		entry.append(message);
		entry.append('\n');
		errorLog.insert(0, entry);
		debugLog.insert(0, entry);
	}

	public static synchronized String getErrorLog() {
		return errorLog.toString();
	}

	public static synchronized String getDebugLog() {
		return debugLog.toString();
	}

	/**
	   @param isFatal if true, the fatal error screen is shown with
	   all logged messages.
	*/
	public static synchronized void logException(final Exception ex,
	  final boolean isFatal, final String descr)
	{
		StringBuffer buf = new StringBuffer(512);
		buf.append(StringUtil2.formatTime(System.currentTimeMillis()));
		if (isFatal)
			buf.append(": FATAL ERROR: ");
		else
			buf.append(": ERROR: ");
		buf.append("EX: ");
		buf.append(ex.getClass().getName());
		buf.append(", DESC: ");
		buf.append(descr);
		buf.append(", MSG: ");
		// A null message is appended as the text "null".
		buf.append(ex.getMessage());
		buf.append('\n');
		trimLogs();
		errorLog.insert(0, buf);
		debugLog.insert(0, buf);
		if (isFatal) {
			// The new entry is shown first and then both logs, which already start with that same
			// entry.
			messageItem.setText(new StringBuffer(buf.toString()).
			  append("\n\nPrevious error messages:\n").
			  append(errorLog.toString()).append("\n\nPrevious debug "+
			  "messages:\n").append(debugLog.toString()).toString());
			// Uses the midlet passed to init, so a fatal report needs init to have been given a
			// non-null midlet.
			midlet.display.setCurrent(fatalForm);
		}
	}

}
