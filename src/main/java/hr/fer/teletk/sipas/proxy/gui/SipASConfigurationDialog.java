/*
 * Shows the launcher's configuration in an editable table with Save and Cancel buttons. Table
 * edits go directly into the shared configurationHandler through ConfigurationTableModel, and
 * invalid values are reported through invalidDataChange. A copy of the handler's Properties is
 * taken when the dialog is built. Save calls commit() and closes the dialog, while Cancel or
 * closing the window restores that copy. When the launcher window is not visible, Cancel and close
 * also end the process.
 */
package hr.fer.teletk.sipas.proxy.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class SipASConfigurationDialog extends JDialog {

	private JPanel jContentPane = null;
	private JTable configurationTable = null;
	private JScrollPane tableScrollPane = null;
	private SipASLauncher launcher;
	private ConfigurationTableModel configurationTableModel = null;
	private JPanel buttonsPane = null;
	private JButton saveButton = null;
	private JButton cancelButton = null;
	//The configuration as it was when the dialog opened, put back by Cancel
	private Properties savedProperties;
	
	public SipASConfigurationDialog(SipASLauncher launcher, boolean modal) {
		super();
		this.launcher = launcher;
		// The copy is taken before initialize creates the table model, so it holds the values as
		// they were before any edit; launcher.configurationHandler must already be set.
		this.savedProperties = (Properties) launcher.configurationHandler.getConfigurationProperties().clone();
		this.setModal(modal);
		initialize();
	}
	
	private void initialize() {
		this.setTitle("DSAM SIP Application Server Configuration");
		this.setSize(390, 240);
		this.setContentPane(getJContentPane());
		
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The process exits only when the launcher window is not visible, meaning this
				// dialog was the only window showing. Closing discards the edits, as Cancel does.
				discardEdits();
				dispose();
				if(launcher.isVisible() == false) {
					System.exit(0);
				}
			}
		});
	}

	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getTableScrollPane(), BorderLayout.CENTER);
			jContentPane.add(getButtonsPane(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * This method initializes configurationTable	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getConfigurationTable() {
		if (configurationTable == null) {
			configurationTable = new JTable();
			configurationTable.setModel(getConfigurationTableModel());
			// The table is given a 600 by 600 preferred size inside a 390 by 240 dialog, so the
			// scroll pane shows scroll bars.
			configurationTable.setPreferredScrollableViewportSize(new Dimension(600, 600));
			configurationTable.setPreferredSize(new Dimension(600, 600));
			TableColumn firstColumn = configurationTable.getColumnModel().getColumn(0);
			TableColumn secondColumn = configurationTable.getColumnModel().getColumn(1);
			// These widths are relative hints, so the property name column takes most of the
			// width, in a 200 to 20 ratio.
			firstColumn.setPreferredWidth(200);
			secondColumn.setPreferredWidth(20);			
		}
		return configurationTable;
	}

	/**
	 * This method initializes tableScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getTableScrollPane() {
		if (tableScrollPane == null) {
			tableScrollPane = new JScrollPane();
			tableScrollPane.setViewportView(getConfigurationTable());
		}
		return tableScrollPane;
	}

	/**
	 * This method initializes configurationTableModel	
	 * 	
	 * @return hr.fer.teletk.sipas.proxy.gui.ConfigurationTableModel	
	 */
	private ConfigurationTableModel getConfigurationTableModel() {
		if (configurationTableModel == null) {
			// Created once and shared by the table and the Save action, so commit() acts on the
			// same handler that the cell edits changed.
			configurationTableModel = new ConfigurationTableModel(launcher.configurationHandler, this);
		}
		return configurationTableModel;
	}

	/**
	 * This method initializes buttonsPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getButtonsPane() {
		if (buttonsPane == null) {
			buttonsPane = new JPanel();
			buttonsPane.add(getSaveButton(), null);
			buttonsPane.add(getCancelButton(), null);
		}
		return buttonsPane;
	}

	/**
	 * This method initializes saveButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new JButton();
			saveButton.setText("Save");
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
                                    try {
                                        // dispose is reached only if commit() returns normally; on
                                        // either exception the dialog stays open with the edits
                                        // still in place. Unlike Cancel, Save never exits the
                                        // process.
                                        getConfigurationTableModel().configurationHandler.commit();
                                        dispose();
                                    } catch (IOException ioe) {
                                        JOptionPane.showMessageDialog(SipASConfigurationDialog.this, ioe.getMessage(), 
                                                "Error Saving Configuration", JOptionPane.ERROR_MESSAGE);
                                    } catch (RuntimeException re) {
                                        JOptionPane.showMessageDialog(SipASConfigurationDialog.this, re.getMessage(), 
                                                "Missing propertie value", JOptionPane.WARNING_MESSAGE);
                                    }
                                    
				}
			});
		}
		return saveButton;
	}

	/**
	 * This method initializes cancelButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cancel skips commit() and puts back the values that setValueAt changed in
					// the shared handler.
					discardEdits();
					dispose();
					if(launcher.isVisible() == false) {
						System.exit(0);
					}
				}
			});
		}
		return cancelButton;
	}
        
        
	/**
	 * Restores the handler's Properties in place rather than replacing the object, so the handler
	 * keeps the same reference. Clearing first matters: a key added during editing but absent from
	 * the copy would survive putAll alone.
	 */
	private void discardEdits() {
		Properties properties = launcher.configurationHandler.getConfigurationProperties();
		properties.clear();
		properties.putAll(savedProperties);
	}

        /**
         * Called from the table model's catch blocks; shows the setter's exception message as a
         * warning, and the dialog stays open.
         */
        protected void invalidDataChange(String message) {
            JOptionPane.showMessageDialog(SipASConfigurationDialog.this, message, 
                    "Invalid configuration argument", JOptionPane.WARNING_MESSAGE);
        }
}
