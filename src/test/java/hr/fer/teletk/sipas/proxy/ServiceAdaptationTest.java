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
		proxy = ProxyCallTest.startProxy(15070, "");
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

	@Test
	public void bodiesAreAdaptedAlongTheDialog() throws Exception {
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
		client.send(prack, clientDialog);
		RequestEvent servicePrack = service.request(Request.PRACK);
		assertNotNull("PRACK not forwarded", servicePrack);
		assertEquals(simulated("FinalServiceProfile"), body(servicePrack.getRequest()));
		service.respond(servicePrack, Response.OK, null);
		client.response(Response.OK);

		service.respond(invite, Response.OK, null);
		client.ack(client.response(Response.OK));
		assertNotNull(service.request(Request.ACK));

		//The client's UPDATE with CSeq 4 gets the modified service profile; its 200 moves the state to 1.
		Request update = clientDialog.createRequest(Request.UPDATE);
		((CSeqHeader) update.getHeader(CSeqHeader.NAME)).setSeqNumber(4);
		update.setContent(SDP, client.sdp());
		client.send(update, clientDialog);
		RequestEvent serviceUpdate = service.request(Request.UPDATE);
		assertNotNull("UPDATE not forwarded", serviceUpdate);
		assertEquals(simulated("ModifiedServiceProfile"), body(serviceUpdate.getRequest()));
		service.respond(serviceUpdate, Response.OK, null);
		client.response(Response.OK);

		//In state 1 the service's UPDATE reaches the client with the adapted level of interest.
		Dialog serviceDialog = invite.getDialog();
		Request loi = serviceDialog.createRequest(Request.UPDATE);
		loi.setContent("LOI:HIGH\r\n", service.sdp());
		service.send(loi, serviceDialog);
		RequestEvent clientUpdate = client.request(Request.UPDATE);
		assertNotNull("UPDATE from the service not forwarded", clientUpdate);
		assertEquals(simulated("AdaptLOIHigh"), body(clientUpdate.getRequest()));
		client.respond(clientUpdate, Response.OK, null);
		service.response(Response.OK);

		//State 2 adapts nothing.
		loi = serviceDialog.createRequest(Request.UPDATE);
		loi.setContent("LOI:LOW\r\n", service.sdp());
		service.send(loi, serviceDialog);
		assertEquals("LOI:LOW\r\n", body(client.request(Request.UPDATE).getRequest()));
	}
}
