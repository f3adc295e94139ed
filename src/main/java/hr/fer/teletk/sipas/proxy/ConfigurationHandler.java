package hr.fer.teletk.sipas.proxy;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Used to store and retrieve properties to and from a configuration file.<br>
 */
public class ConfigurationHandler
{
	/**
	 * Location of the configuration file
	 */
	private String configurationFile;
	/**
	 * Properties read from the configuration
	 */
	private Properties configurationProperties;
	
	/*****************************************************************************************************
	 * Valid properties that can be written in the configuration
	 *****************************************************************************************************/	
	//Stack properties
	public final String STACK_ADDRESS_PROPERTY = "javax.sip.IP_ADDRESS";
	public final String STACK_NAME_PROPERTY = "javax.sip.STACK_NAME";
	public final String STACK_PORT_PROPERTY = "hr.fer.teletk.SIP_STACK_PORT";
	public final String STACK_TRANSPORT_PROPERTY = "hr.fer.teletk.SIP_STACK_TRANSPORT";
	/**
	 * This exact key text is what init() reads and commit() writes. A value stored under any other
	 * spelling is not seen.
	 */
	public final String STACK_RETRANSMISSION_FILTER_PROPERTY = "javax.sip.RETRANSMISSON_FILTER";
	
	//NIST-SIP properties
	public final String STRIP_ROUTE_HEADER_PROPERTY = "gov.nist.javax.sip.STRIP_ROUTE_HEADER";
	public final String LOG_MESSAGE_CONTENT_PROPERTY = "gov.nist.javax.sip.LOG_MESSAGE_CONTENT";
	//NIST debug logging
	public final String STACK_SERVER_LOG_PROPERTY = "gov.nist.javax.sip.SERVER_LOG";
	public final String STACK_DEBUG_LOG_PROPERTY = "gov.nist.javax.sip.BAD_MESSAGE_LOG";
	//To see stack traces this has to be set
	public final String STACK_TRACE_LEVEL_PROPERTY = "gov.nist.javax.sip.TRACE_LEVEL";
	
	public ConfigurationHandler(String configurationFile)
	{
		this.configurationFile = configurationFile;
		// The properties start empty, so getters return their defaults until init() loads the
		// file.
		this.configurationProperties = new Properties();
	}
	
	/**
	 * Loads the configuration from the configuration file and 
	 * performs check for any invalid parameters.<br>
	 * If any of the read parameters are invalid, an IllegalArgumentException
	 * is thrown.<br>
	 * 
	 * @throws IOException Couldn't read the configuration file!
	 * @throws IllegalArgumentException there was an incorrect argument specified in the configuration file
	 */
	public void init() throws IOException, IllegalArgumentException
	{
		// Properties.load adds to what is already held without clearing it, so a second init()
		// keeps keys that are absent from the file.
		try(FileInputStream configurationInputStream = new FileInputStream(this.configurationFile))
		{
			this.configurationProperties.load(configurationInputStream);
		}
		// Checks run after the whole file is loaded, so when one throws, the invalid value and all
		// others stay in configurationProperties. Only address and name are required. An absent
		// optional key passes and its getter supplies the default, but a key present with an empty
		// value fails. The trace level and log file keys are not checked here; an invalid trace
		// level is first rejected by commit().
		if(!isStackAddressValid(configurationProperties.getProperty(STACK_ADDRESS_PROPERTY)))
			throw new IllegalArgumentException("Stack address value in the configuration invalid!");
		if(!isStackNameValid(configurationProperties.getProperty(STACK_NAME_PROPERTY)))
			throw new IllegalArgumentException("Stack name must be specified in the configuration!");
		if(!isStackPortValid(configurationProperties.getProperty(STACK_PORT_PROPERTY)))
			throw new IllegalArgumentException("Stack port number value in the configuration invalid!");
		if(!isStackTransportValid(configurationProperties.getProperty(STACK_TRANSPORT_PROPERTY)))
			throw new IllegalArgumentException("Stack transport value in the configuration invalid!");
		if(!isStackRetransmissionFilterValid(configurationProperties.getProperty(STACK_RETRANSMISSION_FILTER_PROPERTY)))
			throw new IllegalArgumentException("Stack retransmission filter value in the configuration invalid!");
		if(!isStripRouteHeaderValid(configurationProperties.getProperty(STRIP_ROUTE_HEADER_PROPERTY)))
			throw new IllegalArgumentException("Strip route header value in the configuration invalid!");
		if(!isLogMessageContentValid(configurationProperties.getProperty(LOG_MESSAGE_CONTENT_PROPERTY)))
			throw new IllegalArgumentException("Log message content value in the configuration invalid!");
	}		
	
	/**
	 * Check if the parameter specified is a valid IP address
	 * 
	 * @param stackAddress Address for testing
	 * @return True if a valid IP address, false otherwise
	 */
	private boolean isStackAddressValid(String stackAddress)
	{
		if(stackAddress == null)
			return false;
		if(stackAddress.compareTo("") == 0)
			return false;

		int firstValue, secondValue, thirdValue, fourthValue;
		String firstOctet, secondOctet, thirdOctet, fourthOctet;
		StringTokenizer addressTokenizer = new StringTokenizer(stackAddress, ".");
		firstOctet = addressTokenizer.nextToken();
		try
		{
			secondOctet = addressTokenizer.nextToken();
			thirdOctet = addressTokenizer.nextToken();
			fourthOctet = addressTokenizer.nextToken();
		}
		catch(NoSuchElementException nsee)
		{
			return false;
		}

		try
		{
			firstValue = Integer.parseInt(firstOctet);
			secondValue = Integer.parseInt(secondOctet);
			thirdValue = Integer.parseInt(thirdOctet);
			fourthValue = Integer.parseInt(fourthOctet);
			if(firstValue <= -1 || secondValue <= -1 || 
					thirdValue <= -1 || fourthValue <= -1)
				return false;
			if(firstValue >= 255 || secondValue > 255 || 
					thirdValue > 255 || fourthValue >= 255)
				return false;
			if(firstValue == 0 || fourthValue == 0)
				return false;
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}

		return true;
	}

	/**
	 * Any non-null stack name is valid.
	 *  
	 * @param stackName Parameter to be tested
	 * @return True if the name is not null, false otherwise
	 */
	private boolean isStackNameValid(String stackName)
	{
		// An empty name passes here, although setStackName ignores one.
		if(stackName == null)
			return false;
		return true;
	}

	/**
	 * Checks if the port number is valid
	 * The port number has to be between 1025 and 65535.
	 * Numbers up to 1024 are reserved! 
	 * 
	 * @param portString
	 * @return True if valid port number value, false if invalid
	 */
	private boolean isStackPortValid(String portString)
	{
		//Uses default port value
		if(portString == null)
			return true;
		// The range is inclusive: 1025 and 65535 pass, while 1024 and 65536 fail. The default 5060
		// lies inside it, so commit() can write it back.
		int port;
		try
		{
			port = Integer.parseInt(portString);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
	
		//Port numbers up to 1024 are reserved!
		if(port <= 65535 && port >= 1025)
			return true;
		else
			return false;
	}

	/**
	 * Checking if the transport is valid.
	 * Only TCP and UDP are valid.
	 * 
	 * @param transport
	 * @return True if valid transport name, false otherwise.
	 */
	private boolean isStackTransportValid(String transport)
	{
		if(transport == null)
			return true;
		if(transport.compareTo("") == 0)
			return false;
		// The comparison ignores case, so "udp" passes and is stored as written.
		// getStackTransport() then returns it in that case.
		if(transport.compareToIgnoreCase("UDP") != 0 &&
				transport.compareToIgnoreCase("TCP") != 0)
			return false;
		return true;
	}

	/**
	 * Checks if a retransmission filter value is valid
	 * Only ON and OFF are valid values!
	 * 
	 * @param retransmissionFilter
	 * @return True if valid, false otherwise.
	 */
	private boolean isStackRetransmissionFilterValid(
			String retransmissionFilter)
	{
		if(retransmissionFilter == null)
			return true;
		if(retransmissionFilter.compareTo("") == 0)
			return false;
		// The comparison ignores case; commit() later rewrites the value in upper case.
		if(retransmissionFilter.compareToIgnoreCase("ON") != 0 &&
				retransmissionFilter.compareToIgnoreCase("OFF") != 0)
			return false;
		return true;
	}

	/**
	 * Checks if the strip route header value is valid.<br>
	 * 
	 * @param stripRouteHeader
	 * @return Valid parameters are 'true' and 'false'.
	 */
	private boolean isStripRouteHeaderValid(String stripRouteHeader)
	{
		if(stripRouteHeader == null)
			return true;
		if(stripRouteHeader.compareTo("") == 0)
			return false;
		// The comparison ignores case; commit() later rewrites the value as Boolean.toString gives
		// it.
		if(stripRouteHeader.compareToIgnoreCase("true") != 0 &&
				stripRouteHeader.compareToIgnoreCase("false") != 0)
			return false;
		return true;
	}

	/**
	 * Checks if the value of the log message content property is valid.<br>
	 * 
	 * @param logMessageContent Parameter to be validated.
	 * @return Only 'true' and 'false' are valid.
	 */
	private boolean isLogMessageContentValid(
			String logMessageContent)
	{
		if(logMessageContent == null)
			return true;
		if(logMessageContent.compareTo("") == 0)
			return false;
		if(logMessageContent.compareToIgnoreCase("true") != 0 &&
				logMessageContent.compareToIgnoreCase("false") != 0)
			return false;
		return true;
	}

	/**
	 * Check the validity of the stack trace level property.<br>
	 * Can only be 16 or 32!
	 * 
	 * @param stackTraceLevel Number 16 or 32
	 * @return True if valid, false otherwise
	 */
	private boolean isStackTraceLevelValid(String stackTraceLevel)
	{
		if(stackTraceLevel == null)
			return true;
		if(stackTraceLevel.compareTo("") == 0)
			return false;
		// The match is exact with no trimming, so "016" or "16 " fail.
		if(stackTraceLevel.compareTo("16") != 0 &&
				stackTraceLevel.compareTo("32") != 0)
			return false;
		return true;
	}

	/*****************************************************************************************************
	 * These are the valid operations that can be performed with the configuration
	 *****************************************************************************************************/

	/**
	 * Retrieves the value of the stack address according to the 
	 * configuration
	 *
	 * @return Address of the SIP stack
	 */
	public String getStackAddress()
	{
		return configurationProperties.getProperty(STACK_ADDRESS_PROPERTY);
	}

	/**
	 * Sets the value of the stack address to the configuration
	 *
	 * @param stackAddress IP address of the stack
	 * @throws IllegalArgumentException Invalid stack address parameter!
	 */
	public void setStackAddress(String stackAddress) throws IllegalArgumentException
	{
		// Null or empty throws rather than removing the key, because the address has no default
		// and commit() requires it.
		if(isStackAddressValid(stackAddress))
			configurationProperties.setProperty(STACK_ADDRESS_PROPERTY, stackAddress);
		else
			throw new IllegalArgumentException("Invalid stack address value");
	}

	/**
	 * Retrieves the stack name from the configuration
	 *
	 * @return Name of the SIP stack, or null if not set
	 */
	public String getStackName()
	{
		return configurationProperties.getProperty(STACK_NAME_PROPERTY);
	}

	/**
	 * Sets the stack name property in the configuration.<br>
	 * An empty name leaves the configuration unchanged.
	 *
	 * @param stackName
	 * @throws IllegalArgumentException Stack name is null
	 */
	public void setStackName(String stackName) throws IllegalArgumentException
	{
		if(stackName != null)
		{
			if(stackName.compareTo("") != 0)
			{
				configurationProperties.setProperty(STACK_NAME_PROPERTY, stackName);
			}
		}
		else
		{
			throw new IllegalArgumentException("Must specify stack name!");
		}
	}

	/**
	 * Retrieves the stack port value.<br>
	 * If no value was set, then 5060 is returned, as this
	 * is generally the default port for SIP signalling.
	 *
	 * @return The value of the port being used for the SIP stack
	 */
	public int getStackPort()
	{
		String stackPort = configurationProperties.getProperty(STACK_PORT_PROPERTY);
		// A stored non-numeric value is not checked here and throws NumberFormatException. Such a
		// value can be left by a failed init() or set through getConfigurationProperties().
		if(stackPort == null)
			return 5060;
		else
			return Integer.parseInt(stackPort);
	}

	/**
	 * Sets the stack port property in the configuration
	 *
	 * @param stackPort
	 * @throws IllegalArgumentException Not a valid stack port argument
	 */
	public void setStackPort(String stackPort) throws IllegalArgumentException
	{
		if(stackPort != null)
		{
			if(stackPort.compareTo("") != 0)
			{
				if(!isStackPortValid(stackPort))
					throw new IllegalArgumentException("Stack port number value invalid!");
				configurationProperties.setProperty(STACK_PORT_PROPERTY, stackPort);
			}
			else
			{
				// An empty value removes the key, so getStackPort() falls back to 5060. Null is
				// handled the same way below, and the other optional setters follow this rule.
				configurationProperties.remove(STACK_PORT_PROPERTY);
			}
		}
		else
		{
			configurationProperties.remove(STACK_PORT_PROPERTY);
		}
	}

	/**
	 * Retrieves the transport property from the configuration.<br>
	 * Default value "UDP" is returned if no value is set.
	 *
	 * @return The value of the transport property
	 */
	public String getStackTransport()
	{
		String stackTransport = configurationProperties.getProperty(STACK_TRANSPORT_PROPERTY);
		if(stackTransport == null)
			return "UDP";
		else
			return stackTransport;
	}

	/**
	 * Set the transport property in the configuration
	 *
	 * @param stackTransport
	 * @throws IllegalArgumentException Invalid transport value!
	 */
	public void setStackTransport(String stackTransport) throws IllegalArgumentException
	{
		if(stackTransport != null)
		{
			if(stackTransport.compareTo("") != 0)
			{
				if(!isStackTransportValid(stackTransport))
					throw new IllegalArgumentException("Stack transport value invalid!");
				configurationProperties.setProperty(STACK_TRANSPORT_PROPERTY, stackTransport);
			}
			else
			{
				configurationProperties.remove(STACK_TRANSPORT_PROPERTY);
			}
		}
		else
		{
			configurationProperties.remove(STACK_TRANSPORT_PROPERTY);
		}
	}

	/**
	 * Retrieves the retransmission filter property from the configuration.<br>
	 * The default value is 'false'.
	 *
	 * @return Boolean meaning if the retransmission filter is used
	 */
	public boolean getStackRetransmissionFilter()
	{
		String stackRetransmissionFilter = configurationProperties.getProperty(STACK_RETRANSMISSION_FILTER_PROPERTY);
		if(stackRetransmissionFilter == null)
			return false;
		// Any value other than "ON", in any case, reads as false, including one that was never
		// validated.
		if(stackRetransmissionFilter.compareToIgnoreCase("ON") == 0)
			return true;
		else
			return false;
	}

	/**
	 * Sets the retransmission filter in the configuration
	 *
	 * @param stackRetransmissionFilter
	 * @throws IllegalArgumentException Invalid retransmission filter value!
	 */
	public void setStackRetransmissionFilter(String stackRetransmissionFilter)
			throws IllegalArgumentException
	{
		if(stackRetransmissionFilter != null)
		{
			if(stackRetransmissionFilter.compareTo("") != 0)
			{
				if(!isStackRetransmissionFilterValid(stackRetransmissionFilter))
					throw new IllegalArgumentException("Stack retransmission filter value invalid!");
				configurationProperties.setProperty(STACK_RETRANSMISSION_FILTER_PROPERTY, stackRetransmissionFilter);
			}
			else
			{
				configurationProperties.remove(STACK_RETRANSMISSION_FILTER_PROPERTY);
			}
		}
		else
		{
			configurationProperties.remove(STACK_RETRANSMISSION_FILTER_PROPERTY);
		}
	}

	/**
	 * Retrieves the NIST strip route header property from the configuration.<br>
	 * Default value is 'true'.
	 *
	 * @return If the strip route header property is set to true
	 */
	public boolean getStripRouteHeader()
	{
		String stripRouteHeader = configurationProperties.getProperty(STRIP_ROUTE_HEADER_PROPERTY);
		if(stripRouteHeader == null)
			return true;
		// Anything other than "true", in any case, reads as false, so commit() turns an
		// unrecognised stored value such as "yes" into "false".
		if(stripRouteHeader.compareToIgnoreCase("true") == 0)
			return true;
		else
			return false;
	}

	/**
	 * Sets the strip route header property in the configuration
	 *
	 * @param stripRouteHeader
	 * @throws IllegalArgumentException The strip route header value is invalid!
	 */
	public void setStripRouteHeader(String stripRouteHeader)
			throws IllegalArgumentException
	{
		if(stripRouteHeader != null)
		{
			if(stripRouteHeader.compareTo("") != 0)
			{
				if(!isStripRouteHeaderValid(stripRouteHeader))
					throw new IllegalArgumentException("Strip route header value invalid!");
				configurationProperties.setProperty(STRIP_ROUTE_HEADER_PROPERTY, stripRouteHeader);
			}
			else
			{
				configurationProperties.remove(STRIP_ROUTE_HEADER_PROPERTY);
			}
		}
		else
		{
			configurationProperties.remove(STRIP_ROUTE_HEADER_PROPERTY);
		}
	}

	/**
	 * Retrieves the NIST log message content property from the configuration.<br>
	 * Default value is 'false'.
	 *
	 * @return Boolean meaning if log message content is logged
	 */
	public boolean getLogMessageContent()
	{
		String logMessageContent = configurationProperties.getProperty(LOG_MESSAGE_CONTENT_PROPERTY);
		if(logMessageContent == null)
			return false;
		if(logMessageContent.compareToIgnoreCase("true") == 0)
			return true;
		else
			return false;
	}

	/**
	 * Sets the log message content property in the configuration.<br>
	 *
	 * @param logMessageContent
	 * @throws IllegalArgumentException Invalid log message content value!
	 */
	public void setLogMessageContent(String logMessageContent) throws IllegalArgumentException
	{
		// Unlike the other optional setters, an empty value is rejected with
		// IllegalArgumentException instead of removing the key; null removes it.
		if(logMessageContent == null)
			configurationProperties.remove(LOG_MESSAGE_CONTENT_PROPERTY);
		else if(isLogMessageContentValid(logMessageContent))
			configurationProperties.setProperty(LOG_MESSAGE_CONTENT_PROPERTY, logMessageContent);
		else
			throw new IllegalArgumentException("Invalid log message content value!");
	}

	/**
	 * Retrieves the location of the server SIP stack log from the configuration.<br>
	 * The location of the file is returned, or 'null' if the server log property is not set.
	 *
	 * @return Name of the server SIP stack log
	 */
	public String getStackServerLog()
	{
		return configurationProperties.getProperty(STACK_SERVER_LOG_PROPERTY);
	}

	/**
	 * Sets the server log file property in the configuration.<br>
	 *
	 * @param stackServerLog Name of the file
	 */
	public void setStackServerLog(String stackServerLog)
	{
		if(stackServerLog != null)
		{
			if(stackServerLog.compareTo("") != 0)
			{
				configurationProperties.setProperty(STACK_SERVER_LOG_PROPERTY, stackServerLog);
			}
			else
			{
				configurationProperties.remove(STACK_SERVER_LOG_PROPERTY);
			}
		}
		else
		{
			configurationProperties.remove(STACK_SERVER_LOG_PROPERTY);
		}
	}

	/**
	 * Retrieves the location of the debug SIP stack log from the configuration.<br>
	 * The location of the file is returned, or 'null' if the stack debug log property is not set.
	 *
	 * @return Name of the stack debug log
	 */
	public String getStackDebugLog()
	{
		return configurationProperties.getProperty(STACK_DEBUG_LOG_PROPERTY);
	}

	/**
	 * Sets the stack debug log property in the configuration
	 *
	 * @param stackDebugLog Name of the debug log
	 */
	public void setStackDebugLog(String stackDebugLog)
	{
		if(stackDebugLog != null)
		{
			if(stackDebugLog.compareTo("") != 0)
				configurationProperties.setProperty(STACK_DEBUG_LOG_PROPERTY, stackDebugLog);
			else
				configurationProperties.remove(STACK_DEBUG_LOG_PROPERTY);
		}
		else
		{
			configurationProperties.remove(STACK_DEBUG_LOG_PROPERTY);
		}
	}

	/**
	 * Retrieves the trace level property from the configuration.<br>
	 * Valid values are 16 and 32.<br>
	 * Default value is '16'.
	 *
	 * @return Trace level property
	 */
	public String getStackTraceLevel()
	{
		String stackTraceLevel = configurationProperties.getProperty(STACK_TRACE_LEVEL_PROPERTY);
		if(stackTraceLevel == null)
			return "16";
		else
		 return stackTraceLevel;
	}

	/**
	 * Set the trace level in the configuration.<br>
	 *
	 * @param stackTraceLevel	Trace level, 16 or 32
	 */
	public void setStackTraceLevel(String stackTraceLevel)
	{
		if(stackTraceLevel != null)
		{
			if(stackTraceLevel.compareTo("") != 0)
			{
				if(!isStackTraceLevelValid(stackTraceLevel))
					throw new IllegalArgumentException("Stack trace level value invalid!");
				configurationProperties.setProperty(STACK_TRACE_LEVEL_PROPERTY, stackTraceLevel);
			}
			else
			{
				configurationProperties.remove(STACK_TRACE_LEVEL_PROPERTY);
			}
		}
		else
		{
			configurationProperties.remove(STACK_TRACE_LEVEL_PROPERTY);
		}
	}

	/**
	 * Validates the configuration, filling in default values,
	 * and saves it to the configuration file.
	 *
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public void commit() throws IOException, IllegalArgumentException
	{
		//The stack address and name have no default values
		if(getStackAddress() == null)
			throw new RuntimeException("Stack address must be specified!");
		if(getStackName() == null)
			throw new RuntimeException("Stack name must be specified!");

		//Do the checks for the valid argument values before storing to file
		setStackPort(String.valueOf(getStackPort()));
		setStackTransport(getStackTransport());
		// The value is written back in upper case, so "on" is stored as "ON" and anything else
		// becomes "OFF".
		if(getStackRetransmissionFilter())
			setStackRetransmissionFilter("ON");
		else
			setStackRetransmissionFilter("OFF");
		setStripRouteHeader(Boolean.toString(getStripRouteHeader()));
		setLogMessageContent(Boolean.toString(getLogMessageContent()));
		// The trace level is the only value whose validity is first checked here, so an invalid
		// one throws IllegalArgumentException.
		setStackTraceLevel(getStackTraceLevel());

		// The file is opened, and so emptied, only once the checks above have passed.
		FileOutputStream configurationOutputStream = null;
		try
		{
			configurationOutputStream = new FileOutputStream(this.configurationFile);
		}
		catch(FileNotFoundException fnfe)
		{
			throw new IOException("Couldn't write the configuration! File not found!");
		}
		catch(SecurityException se)
		{
			throw new IOException("Couldn't write the configuration! Access denied!");
		}

		//Write the configuration into the file as a list of properties
		try
		{
			// With null comments, store writes only its timestamp line before the properties.
			configurationProperties.store(configurationOutputStream, null);
		}
		catch(IOException ioe)
		{
			throw new IOException("An error occured while trying to save the configuration!");
		}
		finally
		{
			configurationOutputStream.close();
		}
	}

	/**
	 * Retrieves the properties used in the configuration
	 * @return The configuration properties
	 */
	public Properties getConfigurationProperties()
	{
		// The live object is returned, not a copy. Changes made through it bypass the setters'
		// checks until commit() revalidates the optional values. Address and name are checked
		// there only for presence.
		return this.configurationProperties;
	}
}
