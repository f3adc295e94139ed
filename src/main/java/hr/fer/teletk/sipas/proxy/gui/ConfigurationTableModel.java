/*
 * Shows ten stack configuration properties as a two-column Swing table of property name and value,
 * and sends edits of the value column back into a ConfigurationHandler. The handler's values are
 * read once in the constructor into a cached array. Each edit calls the matching handler setter
 * first, and the cached cell changes only when that setter returns without throwing. A thrown
 * exception's message is passed to the owning SipASConfigurationDialog, which shares the same
 * handler and later commits it or restores it.
 */
package hr.fer.teletk.sipas.proxy.gui;

import hr.fer.teletk.sipas.proxy.ConfigurationHandler;

import javax.swing.table.AbstractTableModel;

public class ConfigurationTableModel extends AbstractTableModel {

        /**
         * Header texts; getColumnCount returns this array's length, 2, so column 1 is always the
         * value column.
         */
        private String[] columnNames = {"Configuration Property", "Value"};
        /**
         * Snapshot of the handler taken in the constructor and never re-read, so later changes
         * made to the handler elsewhere do not appear in the table.
         */
        private Object[][] data;
        /**
         * Protected so the dialog's Save action can reach this handler and call commit() on the
         * very object the table edited.
         */
        protected ConfigurationHandler configurationHandler;
        /**
         * Receives invalidDataChange calls when a handler setter rejects an edited value.
         */
        private SipASConfigurationDialog configurationDialog;
	
	/**
	 * Reads every value from the handler before building the rows, converting some for display:
	 * the port becomes an Integer, the two flags become Boolean objects, and the retransmission
	 * filter becomes text.
	 */
	protected ConfigurationTableModel(ConfigurationHandler configurationHandler, SipASConfigurationDialog configurationDialog) {
            this.configurationHandler = configurationHandler;
            this.configurationDialog = configurationDialog;
            String stackAddress = configurationHandler.getStackAddress();
            String stackName = configurationHandler.getStackName();
            Integer stackPort = new Integer(configurationHandler.getStackPort());
            String stackTransport = configurationHandler.getStackTransport();
            String stackRetransmissionFilter;
            
            // The boolean filter is shown as text, so true appears as "ON" and false as "OFF".
            if(configurationHandler.getStackRetransmissionFilter() == true) {
                stackRetransmissionFilter = "ON";
            } else {
                stackRetransmissionFilter = "OFF";
            }
            
            Boolean stripRouteHeader = new Boolean(configurationHandler.getStripRouteHeader());
            String stackTraceLevel = configurationHandler.getStackTraceLevel();
            Boolean logMessageContent = new Boolean(configurationHandler.getLogMessageContent());
            String stackDebugLog = configurationHandler.getStackDebugLog();
            String stackServerLog = configurationHandler.getStackServerLog();
            
            // Row order matters: the index of each row here must match its branch in setValueAt,
            // for example row 2 is the port and row 9 the server log.
            data = new Object[][] {
                    {"javax.sip.IP_ADDRESS", stackAddress},
                    {"javax.sip.STACK_NAME", stackName},
                    {"hr.fer.teletk.SIP_STACK_PORT", stackPort},
                    {"hr.fer.teletk.SIP_STACK_TRANSPORT", stackTransport},
                    {"javax.sip.RETRANSMISSON_FILTER", stackRetransmissionFilter},
                    {"gov.nist.javax.sip.STRIP_ROUTE_HEADER", stripRouteHeader},
                    {"gov.nist.javax.sip.TRACE_LEVEL", stackTraceLevel},
                    {"gov.nist.javax.sip.LOG_MESSAGE_CONTENT", logMessageContent},
                    {"gov.nist.javax.sip.BAD_MESSAGE_LOG", stackDebugLog},
                    {"gov.nist.javax.sip.SERVER_LOG", stackServerLog}
            };
	}

	public int getRowCount() {
            return data.length;
	}

	public int getColumnCount() {
            return columnNames.length;
    }

	@Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

	/**
	 * Indexes go straight into the array, so a row outside 0 to 9 or a column outside 0 to 1
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
        return data[rowIndex][columnIndex];
    }
	
    @Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
    	// Only the property name column is locked; every column index from 1 up reports editable,
    	// and 1 is the only such column.
    	if(columnIndex < 1) {
            return false;
        } else {
            return true;
        }
    }
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Listeners are notified before the handler call, whether or not the edit is then
        // accepted.
        fireTableCellUpdated(rowIndex, columnIndex);
        
        // If the setter throws, the assignment to data is skipped, so the cell keeps its old value
        // and the exception message is shown as a warning.
        if((rowIndex == 0) && (columnIndex == 1)) {
            //the stack address is changed
            try {
		configurationHandler.setStackAddress((String)aValue);
                data[rowIndex][columnIndex] = aValue;
            } catch (Exception e) {
                configurationDialog.invalidDataChange(e.getMessage());
            }
        }
        
        if((rowIndex == 1) && (columnIndex == 1)) {
            //the stack name is changed
            try {
		configurationHandler.setStackName((String)aValue);
                data[rowIndex][columnIndex] = aValue;
            } catch (Exception e) {
                configurationDialog.invalidDataChange(e.getMessage());
            }
        }
        
        if((rowIndex == 2) && (columnIndex == 1)) {
            //the port is changed
            try {
		// The port arrives as edited text; after a successful set the cell holds that String
		// instead of the Integer from the constructor.
		configurationHandler.setStackPort((String)aValue);
                data[rowIndex][columnIndex] = aValue;
            } catch (Exception e) {
                configurationDialog.invalidDataChange(e.getMessage());
            }
        }
        
        if((rowIndex == 3) && (columnIndex == 1)) {
            //the transport is changed
            try {
		configurationHandler.setStackTransport((String)aValue);
                data[rowIndex][columnIndex] = aValue;
            } catch (Exception e) {
                configurationDialog.invalidDataChange(e.getMessage());
            }
        }
        
        if((rowIndex == 4) && (columnIndex == 1)) {
            //the retransmission filter is changed
            try {
		// The edited text, for example "ON", is passed as typed; the setter decides whether it is
		// acceptable.
		configurationHandler.setStackRetransmissionFilter((String)aValue);
                data[rowIndex][columnIndex] = aValue;
            } catch (Exception e) {
                configurationDialog.invalidDataChange(e.getMessage());
            }
        }
        
        if((rowIndex == 5) && (columnIndex == 1)) {
            //the strip route header is changed
            try {
		// After success this cell holds a String, replacing the Boolean placed there by the
		// constructor.
		configurationHandler.setStripRouteHeader((String)aValue);
                data[rowIndex][columnIndex] = aValue;
            } catch (Exception e) {
                configurationDialog.invalidDataChange(e.getMessage());
            }
        }
        
        if((rowIndex == 6) && (columnIndex == 1)) {
            //the trace level is changed
            try {
		configurationHandler.setStackTraceLevel((String)aValue);
                data[rowIndex][columnIndex] = aValue;
            } catch (Exception e) {
                configurationDialog.invalidDataChange(e.getMessage());
            }
            
        }
        
        if((rowIndex == 7) && (columnIndex == 1)) {
            //the log message content is changed
            try {
		configurationHandler.setLogMessageContent((String)aValue);
                data[rowIndex][columnIndex] = aValue;
            } catch (Exception e) {
                configurationDialog.invalidDataChange(e.getMessage());
            }
        }
        
        if((rowIndex == 8) && (columnIndex == 1)) {
            //the stack debug log is changed
            try {
		configurationHandler.setStackDebugLog((String)aValue);
                data[rowIndex][columnIndex] = aValue;
            } catch (Exception e) {
                configurationDialog.invalidDataChange(e.getMessage());
            }
        }
        
        // Row 9 is the last branch; a row index that matches no branch leaves both the handler and
        // the cache unchanged.
        if((rowIndex == 9) && (columnIndex == 1)) {
            //the stack server log is changed
            try {
		configurationHandler.setStackServerLog((String)aValue);
                data[rowIndex][columnIndex] = aValue;
            } catch (Exception e) {
                configurationDialog.invalidDataChange(e.getMessage());
            }
        }
    }
}
