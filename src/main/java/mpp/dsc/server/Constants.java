/*
 * Holds shared constants: the build's implementation version read from the package manifest, a
 * project link, the server name and port numbers.
 */
package mpp.dsc.server;

public class Constants {
   public static final String VERSION = Constants.class.getPackage().getImplementationVersion();
   public static final String URI = "http://sites.google.com/site/mppsuite/";
   public static final String NAME = "Java DscServer";
   public static final int EnvisalinkPort = 4025;
   public static final int UnsecuredPort = 4025;
   public static final int InactivePort = -1;
}
