package hr.fer.teletk.sipas.proxy.gui;

import hr.fer.teletk.sipas.proxy.ConfigurationHandler;
import hr.fer.teletk.sipas.proxy.Proxy;
import hr.fer.teletk.sipas.proxy.ProxyOutput;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * Main form for the DSAM SIP Application Sever
 * Contains two menus: File -> Configuration & Exit
 * 					   Help -> About
 * The center panel is used for showing the messages that are received by the AS
 * @see ProxyOutput
 */
public class SipASLauncher extends JFrame implements ProxyOutput {
	//The name of the configuration file
	private final String CONFIGURATION_FILE = "configuration.properties";
	//Used for parsing the configuration file and validating the arguments
	protected ConfigurationHandler configurationHandler;
	//The proxy for the AS
	private Proxy proxy;
	
	/*
	 * Swing objects
	 */
	private JPanel jContentPane = null;
	private JMenuBar jJMenuBar = null;
	private JMenu fileMenu = null;
	private JMenu helpMenu = null;
	private JMenuItem exitMenuItem = null;
	private JMenuItem aboutMenuItem = null;
	private JMenuItem configurationMenuItem = null;
	private JPanel statusTitlePanel = null;  
	private JPanel buttonsPanel = null;
	private JPanel statusMessagesPanel = null;
	private JScrollPane statusMessagesScrollPane = null;
	private JTextArea statusMessagesTextArea = null;
	private JButton startSipASButton = null;
	private JButton stopSipASButton = null;
	private JLabel statusLabel = null;

	/**
	 * This method initializes statusTitlePanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getStatusTitlePanel() {
		if(statusTitlePanel == null) {
			// The label is created together with its panel, so it exists once this getter has run.
			statusLabel = new JLabel();
			statusTitlePanel = new JPanel();
			statusLabel.setText("Current Status");
			statusTitlePanel.add(statusLabel, null);
		}
		return statusTitlePanel;
	}

	/**
	 * This method initializes buttonsPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getButtonsPanel() {
		if (buttonsPanel == null) {
			buttonsPanel = new JPanel();
			buttonsPanel.add(getStartSipASButton(), null);
			buttonsPanel.add(getStopSipASButton(), null);
		}
		return buttonsPanel;
	}

	/**
	 * This method initializes statusMessagesPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getStatusMessagesPanel() {
		if (statusMessagesPanel == null) {
			statusMessagesPanel = new JPanel();
			
			statusMessagesPanel.add(getStatusMessagesScrollPane(), null);
		}
		return statusMessagesPanel;
	}

	/**
	 * This method initializes statusMessagesScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getStatusMessagesScrollPane() {
		if (statusMessagesScrollPane == null) {
			statusMessagesScrollPane = new JScrollPane();
			
			statusMessagesScrollPane.setViewportView(getStatusMessagesTextArea());
			// The panel around the scroll pane uses its default flow layout, which sizes children
			// to their preferred size, so this fixes the visible message area.
			statusMessagesScrollPane.setPreferredSize(new Dimension(350, 250));
		}
		return statusMessagesScrollPane;
	}

	/**
	 * This method initializes statusMessagesTextArea	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getStatusMessagesTextArea() {
		if (statusMessagesTextArea == null) {
			statusMessagesTextArea = new JTextArea();
			// Wrapping keeps long messages from widening the text area beyond the scroll pane.
			statusMessagesTextArea.setLineWrap(true);
			statusMessagesTextArea.setEditable(false);
		}
		return statusMessagesTextArea;
	}

	/**
	 * This method initializes startSipASButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getStartSipASButton() {
		if (startSipASButton == null) {
			startSipASButton = new JButton();
			startSipASButton.setText("Start SIP AS");
			
			startSipASButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							//The proxy is initialized at the constructing of the form
							if( proxy != null ) {
								// The buttons are switched before starting and switched back if
								// start throws, so only one of them is enabled at a time.
								startSipASButton.setEnabled(false);
								getStopSipASButton().setEnabled(true);
								
								try {
									proxy.start();
								} catch (Exception ex) {
									startSipASButton.setEnabled(true);
									getStopSipASButton().setEnabled(false);
									JOptionPane.showMessageDialog(
											SipASLauncher.this,
											"Unable to start!\n" + ex.getMessage(),
											"Error Starting", 
											JOptionPane.ERROR_MESSAGE);
								}
							}
							else {
								JOptionPane.showMessageDialog(
										SipASLauncher.this,
										"Unable to start! Proxy not initialized!",
										"Error Starting", 
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});
		}
		
		return startSipASButton;
	}

	/**
	 * This method initializes stopSipASButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getStopSipASButton() {
		if (stopSipASButton == null) {
			stopSipASButton = new JButton();
			stopSipASButton.setText("Stop SIP AS");
			// Nothing is running yet, so only the start button begins enabled.
			stopSipASButton.setEnabled(false);
			
			stopSipASButton.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if(proxy != null) {
								// The start button is re-enabled even when stop throws.
								stopSipASButton.setEnabled(false);
								getStartSipASButton().setEnabled(true);
								try {
									proxy.stop();
								} catch (Exception ex) {
									ex.printStackTrace();
									JOptionPane.showMessageDialog(
											SipASLauncher.this,
											ex.getMessage(),
											"Error Stopping", 
											JOptionPane.ERROR_MESSAGE);
								}
							}
							else {
								JOptionPane.showMessageDialog(
										SipASLauncher.this,
										"Unable to stop! Proxy not initialized!",
										"Error Stopping", 
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});
		}
		
		return stopSipASButton;
	}

	public static void main(String[] args) {
		SipASLauncher sipASLauncher = new SipASLauncher();
		sipASLauncher.validate();
		
		//Center the window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = sipASLauncher.getSize();
		// The frame size is clamped to the screen so the centering offsets never go negative.
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		// On a 1280x1024 screen, a 423x400 frame is placed at (428, 312).
		sipASLauncher.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		sipASLauncher.setVisible(true);
	}

	/**
	 * This is the default constructor
	 */
	public SipASLauncher() {
		super();
		// The frame and its menu items are built first, because the configuration error handling
		// below uses this frame as the dialog parent and clicks the configuration menu item.
		initialize();
		
		configurationHandler = new ConfigurationHandler(CONFIGURATION_FILE);
		try {
			configurationHandler.init();
		} 
		catch(IOException ioe) {
			int choice = JOptionPane.showConfirmDialog(
					this,
					"Could not find or read from the configuration file!\nWould you like to create a new one?",
					"Error reading the configuration",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if( choice == JOptionPane.YES_OPTION ) {
				//Cause a dialog to be shown, for corrent configuration
				getConfigurationMenuItem().doClick();
			}
			else {
				// Declining to create a configuration ends the process before the proxy is built.
				System.exit(-1);
			}
		}
		catch(IllegalArgumentException iae) {
			JOptionPane.showMessageDialog(
					this,
					iae.getMessage(),
					"Invalid configuration argument",
					JOptionPane.WARNING_MESSAGE);
			//Cause a dialog to be shown, for corrent configuration
			getConfigurationMenuItem().doClick();
		}
		
		// The proxy is built only after the configuration has been read or edited, so it gets
		// whatever state the handler ends up with.
		try {
			proxy = new Proxy(configurationHandler, this);
		}
		catch(Exception e) {
			//The proxy stays null; the start and stop buttons report it
			JOptionPane.showMessageDialog(
					this,
					"Unable to initialize the proxy!\n" + e.getMessage(),
					"Error Initializing",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * This method initializes main form
	 */
	private void initialize() {
		// Closing the window ends the whole process.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		this.setJMenuBar(getJJMenuBar());
		this.setSize(423, 400);
		this.setContentPane(getJContentPane());
		this.setTitle("DSAM SIP Aplication Server");
	}
	
	/**
	 * This method initializes jContentPane
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		if(jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getStatusTitlePanel(), BorderLayout.NORTH);
			jContentPane.add(getButtonsPanel(), BorderLayout.SOUTH);
			jContentPane.add(getStatusMessagesPanel(), BorderLayout.CENTER);
		}
		return jContentPane;
	}
	
	/**
	 * This method initializes jJMenuBar	
	 * 	
	 * @return javax.swing.JMenuBar	
	 */
	private JMenuBar getJJMenuBar() {
		if(jJMenuBar == null) {
			jJMenuBar = new JMenuBar();
			jJMenuBar.add(getFileMenu());
			jJMenuBar.add(getHelpMenu());
		}
		return jJMenuBar;
	}
	
	/**
	 * This method initializes fileMenu	
	 * 	
	 * @return javax.swing.JMenu	
	 */
	private JMenu getFileMenu() {
		if(fileMenu == null) {
			fileMenu = new JMenu();
			fileMenu.setText("File");
			fileMenu.add(getConfigurationMenuItem());
			fileMenu.add(getExitMenuItem());
		}
		return fileMenu;
	}
	
	/**
	 * This method initializes helpMenu	
	 * 	
	 * @return javax.swing.JMenu	
	 */
	private JMenu getHelpMenu() {
		if(helpMenu == null) {
			helpMenu = new JMenu();
			helpMenu.setText("Help");
			helpMenu.add(getAboutMenuItem());
		}
		return helpMenu;
	}
	
	/**
	 * This method initializes exitMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getExitMenuItem() {
		if(exitMenuItem == null) {
			exitMenuItem = new JMenuItem();
			exitMenuItem.setText("Exit");
			
			exitMenuItem.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Exits the JVM immediately with status 0.
							System.exit(0);
						}
					});
		}
		return exitMenuItem;
	}
	
	/**
	 * This method initializes aboutMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getAboutMenuItem() {
		if(aboutMenuItem == null) {
			aboutMenuItem = new JMenuItem();
			aboutMenuItem.setText("About");
			
			aboutMenuItem.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							
							Point location = SipASLauncher.this.getLocation();
							Dimension frameSize = SipASLauncher.this.getSize();
							 		
							JDialog aboutDialog = new SipASAboutBoxDialog(SipASLauncher.this, true);
							
							Dimension aboutDialogSize = aboutDialog.getPreferredSize();
							// Centers the dialog over the frame in the same way as the
							// configuration dialog; a dialog larger than the frame gets a negative
							// offset and extends past the frame's left or top edge.
							aboutDialog.setLocation((frameSize.width - aboutDialogSize.width) / 2 + location.x, (frameSize.height - aboutDialogSize.height) / 2 + location.y);
							aboutDialog.setVisible(true);
						}
					});
		}
		
		return aboutMenuItem;
	}
	
	/**
	 * This method initializes configuration Menu Item	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getConfigurationMenuItem() {
		if(configurationMenuItem == null) {
			configurationMenuItem = new JMenuItem();
			configurationMenuItem.setText("Configuration");
			configurationMenuItem.setActionCommand("Configuration");
			
			configurationMenuItem.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// A new dialog is created on every click.
							JDialog configurationDialog = new SipASConfigurationDialog(SipASLauncher.this, true);
							Dimension configurationDialogSize = configurationDialog.getPreferredSize();			
							//If the form is already showed the configuration window is aligned over it
							if( SipASLauncher.this.isVisible() ) {
								Point location = SipASLauncher.this.getLocation();
								Dimension frameSize = SipASLauncher.this.getSize();
								// Centers the dialog over the frame; with the frame at (100, 50)
								// sized 423x400 and a 200x100 dialog, it lands at (211, 200).
								configurationDialog.setLocation((frameSize.width - configurationDialogSize.width) / 2 + location.x, (frameSize.height - configurationDialogSize.height) / 2 + location.y);
							}
							else {
								//Center the window
								Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
								Dimension dialogSize = configurationDialog.getSize();
								if (dialogSize.height > screenSize.height) {
									dialogSize.height = screenSize.height;
								}
								if (dialogSize.width > screenSize.width) {
									dialogSize.width = screenSize.width;
								}
								configurationDialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
							}
							configurationDialog.setVisible(true);
						}
					});
		}
		return configurationMenuItem;
	}
	
	/**
	 * Appends an error message to the status area
	 * The appended text is selected with a red selection color
	 */
	public void showError(String error) {
		//Remember where the new text begins, after the newline put before it
		int appendedTextStart = getStatusMessagesTextArea().getText().length() + 1;
		int appendedTextEnd = appendedTextStart + error.length();
		
		// The newline goes before the message, so each message after the first sits on its own
		// line.
		getStatusMessagesTextArea().append("\n" + error);
		
		getStatusMessagesTextArea().setSelectionStart(appendedTextStart);
		getStatusMessagesTextArea().setSelectionEnd(appendedTextEnd);
		// The selection color belongs to the whole text area, so every later selection is also
		// shown in red.
		getStatusMessagesTextArea().setSelectionColor(Color.RED);

		int size = getStatusMessagesTextArea().getText().length();
		//Scroll to the end of the text
		try {
			// The offset is the full text length, so the view rectangle is at the very end and the
			// viewport scrolls to the last message.
			Rectangle view = getStatusMessagesTextArea().modelToView(size);
			getStatusMessagesScrollPane().getViewport().setViewPosition(view.getLocation());
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
		getStatusMessagesScrollPane().validate();
	}
	
	/**
	 * Appends a message to the status area
	 * Shown in black and in plain text
	 */
	public void showMessage(String message) {
		// The foreground color applies to the whole text area, not only to this message.
		getStatusMessagesTextArea().setForeground(Color.BLACK);
		getStatusMessagesTextArea().append("\n" + message);
		
		int size = getStatusMessagesTextArea().getText().length();
		//Scroll to the end of the text
		try {
			Rectangle view = getStatusMessagesTextArea().modelToView(size);
			getStatusMessagesScrollPane().getViewport().setViewPosition(view.getLocation());
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
		getStatusMessagesScrollPane().validate();
	}

}
