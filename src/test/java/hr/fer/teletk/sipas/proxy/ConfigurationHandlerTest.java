/*
 * Checks ConfigurationHandler against property files written into a JUnit temporary folder. init
 * must refuse each bad value with IllegalArgumentException and a missing file with IOException,
 * getters must give defaults for keys left out, setters must check values, and commit must write
 * every key with its default and refuse to write without an address or a name. Each handler() call
 * writes a fresh file and returns a handler that has not read it yet, so a test decides when init
 * runs.
 */
package hr.fer.teletk.sipas.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ConfigurationHandler handler(String content) throws Exception {
		// With null content the file is never written, and the folder is new for each test, so the
		// path names a file that does not exist.
		File file = new File(folder.getRoot(), content == null ? "missing.properties" : "configuration.properties");
		if (content != null) {
			FileWriter writer = new FileWriter(file);
			writer.write(content);
			writer.close();
		}
		return new ConfigurationHandler(file.getPath());
	}

	/**
	 * The address and the stack name are the keys init needs, and each other case adds one key to
	 * them.
	 */
	private static final String VALID = "javax.sip.IP_ADDRESS=127.0.0.1\njavax.sip.STACK_NAME=sipas\n";

	@Test
	public void initRejectsInvalidValues() throws Exception {
		// Each entry breaks one rule: no address, an address ending in 255 or starting with 0,
		// only three octets, no name, port 1024 or 65536, transport TLS, a filter value other than
		// on/off, an empty strip-route value, and "1" for log content.
		String[] invalid = {"javax.sip.STACK_NAME=sipas\n", "javax.sip.IP_ADDRESS=127.0.0.255\njavax.sip.STACK_NAME=sipas\n",
				"javax.sip.IP_ADDRESS=0.0.0.1\njavax.sip.STACK_NAME=sipas\n", "javax.sip.IP_ADDRESS=127.0.0\njavax.sip.STACK_NAME=sipas\n",
				"javax.sip.IP_ADDRESS=127.0.0.1\n", VALID + "hr.fer.teletk.SIP_STACK_PORT=1024\n",
				VALID + "hr.fer.teletk.SIP_STACK_PORT=65536\n", VALID + "hr.fer.teletk.SIP_STACK_TRANSPORT=TLS\n",
				VALID + "javax.sip.RETRANSMISSON_FILTER=yes\n", VALID + "gov.nist.javax.sip.STRIP_ROUTE_HEADER=\n",
				VALID + "gov.nist.javax.sip.LOG_MESSAGE_CONTENT=1\n"};
		for (String content : invalid) {
			try {
				handler(content).init();
				fail("accepted " + content);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// A missing file must fail when read, not be created empty.
			handler(null).init();
			fail("read a missing file");
		} catch (IOException expected) {
		}
	}

	@Test
	public void initAcceptsValidValuesAndGettersGiveDefaults() throws Exception {
		ConfigurationHandler handler = handler(VALID);
		handler.init();
		// Keys left out give these defaults: port 5060, transport UDP, trace level "16".
		assertEquals(5060, handler.getStackPort());
		assertEquals("UDP", handler.getStackTransport());
		assertEquals("16", handler.getStackTraceLevel());

		handler = handler(VALID + "hr.fer.teletk.SIP_STACK_PORT=65535\nhr.fer.teletk.SIP_STACK_TRANSPORT=tcp\n"
				+ "javax.sip.RETRANSMISSON_FILTER=on\ngov.nist.javax.sip.STRIP_ROUTE_HEADER=FALSE\njavax.sip.IP_ADDRESS=10.255.255.1\n");
		handler.init();
		assertEquals("10.255.255.1", handler.getStackAddress());
		assertEquals(65535, handler.getStackPort());
		assertEquals("tcp", handler.getStackTransport());
		assertEquals(true, handler.getStackRetransmissionFilter());
		assertEquals(false, handler.getStripRouteHeader());
	}

	@Test
	public void settersCheckValuesAndEmptyRemoves() throws Exception {
		ConfigurationHandler handler = handler(VALID);
		handler.init();
		handler.setStackPort("5080");
		assertEquals(5080, handler.getStackPort());
		// An empty port removes the key, so the getter falls back to 5060.
		handler.setStackPort("");
		assertEquals(5060, handler.getStackPort());
		handler.setStackName("");
		// An empty name still leaves "sipas" as the name read back.
		assertEquals("sipas", handler.getStackName());
		// Every setter here must throw IllegalArgumentException; an empty log-content value is
		// refused, unlike an empty port, and a null name is refused.
		Runnable[] invalid = {() -> handler.setStackAddress("localhost"), () -> handler.setStackPort("80"),
				() -> handler.setStackTransport("SCTP"), () -> handler.setStackRetransmissionFilter("1"),
				() -> handler.setStripRouteHeader("no"), () -> handler.setLogMessageContent(""),
				() -> handler.setStackTraceLevel("8"), () -> handler.setStackName(null)};
		for (Runnable setter : invalid) {
			try {
				setter.run();
				fail("a setter accepted an invalid value");
			} catch (IllegalArgumentException expected) {
			}
		}
		// The refused "80" left the port unset, so the default still holds.
		assertEquals(5060, handler.getStackPort());
		handler.setLogMessageContent("true");
		// A null value clears the log-content key, giving the default false.
		handler.setLogMessageContent(null);
		assertEquals(false, handler.getLogMessageContent());
	}

	@Test
	public void commitWritesTheFileWithDefaults() throws Exception {
		// ROUTER_PATH is not one of the checked keys; it must still come through commit unchanged.
		ConfigurationHandler handler = handler(VALID + "javax.sip.RETRANSMISSON_FILTER=on\n"
				+ "javax.sip.ROUTER_PATH=hr.fer.teletk.sipas.proxy.ToCoreRouter\n");
		handler.init();
		handler.commit();
		Properties written = new Properties();
		FileInputStream in = new FileInputStream(new File(folder.getRoot(), "configuration.properties"));
		written.load(in);
		in.close();
		assertEquals("127.0.0.1", written.getProperty("javax.sip.IP_ADDRESS"));
		assertEquals("sipas", written.getProperty("javax.sip.STACK_NAME"));
		assertEquals("5060", written.getProperty("hr.fer.teletk.SIP_STACK_PORT"));
		assertEquals("UDP", written.getProperty("hr.fer.teletk.SIP_STACK_TRANSPORT"));
		// The filter is written back as "ON" although the file held "on".
		assertEquals("ON", written.getProperty("javax.sip.RETRANSMISSON_FILTER"));
		// Keys absent from the file are written with their defaults: strip-route true, log content
		// false, trace level 16.
		assertEquals("true", written.getProperty("gov.nist.javax.sip.STRIP_ROUTE_HEADER"));
		assertEquals("false", written.getProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT"));
		assertEquals("16", written.getProperty("gov.nist.javax.sip.TRACE_LEVEL"));
		assertEquals("hr.fer.teletk.sipas.proxy.ToCoreRouter", written.getProperty("javax.sip.ROUTER_PATH"));
	}

	@Test
	public void commitRequiresAddressAndName() throws Exception {
		// Without init the handler has not read the file, so it has no address even though the
		// file names one.
		ConfigurationHandler handler = handler(VALID);
		handler.setStackName("sipas");
		try {
			handler.commit();
			fail("committed without an address");
		} catch (RuntimeException expected) {
			assertEquals("Stack address must be specified!", expected.getMessage());
		}
		//The file keeps what it held.
		handler.init();
		assertEquals("127.0.0.1", handler.getStackAddress());
		// Here only the address is set and the file is missing, so the missing name is what commit
		// reports.
		handler = handler(null);
		handler.setStackAddress("127.0.0.1");
		try {
			handler.commit();
			fail("committed without a name");
		} catch (RuntimeException expected) {
			assertEquals("Stack name must be specified!", expected.getMessage());
		}
	}
}
