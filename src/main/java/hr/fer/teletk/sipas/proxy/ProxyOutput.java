/*
 * Declares an output sink with separate methods for ordinary messages and error messages.
 */
package hr.fer.teletk.sipas.proxy;

/**
 * Proxy Output Interface.
 * 
 */
public interface ProxyOutput {
	
	public void showMessage(String message);
	public void showError(String errorMsg);
	
}
