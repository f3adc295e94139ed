package hr.fer.teletk.sipas.proxy.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SipASAboutBoxDialog extends JDialog {

	private SipASLauncher launcher;
	
	private JPanel jContentPane = null;
	private JPanel okButtonPanel = null;
	private JButton okButton = null;
	private JPanel informationPanel = null;
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel2 = null;
	private JLabel jLabel3 = null;
	private JLabel jLabel4 = null;
	private JLabel jLabel5 = null;

	/**
	 * The modal flag decides whether showing the dialog blocks its caller until the dialog is
	 * closed.
	 */
	public SipASAboutBoxDialog(SipASLauncher launcher, boolean modal) {
		super();
		this.launcher = launcher;
		this.setModal(modal);
		initialize();
	}
	
	private void initialize() {
		this.setTitle("About");
		this.setSize(300, 200);
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		// Getters build their component once and cache it, so repeated calls return the same
		// instance.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getOkButtonPanel(), BorderLayout.SOUTH);
			jContentPane.add(getInformationPanel(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes okButtonPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getOkButtonPanel() {
		if (okButtonPanel == null) {
			okButtonPanel = new JPanel();
			okButtonPanel.add(getOkButton(), null);
		}
		return okButtonPanel;
	}

	/**
	 * This method initializes okButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText("OK");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only this dialog is disposed; unlike the configuration dialog, closing it
					// never ends the process.
					dispose();
				}
			});
		}
		return okButton;
	}

	/**
	 * This method initializes informationPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getInformationPanel() {
		if (informationPanel == null) {
			jLabel5 = new JLabel();
			jLabel4 = new JLabel();
			jLabel3 = new JLabel();
			jLabel2 = new JLabel();
			jLabel1 = new JLabel();
			jLabel = new JLabel();
			GridLayout gridLayout1 = new GridLayout();
			informationPanel = new JPanel();
			informationPanel.setLayout(gridLayout1);
			jLabel.setText("Dynamic Service Adaptation Model SIP Application Server");
			jLabel1.setText("Copyright (c) 2005 Example Lab");
			jLabel2.setText("Coded by:");
			jLabel3.setText("Jane Example");
			jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
			jLabel4.setText("Special thanks to:");
			// Six rows in one column, one per label. A seventh label with rows still 6 would make
			// GridLayout compute (7+6-1)/6 = 2 columns.
			gridLayout1.setRows(6);
			gridLayout1.setColumns(1);
			gridLayout1.setVgap(5);
			// The 60-pixel left inset, against 10 elsewhere, indents the uncentred labels.
			informationPanel.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 10));
			jLabel5.setText("THE NIMS Team");
			jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
			informationPanel.add(jLabel, null);
			informationPanel.add(jLabel1, null);
			informationPanel.add(jLabel2, null);
			informationPanel.add(jLabel3, null);
			informationPanel.add(jLabel4, null);
			informationPanel.add(jLabel5, null);
		}
		return informationPanel;
	}
}
