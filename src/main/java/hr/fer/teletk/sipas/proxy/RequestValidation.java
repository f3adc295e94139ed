package hr.fer.teletk.sipas.proxy;

import java.util.ListIterator;

import javax.sip.ServerTransaction;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ProxyRequireHeader;
import javax.sip.header.UnsupportedHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Checks a received request before it is forwarded (RFC 3261 16.3).
 */
public class RequestValidation{

	private Proxy proxy;

	public RequestValidation(Proxy proxy){
		this.proxy = proxy;
	}

	/**
	 * A request that fails a check is answered with the error response, on the
	 * server transaction where there is one, else statelessly. An ACK is never
	 * answered.
	 * @return true if the request may be forwarded
	 */
	public boolean validateRequest(Request request, ServerTransaction serverTransaction) throws Exception{
		Response response = null;

		MaxForwardsHeader maxForwards = (MaxForwardsHeader) request.getHeader(MaxForwardsHeader.NAME);
		//Only SIP and SIPS Request-URIs are handled.
		if(!request.getRequestURI().isSipURI()){
			response = proxy.getMessageFactory().createResponse(Response.UNSUPPORTED_URI_SCHEME, request);
		}else if(maxForwards != null && maxForwards.getMaxForwards() == 0){
			response = proxy.getMessageFactory().createResponse(Response.TOO_MANY_HOPS, request);
		}else{
			//No extension is supported, so each Proxy-Require option is unsupported.
			ListIterator proxyRequires = request.getHeaders(ProxyRequireHeader.NAME);
			while(proxyRequires != null && proxyRequires.hasNext()){
				ProxyRequireHeader proxyRequire = (ProxyRequireHeader) proxyRequires.next();
				if(response == null){
					response = proxy.getMessageFactory().createResponse(Response.BAD_EXTENSION, request);
				}
				UnsupportedHeader unsupported = proxy.getHeaderFactory().createUnsupportedHeader(proxyRequire.getOptionTag());
				response.addHeader(unsupported);
			}
		}

		if(response == null){
			return true;
		}
		if(!request.getMethod().equals(Request.ACK)){
			if(serverTransaction != null){
				serverTransaction.sendResponse(response);
			}else{
				proxy.getSipProvider().sendResponse(response);
			}
		}
		return false;
	}
}
