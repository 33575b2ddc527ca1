/*
 * Stand-in for the RSA SSL-J exception (the RSA libraries are not available here): an SSL
 * connection or handshake that failed.
 */
package com.rsa.ssl;

import java.io.IOException;

public class SSLException extends IOException
{
    public SSLException(String msg)
    {
        super(msg);
    }
}
