/*
 * Runs a stateful SIP proxy on the gov.nist JAIN SIP implementation and rewrites SDP bodies as
 * requests and responses pass through it. start() builds the factories, the stack, one listening
 * point and a provider, then registers this object as the listener. The stack then calls
 * processRequest, processResponse and processTimeout. A per-dialog TransactionsMapping, kept as
 * the dialog's application data, pairs server and client transactions and holds an integer state
 * and a SipAsQnc instance. The 183 handler creates that SipAsQnc in state 0; the PRACK, INVITE and
 * UPDATE handlers reuse it to rewrite SDP and move the state on.
 */
package hr.fer.teletk.sipas.proxy;

import hr.fer.teletk.sipas.matching.SipAsQnc;

import java.text.ParseException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Main implementation of the proxy. Received requests are validated, their
 * SDP content is adapted through SipAsQnc depending on the dialog state, and
 * they are forwarded. Responses are processed in the same way and forwarded
 * back.
 */
public class Proxy implements SipListener{

	/** Configuration of the proxy. */
	private ConfigurationHandler configurationHandler;
	/** Output of the proxy. */
	private ProxyOutput output;

	/** Stuff required by JAIN SIP. */
	protected SipStack sipStack;
	/**
	 * Bound to the single listening point that start() creates. start() registers this proxy on
	 * it, and stop() unregisters it and deletes it.
	 */
	protected SipProvider sipProvider;
	/**
	 * All three factories stay null until start() runs, so the handlers, the getters and
	 * getStackViaHeader need start() to have been called first.
	 */
	protected MessageFactory messageFactory;
	protected AddressFactory addressFactory;
	protected HeaderFactory headerFactory;

	/** Used for forwarding requests and responses. */
	protected RequestForwarding requestForwarding;
	/**
	 * Both forwarders are built in the constructor with this proxy, while the stack and factories
	 * are still null. processRequest hands SIP-URI requests to requestForwarding, and
	 * processResponse ends by handing the response to responseForwarding.
	 */
	protected ResponseForwarding responseForwarding;

	/**
	 * Overwritten with the event's server transaction, which may be null, at the start of every
	 * processRequest call, before validation.
	 */
	private ServerTransaction testServerTransaction = null;
	/**
	 * Rejects a null configuration and a stack address or stack name that is null or empty; the
	 * port and transport are not checked here. output may be null: every output.show call in this
	 * class is guarded by a null check.
	 */
	public Proxy(ConfigurationHandler configurationHandler, ProxyOutput output) throws Exception{
		if(configurationHandler == null){
			throw new Exception("Can't start the proxy without the configuration!");
		}
		if(configurationHandler.getStackAddress() == null){
			throw new Exception("Stack address not set in the configuration!");
		}
		// compareTo with "" returns 0 only for the empty string, so this rejects "" but lets a
		// string of spaces through.
		if(configurationHandler.getStackAddress().compareTo("") == 0){
			throw new Exception("Stack address not set in the configuration!");
		}
		if(configurationHandler.getStackName() == null){
			throw new Exception("Stack name not set in the configuration!");
		}
		if(configurationHandler.getStackName().compareTo("") == 0){
			throw new Exception("Stack name not set in the configuration!");
		}

		this.configurationHandler = configurationHandler;
		this.output = output;

		requestForwarding = new RequestForwarding(this);
		responseForwarding = new ResponseForwarding(this);
	}
	/**
	 * Must run before the stack delivers any event. The steps follow their dependencies:
	 * factories, then the stack from the configuration properties, then a listening point on the
	 * configured port and transport, then a provider bound to it, and last this listener. Each
	 * caught JAIN SIP failure is printed and rethrown as a plain Exception with a message. A
	 * failure in createListeningPoint is not caught and propagates as thrown.
	 */
	public void start() throws Exception{
		SipFactory sipFactory = SipFactory.getInstance();
		// Selects the gov.nist implementation, so createSipStack and the create*Factory calls load
		// their classes under this prefix.
		sipFactory.setPathName("gov.nist");

		// Create the SIP factories.
		try{
			addressFactory = sipFactory.createAddressFactory();
			headerFactory = sipFactory.createHeaderFactory();
			messageFactory = sipFactory.createMessageFactory();

			sipStack = sipFactory.createSipStack(configurationHandler.getConfigurationProperties());
		}catch(PeerUnavailableException pue){
			pue.printStackTrace();
			throw new Exception("SIP stack implementation could not be created!");
		}

		// Create a Listening Point and attach it to the SIP stack.
		ListeningPoint listeningPoint = sipStack.createListeningPoint(configurationHandler.getStackPort(),
																	  configurationHandler.getStackTransport());
		// A listening point can serve only one provider; a second provider for it raises
		// ObjectInUseException.
		try{
			// Creates a new provider to the provided ListeningPoint.
			sipProvider = sipStack.createSipProvider(listeningPoint);
		}catch(ObjectInUseException oiue){
			oiue.printStackTrace();
			throw new Exception("SIP stack initialization problem - cannot listen at the specified listening point!");
		}

		// A provider accepts a single listener, so registering while another is attached raises
		// TooManyListenersException.
		try{
			//Register the proxy to receive the requests from the stack.
			sipProvider.addSipListener(this);
		}catch(TooManyListenersException tmle){
			tmle.printStackTrace();
			throw new Exception("SIP stack initialization problem - another listener allready registered!");
		}

		System.out.println("SIP stack started!");
	}

	/**
	 * Stops the stack.
	 * @throws Exception
	 */
	public void stop() throws Exception{
		// Returns at once when the stack was never created or has already been stopped, because
		// the end of this method sets sipStack to null. Otherwise it detaches this listener, then
		// deletes the provider, then the listening point. That order matters because a listening
		// point still attached to a provider is in use.
		if(sipStack == null){
			return;
		}

		if(sipProvider != null){
			// Stops the SIP stack while freeing the resources.
			sipProvider.removeSipListener(this);
			try{
				sipStack.deleteSipProvider(sipProvider);
			}catch(ObjectInUseException oiue){
				oiue.printStackTrace();
				throw new Exception("Couldn't stop the stack - provider in use!");
			}
			Iterator listeningPoints = sipStack.getListeningPoints();
			if(listeningPoints != null){
				// Only the first listening point is deleted; start() creates exactly one, so this
				// covers what start() made.
				if(listeningPoints.hasNext()){
					ListeningPoint listeningPoint = (ListeningPoint) listeningPoints.next();
					try{
						sipStack.deleteListeningPoint(listeningPoint);
					}catch(ObjectInUseException oiue){
						oiue.printStackTrace();
						throw new Exception("Couldn't stop the stack - listening point in use!");
					}
				}
			}
		}
		// Stopping the stack ends its threads and timers; the next start() takes it up again.
		sipStack.stop();
		sipStack = null;
	}

	/**
	 * Handles each incoming request in a fixed order: log it, validate it, drop ACKs addressed to
	 * the proxy, create a server transaction when the event has none, strip a leading Route that
	 * names this proxy, then either rewrite and forward a SIP-URI request or handle a BYE. Any
	 * exception from these steps is answered with 500. The reply goes through the server
	 * transaction when there is one, and statelessly through the provider otherwise.
	 */
	public void processRequest(RequestEvent requestEvent){
		Request request = requestEvent.getRequest();
		CSeqHeader cSeqHeader = (CSeqHeader) request.getHeader(CSeqHeader.NAME);

		//The server transaction that originated the request event; null if the
		//request doesn't belong to an existing transaction.
		ServerTransaction serverTransaction = requestEvent.getServerTransaction();
		testServerTransaction = serverTransaction;
		System.out.println("Received request:");
		System.out.println("-------------------------------------");
		System.out.println(request.toString());
		System.out.println("-------------------------------------");
		try{			
			//Validate the request...
			RequestValidation requestValidation = new RequestValidation(this);
			// When validation fails, the request is only reported and dropped here; this method
			// sends nothing for it.
			if(!requestValidation.validateRequest(request, serverTransaction)){
				if(output != null)
					output.showMessage("Proxy-processRequest: invalid request discarded" +
							 "and an error code was sent back!");
				return;
			}
			
			//An ACK without Route headers is targeted at the proxy itself.
			if(request.getMethod().equals(Request.ACK)){
				ListIterator routes = request.getHeaders(RouteHeader.NAME);
				// A Route header means the ACK must travel on, so only an ACK without any Route
				// stops here.
				if(routes == null || !routes.hasNext()){
					if(output != null)
						output.showError("Proxy-processRequest: the request is an ACK " +
								"targeted for the proxy, we ignore it!");
					return;
				}
			}
			
			//If the request is not part of any of the already established
			//dialogs, create a new server transaction.
			if(serverTransaction == null){
				String method = request.getMethod();
				
				// INVITE and SUBSCRIBE take the branch that builds a TransactionsMapping when the
				// dialog has none. Other methods only look a mapping up, and first check that the
				// new transaction has a dialog.
				if(!method.equals(Request.INVITE) && !method.equals(Request.SUBSCRIBE)){
					try{
						serverTransaction = sipProvider.getNewServerTransaction(request);
						//A request outside any dialog, such as OPTIONS, has no TransactionsMapping.
						TransactionsMapping transactionsMapping = null;
						if(serverTransaction.getDialog() != null)
							transactionsMapping = (TransactionsMapping)serverTransaction.getDialog().getApplicationData();
						if(transactionsMapping == null){
							if(output != null)
								output.showError("Created new server transaction for the " +
										"request but cannot find TransactionsMapping!");
						}
					}catch(TransactionAlreadyExistsException taee){
						// The stack already holds a transaction for this request, so it is a
						// retransmission and is dropped without a reply.
						if(output != null)
							output.showError("Proxy-processRequest: the request is" +
									" a retransmission, we drop it!");
						taee.printStackTrace();
						return;
					}catch(TransactionUnavailableException tue){
						// Processing goes on with serverTransaction still null, so later steps
						// skip the dialog-based rewriting and any 500 reply is sent through the
						// provider.
						if(output != null)
							output.showError("Proxy-processRequest: unable to create" +
									" the server transaction for the request! Ignoring request!");
						tue.printStackTrace();
					}
				}else{
					try{
						serverTransaction = sipProvider.getNewServerTransaction(request);
						TransactionsMapping transactionsMapping = (TransactionsMapping)serverTransaction.getDialog().getApplicationData();
						if(transactionsMapping == null){
							transactionsMapping = new TransactionsMapping(serverTransaction);
						}
					}catch(TransactionAlreadyExistsException taee){
						if(output != null)
							output.showError("Proxy-processRequest: the request is" +
									" a retransmission, we drop it!");
						taee.printStackTrace();
						return;
					}catch(TransactionUnavailableException tue){
						if(output != null)
							output.showError("Proxy-processRequest: unable to create" +
									" the server transaction for the request! Ignoring request!");
						tue.printStackTrace();
					}
				}
			}
			
			//If the first route URI matches the one of the proxy, remove it.
			ListIterator routes = request.getHeaders(RouteHeader.NAME);
			// Only the first Route header is examined. It is removed only when its host equals the
			// stack's IP address and its port equals the port of one of the stack's listening
			// points. For example, with the stack on port 5060, a first Route to the stack's IP on
			// port 5060 is removed, and one on port 5070 is kept. A non-SIP Route URI fails the
			// cast below and leads to the 500 reply.
			if(routes != null && routes.hasNext()){
				RouteHeader routeHeader = (RouteHeader) routes.next();
				Address routeAddress = routeHeader.getAddress();
				SipURI routeSipURI = (SipURI) routeAddress.getURI();
				String host = routeSipURI.getHost();
				int port = routeSipURI.getPort();
				
				if(sipStack.getIPAddress().equals(host)){
					Iterator listeningPoints = sipStack.getListeningPoints();
					if(listeningPoints != null){
						while(listeningPoints.hasNext()){
							ListeningPoint listeningPoint = (ListeningPoint) listeningPoints.next();
							if(listeningPoint.getPort() == port){
								if(output != null)
									output.showMessage("Proxy-processRequest: the first route" +
											" from the RouteHeader matches the proxy. We remove it.");
								// break ends the search at the first matching listening point, so
								// at most one Route header is removed.
								routes.remove();
								break;
							}
						}
					}					
				}
			}
			
			URI requestURI = request.getRequestURI();
			//Vector of target URIs.
			Vector targetURIList = new Vector();
			if(requestURI.isSipURI()){
				SipURI requestSipURI = (SipURI) requestURI;

				//The Request-URI is the only target.
				targetURIList.addElement(requestURI);
				// The maddr parameter only changes what is reported; the Request-URI is the single
				// target either way.
				if(requestSipURI.getMAddrParam() != null && output != null)
					output.showMessage("Proxy-processRequest: the only target is the " +
							"Request-URI (mAddr parameter)!");

				//Adapt the SDP content depending on the method and the dialog state.
				TransactionsMapping transactionsMapping = null;
				// The mapping is looked up only when a server transaction with a dialog exists;
				// otherwise it stays null.
				if(serverTransaction != null && serverTransaction.getDialog() != null)
					transactionsMapping = (TransactionsMapping) serverTransaction.getDialog().getApplicationData();
				// The branches below are tested in order and at most one of them runs, so their
				// order matters. For example, an UPDATE in a confirmed dialog with remote CSeq 4
				// while in state 0 takes the CSeq-4 branch and never reaches the From-based ones.
				// Both PRACK branches, for state 0 and state 6, pass the body through
				// getFinalServiceProfile, replace it with the result as application/sdp, and leave
				// the state unchanged.
				if(serverTransaction != null && serverTransaction.getDialog() != null && request.getMethod().equals("PRACK")
						&& transactionsMapping.getState() == 0){
					String prackContent = contentOf(request);
					if(prackContent == null){
						System.out.println("Prvi prack content je null, iako ne bi trebao bit...");
					}
					System.out.println("++++++++++++++++++++++++++++++");
					System.out.println(prackContent);
					System.out.println("++++++++++++++++++++++++++++++");
					transactionsMapping = (TransactionsMapping) serverTransaction.getDialog().getApplicationData();
					// getSipAsQnc returns the instance that processResponse stored when a 183
					// arrived in state 0; setSipAsQnc is called nowhere else in this class.
					SipAsQnc sipAsQnc = transactionsMapping.getSipAsQnc();
					
					long t1 = System.currentTimeMillis();				
					prackContent = sipAsQnc.getFinalServiceProfile(prackContent);
					if(prackContent == null){
						System.out.println("PrackContent 2 je null, pogledaj zasto");
					}
					long t2 = System.currentTimeMillis();
					System.out.println("++++++++++++++++++++++++++++Optimization:" + (t2-t1));
										
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");		
					if(contentTypeHeader == null){
						System.out.println("ContentTypeHeader 2 je null");
					}
											
					request.removeContent();
					request.setContent(prackContent, contentTypeHeader);						
				}else if(serverTransaction != null && serverTransaction.getDialog() != null && request.getMethod().equals("PRACK")
						&& transactionsMapping.getState() == 6){					
					String prackContent = contentOf(request);
					transactionsMapping = (TransactionsMapping)serverTransaction.getDialog().getApplicationData();
					SipAsQnc sipAsQnc = transactionsMapping.getSipAsQnc();
					long t1 = System.currentTimeMillis();							
					prackContent = sipAsQnc.getFinalServiceProfile(prackContent);
					if(prackContent == null){
						System.out.println("PrackContent je null, pogledaj zasto");
					}
					long t2 = System.currentTimeMillis();
					System.out.println("++++++++++++++++++++++++++++Optimization2:" + (t2-t1));
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					if(contentTypeHeader == null){
						System.out.println("ContentTypeHeader je null");
					}
					request.removeContent();
					request.setContent(prackContent, contentTypeHeader);						
				}else if(request.getMethod().equals("INVITE") && (transactionsMapping.getState() == 3 || transactionsMapping.getState() == 1)){
					String reInviteContent = contentOf(request);
					SipAsQnc sipAsQnc = transactionsMapping.getSipAsQnc();
					
					sipAsQnc.setNewClientProfile(reInviteContent);
					System.out.println("\n----- STATE " + transactionsMapping.getState() + " -----\n");
					if (transactionsMapping.getState() == 3) {
						transactionsMapping.setState(5);	
					}
					else {
						transactionsMapping.setState(6);
					}
					System.out.println("\n----- STATE " + transactionsMapping.getState() + " -----\n");
				}
				else if(serverTransaction != null && serverTransaction.getDialog() != null && request.getMethod().equals("UPDATE") && serverTransaction.getDialog().getState().equals(DialogState.CONFIRMED) && serverTransaction.getDialog().getRemoteSequenceNumber() == 4 && transactionsMapping.getState() == 0){
					System.out.println("Primio UPDATE poruku sa sequence brojem: " + serverTransaction.getDialog().getRemoteSequenceNumber());
					String updateContent = contentOf(request);
					transactionsMapping = (TransactionsMapping)serverTransaction.getDialog().getApplicationData();
					SipAsQnc sipAsQnc = transactionsMapping.getSipAsQnc();					
					updateContent = sipAsQnc.determineModifiedServiceProfile(updateContent);
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					request.setContent(updateContent, contentTypeHeader);
				}
				else if(serverTransaction != null && serverTransaction.getDialog() != null && request.getMethod().equals("UPDATE") && (serverTransaction.getDialog().getState() != null) && (serverTransaction.getDialog().getState().equals(DialogState.CONFIRMED)) && request.getHeader("From").toString().contains("gallery")){
					if(transactionsMapping.getState() == 1 || transactionsMapping.getState() == 3){
						String reInviteContent = contentOf(request);
						transactionsMapping = (TransactionsMapping)serverTransaction.getDialog().getApplicationData();
						SipAsQnc sipAsQnc = transactionsMapping.getSipAsQnc();
						long t1 = System.currentTimeMillis();							
						reInviteContent = sipAsQnc.adaptLOI(reInviteContent);
						long t2 = System.currentTimeMillis();
						System.out.println("++++++++++++++++++++++++++++Adapt LOI:" + (t2-t1));						
						ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
						
						request.removeContent();
						request.setContent(reInviteContent, contentTypeHeader);
						
						// The state moves from 1 to 2 or from 3 to 1. The response to this UPDATE
						// later moves 2 on to 3 in processResponse.
						if (transactionsMapping.getState() == 1) {
							System.out.println("\n----- STATE " + transactionsMapping.getState() + " -----\n");
							transactionsMapping.setState(2);
							System.out.println("\n----- STATE " + transactionsMapping.getState() + " -----\n");
						}
						else {
							System.out.println("\n----- STATE " + transactionsMapping.getState() + " -----\n");
							transactionsMapping.setState(1);
							System.out.println("\n----- STATE " + transactionsMapping.getState() + " -----\n");
						}
					}
				}
				else if(serverTransaction != null && serverTransaction.getDialog() != null && request.getMethod().equals("UPDATE") && (serverTransaction.getDialog().getState() != null) && (serverTransaction.getDialog().getState().equals(DialogState.CONFIRMED)) && !request.getHeader("From").toString().contains("gallery")){
					// In state 3 the body is rewritten by determineModifiedServiceProfile and the
					// state goes to 4.
					if(transactionsMapping.getState() == 3){
						String updateContent = contentOf(request);
						transactionsMapping = (TransactionsMapping)serverTransaction.getDialog().getApplicationData();
						SipAsQnc sipAsQnc = transactionsMapping.getSipAsQnc();		
						long t1 = System.currentTimeMillis();							
						updateContent = sipAsQnc.determineModifiedServiceProfile(updateContent);
						long t2 = System.currentTimeMillis();
						System.out.println("++++++++++++++++++++++++++++determine modified profile:" + (t2-t1));						
						ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");

						request.removeContent();
						request.setContent(updateContent, contentTypeHeader);
						System.out.println("\n----- STATE " + transactionsMapping.getState() + " -----\n");
						transactionsMapping.setState(4);
						System.out.println("\n----- STATE " + transactionsMapping.getState() + " -----\n");
					}
					else if(transactionsMapping.getState() == 4){
						System.out.println("\n----- STATE " + transactionsMapping.getState() + " -----\n");
						transactionsMapping.setState(3);
						System.out.println("\n----- STATE " + transactionsMapping.getState() + " -----\n");
					}
					else if(transactionsMapping.getState() == 7){
						System.out.println("Primio UPDATE poruku sa sequence brojem: " + serverTransaction.getDialog().getRemoteSequenceNumber());
						String updateContent = contentOf(request);
						transactionsMapping = (TransactionsMapping)serverTransaction.getDialog().getApplicationData();
						SipAsQnc sipAsQnc = transactionsMapping.getSipAsQnc();
						long t1 = System.currentTimeMillis();							
						updateContent = sipAsQnc.determineModifiedServiceProfile(updateContent);
						long t2 = System.currentTimeMillis();
						System.out.println("++++++++++++++++++++++++++++determine modified profile:" + (t2-t1));						
						ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
						
						request.setContent(updateContent, contentTypeHeader);
					}
				}

				// Every SIP-URI request, rewritten or not, ends here. The BYE block below is
				// therefore reached only for requests whose Request-URI is not a SIP URI.
				requestForwarding.forwardRequest(targetURIList, request, serverTransaction, true);
				return;
			}
			
			//Process the BYE request.
			if(request.getMethod().equals(Request.BYE)){
				// Without a server transaction the BYE cannot be tied to a dialog or its mapping,
				// so it is only reported.
				if(serverTransaction == null){
					if(output != null)
						output.showMessage("Proxy-processRequest: null server transaction" +
								" for BYE!");
					return;
				}

				Dialog d = serverTransaction.getDialog();
				TransactionsMapping transactionsMapping = (TransactionsMapping)d.getApplicationData();
				// The BYE is sent on the dialog that getPeerDialog returns for this server
				// transaction, not on the dialog it arrived on.
				Dialog peerDialog = transactionsMapping.getPeerDialog(serverTransaction);

				//Forward a copy of the BYE request with the From and To tags
				//cleared and the Via header of the stack added.
				Request clonedRequest = (Request) request.clone();
				// Both tags are cleared and the stack's Via is added on the cloned request before
				// the peer dialog sends it.
				FromHeader from = (FromHeader) clonedRequest.getHeader(FromHeader.NAME);
				from.removeParameter("tag");
				ToHeader to = (ToHeader) clonedRequest.getHeader(ToHeader.NAME);
				to.removeParameter("tag");
				ViaHeader via = getStackViaHeader();
				clonedRequest.addHeader(via);

				// If the peer dialog has no state yet, the BYE is reported and not forwarded, and
				// this method sends no reply to the client.
				if(peerDialog.getState() != null){
					ClientTransaction newClientTransaction = sipProvider.getNewClientTransaction(clonedRequest);
					// The pairing lets processTimeout find this BYE's server transaction if the
					// new client transaction times out.
					transactionsMapping.addMapping(serverTransaction, newClientTransaction);
					peerDialog.sendRequest(newClientTransaction);
				}else{
					if(output != null)
						output.showMessage("Proxy-processRequest: bad dialog state - client " +
								"sending BYE before dialog establishment!");
				}
			}
		}catch(Exception ex){
			// The 500 reply is built from the received request. If building or sending it also
			// fails, that second exception is only printed, so no Exception leaves this method.
			try{
				if(output != null)
					output.showError("Proxy-processRequest internal error: " + ex.getMessage());
				ex.printStackTrace();

				Response response = messageFactory.createResponse(Response.SERVER_INTERNAL_ERROR, request);
				if(serverTransaction != null){
					serverTransaction.sendResponse(response);
				}else{
					sipProvider.sendResponse(response);
				}

				if(output != null)
					output.showError("Proxy-processRequest: 500 SERVER_INTERNAL_ERROR replied!"
									 + response.toString());
			}catch(Exception iex){
				iex.printStackTrace();
			}
		}
	}

	/**
	 * Updates the dialog state for responses to UPDATEs whose To header contains gallery, then
	 * rewrites the SDP of 183 Session Progress responses according to the state, then forwards the
	 * response. On an exception, the error is printed and the response is not forwarded. The state
	 * block runs first, so a 183 answering such an UPDATE would see the state after its change.
	 */
	public void processResponse(ResponseEvent responseEvent){
		try{
			//Get the response from the ResponseEvent.
			Response response = responseEvent.getResponse();
			ClientTransaction clientTransaction = responseEvent.getClientTransaction();

			if(output != null)
				output.showMessage("Proxy-processResponse: processing response...\n" +
						response.toString());

			System.out.println("Received response:");
			System.out.println("-------------------------------------");
			System.out.println(response.toString());
			System.out.println("-------------------------------------");
			
			CSeqHeader cSeqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);

			
			// The state changes on any response to such an UPDATE, whether provisional or final,
			// error responses included, because no status code is checked. The transitions are: 0
			// to 1 only when the UPDATE's CSeq number is 4, 2 to 3, 5 to 3, 6 to 7, and 7 to 1.
			// States 1, 3 and 4 are left unchanged.
			if(clientTransaction != null && clientTransaction.getDialog() != null && cSeqHeader.getMethod().equals(Request.UPDATE) && response.getHeader("To").toString().contains("gallery")){
				TransactionsMapping transactionsMapping = (TransactionsMapping)clientTransaction.getDialog().getApplicationData();
				if(transactionsMapping.getState() == 0){
					if(cSeqHeader.getSequenceNumber() == 4){
						System.out.println("\n---------------------------------------");
						System.out.println("   STATE " + transactionsMapping.getState());
						System.out.println("---------------------------------------\n");
						transactionsMapping.setState(1);
						System.out.println("\n---------------------------------------");
						System.out.println("   STATE " + transactionsMapping.getState());
						System.out.println("---------------------------------------\n");
					}
				}
				else if(transactionsMapping.getState() == 2){
					System.out.println("\n---------------------------------------");
					System.out.println("   STATE " + transactionsMapping.getState());
					System.out.println("---------------------------------------\n");
					transactionsMapping.setState(3);
					System.out.println("\n---------------------------------------");
					System.out.println("   STATE " + transactionsMapping.getState());
					System.out.println("---------------------------------------\n");
				}
				else if(transactionsMapping.getState() == 5){
					System.out.println("\n---------------------------------------");
					System.out.println("   STATE " + transactionsMapping.getState());
					System.out.println("---------------------------------------\n");
					transactionsMapping.setState(3);
					System.out.println("\n---------------------------------------");
					System.out.println("   STATE " + transactionsMapping.getState());
					System.out.println("---------------------------------------\n");
				}
				else if(transactionsMapping.getState() == 6){
					System.out.println("\n---------------------------------------");
					System.out.println("   STATE " + transactionsMapping.getState());
					System.out.println("---------------------------------------\n");
					transactionsMapping.setState(7);
					System.out.println("\n---------------------------------------");
					System.out.println("   STATE " + transactionsMapping.getState());
					System.out.println("---------------------------------------\n");
				}
				else if(transactionsMapping.getState() == 7){
					System.out.println("\n---------------------------------------");
					System.out.println("   STATE " + transactionsMapping.getState());
					System.out.println("---------------------------------------\n");
					transactionsMapping.setState(1);
					System.out.println("\n---------------------------------------");
					System.out.println("   STATE " + transactionsMapping.getState());
					System.out.println("---------------------------------------\n");
				}
			}
			
			//Session Progress response: adapt its SDP content depending on the dialog state.
			if(clientTransaction != null && clientTransaction.getDialog() != null && (response.getStatusCode() == Response.SESSION_PROGRESS)){
				TransactionsMapping transactionsMapping = (TransactionsMapping)clientTransaction.getDialog().getApplicationData();
				// A 183 in state 0 starts the adaptation. It builds the SipAsQnc from the
				// forwarded INVITE's body, the 183's body, a service name and the client's
				// address, stores it on the mapping, and rewrites the 183 through
				// determineInitialSdp. This branch leaves the state unchanged.
				if(transactionsMapping.getState() == 0){
					String sessionProgressContent = contentOf(response);
					transactionsMapping = (TransactionsMapping)clientTransaction.getDialog().getApplicationData();
					// The mapping leads from the client transaction back to the server
					// transaction; that transaction's request is taken as the INVITE, and its
					// Request-URI is cast to a SIP URI.
					ServerTransaction serverTransaction = transactionsMapping.getServerTransaction(clientTransaction);
					Request inviteRequest = serverTransaction.getRequest();
					String inviteContent = contentOf(inviteRequest);
					SipURI inviteRequestURI = (SipURI) inviteRequest.getRequestURI();
					// The service name is the Request-URI user part up to its first dot. A user of
					// video.hd gives video, a user without a dot is used whole, and a URI with no
					// user part gives null.
					String serviceName = inviteRequestURI.getUser();
					if(serviceName != null && serviceName.indexOf(".") != -1){
						serviceName = serviceName.substring(0, serviceName.indexOf("."));
					}
					
					//Obtain the client IP address from the From header.
					String clientIPAddress = null;
					// The client address is the host of the From URI. A non-SIP From URI raises
					// ClassCastException, which leaves clientIPAddress null, so the response is
					// forwarded unchanged.
					try{
						FromHeader fromHeader = (FromHeader) inviteRequest.getHeader(FromHeader.NAME);
						Address fromHeaderAddress = fromHeader.getAddress();
						SipURI fromHeaderURI = (SipURI) fromHeaderAddress.getURI();
						clientIPAddress = fromHeaderURI.getHost();
					}catch(ClassCastException cce){
						cce.printStackTrace();
					}
					if(clientIPAddress == null){
						if(output != null)
							output.showError("Couldn't get client's IP address! Just forwarding response!");
						responseForwarding.forwardResponse(response, clientTransaction);
						return;
					}

					SipAsQnc sipAsQnc = new SipAsQnc(getOutput(), inviteContent,
													 sessionProgressContent, serviceName,
													 clientIPAddress);
					if(sipAsQnc == null){
						if(output != null)
							output.showError("Couldn't create SipAsQnc! Just forwarding response!");
						responseForwarding.forwardResponse(response, clientTransaction);
						return;
					}
					// The instance is stored before determineInitialSdp runs. Later PRACK, INVITE
					// and UPDATE handling in processRequest reads this same instance from the
					// mapping.
					transactionsMapping.setSipAsQnc(sipAsQnc);
					long t1 = System.currentTimeMillis();							
					sessionProgressContent = sipAsQnc.determineInitialSdp(sessionProgressContent);
					long t2 = System.currentTimeMillis();
					System.out.println("++++++++++++++++++++++++++++determineInitialSdp:" + (t2-t1));					
					// When determineInitialSdp returns null, the 183 keeps its own body.
					if(sessionProgressContent != null){
						ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
						response.setContent(sessionProgressContent, contentTypeHeader);									
					}

				}else if(transactionsMapping.getState() == 5){
					String sessionProgressContent = contentOf(response);
					SipAsQnc sipAsQnc = transactionsMapping.getSipAsQnc();
					long t1 = System.currentTimeMillis();							
					sessionProgressContent = sipAsQnc.adaptLOI(sessionProgressContent);
					long t2 = System.currentTimeMillis();
					System.out.println("++++++++++++++++++++++++++++Adapt LOI2:" + (t2-t1));
					ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
					response.removeContent();
					response.setContent(sessionProgressContent, contentTypeHeader);
				}
				else if(transactionsMapping.getState() == 6){
					String sessionProgressContent = contentOf(response);
					SipAsQnc sipAsQnc = transactionsMapping.getSipAsQnc();
					long t1 = System.currentTimeMillis();							
					sessionProgressContent = sipAsQnc.determineInitialSdp(sessionProgressContent);
					long t2 = System.currentTimeMillis();
					System.out.println("++++++++++++++++++++++++++++determineInitialSdp2:" + (t2-t1));
					// As in state 0, a 183 with no SDP part is forwarded as it came.
					if(sessionProgressContent != null){
						ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");
						response.removeContent();
						response.setContent(sessionProgressContent, contentTypeHeader);
					}
				}
			}

			// Each response that passes the blocks above without an exception is forwarded here,
			// rewritten or not.
			responseForwarding.forwardResponse(response, clientTransaction);
		}catch(Exception ex){
			if(output != null)
				output.showError("\nProxy-processResponse: internal error!");
			ex.printStackTrace();
		}
	}

	/**
	 * A server-transaction timeout only removes that transaction from its dialog's mapping; no
	 * response is sent. A client-transaction timeout removes the client side, and answers the
	 * server transaction with 408 Request Timeout once it has no client transactions left. For
	 * example, with two client transactions mapped to one server transaction, the first timeout
	 * sends nothing and the second sends the 408.
	 */
	public void processTimeout(TimeoutEvent timeoutEvent){
		if(output != null)
			output.showMessage("Timeout received...");

		TransactionsMapping transactionsMapping = null;
		if(timeoutEvent.isServerTransaction()){
			ServerTransaction serverTransaction = timeoutEvent.getServerTransaction();
			Dialog dialog = serverTransaction.getDialog();
			if(dialog != null){
				transactionsMapping = (TransactionsMapping)dialog.getApplicationData();
				transactionsMapping.removeMapping(serverTransaction);
			}
		}else{
			ClientTransaction clientTransaction = timeoutEvent.getClientTransaction();
			Dialog dialog = clientTransaction.getDialog();
			ServerTransaction st = null;

			// Without a dialog there is no TransactionsMapping to lead back to the server
			// transaction, so the timeout is only reported.
			if(dialog == null){
				if(output != null)
					output.showMessage("Unable to retrieve a matching server transaction" +
							" for a client transaction timeout! Cannot process timeout!");
				return;
			}else{
				transactionsMapping = (TransactionsMapping)dialog.getApplicationData();
				if(transactionsMapping != null)
					st = transactionsMapping.getServerTransaction(clientTransaction);
				if(st == null){
					if(output != null)
						output.showMessage("Unable to retrieve a matching server transaction" +
								" for a client transaction timeout! Cannot process timeout!");
					return;
				}else{
					Request request = st.getRequest();
					transactionsMapping.removeMapping(clientTransaction);
					if(!transactionsMapping.hasMapping(st)){
						try{
							Response response = messageFactory.createResponse(Response.REQUEST_TIMEOUT, request);
							st.sendResponse(response);
						}catch(ParseException ex){
							// A failure to build or send the 408 is printed and otherwise ignored.
							ex.printStackTrace();
						}catch(SipException ex){
							ex.printStackTrace();
						}catch(InvalidArgumentException ex){
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * @return the body of the message as a string, empty when it has none
	 */
	private static String contentOf(Message message){
		// getRawContent gives null for a message without a body, which becomes "". new String
		// decodes the bytes with the platform default charset.
		byte[] content = message.getRawContent();
		return content == null ? "" : new String(content);
	}

	/**
	 * IO errors, transaction termination and dialog termination all land in empty callbacks, so
	 * none of them changes any mapping or state.
	 */
	public void processIOException(IOExceptionEvent exceptionEvent){
	}

	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent){
	}

	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent){
	}

	/**
	 * Getters for the stuff required by the other classes.
	 * @return addressFactory
	 */
	protected AddressFactory getAddressFactory(){
		// These getters return the fields as set by start(), so they return null before start();
		// the stack getter also returns null after stop().
		return this.addressFactory;
	}
	protected HeaderFactory getHeaderFactory(){
		return this.headerFactory;
	}
	protected MessageFactory getMessageFactory(){
		return this.messageFactory;
	}
	protected SipProvider getSipProvider(){
		return this.sipProvider;
	}
	protected SipStack getSipStack(){
		return this.sipStack;
	}
	protected ProxyOutput getOutput(){
		return this.output;
	}
	/**
	 * Returns a Via header for the stack's first listening point.
	 * @return the via header, or null if it couldn't be created.
	 */
	public ViaHeader getStackViaHeader(){
		try{
			// Uses the first listening point the stack reports, which is the single one start()
			// creates, together with the stack's IP address, and passes a null branch. Any
			// exception, such as from a stack with no listening point or one already stopped, is
			// printed and null is returned.
			ListeningPoint lp = (ListeningPoint) sipStack.getListeningPoints().next();
			String host = sipStack.getIPAddress();
			int port = lp.getPort();
			String transport = lp.getTransport();

			return headerFactory.createViaHeader(host, port, transport, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
