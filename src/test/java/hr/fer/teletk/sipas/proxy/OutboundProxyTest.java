package hr.fer.teletk.sipas.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.sip.RequestEvent;
import javax.sip.message.Request;

import org.junit.Test;

/**
 * With ToCoreRouter as the stack's router, every forwarded request goes to
 * the outbound proxy, whatever its Request-URI.
 */
public class OutboundProxyTest {

	@Test
	public void forwardedInviteGoesToTheOutboundProxy() throws Exception {
		Proxy proxy = ProxyCallTest.startProxy(15080, "javax.sip.ROUTER_PATH=hr.fer.teletk.sipas.proxy.ToCoreRouter\n"
				+ "javax.sip.OUTBOUND_PROXY=127.0.0.1:15083/UDP\n");
		SipPeer client = new SipPeer("client", 15081);
		SipPeer outboundProxy = new SipPeer("core", 15083);
		try {
			// No peer listens on 15082, so the INVITE arrives only because the router sends it to
			// the outbound proxy.
			client.send(client.invite("sip:service@127.0.0.1:15082", 15080, null), null);
			RequestEvent invite = outboundProxy.request(Request.INVITE);
			assertNotNull("INVITE did not reach the outbound proxy", invite);
			assertEquals("sip:service@127.0.0.1:15082", invite.getRequest().getRequestURI().toString());
		} finally {
			// The proxy and both peers are stopped even when an assertion fails, freeing their
			// ports.
			proxy.stop();
			client.close();
			outboundProxy.close();
		}
	}
}
