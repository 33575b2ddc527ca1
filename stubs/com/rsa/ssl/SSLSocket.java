/*
 * Stand-in for the RSA SSL-J client socket (the RSA libraries are not available here), handing
 * on to JSSE: the server's chain is accepted only when the Truster of the SSLParams trusts it.
 */
package com.rsa.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLSocket
{
    private final javax.net.ssl.SSLSocket socket;

    /**
     * Connects and completes the handshake.
     *
     * @param timeout connect timeout in seconds, 0 or less for none
     * @throws SSLException when the handshake fails
     * @throws IOException when the connection cannot be made
     */
    public SSLSocket(String host, int port, int timeout, final SSLParams params) throws IOException
    {
        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(host, port), (timeout > 0) ? timeout * 1000 : 0);
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new X509TrustManager()
            {
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException
                {
                    throw new CertificateException("Client certificates are not checked");
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException
                {
                    try
                    {
                        if (params.getTruster().verifyCertificate(params, convert(chain)) < 0)
                            throw new CertificateException("Server certificate is untrusted");
                    }
                    catch (SSLException e)
                    {
                        throw new CertificateException(e.getMessage());
                    }
                }

                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            } }, params.getRandom());
            socket = (javax.net.ssl.SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
            socket.startHandshake();
        }
        catch (IOException e)
        {
            plain.close();
            throw new SSLException(e.getMessage());
        }
        catch (java.security.GeneralSecurityException e)
        {
            plain.close();
            throw new SSLException(e.getMessage());
        }
    }

    public com.rsa.certj.cert.X509Certificate[] getPeerCertificateChain() throws SSLException
    {
        try
        {
            return convert(socket.getSession().getPeerCertificates());
        }
        catch (SSLPeerUnverifiedException e)
        {
            throw new SSLException(e.getMessage());
        }
    }

    public SSLSession getSession()
    {
        return socket.getSession();
    }

    public InputStream getInputStream() throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return socket.getOutputStream();
    }

    public void setSoTimeout(int millis) throws SocketException
    {
        socket.setSoTimeout(millis);
    }

    public void close() throws IOException
    {
        socket.close();
    }

    private static com.rsa.certj.cert.X509Certificate[] convert(java.security.cert.Certificate[] chain)
    {
        com.rsa.certj.cert.X509Certificate[] out = new com.rsa.certj.cert.X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++)
            out[i] = new com.rsa.certj.cert.X509Certificate((X509Certificate) chain[i]);
        return out;
    }
}
