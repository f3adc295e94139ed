package hr.fer.teletk.sipas.proxy;

import static org.junit.Assert.assertNotNull;

import gov.nist.javax.sip.SipStackImpl;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A SIP user agent on 127.0.0.1 for the tests: a JAIN SIP stack of its own
 * whose received requests (each with its server transaction) and responses
 * are queued for the test to take.
 */
public class SipPeer implements SipListener {

	public final SipProvider sipProvider;
	public final MessageFactory messageFactory;
	public final HeaderFactory headerFactory;
	public final AddressFactory addressFactory;
	private final SipStackImpl sipStack;
	private final int port;
	/**
	 * processRequest fills this queue and request() drains it. A request polled while the test
	 * waits for some other method is dropped, not put back, and the same holds for responses.
	 */
	private final BlockingQueue<RequestEvent> requests = new LinkedBlockingQueue<RequestEvent>();
	private final BlockingQueue<ResponseEvent> responses = new LinkedBlockingQueue<ResponseEvent>();

	public SipPeer(String name, int port) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", name);
		properties.setProperty("gov.nist.javax.sip.RELEASE_REFERENCES_STRATEGY", "Normal");
		sipStack = new SipStackImpl(properties);
		this.port = port;
		SipFactory sipFactory = SipFactory.getInstance();
		messageFactory = sipFactory.createMessageFactory();
		headerFactory = sipFactory.createHeaderFactory();
		addressFactory = sipFactory.createAddressFactory();
		// The port also goes into uri() and into the Via of invite(), so answers routed back by
		// the proxy reach this provider.
		sipProvider = sipStack.createSipProvider(sipStack.createListeningPoint("127.0.0.1", port, "udp"));
		// Without this listener nothing reaches the queues, and every wait ends in null.
		sipProvider.addSipListener(this);
	}

	public void close() {
		sipStack.stop();
	}

	/** A SIP URI of this peer: sip:user@127.0.0.1:port */
	public SipURI uri(String user) throws Exception {
		SipURI uri = addressFactory.createSipURI(user, "127.0.0.1");
		uri.setPort(port);
		return uri;
	}

	/** A new INVITE from this peer to the Request-URI, sent to the proxy by a loose Route. */
	public Request invite(String requestUri, int proxyPort, String body) throws Exception {
		// The Request-URI must parse as a sip URI, because a URI of any other scheme fails this
		// cast.
		SipURI to = (SipURI) addressFactory.createURI(requestUri);
		Address from = addressFactory.createAddress(uri("client"));
		ArrayList via = new ArrayList();
		via.add(headerFactory.createViaHeader("127.0.0.1", port, "udp", null));
		Request invite = messageFactory.createRequest(to, Request.INVITE, sipProvider.getNewCallId(),
				headerFactory.createCSeqHeader(1L, Request.INVITE),
				headerFactory.createFromHeader(from, "client" + System.nanoTime()),
				headerFactory.createToHeader(addressFactory.createAddress(to), null),
				via, headerFactory.createMaxForwardsHeader(70));
		invite.addHeader(headerFactory.createContactHeader(from));
		SipURI route = addressFactory.createSipURI(null, "127.0.0.1");
		route.setPort(proxyPort);
		route.setLrParam();
		invite.addHeader(headerFactory.createRouteHeader(addressFactory.createAddress(route)));
		if (body != null) {
			invite.setContent(body, sdp());
		}
		return invite;
	}

	public ContentTypeHeader sdp() throws Exception {
		return headerFactory.createContentTypeHeader("application", "sdp");
	}

	/** Sends the request through a new client transaction, inside its dialog where there is one. */
	public ClientTransaction send(Request request, Dialog dialog) throws Exception {
		// The transaction is made from the finished request. Out of a dialog it sends on its own;
		// inside one, the dialog sends it.
		ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(request);
		if (dialog == null) {
			clientTransaction.sendRequest();
		} else {
			dialog.sendRequest(clientTransaction);
		}
		return clientTransaction;
	}

	/** Answers the request on its server transaction; dialog creating answers get a To tag and Contact. */
	public Response respond(RequestEvent requestEvent, int status, String body) throws Exception {
		Response response = messageFactory.createResponse(status, requestEvent.getRequest());
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		// The fixed tag "service" is set only when the request's To has none, so in-dialog
		// requests keep their existing tag.
		if (to.getTag() == null) {
			to.setTag("service");
		}
		// A Contact is added to every response, not only to those that create a dialog.
		response.addHeader(headerFactory.createContactHeader(addressFactory.createAddress(uri("service"))));
		if (body != null) {
			response.setContent(body, sdp());
		}
		// A 183 goes out reliably with Require: 100rel on the server transaction's dialog, which
		// processRequest gives each non-ACK request. Every other status goes straight on the
		// transaction.
		if (status == Response.SESSION_PROGRESS) {
			response.addHeader(headerFactory.createRequireHeader("100rel"));
			requestEvent.getServerTransaction().getDialog().sendReliableProvisionalResponse(response);
		} else {
			requestEvent.getServerTransaction().sendResponse(response);
		}
		return response;
	}

	/** The next request of the method received within ten seconds, or null. */
	public RequestEvent request(String method) throws Exception {
		return request(method, 10000);
	}

	public RequestEvent request(String method, long millis) throws Exception {
		// The deadline is fixed once, so events that don't match don't lengthen the wait. With
		// 10000 ms and a wrong method arriving at 4000 ms, the next poll waits at most 6000 ms.
		long end = System.currentTimeMillis() + millis;
		for (RequestEvent event; (event = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (event.getRequest().getMethod().equals(method)) {
				return event;
			}
		}
		return null;
	}

	/** The next response with the status received, waiting up to the time given. */
	public ResponseEvent response(int status, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// This uses the same deadline scheme as request(): the total wait never exceeds millis,
		// and a non-positive remainder makes poll return at once.
		for (ResponseEvent event; (event = responses.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (event.getResponse().getStatusCode() == status) {
				return event;
			}
		}
		return null;
	}

	public ResponseEvent response(int status) throws Exception {
		ResponseEvent event = response(status, 10000);
		// Unlike the two-argument form, a missing response fails the test instead of returning
		// null.
		assertNotNull("no " + status + " response", event);
		return event;
	}

	/** Acknowledges the 2xx answer to an INVITE on its dialog. */
	public void ack(ResponseEvent ok) throws Exception {
		// The ACK for a 2xx is built by the dialog from the INVITE's CSeq number, which the
		// response echoes.
		CSeqHeader cseq = (CSeqHeader) ok.getResponse().getHeader(CSeqHeader.NAME);
		ok.getDialog().sendAck(ok.getDialog().createAck(cseq.getSeqNumber()));
	}

	public void processRequest(RequestEvent requestEvent) {
		try {
			// Requests that reach the stack without a transaction get one here so respond() can
			// answer them. ACK is left out, since an ACK to a 2xx answer has no transaction of its
			// own.
			if (requestEvent.getServerTransaction() == null && !requestEvent.getRequest().getMethod().equals(Request.ACK)) {
				ServerTransaction serverTransaction = sipProvider.getNewServerTransaction(requestEvent.getRequest());
				// The event is rebuilt because the original one carries no transaction or dialog.
				requestEvent = new RequestEvent(sipProvider, serverTransaction, serverTransaction.getDialog(), requestEvent.getRequest());
			}
			requests.add(requestEvent);
		} catch (Exception e) {
			// If the transaction can't be created, the request is only printed and never queued,
			// so a test waiting for it gets null.
			e.printStackTrace();
		}
	}

	public void processResponse(ResponseEvent responseEvent) {
		responses.add(responseEvent);
	}

	/**
	 * Timeouts, I/O errors and terminations are ignored; a test notices them only as a wait that
	 * ends without the expected message.
	 */
	public void processTimeout(TimeoutEvent timeoutEvent) {
	}

	public void processIOException(IOExceptionEvent exceptionEvent) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
	}

	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
	}
}
