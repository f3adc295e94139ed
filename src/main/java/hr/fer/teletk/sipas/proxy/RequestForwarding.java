package hr.fer.teletk.sipas.proxy;

import java.util.Iterator;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.ListeningPoint;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RAckHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.message.Request;

/**
 * Forwards a request to its targets (RFC 3261 16.6).
 */
public class RequestForwarding{

	private Proxy proxy;

	public RequestForwarding(Proxy proxy){
		this.proxy = proxy;
	}

	/**
	 * Sends a copy of the request to each target: the Request-URI set to the
	 * target, Max-Forwards decremented, the proxy's Via on top and, on a dialog
	 * creating request, a Record-Route of the proxy so that the rest of the
	 * dialog comes back through it. Statefully, each copy goes through a new
	 * client transaction mapped to the server transaction; an ACK, which has no
	 * transaction, is sent on the other leg's dialog or statelessly.
	 */
	public void forwardRequest(Vector targetURIList, Request request, ServerTransaction serverTransaction,
							   boolean statefully) throws Exception{
		TransactionsMapping transactionsMapping = null;
		Dialog peerDialog = null;
		if(serverTransaction != null && serverTransaction.getDialog() != null){
			transactionsMapping = (TransactionsMapping) serverTransaction.getDialog().getApplicationData();
		}
		if(transactionsMapping != null){
			peerDialog = transactionsMapping.getPeerDialog(serverTransaction);
		}
		String method = request.getMethod();

		Iterator targets = targetURIList.iterator();
		while(targets.hasNext()){
			Request clonedRequest = (Request) request.clone();
			clonedRequest.setRequestURI((URI) targets.next());

			MaxForwardsHeader maxForwards = (MaxForwardsHeader) clonedRequest.getHeader(MaxForwardsHeader.NAME);
			if(maxForwards == null){
				clonedRequest.addHeader(proxy.getHeaderFactory().createMaxForwardsHeader(70));
			}else{
				maxForwards.decrementMaxForwards();
			}

			if(method.equals(Request.INVITE) || method.equals(Request.SUBSCRIBE)){
				ListeningPoint listeningPoint = (ListeningPoint) proxy.getSipStack().getListeningPoints().next();
				SipURI proxyURI = proxy.getAddressFactory().createSipURI(null, proxy.getSipStack().getIPAddress());
				proxyURI.setPort(listeningPoint.getPort());
				proxyURI.setTransportParam(listeningPoint.getTransport());
				proxyURI.setLrParam();
				RecordRouteHeader recordRoute = proxy.getHeaderFactory().createRecordRouteHeader(
						proxy.getAddressFactory().createAddress(proxyURI));
				clonedRequest.addFirst(recordRoute);
			}
			clonedRequest.addFirst(proxy.getStackViaHeader());

			if(method.equals(Request.ACK) || !statefully){
				//An ACK sent on the other leg's dialog tells its stack that the 2xx is acknowledged.
				if(peerDialog != null && method.equals(Request.ACK)
						&& DialogState.CONFIRMED.equals(peerDialog.getState())){
					peerDialog.sendAck(clonedRequest);
				}else{
					proxy.getSipProvider().sendRequest(clonedRequest);
				}
				continue;
			}

			//The PRACK acknowledges the reliable response as the other leg sent it.
			RAckHeader rAck = (RAckHeader) clonedRequest.getHeader(RAckHeader.NAME);
			if(method.equals(Request.PRACK) && rAck != null && peerDialog != null){
				int rSeq = proxy.responseForwarding.getReliableSequenceNumber(peerDialog);
				if(rSeq != -1){
					rAck.setRSeqNumber(rSeq);
				}
			}

			ClientTransaction clientTransaction = proxy.getSipProvider().getNewClientTransaction(clonedRequest);
			Dialog dialog = clientTransaction.getDialog();
			if(transactionsMapping != null){
				transactionsMapping.addMapping(serverTransaction, clientTransaction);
				if(dialog != null){
					dialog.setApplicationData(transactionsMapping);
				}
			}else{
				//Outside a dialog the client transaction itself holds the server transaction.
				clientTransaction.setApplicationData(serverTransaction);
			}
			//Requests inside a dialog are sent through it, as the stack requires for BYE.
			if(dialog != null && dialog.getState() != null){
				dialog.sendRequest(clientTransaction);
			}else{
				clientTransaction.sendRequest();
			}
		}
	}
}
