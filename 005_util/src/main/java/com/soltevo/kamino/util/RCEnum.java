/*
 * Exit codes passed to System.exit by Main and VCRegistration, one per failure kind; success uses
 * 0, which is not listed here.
 */
package com.soltevo.kamino.util;

class RCEnum {

	static final int InvalidLogin = 1;
	static final int RemoteException = 2;
	static final int MalformedURLException = 3;
	static final int ServiceException = 4;
	static final int PingFailed = 5;
	static final int IOException = 6;
	static final int ArgsIssue = 8;
	static final int OtherException = 9;
	static final int UndeterminedVersion = 10;
	static final int OldVersion = 11;
	
}
