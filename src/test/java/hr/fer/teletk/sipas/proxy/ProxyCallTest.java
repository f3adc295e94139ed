/*
 * Drives real SIP exchanges over UDP through a Proxy on 15060 between a client peer on 15061 and a
 * service peer on 15062. The proxy and peers are started once for the class and shared by every
 * test. call() brings an INVITE dialog to the confirmed state and returns both legs' dialogs,
 * which the tests then use for BYE in either direction. Other tests cover rejected requests, a
 * request outside a dialog, raw UDP messages and an INVITE left unanswered. startProxy is also
 * used by other test classes to start proxies on their own ports and options.
 */
package hr.fer.teletk.sipas.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.UnsupportedHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls through a started Proxy between a client and a service on 127.0.0.1.
 */
public class ProxyCallTest {

	static final int PROXY_PORT = 15060;
	static Proxy proxy;
	static SipPeer client;
	static SipPeer service;

	/** A Proxy made from a configuration file with the given extra lines, and started. */
	static Proxy startProxy(int port, String extra) throws Exception {
		// The extra text is appended after the port line, so callers can add router or stack
		// options; the file is removed when the JVM exits.
		File file = File.createTempFile("configuration", ".properties");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("javax.sip.IP_ADDRESS=127.0.0.1\njavax.sip.STACK_NAME=sipas\nhr.fer.teletk.SIP_STACK_PORT=" + port + "\n" + extra);
		writer.close();
		ConfigurationHandler configurationHandler = new ConfigurationHandler(file.getPath());
		configurationHandler.init();
		Proxy started = new Proxy(configurationHandler, null);
		started.start();
		return started;
	}

	@BeforeClass
	public static void start() throws Exception {
		proxy = startProxy(PROXY_PORT, "");
		client = new SipPeer("client", 15061);
		service = new SipPeer("service", 15062);
	}

	@AfterClass
	public static void stop() throws Exception {
		proxy.stop();
		client.close();
		service.close();
	}

	/** INVITE, 180, 200 and ACK through the proxy; returns the client's and the service's dialog. */
	private Dialog[] call() throws Exception {
		// The Request-URI names the service, while the proxy's port is where the client sends it.
		client.send(client.invite("sip:service@127.0.0.1:15062", PROXY_PORT, null), null);
		RequestEvent invite = service.request(Request.INVITE);
		assertNotNull("INVITE not forwarded", invite);
		// 180 and then 200 go out on the same server transaction, and each must reach the client
		// through the proxy.
		service.respond(invite, Response.RINGING, null);
		client.response(Response.RINGING);
		service.respond(invite, Response.OK, null);
		ResponseEvent ok = client.response(Response.OK);
		// The ACK takes the proxy's ACK path, which has no transaction of its own.
		client.ack(ok);
		assertNotNull("ACK not forwarded", service.request(Request.ACK));
		// The client's dialog comes from the 200 and the service's from the INVITE, in that order.
		return new Dialog[] {ok.getDialog(), invite.getDialog()};
	}

	@Test
	public void byeFromEitherSideReachesTheOtherLeg() throws Exception {
		Dialog[] dialogs = call();
		client.send(dialogs[0].createRequest(Request.BYE), dialogs[0]);
		service.respond(service.request(Request.BYE), Response.OK, null);
		client.response(Response.OK);

		// A second call checks the reverse direction, where the BYE comes in on the forwarded leg.
		dialogs = call();
		service.send(dialogs[1].createRequest(Request.BYE), dialogs[1]);
		RequestEvent bye = client.request(Request.BYE);
		assertNotNull("BYE from the service not forwarded", bye);
		client.respond(bye, Response.OK, null);
		service.response(Response.OK);
	}

	@Test
	public void invalidRequestsAreAnsweredAndNotForwarded() throws Exception {
		Request invite = client.invite("sip:service@127.0.0.1:15062", PROXY_PORT, null);
		((MaxForwardsHeader) invite.getHeader(MaxForwardsHeader.NAME)).setMaxForwards(0);
		client.send(invite, null);
		client.response(Response.TOO_MANY_HOPS);

		invite = client.invite("sip:service@127.0.0.1:15062", PROXY_PORT, null);
		// Any Proxy-Require option must get 420 with the same tag in Unsupported.
		invite.addHeader(client.headerFactory.createProxyRequireHeader("foo"));
		client.send(invite, null);
		UnsupportedHeader unsupported = (UnsupportedHeader) client.response(Response.BAD_EXTENSION).getResponse().getHeader(UnsupportedHeader.NAME);
		assertEquals("foo", unsupported.getOptionTag());

		invite = client.invite("sip:service@127.0.0.1:15062", PROXY_PORT, null);
		// A tel Request-URI is not a SIP URI and must get 416.
		invite.setRequestURI(client.addressFactory.createURI("tel:+385123456"));
		client.send(invite, null);
		client.response(Response.UNSUPPORTED_URI_SCHEME);
		// None of the three refused INVITEs may reach the service within one second.
		assertNull(service.request(Request.INVITE, 1000));

		//An ACK with no Route is for the proxy itself.
		Request ack = request(Request.ACK);
		// The ACK goes out as a raw UDP datagram, so no stack on the client side handles it.
		ack.removeHeader(RouteHeader.NAME);
		DatagramSocket socket = new DatagramSocket();
		byte[] bytes = ack.toString().getBytes();
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), PROXY_PORT));
		socket.close();
		assertNull(service.request(Request.ACK, 1000));
	}

	/** A request of the method from the client to the service through the proxy. */
	private Request request(String method) throws Exception {
		// The method is set on both the request line and the CSeq, which must agree.
		Request request = client.invite("sip:service@127.0.0.1:15062", PROXY_PORT, null);
		request.setMethod(method);
		((CSeqHeader) request.getHeader(CSeqHeader.NAME)).setMethod(method);
		return request;
	}

	@Test
	public void requestOutsideADialogIsForwardedAndAFailureAnswered500() throws Exception {
		client.send(request(Request.OPTIONS), null);
		RequestEvent options = service.request(Request.OPTIONS);
		assertNotNull("OPTIONS not forwarded", options);
		service.respond(options, Response.OK, null);
		client.response(Response.OK);

		//A first Route that is no SIP URI can't be read as the proxy's.
		byte[] invite = ("INVITE sip:service@127.0.0.1:15062 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:15064;branch=z9hG4bKtel\r\n"
				+ "From: <sip:client@127.0.0.1>;tag=1\r\nTo: <sip:service@127.0.0.1>\r\nCall-ID: tel@127.0.0.1\r\nCSeq: 1 INVITE\r\n"
				+ "Contact: <sip:client@127.0.0.1:15064>\r\nRoute: <tel:+385123456>\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n").getBytes();
		DatagramSocket socket = new DatagramSocket(15064, InetAddress.getByName("127.0.0.1"));
		try {
			socket.send(new DatagramPacket(invite, invite.length, InetAddress.getByName("127.0.0.1"), PROXY_PORT));
			// With the 5 s timeout, receive throws if no answer comes and the test fails.
			socket.setSoTimeout(5000);
			DatagramPacket answer = new DatagramPacket(new byte[2000], 2000);
			// Any 100 Trying responses are skipped; the first other answer must be 500.
			do {
				socket.receive(answer);
			} while (new String(answer.getData()).startsWith("SIP/2.0 100"));
			assertTrue(new String(answer.getData()).startsWith("SIP/2.0 500"));
		} finally {
			socket.close();
		}
	}

	@Test
	public void unansweredInviteGivesTheClient408AndCallsOutliveTheTimeout() throws Exception {
		// An established call is set up first so its survival can be checked after the timeout.
		Dialog[] established = call();
		// The socket on 15063 is bound but never read, so the INVITE sent to it gets no answer and
		// the proxy must send the client 408 within 40 s.
		DatagramSocket silentService = new DatagramSocket(15063, InetAddress.getByName("127.0.0.1"));
		try {
			client.send(client.invite("sip:service@127.0.0.1:15063", PROXY_PORT, null), null);
			assertNotNull(client.response(Response.REQUEST_TIMEOUT, 40000));
		} finally {
			silentService.close();
		}
		//The stack drops a dialog whose 2xx it saw no ACK for within 32 s, and lets go of it 8 s later;
		//the ACK forwarded on the dialog keeps the established call.
		Thread.sleep(12000);
		// A BYE from the service on the first call must still reach the client after the wait.
		service.send(established[1].createRequest(Request.BYE), established[1]);
		assertNotNull("BYE after the ACK timeout not forwarded", client.request(Request.BYE));
	}
}
