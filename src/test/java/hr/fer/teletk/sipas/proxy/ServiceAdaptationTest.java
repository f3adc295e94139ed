package hr.fer.teletk.sipas.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The 183, PRACK and UPDATE bodies that the started Proxy adapts between a
 * client and a "gallery" service.
 */
public class ServiceAdaptationTest {

	static final String SDP = "v=0\r\no=client 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\nm=video 4002 RTP/AVP 31\r\n";
	static final String XML = "<?xml version=\"1.0\"?>\r\n";

	Proxy proxy;
	SipPeer client;
	SipPeer service;

	@Before
	public void start() throws Exception {
		//The NIST stack sends a reliable response to a re-INVITE only once it has let go of the first INVITE.
		proxy = ProxyCallTest.startProxy(15070, "gov.nist.javax.sip.RELEASE_REFERENCES_STRATEGY=Normal\n");
		client = new SipPeer("client", 15071);
		service = new SipPeer("service", 15072);
	}

	@After
	public void stop() throws Exception {
		proxy.stop();
		client.close();
		service.close();
	}

	static String body(Message message) {
		return new String(message.getRawContent());
	}

	static String simulated(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("SimulatedResponses", name + ".txt")));
	}

	/** Sends the request in the dialog; returns it as the other peer receives it, with the body expected. */
	private static RequestEvent relay(SipPeer from, Request request, Dialog dialog, SipPeer to, String expected) throws Exception {
		from.send(request, dialog);
		RequestEvent received = to.request(request.getMethod());
		assertNotNull(request.getMethod() + " not forwarded", received);
		assertEquals(expected, body(received.getRequest()));
		return received;
	}

	/** A call through the proxy up to state 1; returns the client's and the service's dialog. */
	private Dialog[] callInState1() throws Exception {
		client.send(client.invite("sip:video.gallery@127.0.0.1:15072", 15070,
				SDP + XML + "<client><terminal>phone</terminal></client>\r\n"), null);
		RequestEvent invite = service.request(Request.INVITE);
		assertNotNull(invite);

		//The reliable 183 reaches the client with only its SDP part.
		service.respond(invite, Response.SESSION_PROGRESS, "headers\r\n" + SDP + XML
				+ "<service><media>audio</media></service>\r\n" + XML + "<service><media>video</media></service>\r\n");
		ResponseEvent progress = client.response(Response.SESSION_PROGRESS);
		assertEquals(SDP.trim().replace("\r\n", "\n"), body(progress.getResponse()));

		//The PRACK reaches the service with the final service profile.
		Dialog clientDialog = progress.getDialog();
		Request prack = clientDialog.createPrack(progress.getResponse());
		prack.setContent(SDP, client.sdp());
		RequestEvent servicePrack = relay(client, prack, clientDialog, service, simulated("FinalServiceProfile"));
		service.respond(servicePrack, Response.OK, null);
		client.response(Response.OK);

		service.respond(invite, Response.OK, null);
		client.ack(client.response(Response.OK));
		assertNotNull(service.request(Request.ACK));

		//The client's UPDATE with CSeq 4 gets the modified service profile; its 200 moves the state to 1.
		Request update = clientDialog.createRequest(Request.UPDATE);
		((CSeqHeader) update.getHeader(CSeqHeader.NAME)).setSeqNumber(4);
		update.setContent(SDP, client.sdp());
		RequestEvent serviceUpdate = relay(client, update, clientDialog, service, simulated("ModifiedServiceProfile"));
		service.respond(serviceUpdate, Response.OK, null);
		client.response(Response.OK);

		return new Dialog[] {clientDialog, invite.getDialog()};
	}

	@Test
	public void bodiesAreAdaptedAlongTheDialog() throws Exception {
		Dialog serviceDialog = callInState1()[1];
		//In state 1 the service's UPDATE reaches the client with the adapted level of interest.
		Request loi = serviceDialog.createRequest(Request.UPDATE);
		loi.setContent("LOI:HIGH\r\n", service.sdp());
		RequestEvent clientUpdate = relay(service, loi, serviceDialog, client, simulated("AdaptLOIHigh"));
		client.respond(clientUpdate, Response.OK, null);
		service.response(Response.OK);

		//State 2 adapts nothing.
		loi = serviceDialog.createRequest(Request.UPDATE);
		loi.setContent("LOI:LOW\r\n", service.sdp());
		relay(service, loi, serviceDialog, client, "LOI:LOW\r\n");
	}

	@Test
	public void progressAndPrackWithoutBodiesAreForwarded() throws Exception {
		client.send(client.invite("sip:video.gallery@127.0.0.1:15072", 15070, SDP), null);
		RequestEvent invite = service.request(Request.INVITE);
		assertNotNull(invite);
		service.respond(invite, Response.SESSION_PROGRESS, null);
		ResponseEvent progress = client.response(Response.SESSION_PROGRESS);
		client.send(progress.getDialog().createPrack(progress.getResponse()), progress.getDialog());
		assertNotNull("PRACK not forwarded", service.request(Request.PRACK));
	}

	@Test
	public void reInviteInState1IsAdaptedAsState6() throws Exception {
		Dialog clientDialog = callInState1()[0];
		Request reInvite = clientDialog.createRequest(Request.INVITE);
		reInvite.setContent(SDP + XML + "<client><terminal>tablet</terminal></client>\r\n", client.sdp());
		//The re-INVITE stores the new client profile and moves the state from 1 to 6.
		RequestEvent serviceReInvite = relay(client, reInvite, clientDialog, service, body(reInvite));

		//In state 6 the 183 is cut to its SDP and the PRACK gets the final service profile.
		service.respond(serviceReInvite, Response.SESSION_PROGRESS, SDP + XML + "<service><media>audio</media></service>\r\n");
		ResponseEvent progress = client.response(Response.SESSION_PROGRESS);
		assertEquals(SDP.trim().replace("\r\n", "\n"), body(progress.getResponse()));

		Request prack = clientDialog.createPrack(progress.getResponse());
		prack.setContent("v=0\r\nm=audio 4000 RTP/AVP 0\r\n", client.sdp());
		relay(client, prack, clientDialog, service, simulated("FinalServiceProfile2"));
	}
}
