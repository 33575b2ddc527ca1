/*
 * Exception for SSL and HTTP client failures, with status codes from the 0x1400 block and messages
 * prefixed by the code in hex, falling back to a generic text when no message is present.
 */
package com.fentelor.crypto.ssl;

import com.fentelor.util.VsException;

public class VsSSLException extends VsException
{
	public static final int eSSL_ERROR_OFS            =0x1400;
	public static final int eSSL_SETUP_SSL            = VsSSLException.eSSL_ERROR_OFS;
	public static final int eSSL_INVALID_PARAMETER    = VsSSLException.eSSL_ERROR_OFS+0x001;
	public static final int eSSL_CONNREFUSED          = VsSSLException.eSSL_ERROR_OFS+0x002;
	public static final int eSSL_HANDSHAKE            = VsSSLException.eSSL_ERROR_OFS+0x003;
	public static final int eSSL_EMPTY_CACERT         = VsSSLException.eSSL_ERROR_OFS+0x004;
	public static final int eSSL_INVALID_CACERT       = VsSSLException.eSSL_ERROR_OFS+0x005;
	public static final int eSSL_WRITE                = VsSSLException.eSSL_ERROR_OFS+0x006;
	public static final int eSSL_READ                 = VsSSLException.eSSL_ERROR_OFS+0x007;
	public static final int eSSL_SETUP_PROXY          = VsSSLException.eSSL_ERROR_OFS+0x008;
	public static final int eSSL_CLOSE                = VsSSLException.eSSL_ERROR_OFS+0x009;
	/**
	 * The added offsets are hexadecimal, so eSSL_TIMEOUT is 0x1410 and eSSL_NO_SUPPORT is 0x1411,
	 * not 0x140A and 0x140B.
	 */
	public static final int eSSL_TIMEOUT		      = VsSSLException.eSSL_ERROR_OFS+0x010;
	public static final int eSSL_NO_SUPPORT                = VsSSLException.eSSL_ERROR_OFS+0x011;

	/**
	 * A read error, 0x1407, gives a message starting "(SSL-0x1407) ".
	 */
	public VsSSLException(int status,String msg)
	{ super(status,"(SSL-0x"+Integer.toHexString(status)+") "+msg); 
	}
	/**
	 * Returns the detail message string of this <code>VsSSLException</code>.
	 * @return the detail message string of this <code>VsSSLException</code> instance 
	 * (a generic message if none was set).
	 */
	public String getMessage()
	{ String msg = super.getMessage();
		if (msg==null) msg = "(SSL-0x"+Integer.toHexString(getStatus())+") Undefined error";
		return msg;
	}
}
