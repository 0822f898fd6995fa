/*
 * A checked exception carrying a message, a cause or both; only the message-only constructor is
 * public.
 */
package com.soltevo.kamino.server.jzapi;

public class JzApiException extends Exception {
	private static final long serialVersionUID = -4988142632522698398L;
	
	JzApiException(Throwable cause) {
		super(cause);
	}
	
	public JzApiException(String message) {
		super(message);
	}
	
	JzApiException(String message, Throwable cause) {
		super(message,  cause);
	}

}
