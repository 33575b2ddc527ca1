/*
 * Stand-in for the RSA SSL-J trust decision interface (the RSA libraries are not available here):
 * the Truster set on SSLParams decides whether a server's certificate chain is accepted during
 * the handshake.
 */
package com.rsa.ssl.external;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;

public interface Truster
{
    /**
     * @return 0 or more when the chain is trusted, less than 0 otherwise
     */
    int verifyCertificate(SSLParams params, X509Certificate[] certChain) throws AlertException, SSLException;
}
