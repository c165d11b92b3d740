package mpp.library;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**Utility class that has a lot of random stuff
 * */
@SuppressWarnings("javadoc")
public class Util {
	public static final String COPYRIGHT="Copyright (c) 2021. Copyright for MPP, all rights reserved.";
    public static final String MPP_URL="http://suite-pages.example/" ;
    /**Standard json fields
     * */
    public enum Fields {
        /**
         * These names are used as JSON keys through the Enum overloads of get, so renaming a
         * constant changes the key read.
         */
        name, address, password, user, connected, status
    }

    public static final String NOT_READY="Not Ready";
    /**
     * Shared by the close helpers; threads are created on demand and reused while idle.
     */
    private static ExecutorService closer=Executors.newCachedThreadPool();
	
    /**
     * Logging shortcut functions and definitions
     * */
    public static class Log{
        public static boolean debug=false;
        public static File logfile=null;
        public static PrintStream logStream=null;
        public static boolean attachFile=false;
        private static String[] tags;
        private static DateFormat dateTimeFormat =new SimpleDateFormat("HH:mm:ss.SSS");

        public static int d(String tag, String msg) {
            if (logStream!=null) {
                logToStream(tag, "D", msg);
            }
            if (isDebug(tag)){
                return android.util.Log.d(tag,msg);
            }
            return 0;
        }
        public static int d(String tag, String msg, Throwable exc) {
            if (logStream!=null) {
                logToStream(tag, "D", msg,exc);
            }
            if (isDebug(tag)){
                return android.util.Log.d(tag,msg, exc);
            }
            return 0;
        }
        public static int e(String tag, String msg) {
            if (logStream != null) {
                logToStream(tag,"E",msg);
            }
            return android.util.Log.e(tag,msg);
        }
        public static int e(String tag, String msg, Throwable exc) {
            if (logStream != null) {
                logToStream(tag,"E",msg,exc);
            }
            // Errors always reach the Android log; the full stack trace is sent only for debugged
            // tags, otherwise just the exception's text is appended.
            if (isDebug(tag))
                return android.util.Log.e(tag,msg, exc);
            else
                return android.util.Log.e(tag,msg+" "+exc);
        }
        public static int i(String tag, String msg) {
            if (logStream!=null) {
                logToStream(tag, "I", msg);
            }
            if (isDebug(tag))
                return android.util.Log.i(tag,msg);
            return 0;
        }
        public static int i(String tag, String msg, Throwable exc) {
            if (logStream != null) {
                logToStream(tag, "I", msg, exc);
            }
            if (isDebug(tag)){
                return android.util.Log.i(tag,msg, exc);
            }
            return 0;
        }

        /**
         * A null tag list means every tag is debugged; an empty array means none is.
         */
        private static boolean isDebug(String tag) {
            if (debug){
                if (tags==null)
                    return true;
                for (String s:tags) {
                    if (s.equals(tag))
                        return true;
                }
            }
            return false;
        }

        private static void logToStream(String tag, String level, String message) {
            if (logStream != null) {
                logToStream(tag,level,message,null);
            }
        }
        private static synchronized void logToStream(String tag, String level, String message, Throwable exc) {
            if (logStream != null) {
                // Continuation lines are indented past the level, time and tag columns so a
                // multi-line message stays one visible entry.
                message = message.replaceAll("\n", "\n\t\t\t");
                logStream.println(level + '\t' + dateTimeFormat.format(new Date()) + '\t' + tag + '\t' + message);
                if (exc != null) {
                    logStream.println("\t\t" + exc);
                    for (StackTraceElement ste : exc.getStackTrace()) {
                        logStream.println("\t\t\t" + ste);
                    }
                }
            }
        }

        public static void startDebugging() {
            tags=null;
            debug=true;
        }
        public static void startDebugging(String[] tags) {
            // The array is kept as given rather than copied.
            Log.tags=tags;
            debug=true;
        }
        public static void stopDebugging() {
            debug=false;
        }

        public static int v(String tag, String msg) {
            if (logStream!=null) {
                logToStream(tag, "V", msg);
            }
            if (isDebug(tag))
                return android.util.Log.v(tag,msg);
            return 0;
        }
        public static int v(String tag, String msg, Throwable exc) {
            if (logStream!=null) {
                logToStream(tag, "V", msg,exc);
            }
            if (isDebug(tag))
                return android.util.Log.v(tag,msg,exc);
            return 0;
        }
        public static int w(String tag, String msg) {
            if (logStream!=null) {
                logToStream(tag, "W", msg);
            }
            return android.util.Log.w(tag,msg);
        }
        public static int w(String tag, String msg, Throwable exc) {
            if (logStream != null) {
                logToStream(tag, "W", msg, exc);
            }
            if (isDebug(tag))
                return android.util.Log.w(tag,msg, exc);
            else
                return android.util.Log.w(tag,msg+" "+exc);
        }
        public static int wtf(String tag, String msg) {
            // The new Exception supplies a stack trace from the calling point, since this call may
            // have no exception of its own.
            return wtf(tag,msg,new Exception(msg));
        }
        public static int wtf(String tag, String msg, Throwable exc) {
            if (logStream!=null) {
                logToStream(tag, "WTF!!!", msg,exc);
            }
            // Logged at error level whatever the debug setting.
            return android.util.Log.e(tag,"WTF!!! "+msg,exc);
        }
    }

    public static boolean isAuthorizationError(String error) {
        if (error==null)
            return false;
        // Lower-cased so the match ignores case; both spellings of authorization are accepted.
        error=error.toLowerCase();
        return error.contains("authorization")||
                error.contains("authorisation")||
                error.contains("authenticate");
    }
    public static boolean isAuthorizationError(Throwable t) {
        // t must not be null; a null message gives false.
        return isAuthorizationError(t.getMessage());
    }

    /**
	 * @param json to get the value
	 * @param key to get the value
	 * @return string value or null if none
	 * */
	public static String get(JsonObject json,String key){
		return get(json,key,(String)null);
	}
	/**
	 * @param json to get the value
	 * @param key to get the value
	 * @return string value or null if none
	 * */
	public static String get(JsonObject json,Enum<?> key){
		return get(json,key.toString());
	}
	/**
	 * @param json to get the value
	 * @param key to get the value
	 * @param missing value to return if no value
	 * @return value or missing if none
	 * */
	public static String get(JsonObject json,String key,String missing){
		// An absent key and an explicit JSON null both give missing.
		return json!=null&&
				json.has(key)&&
				!json.get(key).isJsonNull()?json.get(key).getAsString():missing;
	}
	/**
	 * @param json to get the value
	 * @param key to get the value as a String
	 * @param missing value to return if no value
	 * @return value or missing if none
	 * */
	public static String get(JsonObject json, Enum<?> key,String missing) {
		return get(json,key.toString(),missing);
	}
	/**
	 * @param json json to get value from
	 * @param key name of field to get value for
	 * @param missing value to return if no value
	 * @return int
	 * */
	public static int get(JsonObject json,String key,int missing){
		try {
			// A numeric string that fails to parse returns missing, the same as an absent or null
			// field.
			return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : missing;
		} catch (NumberFormatException e) {
			return missing;
		}
	}
	/**
	 * @param json json to get value from
	 * @param key name of field to get value for
	 * @param missing value to return if no value
	 * @return Float
	 * */
	public static Float get(JsonObject json,String key,Float missing){
		try {
			return json != null && json.has(key) && !json.get(key).isJsonNull() ? Float.valueOf(json.get(key).getAsFloat()) : missing;
		} catch (NumberFormatException e) {
			return missing;
		}
	}
	/**
	 * @param json json to get value from
	 * @param key name of field to get value for
	 * @param missing value to return if no value
	 * @return double
	 * */
	public static Double get(JsonObject json,String key,Double missing){
		try {
			return json != null && json.has(key) && !json.get(key).isJsonNull() ? Double.valueOf(json.get(key).getAsDouble()) : missing;
		} catch (NumberFormatException e) {
			return missing;
		}
	}

	public static int get(JsonObject json, Enum<?> key,int missing) {
		return get(json,key.toString(),missing);
	}
	public static Float get(JsonObject json, Enum<?> key,Float missing) {
		return get(json,key.toString(),missing);
	}
	/**
	 * @param json json to get value from
	 * @param key name of field to get value for
	 * @param missing value to return if no value
	 * @return long
	 * */
	public static long get(JsonObject json,String key,long missing){
		try {
			return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsLong() : missing;
		} catch (NumberFormatException e) {
			return missing;
		}
	}
	/**
	 * @param json json to get value from
	 * @param key name of field to get value for
	 * @param missing value to return if no value
	 * @return long
	 * */
	public static long get(JsonObject json,Enum<?> key,long missing){
		return get(json,key.toString(),missing);
	}
	/**
	 * @param json json to get value from
	 * @param key name of field to get value for
	 * @param missing value to return if no value
	 * @return boolean
	 * */
	public static boolean get(JsonObject json,String key,boolean missing){
		try {
			// A string primitive that is not "true" reads as false rather than as missing.
			return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : missing;
		} catch (ClassCastException e){
			return missing;
		}
	}
	/**
	 * @param json json to get value from
	 * @param key name of field to get value for
	 * @return JsonObject
	 * */
	public static JsonObject getJson(JsonObject json, String key){
		try {
			// Any failure, including a null json or a value that is not an object, gives null.
			return json.has(key)?json.get(key).getAsJsonObject():null;
		} catch (Throwable e){
			return null;
		}
	}
	/**
	 * @param jsonString to return formatted
	 * @return the formatted jsonString
	 * */
	public static String getFormattedJson(String jsonString) {
		try {
			JsonElement je = new JsonParser().parse(jsonString);
			return getFormattedJson(je);
		} catch (Throwable ignore) {}
		// Input that does not parse is returned unchanged.
		return jsonString;
	}
	/**
	 * @param je to return formatted
	 * @return the formatted jsonString
	 * */
	public static String getFormattedJson(JsonElement je) {
		Gson gson=new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(je);
	}
	/**
	 * @param json json to get value from
	 * @param key name of field to get value for
	 * @param missing value to return if no value
	 * @return boolean
	 * */
	public static boolean get(JsonObject json,Enum<?> key,boolean missing){
		return get(json,key.toString(),missing);
	}


	/**Closes an InputStream
	 * @param is to close (silently)
	 * */
	private static void closeInputStream(InputStream is){
		if (is!=null){
			try {
				// Reads to the end before closing so the connection can be reused by
				// HttpURLConnection; every failure here is swallowed.
				while (is.read()!=-1){}
				is.close();
			}catch (Throwable e){
			}
		}
	}

	/**Closes an HttpURLConnection, making sure all Streams are closed
	 * @param urlConnection to close
	 * */
	public static void closeConnection(HttpURLConnection urlConnection){
		if (urlConnection!=null){
			// Runs on the shared pool so the caller never waits on network I/O; the connection may
			// still be open when this method returns.
			closer.execute(()->{
				try {
					try {
						// getInputStream throws for error statuses, so it has its own catch and
						// the error stream is still drained and the output stream closed
						// afterwards.
						closeInputStream(urlConnection.getInputStream());
					}catch (Throwable e){
					}
					closeInputStream(urlConnection.getErrorStream());
					try {
						// Throws when the request was not set up for output; the catch keeps that
						// from skipping disconnect.
						OutputStream os=urlConnection.getOutputStream();
						if (os!=null){
							os.close();
						}
					}catch (Throwable e){
					}
				}catch (Throwable e){
					try {
						urlConnection.disconnect();
					}catch (Throwable t){
					}
					return;
				}
				try {
					urlConnection.disconnect();
				}catch (Throwable e){
				}
			});
		}
	}
	/**Reads an InputStream directly to a string
	 * @param is to read
	 * @return contents of is
	 * @throws IOException if unable to read the InputStream
	 * */
	public static String readStream(InputStream is) throws IOException{
		// A null stream reads as an empty string rather than an error.
		if (is==null){
			return "";
		}
		byte[] buffer=new byte[1024];
		ByteArrayOutputStream result=new ByteArrayOutputStream();
		while (true){
			int length=is.read(buffer);
			if (length==-1){
				break;
			}
			result.write(buffer, 0, length);
		}
		// Bytes are decoded once, with the platform default charset.
		return result.toString();
	}
	/**
	 * @param os to write to
	 * @param body to write
	 * @throws IOException if unable to write
	 * */
	public static void writeStream(OutputStream os, byte[] body) throws IOException{
		try {
			os.write(body);
		} finally{
			// The stream is closed even when the write fails, so the caller must not use it
			// afterwards.
			os.close();
		}
	}
	/**Handy method to handle converting a byte to hex with a leading zero on the hex when it's less than 0X10
	 * @param value byte to convert to hex
	 * @return 2 digit hex number
	 * */
	public static String asByte(int value){
		// Masking keeps only the low byte and the "00" prefix pads it, e.g. byte -1 gives "ff" and
		// 5 gives "005", trimmed to "05".
		String result="00"+Integer.toHexString(value&0xFF);
		return result.substring(result.length()-2);
	}
	private static SimpleDateFormat dateFormat,timeFormat;
	public static String formatDate(long time){
		// Created on first use and then reused.
		if (dateFormat==null){
			dateFormat= new SimpleDateFormat("yyyy.MM.dd");
		}
		return dateFormat.format(new Date(time));
	}
	public static String formatDateTime(long time){
		return formatTime(time)+" on "+formatDate(time);
	}
	public static String getDurationString(long seconds){
		StringBuilder result=new StringBuilder();
		// Each unit is printed only when reached, but seconds always are, e.g. 90061 gives
		// "1d1h1m1s", 86460 gives "1d1m0s" and 0 gives "0s".
		if (seconds>= TimeUnit.DAYS.toSeconds(1)){
			result.append(seconds/ TimeUnit.DAYS.toSeconds(1)).append("d");
			seconds%= TimeUnit.DAYS.toSeconds(1);
		}
		if (seconds>= TimeUnit.HOURS.toSeconds(1)){
			result.append(seconds/ TimeUnit.HOURS.toSeconds(1)).append("h");
			seconds%= TimeUnit.HOURS.toSeconds(1);
		}
		if (seconds>= TimeUnit.MINUTES.toSeconds(1)){
			result.append(seconds/TimeUnit.MINUTES.toSeconds(1)).append("m");
			seconds%= TimeUnit.MINUTES.toSeconds(1);
		}
		result.append(seconds).append("s");
		return result.toString();
	}
	public static String formatTime(long time){
		if (timeFormat==null){
			timeFormat= new SimpleDateFormat("HH:mm:ss");
		}
		return timeFormat.format(new Date(time));
	}
	public static String formatTime12hr(long time){
		return SimpleDateFormat.getTimeInstance().format(new Date(time));
	}
	public static byte[] getBytes(String hexString) {
		// An odd trailing character is ignored, e.g. "0aff1" gives {10, -1}; a non-hex pair throws
		// NumberFormatException.
		int len=hexString.length()/2;
		byte[] result=new byte[len];
		for (int i=0;i<len;i++)
			result[i]= Integer.valueOf(hexString.substring(2*i, 2*i+2),16).byteValue();
		return result;
	}
	public static String getHexString(byte[] data) {
		if (data==null){
			return null;
		}
		StringBuilder result=new StringBuilder();
		for (byte b:data){
			result.append(asByte(b));
		}
		return result.toString();
	}
	public static String getLogClass(Class<?> clazz) {
		// For example, Util gives "mppUtil".
		return "mpp"+clazz.getSimpleName();
	}

	public static String getLogClass(Object object) {
		return getLogClass(object.getClass());
	}
	/**Just gives the date and time now as a String
	 * @return the date and time now as a readable date
	 * */
	public static String getNow(){
		return formatDateTime(System.currentTimeMillis());
	}
	public static void close(Socket socket) {
		if (socket!=null) {
			// Shutdown runs in the background as input, then output, then close; if a step throws,
			// the remaining steps are still attempted so the socket ends up closed where possible.
			closer.execute(()->{
				try {
					if (!socket.isInputShutdown())
						socket.shutdownInput();
					try {
						if (!socket.isOutputShutdown())
							socket.shutdownOutput();
						try {
							if (!socket.isClosed())
								socket.close();
						} catch (Throwable ignore) {
						}
					} catch (Throwable ignore) {
						try {
							if (!socket.isClosed())
								socket.close();
						} catch (Throwable ignore2) {
						}
					}
				} catch (Throwable ignore) {
					try {
						if (!socket.isOutputShutdown())
							socket.shutdownOutput();
						try {
							if (!socket.isClosed())
								socket.close();
						} catch (Throwable ignore1) {
						}
					} catch (Throwable ignore2) {
						try {
							if (!socket.isClosed())
								socket.close();
						} catch (Throwable ignore3) {
						}
					}
				}
			});
		}
	}
	public static void close(ServerSocket serverSocket) {
		if (serverSocket!=null) {
			closer.execute(()->{
				try {
					if (!serverSocket.isClosed())
						serverSocket.close();
				} catch (Throwable ignore2){}
			});
		}
	}
}
