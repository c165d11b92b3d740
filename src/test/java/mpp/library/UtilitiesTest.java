/*
 * Checks helpers from mpp.library and android.util: the Base64 demo main, Util's stream, JSON,
 * hex, duration and date helpers, BridgeType and Color, ParseCli, the namespace-aware Xml pull
 * parser, and WindowBoundsHandler on a Preferences node.
 */
package mpp.library;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.xmlpull.v1.XmlPullParser;

import android.util.Base64;
import android.util.ParseCli;
import android.util.WindowBoundsHandler;
import android.util.Xml;

class UtilitiesTest
{
	enum Option
	{
		start, end, verbose
	}

	@Test
	void base64DemoEncodesAndDecodesATypedLine()
	{
		// System.in and System.out are swapped for the demo and restored in finally, so later
		// tests keep the real streams.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream("alarm panel\n".getBytes()));
		System.setOut(new PrintStream(printed, true));
		try
		{
			Base64.main(new String[0]);
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Encoded:\nYWxhcm0gcGFuZWw=\nDecoded:\nalarm panel"), printed.toString());
	}

	@Test
	void readStreamKeepsCharactersCutByItsReads() throws Exception
	{
		// One ASCII byte followed by 1000 two-byte characters puts the character boundaries at odd
		// offsets, so a read buffer can split a character; the text must still come back whole.
		String text = "a" + "é".repeat(1000);
		assertEquals(text, Util.readStream(new ByteArrayInputStream(text.getBytes())));
	}

	@Test
	void jsonGettersFallBackOnMissingNullAndUnparsableValues()
	{
		// status is null and port "x" cannot be parsed, so the given defaults are returned; a null
		// object gives null.
		JsonObject json = JsonParser.parseString("{\"name\":\"hall\",\"status\":null,\"port\":\"x\",\"connected\":true}").getAsJsonObject();
		assertEquals("hall", Util.get(json, Util.Fields.name));
		assertEquals("none", Util.get(json, Util.Fields.status, "none"));
		assertEquals(4025, Util.get(json, "port", 4025));
		assertTrue(Util.get(json, Util.Fields.connected, false));
		assertNull(Util.get(null, "name"));
	}

	@Test
	void hexDatesAndDurations()
	{
		assertEquals("00ff7f", Util.getHexString(new byte[] { 0, -1, 127 }));
		assertArrayEquals(new byte[] { 0, -1, 127 }, Util.getBytes("00ff7f"));
		// 90061 is 86400 + 3600 + 60 + 1, giving 1d1h1m1s. 86460 is 86400 + 60, giving 1d1m0s,
		// where zero hours are left out but zero seconds are kept. 0 gives 0s.
		assertEquals("1d1h1m1s", Util.getDurationString(90061));
		assertEquals("1d1m0s", Util.getDurationString(86460));
		assertEquals("0s", Util.getDurationString(0));
		// Time zero falls in 1969 or 1970 depending on the time zone, hence both years in the
		// pattern.
		assertTrue(Util.formatDateTime(0).matches("\\d\\d:\\d\\d:\\d\\d on 19(69|70)\\.\\d\\d\\.\\d\\d"));
	}

	@Test
	void bridgeTypeChoicesAndColors()
	{
		assertArrayEquals(new String[] { "ContactZone Security - door/window zone", "MotionZone Security - motion" },
				BridgeType.getChoices(BridgeType.Zones));
		assertTrue(BridgeType.isIn(BridgeType.Inverted, BridgeType.Switches));
		assertFalse(BridgeType.isIn(BridgeType.Lock));
		int orange = Color.rgb(255, 128, 0);
		assertEquals(128, Color.green(orange));
		float[] hsv = new float[3];
		Color.colorToHSV(orange, hsv);
		// The hue from colorToHSV is multiplied by 360 before HSVToColor, so the test expects the
		// two to use different hue scales.
		assertEquals(orange, Color.HSVToColor(new float[] { hsv[0] * 360, hsv[1], hsv[2] }));
	}

	@Test
	void parseCliSplitsPropertiesFlagsAndUnknowns()
	{
		// -end is followed by another option, so it counts as a flag and not a property. The
		// unknown option is reported without its dash.
		ParseCli<Option> parsed = new ParseCli<Option>(new String[] { "-start", "10", "-verbose", "-end", "-x", "loose" },
				Option.values());
		assertEquals("10", parsed.getProperty(Option.start));
		assertTrue(parsed.hasFlag(Option.verbose) && parsed.hasFlag(Option.end));
		assertFalse(parsed.hasProperty(Option.end));
		assertArrayEquals(new String[] { "x" }, parsed.getUnknowns());
	}

	@Test
	void xmlPullParserIsNamespaceAware() throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		// The first nextTag moves to message and the second to gcm; nextText resolves the &quot;
		// entities.
		parser.setInput(new StringReader("<message><gcm xmlns='google:mobile:data'>{&quot;a&quot;:1}</gcm></message>"));
		parser.nextTag();
		parser.nextTag();
		assertEquals("gcm", parser.getName());
		assertEquals("google:mobile:data", parser.getNamespace());
		assertEquals("{\"a\":1}", parser.nextText());
	}

	@Test
	void windowBoundsAreSavedAndRestoredWhenOnScreen() throws Exception
	{
		// The node is cleared first so that nothing from an earlier run is restored.
		Preferences prefs = Preferences.userNodeForPackage(UtilitiesTest.class).node("bounds");
		prefs.clear();
		JFrame first = new JFrame();
		WindowBoundsHandler handler = new WindowBoundsHandler(first, prefs);
		java.awt.EventQueue.invokeAndWait(() -> first.dispose());
		// Saved at x 0, the bounds must come back at x 100 with y, width and height unchanged.
		handler.saveBounds(prefs, new Rectangle(0, 20, 300, 200));
		JFrame second = new JFrame();
		new WindowBoundsHandler(second, prefs);
		assertEquals(new Rectangle(100, 20, 300, 200), second.getBounds());
		java.awt.EventQueue.invokeAndWait(() -> second.dispose());
		// With x far off screen, the handler must fall back to 100, 100, 450 by 300.
		prefs.putInt("WindowX", 100000);
		JFrame third = new JFrame();
		new WindowBoundsHandler(third, prefs);
		assertEquals(new Rectangle(100, 100, 450, 300), third.getBounds());
		third.dispose();
	}
}
