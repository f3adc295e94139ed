package hr.fer.teletk.sipas.proxy;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.header.RSeqHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Response;

/**
 * Forwards a response back toward the client (RFC 3261 16.7).
 */
public class ResponseForwarding{

	private Proxy proxy;

	/** Dialog of the forwarded leg -> RSeq of the last reliable response received on it. */
	private Map reliableSequenceNumbers = Collections.synchronizedMap(new WeakHashMap());

	public ResponseForwarding(Proxy proxy){
		this.proxy = proxy;
	}

	/**
	 * The response, less the proxy's Via, is sent on the server transaction
	 * mapped to the client transaction, or held by it outside a dialog. A
	 * reliable provisional response is sent reliably on that transaction's
	 * dialog. A response with no client transaction (a retransmitted 200 OK)
	 * is sent statelessly by its next Via.
	 */
	public void forwardResponse(Response response, ClientTransaction clientTransaction) throws Exception{
		Response clonedResponse = (Response) response.clone();
		clonedResponse.removeFirst(ViaHeader.NAME);

		if(clientTransaction == null){
			proxy.getSipProvider().sendResponse(clonedResponse);
			return;
		}

		Dialog dialog = clientTransaction.getDialog();
		ServerTransaction serverTransaction;
		if(dialog == null){
			serverTransaction = (ServerTransaction) clientTransaction.getApplicationData();
		}else{
			TransactionsMapping transactionsMapping = (TransactionsMapping) dialog.getApplicationData();
			serverTransaction = transactionsMapping.getServerTransaction(clientTransaction);
		}
		if(serverTransaction == null){
			if(proxy.getOutput() != null)
				proxy.getOutput().showError("ResponseForwarding: no server transaction for the response!");
			return;
		}

		RSeqHeader rSeq = (RSeqHeader) response.getHeader(RSeqHeader.NAME);
		if(rSeq != null && response.getStatusCode() / 100 == 1){
			reliableSequenceNumbers.put(dialog, Integer.valueOf(rSeq.getSequenceNumber()));
			//The stack gives the reliable response its own RSeq on this leg.
			clonedResponse.removeHeader(RSeqHeader.NAME);
			serverTransaction.getDialog().sendReliableProvisionalResponse(clonedResponse);
		}else{
			serverTransaction.sendResponse(clonedResponse);
		}
	}

	/**
	 * @return the RSeq of the last reliable response received on the dialog, or -1
	 */
	protected int getReliableSequenceNumber(Dialog dialog){
		Integer rSeq = (Integer) reliableSequenceNumbers.get(dialog);
		if(rSeq == null){
			return -1;
		}
		return rSeq.intValue();
	}
}
