package hr.fer.teletk.sipas.proxy;

import hr.fer.teletk.sipas.matching.SipAsQnc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;

/**
 * Application data of one call. The same object is attached to the dialog of
 * the leg the call came on and to the dialog of the forwarded leg, so it can be
 * read from whichever dialog a message arrives on. It holds the dialog state
 * number, the call's SipAsQnc and the mapping of each server transaction to the
 * client transactions that forward it.
 */
public class TransactionsMapping{

	/** State of the service adaptation, 0 at first. */
	private int state = 0;
	private SipAsQnc sipAsQnc = null;

	/** Dialog of the leg the call came on, and of the forwarded leg. */
	private Dialog serverDialog;
	private Dialog clientDialog = null;

	/** Server transaction -> Vector of the client transactions forwarding it. */
	private Hashtable mappings = new Hashtable();

	/**
	 * Attaches itself to the dialog of the server transaction that
	 * started the call.
	 */
	public TransactionsMapping(ServerTransaction serverTransaction){
		serverDialog = serverTransaction.getDialog();
		serverDialog.setApplicationData(this);
	}

	public int getState(){
		return state;
	}
	public void setState(int state){
		this.state = state;
	}
	public SipAsQnc getSipAsQnc(){
		return sipAsQnc;
	}
	public void setSipAsQnc(SipAsQnc sipAsQnc){
		this.sipAsQnc = sipAsQnc;
	}

	/**
	 * Maps a client transaction to the server transaction it forwards. The
	 * first dialog other than the one the call came on is kept as the
	 * forwarded leg.
	 */
	public void addMapping(ServerTransaction serverTransaction, ClientTransaction clientTransaction){
		Vector clientTransactions = (Vector) mappings.get(serverTransaction);
		if(clientTransactions == null){
			clientTransactions = new Vector();
			mappings.put(serverTransaction, clientTransactions);
		}
		clientTransactions.add(clientTransaction);

		Dialog dialog = clientTransaction.getDialog();
		if(clientDialog == null && dialog != null && dialog != serverDialog){
			clientDialog = dialog;
		}
	}

	/**
	 * @return the server transaction forwarded by the client transaction, or null
	 */
	public ServerTransaction getServerTransaction(ClientTransaction clientTransaction){
		Enumeration serverTransactions = mappings.keys();
		while(serverTransactions.hasMoreElements()){
			ServerTransaction serverTransaction = (ServerTransaction) serverTransactions.nextElement();
			if(((Vector) mappings.get(serverTransaction)).contains(clientTransaction)){
				return serverTransaction;
			}
		}
		return null;
	}

	/**
	 * @return true if some client transaction still forwards the server transaction
	 */
	public boolean hasMapping(ServerTransaction serverTransaction){
		Vector clientTransactions = (Vector) mappings.get(serverTransaction);
		return clientTransactions != null && !clientTransactions.isEmpty();
	}

	public void removeMapping(ServerTransaction serverTransaction){
		mappings.remove(serverTransaction);
	}

	public void removeMapping(ClientTransaction clientTransaction){
		ServerTransaction serverTransaction = getServerTransaction(clientTransaction);
		if(serverTransaction != null){
			((Vector) mappings.get(serverTransaction)).remove(clientTransaction);
		}
	}

	/**
	 * @return the dialog of the other leg than the one the server transaction is on
	 */
	public Dialog getPeerDialog(ServerTransaction serverTransaction){
		if(serverTransaction.getDialog() == serverDialog){
			return clientDialog;
		}
		return serverDialog;
	}
}
