/*
 * Stand-in for the RSA SSL-J alert exception (the RSA libraries are not available here): the
 * handshake was ended by an alert.
 */
package com.rsa.ssl;

public class AlertException extends SSLException
{
    public AlertException(String msg)
    {
        super(msg);
    }
}
