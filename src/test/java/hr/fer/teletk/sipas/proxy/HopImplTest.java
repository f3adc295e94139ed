/*
 * Checks that HopImpl splits "host[:port][/transport]", defaulting the port to 5060 and the
 * transport to UDP and keeping the transport's case. IPv6 hosts are kept in brackets, and bare
 * IPv6 hosts gain them. Malformed strings, ports 1023 and 65536, and transports SCTP and TLS must
 * throw InvalidArgumentException.
 */
package hr.fer.teletk.sipas.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.sip.InvalidArgumentException;

import org.junit.Test;

public class HopImplTest {

	private static void assertHop(String hop, String host, int port, String transport) throws Exception {
		HopImpl parsed = new HopImpl(hop);
		// The hop string is the assertion message, so a failure shows which case broke.
		assertEquals(hop, host, parsed.getHost());
		assertEquals(hop, port, parsed.getPort());
		assertEquals(hop, transport, parsed.getTransport());
	}

	@Test
	public void parsesHostPortAndTransportWithDefaults() throws Exception {
		assertHop("127.0.0.1:5070/TCP", "127.0.0.1", 5070, "TCP");
		assertHop("127.0.0.1:5070", "127.0.0.1", 5070, "UDP");
		assertHop("127.0.0.1/tcp", "127.0.0.1", 5060, "tcp");
		assertHop("127.0.0.1", "127.0.0.1", 5060, "UDP");
	}

	@Test
	public void parsesIPv6WithAndWithoutBrackets() throws Exception {
		assertHop("[::1]:5070/TCP", "[::1]", 5070, "TCP");
		assertHop("[::1]:5070", "[::1]", 5070, "UDP");
		assertHop("[::1]/TCP", "[::1]", 5060, "TCP");
		assertHop("[::1]", "[::1]", 5060, "UDP");
		// A bare IPv6 host is taken whole as the host, since its colons can't be told from a port
		// separator, and brackets are added.
		assertHop("fe80::1/TCP", "[fe80::1]", 5060, "TCP");
		assertHop("fe80::1", "[fe80::1]", 5060, "UDP");
	}

	@Test
	public void rejectsBadHops() {
		// null and the empty string must be refused like the other malformed hops.
		String[] bad = {null, "", ":", "x[::1]:5070", "[::1:5070", "127.0.0.1:port", "[::1]:port",
				"127.0.0.1:1023", "127.0.0.1:65536", "127.0.0.1:5070/SCTP", "[::1]/TLS"};
		for (String hop : bad) {
			try {
				new HopImpl(hop);
				fail("accepted " + hop);
			} catch (InvalidArgumentException expected) {
			}
		}
	}
}
