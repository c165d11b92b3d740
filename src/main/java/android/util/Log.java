package android.util;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import mpp.library.Util;

/**
 * Method signatures for Android logging facility.
 * Uses just a general java logger, but honors the rules about what
 * messages should be reported on what level:
 * <pre>
 * ALL will log EVERYTHING.
 * FINEST will log v, d, i, w, e
 * FINE will log d, i, w, e
 * INFO will log i, w, e
 * WARNING will log w, e
 * SEVERE will log e only
 * OFF will cause nothing to be logged.
 * </pre>
 * 
 * @see {@link Level}
 *
 */
public class Log {
	/**
	 * This logger's level decides which of the methods below produce output; see the level table
	 * above.
	 */
	public static Logger logger = Logger.getLogger("AndroidEmulation");

	public static int d(String tag, String msg) {
		logger.log(Level.FINE, tag + " \t" + msg);
		return 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		logger.log(Level.FINE, tag + " \t" + msg, tr);
		return 0;
	}

	public static int e(String tag, String msg) {
		logger.log(Level.SEVERE, tag + " \t" + msg);
		// Errors and warnings also go to System.err whatever the logger level.
		System.err.println("Error: "+msg);
		return 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		logger.log(Level.SEVERE, tag + " \t" + msg, tr);
		System.err.println("Error: "+msg);
		// When Util.Log.debug is set, tr must be non-null.
		if (Util.Log.debug) tr.printStackTrace(System.err);
		return 0;
	}

	/**
	 * Logged at SEVERE, the same as e.
	 */
	public static int wtf(String tag, String msg, Throwable tr) {
		return e(tag, msg, tr);
	}

	public static int i(String tag, String msg) {
		logger.log(Level.INFO, tag + " \t" + msg);
		return 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		logger.log(Level.INFO, tag + " \t" + msg, tr);
		return 0;
	}

	private static NumberFormat nf2;
	private static NumberFormat nf3;
	
	/**
	 * Removing the existing handlers and parent handlers makes each record print once, through
	 * this handler only.
	 */
	public static void setDefaultHandler() {
		for (Handler h : logger.getHandlers()) {
			logger.removeHandler(h);
		}
		logger.setUseParentHandlers(false);
		
		logger.addHandler(new Handler() {

			@Override
			public void close() throws SecurityException {
			}

			@Override
			public void flush() {
			}

			@Override
			public synchronized void publish(LogRecord record) {
				Calendar ts = Calendar.getInstance();
				ts.setTimeInMillis(record.getMillis());
				
				// Only the message is printed, so a Throwable passed to d, i or v does not appear
				// here.
				System.out.println(
						SimpleDateFormat.getDateInstance().format(new Date(record.getMillis()))
						+" "
						+nf2.format(ts.get(Calendar.HOUR_OF_DAY))+":"
						+nf2.format(ts.get(Calendar.MINUTE))+":"
						+nf2.format(ts.get(Calendar.SECOND))+"."
						+nf3.format(ts.get(Calendar.MILLISECOND))+" "
						+ record.getLevel() +": \t"
						+ record.getMessage()
						);
			}
		});
	}
	
	static {
		// The padding gives times like 09:05:03.007, with hours, minutes and seconds at two digits
		// and milliseconds at three.
		nf2 = NumberFormat.getInstance();
		nf3 = NumberFormat.getInstance();
		nf2.setMinimumIntegerDigits(2);
		nf3.setMinimumIntegerDigits(3);
	}

	public static int v(String tag, String msg) {
		logger.log(Level.FINEST, tag + " \t" + msg);
		return 0;
	}

	public static int v(String tag, String msg, Throwable tr) {
		logger.log(Level.FINEST, tag + " \t" + msg, tr);
		return 0;
	}

	public static int w(String tag, String msg) {
		logger.log(Level.WARNING, tag + " \t" + msg);
		System.err.println("Warning: "+msg);
		return 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		logger.log(Level.WARNING, tag + " \t" + msg, tr);
		System.err.println("Warning: "+msg);
		if (Util.Log.debug) tr.printStackTrace(System.err);
		return 0;
	}
}
