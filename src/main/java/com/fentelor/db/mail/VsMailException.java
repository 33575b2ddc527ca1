/*
 * Mail error type whose codes are offsets from eMAIL_ERROR_OFS and whose message always starts
 * with "(ML-0x<hex status>)".
 */
package com.fentelor.db.mail;

import com.fentelor.util.VsException;

public class VsMailException
	extends VsException
{
	/**
	 * 16464 is 0x4050, so for example eMAIL_SEND is 0x4057 and its message begins "(ML-0x4057) ".
	 */
	public static final int eMAIL_ERROR_OFS              = 16464;
	public static final int eMAIL_INVALID_PARAMETER      = eMAIL_ERROR_OFS + 1;
	public static final int eMAIL_MISSING_PARAMETER      = eMAIL_ERROR_OFS + 2;
	public static final int eMAIL_READ_FILE              = eMAIL_ERROR_OFS + 3;
	public static final int eMAIL_SETUP_XSLT             = eMAIL_ERROR_OFS + 4;
	public static final int eMAIL_PARSE_XSLT             = eMAIL_ERROR_OFS + 5;
	public static final int eMAIL_SETUP_MESSAGE          = eMAIL_ERROR_OFS + 6;
	public static final int eMAIL_SEND                   = eMAIL_ERROR_OFS + 7;
	public static final int eMAIL_NO_SUPPORT             = eMAIL_ERROR_OFS + 16;

	/**
	 * A null message is concatenated as the text "null" after the prefix.
	 */
	public VsMailException(int status, String message)
	{
		// prefix the message with the status code
		super(status, "(ML-0x" + Integer.toHexString(status) + ") " + message);
	}

	public String getMessage()
	{
		// rebuild a message with the status code when none is set
		String message = super.getMessage();
		if (message == null)
			message = "(ML-0x" + Integer.toHexString(getStatus()) + ") " + "Undefined error";
		return message;
	}

}
