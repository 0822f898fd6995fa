/*
 * Unchecked exception carrying only a message, raised when vSphere privilege checks fail.
 */
package com.soltevo.kamino.server;

public class VSphereAuthorizationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VSphereAuthorizationException(String msg) {
		super(msg);
	}
}
