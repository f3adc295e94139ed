/*
 * Sends every outgoing request to one fixed hop, built at construction from the outbound proxy
 * string, whatever the request holds. Both getNextHops and getNextHop return that same hop.
 */
package hr.fer.teletk.sipas.proxy;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.sip.InvalidArgumentException;
import javax.sip.SipStack;
import javax.sip.address.Hop;
import javax.sip.address.Router;
import javax.sip.message.Request;

/**
 * Takes care of routing requests
 * toward the SIP/IMS Core through the outbound proxy
 *  
 */
public class ToCoreRouter implements Router {
    private Hop outboundProxy = null;

    private SipStack sipStack = null;

    public ToCoreRouter(SipStack sipStack, String outboundProxy) 
    throws InvalidArgumentException{
        this.sipStack = sipStack;  
        // Null and empty strings are both rejected with InvalidArgumentException, so a router that
        // constructs successfully always holds a hop.
        if (outboundProxy != null) {
        	if (outboundProxy.length() > 0) {
        		this.outboundProxy = new HopImpl(outboundProxy);
        	} else {
        		throw new InvalidArgumentException(
				"Outbound proxy String mustn't be empty");
        	}
        } else {
        	throw new InvalidArgumentException("Outbound Proxy String mustn't be null");
        }
    }

    /*
     * @see javax.sip.address.Router#getNextHops(javax.sip.message.Request)
     */
    public ListIterator getNextHops(Request request) {
        LinkedList hops = null;
        if (outboundProxy != null) {
            // A fresh one-element list is built on each call, so the iterator yields only the
            // outbound proxy.
            hops = new LinkedList();
            hops.add(outboundProxy);
        }
        return (hops == null) ? null : hops.listIterator();
    }

    /*
     * @see javax.sip.address.Router#getNextHop(javax.sip.message.Request)
     */
    public Hop getNextHop(Request request) {
        // The request is ignored, so each request gets the same hop.
        return outboundProxy;
    }

    public Hop getOutboundProxy() {
        return outboundProxy;
    }
}
