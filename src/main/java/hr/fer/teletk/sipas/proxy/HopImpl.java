package hr.fer.teletk.sipas.proxy;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.sip.InvalidArgumentException;
import javax.sip.address.Hop;

/**
 * Implementation of javax.sip.address.Hop interface.
 * 
 */

@SuppressWarnings("serial")
public class HopImpl implements Hop {
	
	private String host;
	private int port;
	private String transport;
	
	public static final String UDP = "UDP";
	public static final String TCP = "TCP";

	/**
	 * Constructs a Hop instance based on string hop.
	 * 
	 * @param hop String to parse as a valid hop.
	 * @throws InvalidArgumentException If support of IP v 6 addresses; format
	 * without square brackets; port out of range; unsupported transport;
	 * format errors occur.
	 */
	@SuppressWarnings("unused")
	public HopImpl(String hop) throws InvalidArgumentException {
		
		StringTokenizer tokenizer;
		String portandtrans = null;
		boolean portSpecified = false, transportSpecified = false;
		
		if (hop == null)
			throw new InvalidArgumentException("Hop mustn't be null");
		if (hop.equals(""))
			throw new InvalidArgumentException("Hop mustn't be empty");
		// case of IPv6 address
		if (hop.indexOf('[') != -1 ) {
			// The bracket must open the string and must be closed, e.g. "[::1]:5070/TCP"; any text
			// before '[' is rejected.
			if (hop.indexOf(']') == -1 || hop.indexOf('[') != 0 )
				throw new InvalidArgumentException("Invalid format for IPv6 address!");
			// The host keeps its brackets, so "[::1]:5070/TCP" gives host "[::1]".
			host = hop.substring(0, hop.indexOf(']') + 1);
			// hop in the form [a::b::c:]:portandtrans
			if (hop.length() > hop.indexOf(']') + 1) {
				portandtrans = hop.substring(hop.indexOf(']') + 1, hop.length());
				// case of port specified
				if (portandtrans.indexOf(':') != -1) {
					portandtrans = portandtrans.substring(
							portandtrans.indexOf(':')+1, portandtrans.length());
					tokenizer = new StringTokenizer(portandtrans, "/");
					try {
						port = Integer.parseInt(tokenizer.nextToken());
					}
					catch (NumberFormatException | NoSuchElementException e) {
						throw new InvalidArgumentException("Port number is invalid");
					}
					try {
						transport = tokenizer.nextToken();
					}
					catch (NoSuchElementException nsee) {
						// no transport specified - default
						transport = "UDP";
					}
				}
				// case of port not specified
				else {
					// default port
					port = 5060;
					// Without a port, the character right after ']' is dropped as a separator, so
					// "[::1]/TCP" gives transport "TCP".
					transport = portandtrans.substring(1, portandtrans.length());
				}
			}
			else {
				// default port
				port = 5060;
				// default transport
				transport = "UDP";
			}
		}
		// case of IPv4 address
		else {
			// case where host is specified
			if (hop.indexOf(':') == hop.lastIndexOf(':')) {
				tokenizer = new StringTokenizer(hop, ":");
				try {
					host = tokenizer.nextToken();
				}
				catch (NoSuchElementException nsee) {
					// StringTokenizer skips empty tokens, so a hop made only of a colon yields no
					// host.
					throw new InvalidArgumentException("Hop mustn't be \":\"");
				}
				try {
					// host specified, check if port is specified 
					portandtrans = tokenizer.nextToken();
					portSpecified = true;
				}
				catch (NoSuchElementException nsee) {
					portSpecified = false;
					// default port
					port = 5060;
				}
				// case of port not specified
				if (!portSpecified) {
					tokenizer = new StringTokenizer(host, "/");
					host = tokenizer.nextToken();
					try {
						transport = tokenizer.nextToken();
					}
					catch (NoSuchElementException nsee) {
						// no transport specified - default
						transport = "UDP";
					}
				}
				// case of port specified
				else {
					tokenizer = new StringTokenizer(portandtrans, "/");
					try {
						// Non-numeric ports and ports beyond the int range both raise
						// NumberFormatException here.
						port = Integer.parseInt(tokenizer.nextToken());
					}
					catch (NumberFormatException nfe) {
						throw new InvalidArgumentException("Port number is invalid");
					}
					try {
						transport = tokenizer.nextToken();
					}
					catch (NoSuchElementException nsee) {
						// no transport specified - default
						transport = "UDP";
					}
				}
			}
			// several colons: IPv6 address given without square brackets
			else {
				// default port                     
				port = 5060;
				// Several colons are read as an IPv6 address without brackets; the brackets are
				// added and the port is always 5060, e.g. "a::b/TCP" gives host "[a::b]".
				tokenizer = new StringTokenizer(hop, "/");
				host = "[" + tokenizer.nextToken() + "]";
				try {
					transport = tokenizer.nextToken();
					}
					catch (NoSuchElementException nsee) {
						// no transport specified - default
						transport = "UDP";
					}
			}
		}
		// port range check 
		if (!(port >= 1024 && port <= 65535))
			throw new InvalidArgumentException("Port number out of range");
		// format and support check of transport
		if (transport.equalsIgnoreCase(UDP) ||
				transport.equalsIgnoreCase(TCP)) {
			// All ok!
		}
		else
			throw new InvalidArgumentException("Transport not suppported");
	}
	
	/**
	 * Constructs a Hop instance based on parameters (host, port and transport).
	 * 
	 * @param host IP address of the Hop.
	 * @param port Listening port of the Hop.
	 * @param transport Transport used for message forwarding to the Hop.
	 * @throws InvalidArgumentException on port out of range or
	 * unsupported transport.
	 */
	public HopImpl(String host, int port, String transport)
	throws InvalidArgumentException {
		
		this.host = host;
		this.port = port;
		this.transport = transport;
		
		// Same rules as the parsing constructor: ports below 1024 are rejected, the transport is
		// matched case-insensitively but stored as given, and a null transport throws
		// NullPointerException.
		if (!(port >= 1024 && port <= 65535))
			throw new InvalidArgumentException("Port number out of range");
		if (transport.equalsIgnoreCase(UDP) ||
				transport.equalsIgnoreCase(TCP)) {
				// All ok!
		}
		else
			throw new InvalidArgumentException("Transport not suppported");
		
	}

	/**
	 * @return Host part of a Hop.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return Port part of a Hop.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return Transport part of a Hop. [UDP | TCP]
	 */
	public String getTransport() {
		return transport;
	}

}
