/*
 * Stand-in for the RSA SSL-J certificate chain verifier (the RSA libraries are not available
 * here), checking with java.security.cert.
 */
package com.rsa.ssl.external;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;

public class CertVerifier
{
    /**
     * @return 0 when every certificate of the chain is valid now, each is signed by the next, and
     *         the last is, or is signed by, a CA certificate held by the params; -1 otherwise
     */
    public int verifyCertificate(SSLParams params, X509Certificate[] certChain) throws AlertException, SSLException
    {
        if (certChain == null || certChain.length == 0)
            return -1;
        try
        {
            for (int i = 0; i < certChain.length; i++)
            {
                certChain[i].getCertificate().checkValidity();
                if (i + 1 < certChain.length)
                    certChain[i].getCertificate().verify(certChain[i + 1].getCertificate().getPublicKey());
            }
        }
        catch (Exception e)
        {
            return -1;
        }
        java.security.cert.X509Certificate last = certChain[certChain.length - 1].getCertificate();
        X509Certificate[] ca = params.getCACertificates();
        for (int i = 0; ca != null && i < ca.length; i++)
        {
            java.security.cert.X509Certificate caCert = ca[i].getCertificate();
            if (last.equals(caCert))
                return 0;
            try
            {
                if (!last.getIssuerX500Principal().equals(caCert.getSubjectX500Principal()))
                    continue;
                caCert.checkValidity();
                last.verify(caCert.getPublicKey());
                return 0;
            }
            catch (Exception e)
            {
                // not signed by this CA certificate; try the next one
            }
        }
        return -1;
    }
}
