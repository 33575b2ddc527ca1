/*
 * Stand-in for the RSA Cert-J X.509 certificate (the RSA libraries are not available here),
 * handing on to java.security.cert.
 */
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class X509Certificate
{
    private final java.security.cert.X509Certificate cert;

    /**
     * @param encoded the DER or PEM encoding of the certificate
     * @throws CertificateException when the bytes hold no certificate
     */
    public X509Certificate(byte[] encoded) throws CertificateException
    {
        this((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded)));
    }

    public X509Certificate(java.security.cert.X509Certificate cert)
    {
        this.cert = cert;
    }

    public X500Name getSubjectName() throws NameException
    {
        return new X500Name(cert.getSubjectX500Principal());
    }

    /** The JDK certificate this one stands for. */
    public java.security.cert.X509Certificate getCertificate()
    {
        return cert;
    }
}
