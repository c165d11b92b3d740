/*
 * Builds an XmlPullParser from the XmlPullParserFactory found at runtime.
 */
package android.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Android XML class signature
 */
public class Xml {
	public static XmlPullParser newPullParser() throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes the parser report namespace URIs and local names.
        factory.setNamespaceAware(true);
        return factory.newPullParser();
	}
}
