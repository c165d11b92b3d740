package android.util;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * Class which saves bounds in preferences.
 */
public class WindowBoundsHandler {

	enum KEYS {
		WindowX,
		WindowY,
		WindowW,
		WindowH;
	}
	
	public WindowBoundsHandler(JFrame frame, final Preferences preferences) {
		
		// specify behavior for when bounds are changed
		frame.addComponentListener(new ComponentListener() {

			@Override
			public void componentHidden(ComponentEvent e) {
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				saveBounds(preferences, e.getComponent().getBounds());
			}

			@Override
			public void componentResized(ComponentEvent e) {
				saveBounds(preferences, e.getComponent().getBounds());
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}
		});
		
		// sanitize bounds
		Rectangle allscreens;
		Rectangle windowSize;
		
		// Get the area which represents the virtual size of all available screens
		allscreens = getVirtualBounds();
		windowSize = getBounds(preferences);

		// Fall back to default bounds if the saved ones are not fully on screen
		if (! allscreens.contains( windowSize )) {
			windowSize = new Rectangle( 100, 100, 450, 300 );
		}
		
		// set bounds
		frame.setBounds(windowSize);
	}
	
	private Rectangle getBounds(Preferences prefs) {
		// These defaults match the fallback rectangle above.
		return new Rectangle(prefs.getInt(KEYS.WindowX.toString(), 100), prefs.getInt(KEYS.WindowY.toString(), 100), prefs.getInt(KEYS.WindowW.toString(),450), prefs.getInt(KEYS.WindowH.toString(),300) );
	}
	
	public void saveBounds(Preferences prefs, Rectangle rectangle) {
		if (rectangle != null) {
			// A zero is replaced by its default, so a window placed at x=0 is restored at x=100.
			if (rectangle.x == 0) rectangle.x = 100;
			if (rectangle.y == 0) rectangle.y = 100;
			if (rectangle.width == 0) rectangle.width = 450;
			if (rectangle.height == 0) rectangle.height = 300;
			
			prefs.putInt(KEYS.WindowX.toString(), rectangle.x);
			prefs.putInt(KEYS.WindowY.toString(), rectangle.y);
			prefs.putInt(KEYS.WindowW.toString(), rectangle.width);
			prefs.putInt(KEYS.WindowH.toString(), rectangle.height);
		}
	}
	
	/**
	 * Collect the bounds of each individual display; add them together to get overall bounds.
	 */
	public static Rectangle getVirtualBounds() {
		// Starting from (0,0,0,0) keeps the origin inside the union even when no screen covers it.
		Rectangle bounds = new Rectangle(0, 0, 0, 0);
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] lstGDs = ge.getScreenDevices();
		for (GraphicsDevice gd : lstGDs) {
			bounds.add(gd.getDefaultConfiguration().getBounds());
		}
		return bounds;
	}
}
