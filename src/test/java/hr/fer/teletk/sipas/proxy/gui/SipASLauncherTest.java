/*
 * Tests that drive SipASLauncher through its Swing window. find() walks component trees, menus
 * included, for a button or table by label. dialog() polls open windows for a visible dialog with
 * a given title. bound() probes a UDP port to tell whether the launcher's proxy is listening.
 * Modal dialogs are opened with invokeLater or from another thread so the test thread stays free
 * to find and close them. Before each test the real configuration.properties is moved aside, and
 * each test writes its own file with configure(). Afterwards all windows are disposed and the file
 * is put back.
 */
package hr.fer.teletk.sipas.proxy.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The launcher's window: configuration, start and stop. It needs a display
 * (Xvfb on a server). The launcher reads configuration.properties from the
 * working folder, which is kept aside for the test and put back.
 */
public class SipASLauncherTest {

	private static final File CONFIGURATION = new File("configuration.properties");
	private static final File KEPT = new File("target", "configuration.properties.kept");

	@Before
	public void keepConfiguration() throws Exception {
		if (CONFIGURATION.exists()) {
			// REPLACE_EXISTING overwrites a kept copy left over from an earlier interrupted run.
			Files.move(CONFIGURATION.toPath(), KEPT.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@After
	public void restoreConfiguration() throws Exception {
		// Disposing every window stops a dialog left open by a failed test from being matched by
		// dialog() in the next one.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
		// The test's own file must be removed first, because the move below has no
		// REPLACE_EXISTING and would fail if the target still existed.
		CONFIGURATION.delete();
		if (KEPT.exists()) {
			Files.move(KEPT.toPath(), CONFIGURATION.toPath());
		}
	}

	private static void configure(String port) throws Exception {
		FileWriter writer = new FileWriter(CONFIGURATION);
		// Only address, stack name and port are written. The transport seen after Save comes from
		// the launcher itself.
		writer.write("javax.sip.IP_ADDRESS=127.0.0.1\njavax.sip.STACK_NAME=sipas\nhr.fer.teletk.SIP_STACK_PORT=" + port + "\n");
		writer.close();
	}

	/** The first component of the type inside the container whose text, if any is given, matches. */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		// A JMenu keeps its items in its popup, not among its components, so menus are searched
		// through getMenuComponents.
		for (Component component : container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
			// The search is depth first and returns the first match in component order. Matching
			// on text casts to AbstractButton, so a text can only be given for button types.
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for the visible dialog with the title and returns it. */
	private static JDialog dialog(String title) throws Exception {
		// The loop makes up to 100 checks 100 ms apart, about ten seconds in all.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isVisible() && title.equals(((JDialog) window).getTitle())) {
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		fail("no dialog " + title);
		// This line is never reached, because fail throws; the return only satisfies the compiler.
		return null;
	}

	private static boolean bound(int port) throws Exception {
		try {
			// Opening the port succeeds only when nothing holds it, and a BindException means the
			// proxy (or someone else) has it. Any other exception propagates and fails the test.
			new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
			return false;
		} catch (BindException e) {
			return true;
		}
	}

	@Test
	public void configurationEditsReachTheHandlerAndSaveWritesTheFile() throws Exception {
		configure("15090");
		SipASLauncher launcher = new SipASLauncher();
		launcher.setVisible(true);
		find(launcher.getJMenuBar(), AbstractButton.class, "File").doClick();
		// invokeLater is used because the configuration dialog is modal and would block
		// invokeAndWait until it closed.
		SwingUtilities.invokeLater(() -> find(launcher.getJMenuBar().getMenu(0), AbstractButton.class, "Configuration").doClick());
		JDialog configuration = dialog("DSAM SIP Application Server Configuration");
		JTable table = find(configuration, JTable.class, null);
		// Row 2, column 1 holds the stack port, as the saved SIP_STACK_PORT shows.
		assertEquals(10, table.getRowCount());

		// invokeAndWait makes sure the edit has reached the handler before the assertion reads it.
		SwingUtilities.invokeAndWait(() -> table.setValueAt("5091", 2, 1));
		assertEquals(5091, launcher.configurationHandler.getStackPort());
		// Port 80 is rejected with a modal error dialog, so the edit is queued. Afterwards both
		// the handler and the cell still hold 5091.
		SwingUtilities.invokeLater(() -> table.setValueAt("80", 2, 1));
		dialog("Invalid configuration argument").dispose();
		assertEquals(5091, launcher.configurationHandler.getStackPort());
		assertEquals("5091", table.getValueAt(2, 1));

		// Save hides the dialog and writes the file, including a transport the test never set.
		SwingUtilities.invokeAndWait(() -> find(configuration, AbstractButton.class, "Save").doClick());
		assertFalse(configuration.isVisible());
		Properties written = new Properties();
		FileInputStream in = new FileInputStream(CONFIGURATION);
		written.load(in);
		in.close();
		assertEquals("5091", written.getProperty("hr.fer.teletk.SIP_STACK_PORT"));
		assertEquals("UDP", written.getProperty("hr.fer.teletk.SIP_STACK_TRANSPORT"));

		//Cancel puts back the values edited in the dialog.
		SwingUtilities.invokeLater(() -> find(launcher.getJMenuBar().getMenu(0), AbstractButton.class, "Configuration").doClick());
		JDialog cancelled = dialog("DSAM SIP Application Server Configuration");
		JTable edited = find(cancelled, JTable.class, null);
		SwingUtilities.invokeAndWait(() -> {
			edited.setValueAt("5092", 2, 1);
			find(cancelled, AbstractButton.class, "Cancel").doClick();
		});
		assertEquals(5091, launcher.configurationHandler.getStackPort());

		// The About item lives in the second menu.
		SwingUtilities.invokeLater(() -> find(launcher.getJMenuBar().getMenu(1), AbstractButton.class, "About").doClick());
		JDialog about = dialog("About");
		SwingUtilities.invokeAndWait(() -> find(about, AbstractButton.class, "OK").doClick());
		assertFalse(about.isVisible());
	}

	/** Builds the launcher on a thread of its own, since its configuration dialogs are modal. */
	private static SipASLauncher[] construct() {
		SipASLauncher[] launcher = new SipASLauncher[1];
		// The constructor blocks in modal dialogs when the configuration is missing or bad, so it
		// runs on a new thread. The one-element array hands the instance back once construction
		// finishes.
		new Thread(() -> launcher[0] = new SipASLauncher()).start();
		return launcher;
	}

	/** Sets the rows of the open configuration dialog and saves it. */
	private static void saveConfiguration(String... rows) throws Exception {
		JDialog configuration = dialog("DSAM SIP Application Server Configuration");
		JTable table = find(configuration, JTable.class, null);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] != null) {
					table.setValueAt(rows[i], i, 1);
				}
			}
			find(configuration, AbstractButton.class, "Save").doClick();
		});
	}

	@Test
	public void configurationAtStartIsAskedForAndTheProxyUsesIt() throws Exception {
		SipASLauncher[] launcher = construct();
		// With the configuration moved aside, the launcher asks whether to create one.
		JDialog missing = dialog("Error reading the configuration");
		SwingUtilities.invokeAndWait(() -> find(missing, AbstractButton.class, "Yes").doClick());
		saveConfiguration("127.0.0.1", "sipas", "15096");
		// The loop waits up to five seconds for the constructor to return after Save.
		for (int i = 0; i < 50 && launcher[0] == null; i++) {
			Thread.sleep(100);
		}
		launcher[0].setVisible(true);
		SwingUtilities.invokeAndWait(() -> find(launcher[0].getContentPane(), AbstractButton.class, "Start SIP AS").doClick());
		assertTrue(bound(15096));
		SwingUtilities.invokeAndWait(() -> find(launcher[0].getContentPane(), AbstractButton.class, "Stop SIP AS").doClick());

		// An invalid port read at start brings the same error dialog, and only the port row then
		// needs correcting.
		configure("80");
		SipASLauncher[] corrected = construct();
		dialog("Invalid configuration argument").dispose();
		saveConfiguration(null, null, "15097");
		for (int i = 0; i < 50 && corrected[0] == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(15097, corrected[0].configurationHandler.getStackPort());

		//A proxy that can't be built says why.
		FileWriter writer = new FileWriter(CONFIGURATION);
		// An empty stack name lets the configuration load but keeps the proxy from being built.
		writer.write("javax.sip.IP_ADDRESS=127.0.0.1\njavax.sip.STACK_NAME=\n");
		writer.close();
		construct();
		dialog("Error Initializing").dispose();
	}

	@Test
	public void startListensStopReleasesAndStatusShowsTheProxy() throws Exception {
		configure("15093");
		SipASLauncher launcher = new SipASLauncher();
		launcher.setVisible(true);
		// The misspelling "Aplication" is checked exactly as the window shows it.
		assertEquals("DSAM SIP Aplication Server", launcher.getTitle());
		AbstractButton start = find(launcher.getContentPane(), AbstractButton.class, "Start SIP AS");
		AbstractButton stop = find(launcher.getContentPane(), AbstractButton.class, "Stop SIP AS");
		SwingUtilities.invokeAndWait(() -> start.doClick());
		assertTrue(bound(15093));

		//A request with no hops left is answered by the proxy, which reports it.
		byte[] options = ("OPTIONS sip:service@127.0.0.1:15094 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:15095;branch=z9hG4bK1\r\n"
				+ "From: <sip:client@127.0.0.1>;tag=1\r\nTo: <sip:service@127.0.0.1>\r\nCall-ID: status@127.0.0.1\r\n"
				+ "CSeq: 1 OPTIONS\r\nMax-Forwards: 0\r\nContent-Length: 0\r\n\r\n").getBytes();
		// The OPTIONS carries Max-Forwards 0, so the proxy answers 483 itself to the Via address,
		// which is this socket on 15095.
		DatagramSocket socket = new DatagramSocket(15095, InetAddress.getByName("127.0.0.1"));
		socket.send(new DatagramPacket(options, options.length, InetAddress.getByName("127.0.0.1"), 15093));
		DatagramPacket answer = new DatagramPacket(new byte[2000], 2000);
		socket.setSoTimeout(5000);
		socket.receive(answer);
		socket.close();
		assertTrue(new String(answer.getData()).startsWith("SIP/2.0 483"));
		JTextArea status = find(launcher.getContentPane(), JTextArea.class, null);
		// The status line is written asynchronously, so the test polls for up to five seconds.
		for (int i = 0; i < 50 && !status.getText().contains("invalid request discarded"); i++) {
			Thread.sleep(100);
		}
		assertTrue(status.getText(), status.getText().contains("invalid request discarded"));

		SwingUtilities.invokeAndWait(() -> stop.doClick());
		// Stop frees the port, and a second start binds it again.
		assertFalse(bound(15093));
		SwingUtilities.invokeAndWait(() -> start.doClick());
		assertTrue(bound(15093));
		SwingUtilities.invokeAndWait(() -> stop.doClick());

		//A port in use makes the start fail.
		DatagramSocket taken = new DatagramSocket(15093, InetAddress.getByName("127.0.0.1"));
		// The socket above holds the proxy's port. Start is queued because the error dialog is
		// modal, and the finally block frees the port even when the dialog never appears.
		try {
			SwingUtilities.invokeLater(() -> start.doClick());
			dialog("Error Starting").dispose();
		} finally {
			taken.close();
		}
	}
}
