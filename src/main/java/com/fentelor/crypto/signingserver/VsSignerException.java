/*
 * Exception for signing server failures, carrying a status code from the 0x30C0 block and a
 * message prefixed with that code in hex.
 */
package com.fentelor.crypto.signingserver;

import com.fentelor.util.VsException;

public class VsSignerException extends VsException
{
	public static final int eSS_ERROR_OFS      =0x30C0;
	public static final int eSS_ISSUER_NAME_NOT_FOUND 	  = VsSignerException.eSS_ERROR_OFS;
	public static final int eSS_SIGNING_SERVER_ERROR      = VsSignerException.eSS_ERROR_OFS+0x001;
	public static final int eSS_CONNREFUSED               = VsSignerException.eSS_ERROR_OFS+0x003;
	public static final int eSS_TIMEOUT                   = VsSignerException.eSS_ERROR_OFS+0x004;
	public static final int eSS_INVALID_PARAMETER         = VsSignerException.eSS_ERROR_OFS+0x008;
	public static final int eSS_INVALID_RESPONSE          = VsSignerException.eSS_ERROR_OFS+0x009;
	public static final int eSS_NO_SUPPORT                = VsSignerException.eSS_ERROR_OFS+0x0A;

	/**
	 * For eSS_TIMEOUT, 0x30C4, the text starts "(SS-0x30c4) ", since toHexString writes lowercase
	 * digits.
	 */
	public VsSignerException(int status,String msg)
	{ super(status,"(SS-0x"+Integer.toHexString(status)+") "+msg); 
	}
	/**
	 * Returns the detail message string of this <code>VsSignerException</code>.
	 * @return the detail message string of this <code>VsSignerException</code> instance 
	 * (a generic message if none was set).
	 */
	public String getMessage()
	{ String msg = super.getMessage();
		if (msg==null) msg = "(SS-0x"+Integer.toHexString(getStatus())+") Undefined error";
		return msg;
	}
}
