/*
 * Builds a fixed-size About dialog with six stacked text labels above a single OK button that
 * closes it. Each component is created lazily by its getter on first call and reused afterwards,
 * so initialize only needs getJContentPane, which pulls in the button panel and the information
 * panel.
 */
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
	private JLabel titleLabel = null;
	private JLabel copyrightLabel = null;
	private JLabel codedByLabel = null;
	private JLabel authorLabel = null;
	private JLabel thanksLabel = null;
	private JLabel teamLabel = null;

	/**
	 * The modal flag is passed to setModal; when true, making the dialog visible blocks the caller
	 * until OK disposes it.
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
		// Lazy creation: the first call builds and lays out the pane, and later calls return the
		// same instance.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getOkButtonPanel(), BorderLayout.SOUTH);
			// The labels fill the centre region and the button panel sits along the bottom edge.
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
					// dispose only closes this window and does not end the process.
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
		// All six labels are created together, only on the first call, and then added in display
		// order.
		if (informationPanel == null) {
			teamLabel = new JLabel();
			thanksLabel = new JLabel();
			authorLabel = new JLabel();
			codedByLabel = new JLabel();
			copyrightLabel = new JLabel();
			titleLabel = new JLabel();
			GridLayout gridLayout = new GridLayout();
			informationPanel = new JPanel();
			informationPanel.setLayout(gridLayout);
			titleLabel.setText("Dynamic Service Adaptation Model SIP Application Server");
			copyrightLabel.setText("Copyright (c) 2005 Example Lab");
			codedByLabel.setText("Coded by:");
			authorLabel.setText("Jane Example");
			// Only the author line and the team line are centred; the other labels keep the
			// default alignment.
			authorLabel.setHorizontalAlignment(SwingConstants.CENTER);
			thanksLabel.setText("Special thanks to:");
			// With rows fixed at 6, GridLayout ignores the column count and derives columns from
			// the component count, so six labels give one column, while a seventh would make it
			// two.
			gridLayout.setRows(6);
			gridLayout.setColumns(1);
			gridLayout.setVgap(5);
			// Insets of 10 top, 60 left, 10 bottom and 10 right push the text away from the left
			// edge.
			informationPanel.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 10));
			teamLabel.setText("THE NIMS Team");
			teamLabel.setHorizontalAlignment(SwingConstants.CENTER);
			informationPanel.add(titleLabel, null);
			informationPanel.add(copyrightLabel, null);
			informationPanel.add(codedByLabel, null);
			informationPanel.add(authorLabel, null);
			informationPanel.add(thanksLabel, null);
			informationPanel.add(teamLabel, null);
		}
		return informationPanel;
	}
}
