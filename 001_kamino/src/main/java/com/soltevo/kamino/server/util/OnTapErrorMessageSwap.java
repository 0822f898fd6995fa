package com.soltevo.kamino.server.util;

import java.util.ResourceBundle;

/**
 * The OnTapErrorMessageSwap class is utility functions
 * to swap English ONTAP messages
 * to localized messages for Kamino.
 */

public class OnTapErrorMessageSwap {
	
	
	//
	//	ONTAP Error Code
	// 
	enum Code {
		/**
		 * The enum constant name, not the errno text, serves as the resource bundle key.
		 */
		ERRNO9033("errno=9033");

		private String errno;

		Code(String errno) {
			this.errno = errno;
		}

		public String getErrorNumber() {
			return errno;
		}
	};
	
	
	//
	//	Reference to properties bundle
	//
	private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
	

	/**
	 * Return the localized string for nested ONTAP error code
	 * if we are able to swap out with a localized message.
	 * @param raw the nested message from ONTAP
	 * @return localized message or same message if no swap
	 */
	public static String getMessage(String raw) {
		if (raw == null) {
			return null;
		}
		
		String swapMessage = raw;
		
		// This is a substring match, so errno=90331 would also match.
		if (raw.contains(Code.ERRNO9033.getErrorNumber())) {
			// messages.getString throws MissingResourceException if the bundle has no ERRNO9033
			// key.
			swapMessage = messages.getString(Code.ERRNO9033.toString());
		}

		
		return swapMessage;
	}
	
}
