/*
 * QM error type whose codes are offsets from eQM_ERROR_OFS and whose message always starts with
 * "(QM-0x<hex status>)".
 */
package com.fentelor.db.qm;

import com.fentelor.util.VsException;

public class VsQmException
	extends VsException
{
	/**
	 * 16384 is 0x4000, so eQM_TIMEOUT, at 16420, gives messages beginning "(QM-0x4024) ".
	 */
	public static final int eQM_ERROR_OFS                =  16384;
	/**
	 * VsQm also passes non-zero reply statuses straight in, so a status may be any value the QM
	 * service returns, not just one of these constants.
	 */
	public static final int eQM_NO_ERROR_PARTIAL_RESULTS = eQM_ERROR_OFS + 1;
	public static final int eQM_INTERNAL_ERROR           = eQM_ERROR_OFS + 2;
	public static final int eQM_QUERY_TEMPLATE_NOT_SUPPLIED      = eQM_ERROR_OFS + 32;
	public static final int eQM_QUERY_TEMPLATE_OPENING_ERROR     = eQM_ERROR_OFS + 33;
	public static final int eQM_OUT_OF_MEMORY            = eQM_ERROR_OFS + 34;
	public static final int eQM_CONNREFUSED				 = eQM_ERROR_OFS + 35;
	public static final int eQM_TIMEOUT                  = eQM_ERROR_OFS + 36;
	public static final int eQM_NO_DATA_FOUND            = eQM_ERROR_OFS + 37;
	public static final int eQM_UPDATE_NOT_ALLOW         = eQM_ERROR_OFS + 38;
	public static final int eQM_UPDATE_EXCEED_LIMIT      = eQM_ERROR_OFS + 39;
	public static final int eQM_INVALID_PARAMETER        = eQM_ERROR_OFS + 40;
	public static final int eQM_INVALID_RESPONSE         = eQM_ERROR_OFS + 41;
	public static final int eQM_NO_SUPPORT               = eQM_ERROR_OFS + 42;

	/**
	 * A null message is concatenated as the text "null" after the prefix.
	 */
	public VsQmException(int status, String message)
	{
		// prefix the message with the status code
		super(status, "(QM-0x" + Integer.toHexString(status) + ") " + message);
	}

	public String getMessage()
	{
		// rebuild a message with the status code when none is set
		String message = super.getMessage();
		if (message == null)
			message = "(QM-0x" + Integer.toHexString(getStatus()) + ") " + "Undefined error";
		return message;
	}

}
