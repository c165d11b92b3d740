/*
 * Keeps the last MAX_RECORDS log records in a static deque, forwards each record to Util.Log by
 * its type, and notifies registered listeners such as LogListModel. Each write builds a record,
 * then appends it and copies the listener list under the class lock, and logs and notifies outside
 * the lock. The static synchronized methods lock the same class object, so reading records and
 * adding listeners exclude the locked part of a write.
 */
package mpp.library;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The runtime log: a bounded list of records, oldest first, each also passed to Util.Log at its
 * level, so warnings and errors reach standard error and a trace shows all.
 */
public class UserLog
{
	private static final String LogClass = Util.getLogClass(UserLog.class);
	/**
	 * Package-private so that LogListModel caps its rows at the same count.
	 */
	static final int MAX_RECORDS = 1000;

	public enum Type
	{
		/**
		 * in has no case of its own in write and is logged like info.
		 */
		debug, info, in, warning, error
	}

	public interface Listener
	{
		void onLogRecord(LogRecord record);
	}

	public static class LogRecord
	{
		/**
		 * Taken when the record is built, before it joins the deque.
		 */
		private final long time = System.currentTimeMillis();
		private final Type type;
		private final String message;
		private final Throwable exception;

		LogRecord(Type type, String message, Throwable exception)
		{
			this.type = type;
			this.message = message;
			this.exception = exception;
		}

		@Override
		public String toString()
		{
			// Builds a new SimpleDateFormat on each call, so no formatter is shared between
			// threads.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)) + " " + type + ": "
					+ message + (exception == null ? "" : " " + exception);
		}
	}

	private static final ArrayDeque<LogRecord> records = new ArrayDeque<LogRecord>();
	private static final List<Listener> listeners = new ArrayList<Listener>();

	public static synchronized void addListener(Listener listener)
	{
		listeners.add(listener);
	}

	/**
	 * @return the records, oldest first
	 */
	public static synchronized LogRecord[] getLogRecords()
	{
		return records.toArray(new LogRecord[records.size()]);
	}

	private static void write(Type type, String message, Throwable exception)
	{
		LogRecord record = new LogRecord(type, message, exception);
		Listener[] current;
		synchronized (UserLog.class)
		{
			records.add(record);
			// Adding the 1001st record drops the oldest one, which keeps the deque at 1000.
			if (records.size() > MAX_RECORDS)
				records.removeFirst();
			// Listeners are copied under the lock and called after it is released, so a listener
			// may log or add listeners without changing the array being iterated.
			current = listeners.toArray(new Listener[listeners.size()]);
		}
		switch (type)
		{
		case error:
			if (exception == null)
				Util.Log.e(LogClass, message);
			else
				Util.Log.e(LogClass, message, exception);
			break;
		case warning:
			if (exception == null)
				Util.Log.w(LogClass, message);
			else
				Util.Log.w(LogClass, message, exception);
			break;
		case debug:
			// Debug passes no exception on to Util.Log.d.
			Util.Log.d(LogClass, message);
			break;
		default:
			if (exception == null)
				Util.Log.i(LogClass, message);
			else
				Util.Log.i(LogClass, message, exception);
		}
		for (Listener listener : current)
			listener.onLogRecord(record);
	}

	public static void writeDebug(String message)
	{
		write(Type.debug, message, null);
	}

	public static void writeError(String message)
	{
		write(Type.error, message, null);
	}

	public static void writeException(String message, Throwable exception)
	{
		write(Type.error, message, exception);
	}

	public static void writeLog(String message)
	{
		write(Type.info, message, null);
	}

	public static void writeLog(String message, String detail)
	{
		// Joined with ": ", so ("Connect", "refused") logs "Connect: refused".
		write(Type.info, message + ": " + detail, null);
	}

	public static void writeLog(String message, Throwable exception)
	{
		write(Type.info, message, exception);
	}

	public static void writeLog(String message, Type type)
	{
		write(type, message, null);
	}

	public static void writeWarning(String message)
	{
		write(Type.warning, message, null);
	}

	public static void writeWarning(String message, Throwable exception)
	{
		write(Type.warning, message, exception);
	}
}
