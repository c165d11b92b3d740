/*
 * Drives the server's Swing window end to end. It starts ServerWindow.main, finds the frame by its
 * title, then walks the component tree to read labels and lists, click menu items and type into
 * menu fields. Every read or change of a Swing component goes through onEdt, which runs the call
 * on the event dispatch thread and waits for it. waitFor polls a condition there for about fifteen
 * seconds. The tests pair the window with a FakePanel, a TpiClient, SecureClient phones or a local
 * GreenMail SMTP server, check results through a Preferences node and those peers, and dispose the
 * frame in a finally block.
 */
package mpp.dsc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

/** The window as its main starts it, under a display (xvfb-run in CI). */
class ServerWindowTest
{
	/**
	 * Collects, depth first, every descendant of the given type into found and returns that same
	 * list; the container itself is never added. A JMenu is searched through getMenuComponents
	 * because its items sit in its popup menu rather than among its own children.
	 */
	static <T extends Component> List<T> find(Container container, Class<T> type, List<T> found)
	{
		for (Component component : container instanceof JMenu ? ((JMenu) container).getMenuComponents()
				: container.getComponents())
		{
			if (type.isInstance(component))
				found.add(type.cast(component));
			if (component instanceof Container)
				find((Container) component, type, found);
		}
		return found;
	}

	/**
	 * Runs call on the event dispatch thread with invokeAndWait and returns its result. The two
	 * lists carry the value and any exception out of the lambda, and the first exception is
	 * rethrown on the calling thread. A null result is stored as an element, so result.get(0)
	 * returns null instead of failing. This must not be called from the event dispatch thread
	 * itself, because invokeAndWait throws there.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception
	{
		List<T> result = new ArrayList<T>();
		List<Exception> error = new ArrayList<Exception>();
		EventQueue.invokeAndWait(() -> {
			try
			{
				result.add(call.call());
			}
			catch (Exception exc)
			{
				error.add(exc);
			}
		});
		if (!error.isEmpty())
			throw error.get(0);
		return result.get(0);
	}

	/**
	 * Checks condition on the EDT up to 150 times, 100 ms apart, which is about 15 s. It then
	 * asserts the condition once more, so a late success still passes and a timeout fails with the
	 * given message.
	 */
	static void waitFor(Callable<Boolean> condition, String what) throws Exception
	{
		for (int i = 0; i < 150 && !onEdt(condition); i++)
			Thread.sleep(100);
		assertTrue(onEdt(condition), what);
	}

	/**
	 * Returns the first JMenu in the frame's menu bar, nested menus included, whose text equals
	 * name exactly; the test fails when there is none.
	 */
	static JMenu menu(JFrame frame, String name)
	{
		for (JMenu menu : find(frame.getJMenuBar(), JMenu.class, new ArrayList<JMenu>()))
			if (menu.getText().equals(name))
				return menu;
		throw new AssertionError("No menu " + name);
	}

	/**
	 * True when the string form of any row contains text; an empty model gives false.
	 */
	static boolean anyRow(ListModel<?> model, String text)
	{
		for (int i = 0; i < model.getSize(); i++)
			if (String.valueOf(model.getElementAt(i)).contains(text))
				return true;
		return false;
	}

	@Test
	void windowConnectsShowsStatusLogsAndSendsTestEvents() throws Exception
	{
		// prefs is taken with the same name that is later passed to openWindow, and it is where
		// the test reads back the zone names the window stored.
		Preferences prefs = FakePanel.settings("ServerWindowTest");
		try (FakePanel panel = new FakePanel())
		{
			final JFrame window = openWindow("ServerWindowTest");
			try
			{
				// The first JLabel in the content pane is taken as the status bar. The wait allows
				// for the window's connection to the fake panel to come up.
				final JLabel status = onEdt(() -> find(window.getContentPane(), JLabel.class, new ArrayList<JLabel>()).get(0));
				waitFor(() -> status.getText().equals("Envisalink: Connected to 127.0.0.2:4025"), "status bar");

				// The double cast through List<?> turns the raw JList list from find into
				// List<JList<?>>, and the unchecked warning is suppressed for it.
				@SuppressWarnings("unchecked")
				final List<JList<?>> lists = onEdt(() -> (List<JList<?>>) (List<?>) find(window.getContentPane(), JList.class, new ArrayList<JList>()));
				// Any list may hold the security log line. The runtime log is the list whose model
				// is a LogListModel.
				waitFor(() -> lists.stream().anyMatch(l -> anyRow(l.getModel(), "Connected to 127.0.0.2:4025")), "security log tab");
				waitFor(() -> lists.stream().anyMatch(l -> l.getModel() instanceof mpp.library.LogListModel
						&& anyRow(l.getModel(), "Envisalink - connected")), "runtime log tab");

				try (TpiClient client = new TpiClient())
				{
					// "5051" is the answer the test requires after the correct password.
					assertEquals("5051", client.login(FakePanel.PASSWORD));
					// The connected tab must list the TPI client by its loopback address followed
					// by a port.
					waitFor(() -> lists.stream().anyMatch(l -> anyRow(l.getModel(), "127.0.0.1:")), "connected tab");

					// Clicking the ZoneOpen test item must push a 609 packet to this client. await
					// skips any other packets until one starts with 609.
					onEdt(() -> {
						for (JMenuItem item : find(menu(window, "Test"), JMenuItem.class, new ArrayList<JMenuItem>()))
							if (item.getText().equals("ZoneOpen"))
								item.doClick();
						return null;
					});
					assertEquals("609001", client.await("609"));

					// Emptied before the rename, so packets from the first connection are no
					// longer in received when 005 is awaited below.
					panel.received.clear();
					JMenu zones = menu(window, "Zones");
					// Selecting and then deselecting the menu acts like opening and closing it.
					// The preferences check below requires the typed name to be stored once it
					// closes.
					onEdt(() -> {
						zones.setSelected(true);
						find(zones, JTextField.class, new ArrayList<JTextField>()).get(0).setText("Garage");
						zones.setSelected(false);
						return null;
					});
				}
				// The name must be in preferences, and a fresh 005 at the panel shows the window
				// started again with the new names.
				assertEquals("Garage", prefs.get("zoneNames", null));
				assertNotNull(panel.await("005", 15), "restarted with the new names");
			}
			finally
			{
				// The dispose runs on the EDT and is waited for, so the frame is gone before the
				// panel is closed.
				EventQueue.invokeAndWait(window::dispose);
			}
		}
	}

	/**
	 * Calls main with name as its only argument. It then checks every frame each 100 ms, for about
	 * 10 s, until a visible one's title starts with name. The frame is cast to JFrame.
	 */
	static JFrame openWindow(String name) throws Exception
	{
		ServerWindow.main(new String[] { name });
		for (int i = 0; i < 100; i++)
		{
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
				if (f.isVisible() && f.getTitle().startsWith(name))
					return (JFrame) f;
		}
		throw new AssertionError("No window " + name);
	}

	/** Answers the open registration dialog, returning its message. */
	static String answer(String button) throws Exception
	{
		// Polls for about 10 s. The EDT call returns null until a JDialog is visible; then it
		// takes the text of that dialog's first JLabel and clicks every button whose text equals
		// button.
		for (int i = 0; i < 100; i++)
		{
			Thread.sleep(100);
			String message = onEdt(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof javax.swing.JDialog && w.isVisible())
					{
						String text = find((Container) w, JLabel.class, new ArrayList<JLabel>()).get(0).getText();
						for (javax.swing.JButton b : find((Container) w, javax.swing.JButton.class, new ArrayList<javax.swing.JButton>()))
							if (b.getText().equals(button))
								b.doClick();
						return text;
					}
				return null;
			});
			if (message != null)
				return message;
		}
		throw new AssertionError("No dialog");
	}

	@Test
	void registrationIsAskedInTheWindowAndYesStoresTheClient() throws Exception
	{
		// Both settings are written before openWindow, so the window reads them when it starts.
		// The test relies on the secure port being open and on requests being put to the user.
		Preferences prefs = FakePanel.settings("WindowRegistration");
		prefs.putInt("securedPort", SecureServerTest.SECURE_PORT);
		prefs.putBoolean("acceptingClients", true);
		try (FakePanel panel = new FakePanel())
		{
			JFrame window = openWindow("WindowRegistration");
			try
			{
				// The phones connect only after the panel has received a 001 from the window.
				assertNotNull(panel.await("001", 15));
				SecureClient refused = new SecureClient("phone-no", SecureClient.newKey(), FakePanel.PASSWORD);
				refused.connect("127.0.0.1", SecureServerTest.SECURE_PORT);
				// Answering No must keep phone-no out of REGISTERED_CLIENTS, as checked further
				// down.
				assertTrue(answer("No").startsWith("Accept request from phone-no"));
				refused.disconnect();

				// A GCM phone's request comes without a FanoutClient (GcmServer passes null).
				List<Throwable> edtErrors = onEdt(() -> {
					List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();
					Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error));
					return errors;
				});
				// Reaches the running ServerWindow through the this$0 field that ties one of its
				// inner window listeners to it, then calls handleRegistrationRequest with null as
				// the first and last arguments.
				for (java.awt.event.WindowListener listener : window.getWindowListeners())
					if (listener.getClass().getEnclosingClass() == ServerWindow.class)
					{
						java.lang.reflect.Field outer = listener.getClass().getDeclaredField("this$0");
						outer.setAccessible(true);
						((ServerWindow) outer.get(listener)).handleRegistrationRequest(null, "gcm-no",
								mpp.library.Secrets.getKeyString(SecureClient.newKey()), null);
					}
				assertTrue(answer("No").startsWith("Accept request from gcm-no"));
				// An empty EDT call lets events queued by the No click run before edtErrors is
				// checked.
				onEdt(() -> null);
				assertTrue(edtErrors.isEmpty(), edtErrors.toString());

				SecureClient phone = new SecureClient("phone-yes", SecureClient.newKey(), FakePanel.PASSWORD);
				phone.connect("127.0.0.1", SecureServerTest.SECURE_PORT);
				// After a Yes, phone-yes must be stored, while both refused names stay out.
				assertTrue(answer("Yes").startsWith("Accept request from phone-yes"));
				waitFor(() -> prefs.get("REGISTERED_CLIENTS", "").contains("phone-yes"), "stored");
				assertFalse(prefs.get("REGISTERED_CLIENTS", "").contains("phone-no"));
				assertFalse(prefs.get("REGISTERED_CLIENTS", "").contains("gcm-no"));
				phone.disconnect();
				// states is cleared so the poll only sees the state of the new connection. The
				// registered phone must reach "connected" on reconnecting.
				phone.states.clear();
				Thread.sleep(500);
				phone.connect("127.0.0.1", SecureServerTest.SECURE_PORT);
				assertEquals("connected", phone.states.poll(15, java.util.concurrent.TimeUnit.SECONDS));
				phone.disconnect();
			}
			finally
			{
				EventQueue.invokeAndWait(window::dispose);
			}
		}
	}

	@Test
	void emailAccountIsTypedInTheMenuAndTheTestEmailSent() throws Exception
	{
		Preferences prefs = FakePanel.settings("WindowEmail");
		// A local GreenMail SMTP server on a free loopback port receives the test email.
		int port = FakePanel.freePort();
		com.icegreen.greenmail.util.GreenMail greenMail = new com.icegreen.greenmail.util.GreenMail(
				new com.icegreen.greenmail.util.ServerSetup(port, "127.0.0.1", "smtp"));
		greenMail.start();
		JFrame window = openWindow("WindowEmail");
		try
		{
			JMenu email = menu(window, "eMail");
			// The menu is selected before the search, and the fields are used in the order find
			// returns them.
			List<JTextField> fields = onEdt(() -> {
				email.setSelected(true);
				return find(email, JTextField.class, new ArrayList<JTextField>());
			});
			// Before anything is typed, the first field shows a sample value.
			assertEquals("receipient@gmail.com", fields.get(0).getText(), "sample values");
			onEdt(() -> {
				// Values go into the fields by position. The sixth is the port, which the check
				// below reads back as mailPort, and the fifth is left empty. The first checkbox is
				// cleared before the menu closes.
				String[] values = { "owner@localhost", "alarm@localhost", "127.0.0.1", "alarm", "", String.valueOf(port) };
				for (int i = 0; i < values.length; i++)
					fields.get(i).setText(values[i]);
				find(email, javax.swing.JCheckBox.class, new ArrayList<javax.swing.JCheckBox>()).get(0).setSelected(false);
				email.setSelected(false);
				return null;
			});
			// Closing the menu must store the account as JSON in emailAccount, with the typed port
			// in it.
			assertTrue(prefs.get("emailAccount", "").contains("\"mailPort\":" + port), prefs.get("emailAccount", ""));
			// Clicked with invokeLater so the test thread stays free to answer the dialog that
			// follows; waiting on the EDT for the click could block behind that dialog.
			EventQueue.invokeLater(() -> {
				for (JMenuItem item : find(menu(window, "Configure"), JMenuItem.class, new ArrayList<JMenuItem>()))
					if (item.getText().equals("Send Email"))
						item.doClick();
			});
			assertEquals("Sent Successfully", answer("OK"));
			// Up to 5 s for one message, whose subject must end in " test email".
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			assertTrue(greenMail.getReceivedMessages()[0].getSubject().endsWith(" test email"));
		}
		finally
		{
			EventQueue.invokeAndWait(window::dispose);
			greenMail.stop();
		}
	}
}
