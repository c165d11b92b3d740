/*
 * Desktop control window for the alarm-panel server: it builds one Swing frame whose menus edit
 * the server's settings, whose tabs list clients, logs, emails and actions, and whose status line
 * and title reflect the server. main sets the static server name, then builds the window on the
 * event thread; initialize creates the Server first, because every menu reads its state, and calls
 * startServer last, once every field exists. Each settings submenu loads its field from the server
 * when opened and applies the edit when closed, restarting the server for connection settings. The
 * server calls back through addedLogRecord, trimmedLog, the set*List methods, setStatus and
 * handleRegistrationRequest, which post their Swing work to the event thread.
 */
package mpp.dsc.server;

import android.util.WindowBoundsHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractListModel;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import mpp.android.server.DscAction;
import mpp.android.server.DscActions;
import mpp.dsc.Events;
import mpp.dsc.library.ClientDefinition;
import mpp.dsc.library.FanoutClient;
import mpp.library.MailAccount;
import mpp.library.UserLog;

/**
 * Owns the frame and one Server; the server receives this window in its constructor and uses the
 * public methods below to push list contents, status and registration requests back into the UI.
 */
public class ServerWindow {

	/**
	 * Body text of the About dialog; the dialog title is built separately from the name and
	 * version constants.
	 */
	private static final String aboutText = "DscServer " + Constants.VERSION;

	private JFrame frame;
	private JTextField envisalinkAddress;
	private JPasswordField envisalinkPassword;
	private Server server;
	private JLabel statusLabel;
	private JMenu mnHelp;
	private JMenuItem mntmAbout;
	private JMenuItem mntmExit;
	private JList<String> connectedClients;
	private JCheckBoxMenuItem menuItemLogging;
	private JMenu mnSystem;
	private JMenu mnPartitions;
	private JMenu mnUserNames;
	private JMenu mnZones;
	private JTextField partitionNames;
	private JTextField zoneNames;
	private JTextField userNames;
	private JMenu mnSecure;
	private JTextField securedPort;

	/**
	 * Attaches a context menu to a component. Both press and release are checked because platforms
	 * differ on which of the two mouse events is the popup trigger; without both, right-click
	 * menus would fail on some systems.
	 */
	private static void addPopup(Component component, final JPopupMenu popup) {

		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	/**
	 * Launch the application.
	 * 
	 * @param args
	 *            "-TRACE" as first value enables debugging, any other first
	 *            value is used as serverName
	 */
	public static void main(String[] args) {
		// Only the first argument is examined, so "-TRACE" and a custom server name cannot both be
		// given; with "-TRACE" the name stays at its default.
		if (args.length > 0) {
			if ("-TRACE".equals(args[0])) {
				Server.startDebugging(true);
			} else {
				serverName = args[0];
			}
		}

		// serverName has already been set above, before the window is built on the event thread,
		// because initialize and startServer read it for the Server and the frame title.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				ServerWindow window = null;
				try {
					window = new ServerWindow();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public ServerWindow() {
		initialize();
	}

	/**
	 * Set under the monitor in handleRegistrationRequest and cleared on the event thread; volatile
	 * so the clear is seen by the client threads that test it.
	 */
	private volatile boolean registrationBusy = false;

	private JCheckBoxMenuItem chckbxmntmRegistrations;

	private JTabbedPane tabbedPane;
	private JList<ClientDefinition> securedClients;
	private JPopupMenu popupMenu;
	private JMenuItem mntmRemove;
	private JMenu mnMotions;
	private JTextField motions;

	private JList<String> logViewer;
	private JList<String> runtimeLogViewer;

	/**
	 * Single model instance shared by the security-log list and the server callbacks that report
	 * new or trimmed records.
	 */
	private LogListModel logListModel = new LogListModel();

	private JCheckBoxMenuItem chckbxmntmEmailEvents;

	private JCheckBoxMenuItem chckbxmntmActions;

	private JList<DscAction> emailViewer;

	private JList<DscAction> actionViewer;
	private JCheckBoxMenuItem chckbxmntmSecuredOnly;
	private JMenu mnControl;
	private JMenuItem mntmConnect;
	private JMenuItem mntmDisconnect;

	private JPopupMenu popupMenu_Emails;

	private JMenuItem mntmTestEmail;
	private JPopupMenu popupMenu_Actions;
	private JMenuItem mntmTestAction;
	private JMenu mnBindaddr;
	private JTextField bindAddr;
	private JMenu mnGcm;
	private JTextField gcmProjectNumberText;
	private JPasswordField gcmServerApiKeyText;
	private JLabel lblProjectNumber;
	private JLabel lblServerApiKey;
	private JMenu mnTest;
	private JMenuItem mntmSaveSecurityLog;
	private JMenuItem mntmSaveRuntimeLog;
	private JMenu mnEmail;
	private JLabel lblSource;
	private JTextField emailSource;
	private JTextField emailServer;
	private JTextField emailUser;
	private JLabel lblServer;
	private JLabel lblUser;
	private JLabel lblPassword;
	private JLabel lblPort;
	private JLabel lblRecipients;
	private JTextField emailToList;
	private JPasswordField emailPassword;
	private JTextField emailPort;
	private JCheckBox emailAuthenticated;
	private JMenuItem btnSendTestEmail;
	private JMenuItem mntmUpdatePage;

	/**
	 * List model that stores nothing itself: it asks the server for the size and for each row
	 * whenever Swing repaints, so it stays consistent with the server's log as long as change
	 * events are fired.
	 */
	public class LogListModel extends AbstractListModel<String> {

		private static final long serialVersionUID = 1L;

		/**
		 * Rows are rendered at display time with the server's current partition, zone and user
		 * labels, so renaming those in the System menu changes how existing entries read on the
		 * next repaint.
		 */
		@Override
		public String getElementAt(int index) {
			return server.getLogEntry(index).getEntryString(server.getPartitionLabels(), server.getZoneLabels(),
					server.getUserMap());
		}

		@Override
		public int getSize() {
			return server.getLogSize();
		}

		/**
		 * Posted to the event thread so server threads can call it; reporting one row inserted at
		 * index 0 makes the list fetch the new size and rows from the server again.
		 */
		public void addedLogRecord() {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					fireIntervalAdded(this, 0, 0);
				}
			});
		}

		/**
		 * After the server drops old entries, every row from 0 to the current size is reported
		 * changed, so the list reloads what remains.
		 */
		public void trimmedLog() {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					fireContentsChanged(this, 0, server.getLogSize());
				}
			});
		}
	}

	/**
	 * Entry point for the server when it appends a security-log record; it forwards to the model,
	 * which handles the thread hop.
	 */
	public void addedLogRecord() {
		logListModel.addedLogRecord();
	}

	/**
	 * Entry point for the server after it trims the security log.
	 */
	public void trimmedLog() {
		logListModel.trimmedLog();
	}

	/**
	 * The event is captured once when the menu is built, so every click of the returned item
	 * simulates that same event instance through the server.
	 */
	private JMenuItem getSimulateEventMenuItem(final Events.Event event) {
		JMenuItem menuItem = new JMenuItem(event.getName());

		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				server.simulateEvent(event);
			}
		});

		return menuItem;
	}

	/**
	 * Asks the user on the event thread whether a client may register. Only one request is handled
	 * at a time. A request that arrives while a dialog is open returns at once and neither adds
	 * nor removes that client. Answering "No" or closing the dialog removes the client, if there is
	 * one: a GCM phone's request comes without a FanoutClient.
	 */
	public void handleRegistrationRequest(final FanoutClient client, final String identity, final String clientKey,
			final String clientIp) {
		// The test and the set happen inside one monitor, so two client threads arriving together
		// cannot both pass and open two dialogs.
		synchronized (this) {
			if (registrationBusy) {
				return;
			}
			registrationBusy = true;
		}

		// Don't allow blocking in client thread, launch popup to retrieve
		// permissions from user
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					int result = JOptionPane.showConfirmDialog(frame,
							"Accept request from " + identity + (clientIp == null ? "" : " at " + clientIp),
							"Registration", JOptionPane.YES_NO_OPTION);
					if (result == JOptionPane.YES_OPTION) {
						server.addRegisteredClient(identity, clientKey, identity);
					} else if (client != null) {
						server.removeClient(client);
					}
				} finally {
					// Cleared in finally so an exception from the server while adding or removing
					// still frees the flag; otherwise every later registration request would be
					// dropped at once.
					registrationBusy = false;
				}
			}
		});
	}

	private void initialize() {
		// Built before any widget, because the menu setup below reads preferences and flags from
		// it, such as whether registrations are accepted.
		server = new Server(serverName, this);
		frame = new JFrame();
		// Both handlers stop the server, so it is stopped whichever of the two window events is
		// actually delivered.
		frame.addWindowListener(new WindowAdapter() {
			// EXIT_ON_CLOSE exits after windowClosing, before windowClosed could fire
			@Override
			public void windowClosing(WindowEvent e) {
				if (server != null) {
					server.stop();
				}
			}

			@Override
			public void windowClosed(WindowEvent e) {
				if (server != null) {
					server.stop();
				}
			};
		});
		// Hands the frame and the server's preferences to a helper that manages the window bounds;
		// only the helper's construction is needed here, and no reference is kept.
		new WindowBoundsHandler(frame, server.getPreferences());
		// Closing the window ends the JVM, the same as Control > Exit.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);

		mnControl = new JMenu("Control");
		menuBar.add(mnControl);

		mntmConnect = new JMenuItem("Connect");
		mntmConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startServer();
			}
		});
		mnControl.add(mntmConnect);

		mntmDisconnect = new JMenuItem("Disconnect");
		mntmDisconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				server.stop();
			}
		});
		mnControl.add(mntmDisconnect);

		mntmExit = new JMenuItem("Exit");
		mnControl.add(mntmExit);

		mntmExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});

		JMenu mnConfigure = new JMenu("Configure");
		mnConfigure.setMnemonic('c');
		menuBar.add(mnConfigure);

		JMenu mnAddress = new JMenu("Address");
		mnAddress.addMenuListener(new MenuListener() {
			// Applies the edited address only when it differs from the server's value, then
			// reconnects; closing the menu without an edit causes no restart.
			public void menuDeselected(MenuEvent e) {
				if (!server.getAddress().equals(envisalinkAddress.getText())) {
					server.setAddress(envisalinkAddress.getText());
					startServer();
				}
			}

			// Refreshes the field from the server each time the menu opens, so the text shown is
			// never a stale edit from an earlier visit.
			public void menuSelected(MenuEvent e) {
				envisalinkAddress.setText(server.getAddress());
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		mnAddress.setToolTipText("Envisalink Address");
		mnAddress.setMnemonic('a');
		mnConfigure.add(mnAddress);

		envisalinkAddress = new JTextField();
		envisalinkAddress.setToolTipText("Address of your Envisalink card");
		mnAddress.add(envisalinkAddress);
		envisalinkAddress.setColumns(20);

		JMenu mnPassword = new JMenu("Password");
		mnPassword.addMenuListener(new MenuListener() {
			public void menuDeselected(MenuEvent e) {
				// The server returns the password as a String but takes a char array, so the
				// field's characters are turned into a String only for the comparison.
				String pw = new String(envisalinkPassword.getPassword());
				if (!server.getPassword().equals(pw)) {
					server.setPassword(envisalinkPassword.getPassword());
					startServer();
				}
			}

			public void menuSelected(MenuEvent e) {
				envisalinkPassword.setText(server.getPassword());
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		mnPassword.setToolTipText("Envisalink Password");
		mnPassword.setMnemonic('p');
		mnConfigure.add(mnPassword);

		envisalinkPassword = new JPasswordField();
		envisalinkPassword.setToolTipText("Password for your Envisalink card user account");
		mnPassword.add(envisalinkPassword);
		envisalinkPassword.setColumns(20);

		mnSecure = new JMenu("Secure");
		mnSecure.addMenuListener(new MenuListener() {
			// Secure port is kept as text; any textual change, even one that names the same
			// number, is stored and triggers a restart.
			public void menuDeselected(MenuEvent e) {
				String port = securedPort.getText();
				if (!port.equals(server.getSecuredPort())) {
					server.setSecuredPort(port);
					startServer();
				}
			}

			public void menuSelected(MenuEvent e) {
				securedPort.setText(server.getSecuredPort());
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		mnConfigure.add(mnSecure);

		securedPort = new JTextField();
		mnSecure.add(securedPort);
		securedPort.setToolTipText("DscServer Secure Client Port");
		securedPort.setColumns(10);

		chckbxmntmRegistrations = new JCheckBoxMenuItem("Registrations");
		chckbxmntmRegistrations.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Takes effect without a restart; the checkbox is initialised from the server
				// below so it starts out matching the stored setting.
				server.setAcceptingClients(chckbxmntmRegistrations.isSelected());
			}
		});
		chckbxmntmRegistrations.setToolTipText("Uncheck to prevent new client registrations");
		chckbxmntmRegistrations.setSelected(server.isAcceptingClients());
		mnSecure.add(chckbxmntmRegistrations);

		chckbxmntmSecuredOnly = new JCheckBoxMenuItem("Only");
		chckbxmntmSecuredOnly.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Every toggle stores the flag and restarts, since it changes which ports the
				// server listens on and which port startServer shows in the title.
				server.setSecuredOnly(chckbxmntmSecuredOnly.isSelected());
				startServer();
			}
		});
		chckbxmntmSecuredOnly.setToolTipText("Only allow secure clients (block unsecured access over port 4025)");
		chckbxmntmSecuredOnly.setSelected(server.isSecuredOnly());
		mnSecure.add(chckbxmntmSecuredOnly);

		mnBindaddr = new JMenu("BindAddr");
		mnConfigure.add(mnBindaddr);
		mnBindaddr.addMenuListener(new MenuListener() {
			// Blank or whitespace-only text means no bind address and is stored as null. Example:
			// old null and the field left blank gives null versus null, so no restart; old set and
			// the field cleared gives null versus non-null, so the server restarts.
			public void menuDeselected(MenuEvent e) {
				String oldBindAddr = server.getBindAddr();
				String newBindAddr = bindAddr.getText().trim();
				if (newBindAddr.length() == 0) {
					newBindAddr = null;
				}

				server.setBindAddr(newBindAddr);
				// The value is stored unconditionally above, but a restart happens only when the
				// null-aware comparison shows a real change.
				if ((newBindAddr == null && oldBindAddr != null) || (newBindAddr != null && !newBindAddr.equals(oldBindAddr))) {
					startServer();
				}
			}

			public void menuSelected(MenuEvent e) {
				String bindAddr = server.getBindAddr();
				// A null bind address is shown as an empty field, matching the blank-means-null
				// rule used when the menu closes.
				ServerWindow.this.bindAddr.setText(bindAddr == null ? "" : bindAddr);
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		mnBindaddr.setToolTipText("For multi-home systems");

		bindAddr = new JTextField();
		bindAddr.setToolTipText("Leave blank unless you have a multi-home system.");
		mnBindaddr.add(bindAddr);
		bindAddr.setColumns(10);

		mnSystem = new JMenu("System");
		menuBar.add(mnSystem);

		mnPartitions = new JMenu("Partitions");
		mnPartitions.addMenuListener(new MenuListener() {
			public void menuDeselected(MenuEvent e) {
				String partitions = partitionNames.getText();
				// Label changes such as partitions, zones, motions and user names go to the server
				// without a restart; they only affect how events and log rows are described.
				if (!partitions.equals(server.getPartitionNames())) {
					server.changePartitions(partitions);
				}
			}

			public void menuSelected(MenuEvent e) {
				partitionNames.setText(server.getPartitionNames());
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		mnPartitions.setToolTipText("Customize your partition names");
		mnSystem.add(mnPartitions);

		partitionNames = new JTextField();
		partitionNames.setToolTipText("Comma separate partition names");
		mnPartitions.add(partitionNames);
		partitionNames.setColumns(10);

		mnZones = new JMenu("Zones");
		mnZones.addMenuListener(new MenuListener() {
			public void menuDeselected(MenuEvent e) {
				String zones = zoneNames.getText();
				if (!zones.equals(server.getZoneNames())) {
					server.changeZones(zones);
				}
			}

			public void menuSelected(MenuEvent e) {
				zoneNames.setText(server.getZoneNames());
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		mnZones.setToolTipText("Customize your zone names");
		mnSystem.add(mnZones);

		zoneNames = new JTextField();
		zoneNames.setToolTipText("Comma separate zone names, * to skip zone");
		mnZones.add(zoneNames);
		zoneNames.setColumns(20);

		mnMotions = new JMenu("Motions");
		mnMotions.addMenuListener(new MenuListener() {
			public void menuDeselected(MenuEvent e) {
				String motions = ServerWindow.this.motions.getText();
				if (!motions.equals(server.getMotions())) {
					server.setMotions(motions);
				}
			}

			public void menuSelected(MenuEvent e) {
				ServerWindow.this.motions.setText(server.getMotions());
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		mnSystem.add(mnMotions);

		motions = new JTextField();
		mnMotions.add(motions);
		motions.setColumns(10);
		// Odd-looking but deliberate: this field reads through ServerWindow.this because the
		// listener's local variable of the same name shadows it.
		motions.setToolTipText("Comma separated motion zones (or very active zones) for log filtering, e.g. 1,3,5");

		mnUserNames = new JMenu("User Names");
		mnUserNames.addMenuListener(new MenuListener() {
			public void menuDeselected(MenuEvent e) {
				String userNames = ServerWindow.this.userNames.getText();
				if (!userNames.equals(server.getUserNames())) {
					server.changeUserNames(userNames);
				}
			}

			public void menuSelected(MenuEvent e) {
				ServerWindow.this.userNames.setText(server.getUserNames());
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		mnUserNames.setToolTipText("Customize your user code/name map");
		mnSystem.add(mnUserNames);

		userNames = new JTextField();
		userNames.setToolTipText("Comma separate maps, e.g.: 0000=User Name1, 0001=User Name 2");
		mnUserNames.add(userNames);
		userNames.setColumns(10);

		chckbxmntmEmailEvents = new JCheckBoxMenuItem("Emails");
		chckbxmntmEmailEvents.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Email and action switches are static on Server, so they are read and written
				// without the server instance.
				Server.setEmailEnabled(chckbxmntmEmailEvents.isSelected());
			}
		});
		chckbxmntmEmailEvents.setSelected(Server.isEmailEnabled());
		chckbxmntmEmailEvents.setToolTipText("Events triggering emails are set using DscKeypad>Manage Remote Server");
		mnSystem.add(chckbxmntmEmailEvents);

		chckbxmntmActions = new JCheckBoxMenuItem("Actions");
		chckbxmntmActions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Server.setEventsEnabled(chckbxmntmActions.isSelected());
			}
		});
		chckbxmntmActions.setSelected(Server.isEventsEnabled());
		chckbxmntmActions.setToolTipText("Events/Actions are set using DscKeypad>Manage Remote Server");
		mnSystem.add(chckbxmntmActions);

		mnTest = new JMenu("Test");
		menuBar.add(mnTest);
		mnTest.setToolTipText("Send events to client (verify notifications)");

		// Each entry is a fixed, prebuilt event with hard-coded arguments, used to check that
		// clients receive and display notifications.
		mnTest.add(getSimulateEventMenuItem(Events.newEventInstance(Events.PartitionInAlarm.class, "1")));
		mnTest.add(getSimulateEventMenuItem(Events.newEventInstance(Events.PartitionDisarmed.class, "1")));
		mnTest.add(getSimulateEventMenuItem(Events.newEventInstance(Events.PartitionReady.class, "1")));
		mnTest.add(getSimulateEventMenuItem(Events.newEventInstance(Events.PartitionArmed.class, "10")));
		mnTest.add(getSimulateEventMenuItem(Events.newEventInstance(Events.EntryDelayInProgress.class, "1")));
		mnTest.add(getSimulateEventMenuItem(Events.newEventInstance(Events.ExitDelayInProgress.class, "1")));
		mnTest.add(getSimulateEventMenuItem(Events.newEventInstance(Events.ZoneOpen.class, "001")));
		mnTest.add(getSimulateEventMenuItem(Events.newEventInstance(Events.ZoneRestored.class, "001")));
		mnTest.add(getSimulateEventMenuItem(Events.newEventInstance(Events.PanelACTrouble.class)));
		mnTest.add(getSimulateEventMenuItem(Events.newEventInstance(Events.PanelACRestore.class)));

		mnHelp = new JMenu("Help");
		menuBar.add(mnHelp);

		menuItemLogging = new JCheckBoxMenuItem("Trace");
		menuItemLogging.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Turns debugging on or off in the server, the same switch that main flips for
				// "-TRACE".
				Server.startDebugging(menuItemLogging.isSelected());
			}
		});
		mnHelp.add(menuItemLogging);

		mntmSaveSecurityLog = new JMenuItem("Save Security Log");
		mntmSaveSecurityLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				// Nothing is written unless the user approves a file; a failed write is reported
				// in an error dialog instead of being thrown.
				if (fc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {

					try {
						server.saveSecurityLog(fc.getSelectedFile());
					} catch (IOException e1) {
						showExceptionDialog("Error saving logfile", e1);
					}
				}
			}
		});
		mnHelp.add(mntmSaveSecurityLog);

		mntmSaveRuntimeLog = new JMenuItem("Save Runtime Log");
		mntmSaveRuntimeLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				if (fc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {

					try {
						// The runtime log comes from UserLog's record store, not from the server,
						// and the server only writes it to the chosen file.
						server.saveRuntimeLog(fc.getSelectedFile(), UserLog.getLogRecords());
					} catch (IOException e1) {
						showExceptionDialog("Error saving logfile", e1);
					}
				}
			}
		});
		mnHelp.add(mntmSaveRuntimeLog);

		mntmAbout = new JMenuItem("About");
		mntmAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showAboutDialog();
			}
		});
		mnHelp.add(mntmAbout);

		mntmUpdatePage = new JMenuItem("Update Page");
		mntmUpdatePage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// When desktop browsing is unsupported the item silently does nothing; only a
				// failed browse attempt shows the dialog with the address to visit by hand.
				Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
				if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
					try {
						desktop.browse(new URI("https://downloads.example/dscserver-2"));
					} catch (Exception exc) {
						showExceptionDialog("Could not launch browser",
								"See https://downloads.example/dscserver-2 for updates.");
					}
				}
			}
		});
		mnHelp.add(mntmUpdatePage);

		// Shows "Stopped" until the server reports a status through setStatus.
		statusLabel = new JLabel("Stopped");
		frame.getContentPane().add(statusLabel, BorderLayout.SOUTH);
		
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);
		
		connectedClients = new JList<String>();
		tabbedPane.addTab("Connected", null, new JScrollPane(connectedClients), "Current clients");
		
		connectedClients.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
				securedClients = new JList<ClientDefinition>();
				securedClients.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				tabbedPane.addTab("Secure", null, new JScrollPane(securedClients), "Secure clients");
				
				// Moves the selection to the row under the pointer before showing the menu, so
				// Remove acts on the row that was right-clicked. locationToIndex returns -1 only
				// for an empty list; otherwise it gives the nearest row, so a click below the last
				// entry selects that entry.
				popupMenu = new JPopupMenu() {
					private static final long serialVersionUID = 1L;
					
						public void show(Component invoker, int x, int y)
						{
						  int row = securedClients.locationToIndex(new Point(x,y));
						  if (row != -1)
						  {
						    securedClients.setSelectedIndex(row);
						  }
						  super.show(invoker,x,y);
						}
				};
				addPopup(securedClients, popupMenu);
				
				mntmRemove = new JMenuItem("Remove");
				mntmRemove.setToolTipText("Remove secure client access");
				popupMenu.add(mntmRemove);
		
				logViewer = new JList<String>();
				logViewer.setModel(logListModel);
				tabbedPane.addTab("Security Log", null, new JScrollPane(logViewer), null);
				
		runtimeLogViewer = new JList<String>();
		// Runtime-log rows use a separate library list model bound to its own JList, not the
		// server-backed LogListModel.
		runtimeLogViewer.setModel(new mpp.library.LogListModel(runtimeLogViewer));
		tabbedPane.addTab("Runtime Log", null, new JScrollPane(runtimeLogViewer), null);
				
		emailViewer = new JList<DscAction>();
		tabbedPane.addTab("Emails", null, new JScrollPane(emailViewer), "Events for which emails will be sent");
		
		// Same right-click-selects-row behaviour as the secure-client popup, so Test uses the
		// clicked email entry.
		popupMenu_Emails = new JPopupMenu() {
			private static final long serialVersionUID = 1L;
				public void show(Component invoker, int x, int y)
				{
					int row = emailViewer.locationToIndex(new Point(x,y));
					if (row != -1)
					{
						emailViewer.setSelectedIndex(row);
					}
					super.show(invoker,x,y);
				}
		};
		
		addPopup(emailViewer, popupMenu_Emails);
		
		mntmTestEmail = new JMenuItem("Test");
		mntmTestEmail.setToolTipText("Send event as a test email");
		mntmTestEmail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Nothing is selected only when the list is empty, since show has already selected
				// the nearest row for any right-click on a non-empty list.
				DscAction action = emailViewer.getSelectedValue();
				if(action == null) {
					return;
				}
				
				// Runs the action directly with its own stored event, bypassing whether emails or
				// actions are enabled in the System menu.
				action.onEvent(server, action.getEvent());
				JOptionPane.showMessageDialog(frame, "Sent: " + action.toString(), "Test Email Sent", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		popupMenu_Emails.add(mntmTestEmail);
		
		actionViewer = new JList<DscAction>();
		tabbedPane.addTab("Actions", null, new JScrollPane(actionViewer), "Events and actions that will be taken");
		
		// Right-click selects the row under the pointer, as in the other lists, before the Test
		// item reads the selection.
		popupMenu_Actions = new JPopupMenu() {
			private static final long serialVersionUID = 1L;
				public void show(Component invoker, int x, int y)
				{
					int row = actionViewer.locationToIndex(new Point(x,y));
					if (row != -1)
					{
						actionViewer.setSelectedIndex(row);
					}
					super.show(invoker,x,y);
				}
		};
		addPopup(actionViewer, popupMenu_Actions);
		
		mntmTestAction = new JMenuItem("Test");
		mntmTestAction.setToolTipText("Trigger action to test");
		mntmTestAction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DscAction action = actionViewer.getSelectedValue();
				if(action == null) {
					return;
				}
				
				action.onEvent(server, action.getEvent());
				JOptionPane.showMessageDialog(frame, "Action triggered: " + action.toString(), "Action triggered", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		popupMenu_Actions.add(mntmTestAction);

		// Registered here, after the menu item was created above, because the listener needs
		// securedClients and frame already set; removal happens only on OK.
		mntmRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ClientDefinition client = securedClients.getSelectedValue();
				if (client == null) {
					return;
				}

				int result = JOptionPane.showConfirmDialog(frame, "Remove " + client + "?", "Remove Remote Client",
						JOptionPane.OK_CANCEL_OPTION);

				if (result == JOptionPane.OK_OPTION) {
					server.removeRegisteredClient(client);
				}
			}

		});
		
		mnGcm = new JMenu("GCM");
		mnGcm.addMenuListener(new MenuListener() {
			// Holds the number read when the menu last opened; menuDeselected compares against the
			// server instead.
			long gcmProjectNumber;
			
			public void menuDeselected(MenuEvent e) {
				boolean restart = false;
				
				// Check for change in project number
				String number = gcmProjectNumberText.getText();
				// A blank field leaves the project number unchanged, and text that is not a valid
				// long, such as "12a", is ignored without a message. Valid text is stored only
				// when it differs from the server's value, and only then does it mark a restart.
				if(number != null) {
					if(number.trim().length() > 0) {
						try {
							long value = Long.parseLong(number);
							if(value != server.getGcmProjectNumber()) {
								server.setGcmProjectNumber(value);
								restart = true;
							}
						} catch(NumberFormatException e1) {
							
						}
					}
				}
				
				// Check for change in API key
				String key = gcmServerApiKeyText.getText();
				// Trims the key and maps blank text to null. Example: "  k  " becomes "k"; an
				// empty field becomes null and, when the server still holds a key, clears it and
				// restarts.
				key = (key == null ? null : (key.trim().length() > 0 ? key.trim() : null));
				if((key == null && server.getGcmServerApiKey() != null) 
						|| (key != null && !key.equals(server.getGcmServerApiKey()))) {
					server.setGcmServerApiKey(key);
					restart = true;
				}
				
				// One restart covers both settings, so changing the number and the key together
				// reconnects only once.
				if(restart) {
					startServer();
				}
			}

			public void menuSelected(MenuEvent arg0) {
				gcmProjectNumber = server.getGcmProjectNumber();
				// A number of zero or less is shown as an empty field, since setText(null) clears
				// a Swing text field.
				gcmProjectNumberText.setText(gcmProjectNumber > 0 ? String.valueOf(gcmProjectNumber) : null);
				gcmServerApiKeyText.setText(server.getGcmServerApiKey());
			}

			@Override
			public void menuCanceled(MenuEvent arg0) {
			}
		});
		mnGcm.setToolTipText("Configure Google Cloud Messaging");
		mnConfigure.add(mnGcm);
		
		lblProjectNumber = new JLabel("Project Number");
		mnGcm.add(lblProjectNumber);
		
		gcmProjectNumberText = new JTextField();
		gcmProjectNumberText.setToolTipText("Your GCM ProjectNumber");
		mnGcm.add(gcmProjectNumberText);
		gcmProjectNumberText.setColumns(10);
		
		lblServerApiKey = new JLabel("Server API Key");
		mnGcm.add(lblServerApiKey);
		
		gcmServerApiKeyText = new JPasswordField();
		gcmServerApiKeyText.setToolTipText("Your GCM Server API Key");
		mnGcm.add(gcmServerApiKeyText);
		gcmServerApiKeyText.setColumns(10);
		
		mnEmail = new JMenu("eMail");
		mnConfigure.add(mnEmail);
		mnEmail.addMenuListener(new MenuListener() {
			// Unlike the other settings menus, this one saves a new mail account every time the
			// menu closes, whether or not anything was edited, and it does not restart the server.
			public void menuDeselected(MenuEvent e) {
				String toList = emailToList.getText();
				String mailFrom = emailSource.getText();
				String mailUser = emailUser.getText();
				String mailHost = emailServer.getText();
				String mailPassword = emailPassword.getText();
				boolean mailAuth = emailAuthenticated.isSelected();
				// Falls back to 25 when the port text does not parse as an int; an empty field
				// also ends up as 25.
				int mailPort = 25;
				try {
					mailPort = Integer.parseInt(emailPort.getText());
				} catch(Throwable e1) {
					/* Doesn't matter*/
				}
				
				MailAccount mailAccount = new MailAccount(mailUser, mailHost, mailFrom, toList, mailPassword, mailPort, mailAuth);	
				Server.saveMailAccount(mailAccount);
			}

			public void menuSelected(MenuEvent e) {
				// When no account is saved yet, placeholder values fill the form; closing the menu
				// afterwards saves them as the account.
				MailAccount mailAccount = Server.getMailAccount();
				if(mailAccount != null) {
					emailUser.setText(mailAccount.mailAccount);
					emailToList.setText(mailAccount.toList);
					emailSource.setText(mailAccount.mailFrom);
					emailServer.setText(mailAccount.mailHost);
					emailPassword.setText(mailAccount.mailPassword);
					emailAuthenticated.setSelected(mailAccount.mailAuth);
					emailPort.setText(Integer.toString(mailAccount.mailPort));
				} else {
					emailToList.setText("receipient@gmail.com");
					emailSource.setText("user@gmail.com");
					emailServer.setText("smtp.gmail.com");
					emailPassword.setText("");
					emailUser.setText("user@gmail.com");
					emailAuthenticated.setSelected(true);
					emailPort.setText(Integer.toString(25));
				}
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		
		lblRecipients = new JLabel("Receipients");
		mnEmail.add(lblRecipients);
		
		emailToList = new JTextField();
		mnEmail.add(emailToList);
		emailToList.setColumns(10);
		
		lblSource = new JLabel("Source");
		mnEmail.add(lblSource);
		
		emailSource = new JTextField();
		mnEmail.add(emailSource);
		emailSource.setColumns(10);
		
		lblServer = new JLabel("Server");
		mnEmail.add(lblServer);
		
		emailServer = new JTextField();
		mnEmail.add(emailServer);
		emailServer.setColumns(10);
		
		emailAuthenticated = new JCheckBox("Authenticated");
		mnEmail.add(emailAuthenticated);
		
		lblUser = new JLabel("User");
		mnEmail.add(lblUser);
		
		emailUser = new JTextField();
		mnEmail.add(emailUser);
		emailUser.setColumns(10);
		
		lblPassword = new JLabel("Password");
		mnEmail.add(lblPassword);
		
		emailPassword = new JPasswordField();
		mnEmail.add(emailPassword);
		emailPassword.setColumns(10);
		
		lblPort = new JLabel("Port");
		mnEmail.add(lblPort);
		
		emailPort = new JTextField();
		mnEmail.add(emailPort);
		emailPort.setColumns(10);
		
		btnSendTestEmail = new JMenuItem("Send Email");
		btnSendTestEmail.setToolTipText("Test your email account settings");
		btnSendTestEmail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				MailAccount mailAccount = Server.getMailAccount();
				// Uses the saved account, not the current form fields, so edits count only after
				// the eMail submenu has been closed and has saved them; with no saved account the
				// item does nothing.
				if(mailAccount != null) {
					try {
						Server.getMailer().send(mailAccount.toList, 
								server.getName() + " test email", server.getName() + " test email");
						JOptionPane.showMessageDialog(frame, "Sent Successfully", "Email", 
								JOptionPane.INFORMATION_MESSAGE);
					} catch(Throwable e) {
						// Catches Throwable so that any failure in the mailer ends in an error
						// dialog instead of reaching the event thread.
						showExceptionDialog("Test email send failed", e);
					}
				}
			}
		});
		mnConfigure.add(btnSendTestEmail);
		
		// Fills the Secure tab from the server before the first start; afterwards the server
		// refreshes it through setSecuredList.
		setSecuredList(server.getSecuredClients());
		
		// Runs last because it sets the frame title and starts the server, whose callbacks may
		// touch any of the widgets created above.
		startServer();
	}

	public void setActionList(DscActions actions) {
		// A null action set clears the tab by showing an empty array; otherwise the actions are
		// copied into an array in their iteration order.
		actionViewer.setListData(actions == null ? new DscAction[0] : actions.toArray(new DscAction[actions.size()]));
	}
	
	/**
	 * Null clears the Connected tab instead of passing null into the list.
	 */
	public void setClientList(String[] clientList) {
		if (clientList == null) {
			connectedClients.setListData(new String[0]);
		} else {
			connectedClients.setListData(clientList);
		}
	}
	
	/**
	 * Same null-means-empty rule as setActionList, for the email actions tab.
	 */
	public void setEmailList(DscActions emailerActions) {
		emailViewer
				.setListData(emailerActions == null ? new DscAction[0] : emailerActions
						.toArray(new DscAction[emailerActions.size()]));
	}

	/**
	 * Null clears the Secure tab; a non-null array is shown as given.
	 */
	public void setSecuredList(ClientDefinition[] clientList) {
		if (clientList == null) {
			securedClients.setListData(new ClientDefinition[0]);
		} else {
			securedClients.setListData(clientList);
		}
	}
	
	/**
	 * Updates the label directly, without posting to the event thread.
	 */
	public void setStatus(String status) {
		statusLabel.setText(status);
	}

	public void showAboutDialog() {
		// Posted to the event thread so it can be called from any thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				int result = JOptionPane.showOptionDialog(frame, aboutText, Constants.NAME + " "
						+ Constants.VERSION, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Ok", "More" },
						0);
				// Result 1 is the "More" button; "Ok" returns 0 and closing the dialog returns -1,
				// so neither opens the browser.
				if (result > 0) {
					try {
						Desktop.getDesktop().browse(new URI("http://project.example/"));
					} catch (IOException e) {
						showExceptionDialog("Trouble launching http://project.example/", e);
					} catch (URISyntaxException e) {
						showExceptionDialog("Trouble launching http://project.example/", e);
					}
				}
			}
		});

	}

	public void showExceptionDialog(String title, String exceptionText) {
		// Logged at once on the calling thread, while the dialog is queued to the event thread, so
		// server threads can report errors without blocking.
		UserLog.writeError(title + ": " + exceptionText);
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(frame, exceptionText, title, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	public void showExceptionDialog(String title, Throwable t) {
		// Shows the throwable's toString, which is its class name plus message, not the stack
		// trace.
		showExceptionDialog(title, t.toString());
	}

	/**
	 * Static so main can set it before any window exists; it names the server and leads the frame
	 * title.
	 */
	public static String serverName = "DscServer";

	/**
	 * Refreshes the frame title, then starts the server; it is called at startup and again after
	 * each connection setting changes.
	 */
	private void startServer() {
		StringBuilder title = new StringBuilder(serverName);
		title.append(" ");

		try {
			// If the host address cannot be found, the exception text goes into the title in its
			// place, so the window still opens.
			title.append(server.getHostAddress());
		} catch (Exception e) {
			title.append(e);
		}

		// Shows the secure port when one is active; otherwise it shows the unsecured port, unless
		// secure-only mode leaves no port to advertise. Example: default name, active secure port
		// P and project number 7 give "DscServer <host>:P/7".
		if (server.getPort(Server.Prefs.securedPort) != Constants.InactivePort) {
			title.append(":" + server.getPort(Server.Prefs.securedPort));
		} else if (!server.isSecuredOnly()) {
			title.append(":" + Constants.UnsecuredPort);
		}

		// The project number is appended only when positive, the same rule the GCM menu uses to
		// show it.
		if(server.getGcmProjectNumber() > 0) {
			title.append("/" + server.getGcmProjectNumber());
		}
		
		frame.setTitle(title.toString());
		server.start();
	}
}
