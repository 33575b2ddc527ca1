/*
 * Stand-in for the RSA SSL-J connection parameters (the RSA libraries are not available here):
 * the trusted CA certificates, the Truster that decides the handshake, and the random generator.
 */
package com.rsa.ssl;

import java.security.SecureRandom;

import javax.net.ssl.SSLSession;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.external.Truster;

public class SSLParams
{
    private final X509Certificate[] caCerts;
    private final Truster truster;
    private final SecureRandom random;

    public SSLParams(X509Certificate[] caCerts, Truster truster, SecureRandom random)
    {
        this.caCerts = caCerts;
        this.truster = truster;
        this.random = random;
    }

    public X509Certificate[] getCACertificates()
    {
        return caCerts;
    }

    Truster getTruster()
    {
        return truster;
    }

    SecureRandom getRandom()
    {
        return random;
    }

    /** Drops a session so that it is not resumed by a later connection. */
    public void removeSession(SSLSession session)
    {
        if (session != null)
            session.invalidate();
    }
}
