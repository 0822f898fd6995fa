/*
 * Carries an integer code telling why registering or unregistering failed; the server picks one of
 * the constants below when it throws, and the client reads it back with getErrorType.
 */
package com.soltevo.kamino.register.client.model;

public class RegistrationException extends Exception {

	private static final long serialVersionUID = -4215002382234916285L;

	public static final int GENERAL_ERROR = 0;
	public static final int KEY_GENERATION_ERROR = 1;
	public static final int PLUGIN_FILE_ERROR = 2;
	public static final int ALREADY_UNREGISTERED_ERROR = 3;
	public static final int ALREADY_REGISTERED_ERROR = 4;
	public static final int UNKNOWN_VCSERVER = 5;
	public static final int INVALID_LOGIN = 6;
	public static final int PLUGIN_URL_ERROR = 7;

	private int errorType;
	
	/**
	 * Leaves errorType at 0, which is GENERAL_ERROR; GWT RPC also needs this constructor to
	 * deserialize the exception.
	 */
	public RegistrationException() {
		
	}
	
	public RegistrationException(int errorType){
		this.errorType = errorType;
	}
	
	public int getErrorType() {
		return errorType;
	}
}
