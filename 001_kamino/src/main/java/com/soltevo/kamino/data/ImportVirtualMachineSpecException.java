package com.soltevo.kamino.data;

/**
 * This exception class is thrown when importing a virtual machine spec failed.
 *
 */
public class ImportVirtualMachineSpecException extends Exception {

	/**
	 * The error code enumeration
	 *
	 */
	public enum ErrorCode 
	{
		INVALID_FILE_FORMAT,
		GENERAL_UPLOAD_ERROR,
		ERROR_READING_FILE
	};
	
	/*
	 * The serial version UID
	 */
	private static final long serialVersionUID = 2515946283428055533L;
	
	private ErrorCode errorCode;
	
	/**
	 * The default constructor. It sets the error code to GENERAL_UPLOAD_ERROR
	 */
	public ImportVirtualMachineSpecException()
	{
		this.errorCode = ErrorCode.GENERAL_UPLOAD_ERROR;
	}

	/**
	 * The constructor with error code.
	 * @param errorCode the error code
	 */
	public ImportVirtualMachineSpecException(ErrorCode errorCode)
	{
		// A null code is stored as given, so getErrorCode may return null.
		this.errorCode = errorCode;
	}
	
	/**
	 * Return the error code.
	 * @return the error code
	 */
	public ErrorCode getErrorCode()
	{
		return this.errorCode;
	}

}
