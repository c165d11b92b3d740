package android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parse a command line string into flags and property values as specified
 * by an enum of properties.  To use:
 * 
 * <pre>
 *     enum Properties {
 *				start, end, duration, position;
 *     }
 * 
 *     ParseCli{@code <Properties>}  parsed = new ParseCli(args, Properties.values());
 * 
 *     // set a map of found properties if specified in the command line
 *     ParseCli.{@link #getProperties()} properties;
 *     if (parsed.{@link #hasProperty(Enum)}(start)) {
 *         properties.put( start, parsed.{@link #getProperty(Enum)}(start) );
 *     }
 * </pre>
 *
 * @param <T> an Enum type specifying common properties such as name, fps, etc.
 */
public class ParseCli<T extends Enum<?>> {
		public class NameValuePairs extends HashMap<T,String> {
			private static final long serialVersionUID = 1L;
		};

		private List<T> flags = new ArrayList<T>();
		private NameValuePairs properties = new NameValuePairs();
		private List<String> unknowns = new ArrayList<String>();

		private T getKey(String key, T[] enums) {

			T validKey = null;
			if (enums != null) {
				for (T possibleKey: enums) {
					// The match is exact and case-sensitive against the enum's toString().
					if (possibleKey.toString().equals(key)) {
						validKey = possibleKey;
						break;
					}
				}
			}
			return validKey;
		}

		private boolean contains(String key, T[] enums) {
			return getKey(key, enums) != null;
		}

		public ParseCli(String[] args, T[] valid) {

			for (int i = 0;
					i < args.length;
					i++ ) {

				// A lone "-" and any argument not taken as a value are skipped.
				if (args[i].length() > 1 && args[i].startsWith("-")) {

					String key = args[i].substring(1);

					if (contains(key, valid)) {
						// The next argument becomes the value unless it starts with "-". "-start
						// 10 -end" gives start=10 and the flag end, and "-start -5" gives the flag
						// start and the unknown "5".
						if (i+1 < args.length && ! args[i+1].startsWith("-")) {
							// If a property repeats, the last value wins. A repeated flag is added
							// again and counted twice by flagsSize.
							this.properties.put( getKey(key, valid), args[++i] );
						} else {
							this.flags.add( getKey(key, valid) );
						}
					} else {
						// Stored without the leading "-". With a null valid array, every option
						// ends up here.
						this.unknowns.add( key );
					}

				}
			}
		}

		public int flagsSize() { return this.flags.size(); }

		public List<T> getFlags() { return this.flags; }

		/**
		 * This returns a copy, whereas getFlags returns the internal list.
		 */
		public NameValuePairs getProperties() { NameValuePairs result = new NameValuePairs(); result.putAll(this.properties); return result; }

		public String getProperty(T key) {return this.properties.get(key);}

		public boolean hasFlag(T flag) { return this.flags.contains(flag); }

		public boolean hasProperty(T key) { return this.properties.containsKey(key); }

		public String[] getUnknowns() { return this.unknowns.toArray(new String[0]); }
}
