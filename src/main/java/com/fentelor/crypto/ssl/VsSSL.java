package com.fentelor.crypto.ssl;

import com.fentelor.util.CUtil;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * SSL client connection: trusts only the CA certificates given to it and checks that the
 * server certificate's common name is the host connected to.
 */
public class VsSSL {
	private int          sslMode;
	private Vector       caCerts = new Vector();
	private SSLSocket    socket;
	private InputStream  in;
	private OutputStream out;
//
// Constructor
//
	public VsSSL(int mode)
	throws VsSSLException {
		sslMode = mode;
	}
//
// Commands
//
	/**
	 * Add a trusted CA certificate
	 * @param cert DER or PEM encoding of the certificate
	 * @throws VsSSLException eSSL_INVALID_CACERT when the bytes are no certificate
	 */
	public void addCACertificate(byte[] cert)
	throws VsSSLException {
		try {
			caCerts.addElement(new X509Certificate(cert));
		} catch (Exception e) {
			throw new VsSSLException(VsSSLException.eSSL_INVALID_CACERT, "Invalid CA certificate: " + e.getMessage());
		}
	}

	/**
	 * Open the SSL connection and check the server certificate
	 * @param host server host name, which the certificate's common name must equal, ignoring case
	 * @param port server port
	 * @param timeout connect timeout in seconds (0 = none)
	 * @throws VsSSLException
	 */
	public void connect(String host, int port, int timeout)
	throws VsSSLException {
		close();
		if (caCerts.size() == 0)
			throw new VsSSLException(VsSSLException.eSSL_EMPTY_CACERT, "No CA certificate");
		X509Certificate[] ca = new X509Certificate[caCerts.size()];
		caCerts.copyInto(ca);
		VsVerifyCert verifier = new VsVerifyCert();
		SSLParams params = new SSLParams(ca, verifier, new SecureRandom(CUtil.getRandomSeed().getBytes()));
		SSLSocket sock;
		try {
			sock = new SSLSocket(host, port, timeout, params);
		} catch (SSLException e) {
			throw new VsSSLException(VsSSLException.eSSL_HANDSHAKE, e.getMessage());
		} catch (IOException e) {
			throw new VsSSLException(VsSSLException.eSSL_CONNREFUSED, host + ":" + port + " " + e.getMessage());
		}
		try {
			verifier.verifyCertificate(sock, params, sock.getPeerCertificateChain(), host);
			in = new BufferedInputStream(sock.getInputStream());
			out = new BufferedOutputStream(sock.getOutputStream());
		} catch (Exception e) {
			try { sock.close(); } catch (IOException ex) {}
			throw new VsSSLException(VsSSLException.eSSL_HANDSHAKE, e.getMessage());
		}
		socket = sock;
	}

	public void write(byte[] data)
	throws VsSSLException {
		try {
			checkOpen().write(data);
		} catch (IOException e) {
			throw new VsSSLException(VsSSLException.eSSL_WRITE, e.getMessage());
		}
	}

	public void flush()
	throws VsSSLException {
		try {
			checkOpen().flush();
		} catch (IOException e) {
			throw new VsSSLException(VsSSLException.eSSL_WRITE, e.getMessage());
		}
	}

	/**
	 * @param millis read timeout in milliseconds (0 = none)
	 */
	public void setTimeout(int millis)
	throws VsSSLException {
		checkOpen();
		try {
			socket.setSoTimeout(millis);
		} catch (IOException e) {
			throw new VsSSLException(VsSSLException.eSSL_SETUP_SSL, e.getMessage());
		}
	}

	/**
	 * Read one line
	 * @return the line without its CR LF
	 * @throws VsSSLException eSSL_READ when the stream ends before any byte of the line
	 */
	public String readLine()
	throws VsSSLException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		checkOpen();
		try {
			while ((c = in.read()) >= 0 && c != '\n')
				line.write(c);
		} catch (SocketTimeoutException e) {
			throw new VsSSLException(VsSSLException.eSSL_TIMEOUT, e.getMessage());
		} catch (IOException e) {
			throw new VsSSLException(VsSSLException.eSSL_READ, e.getMessage());
		}
		if (c < 0 && line.size() == 0)
			throw new VsSSLException(VsSSLException.eSSL_READ, "Connection closed");
		byte[] b = line.toByteArray();
		int len = (b.length > 0 && b[b.length - 1] == '\r') ? b.length - 1 : b.length;
		try {
			return new String(b, 0, len, "ISO-8859-1");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new VsSSLException(VsSSLException.eSSL_READ, e.getMessage());
		}
	}

	/**
	 * @return the number of bytes read, or -1 at the end of the stream
	 */
	public int read(byte[] buf, int off, int len)
	throws VsSSLException {
		checkOpen();
		try {
			return in.read(buf, off, len);
		} catch (SocketTimeoutException e) {
			throw new VsSSLException(VsSSLException.eSSL_TIMEOUT, e.getMessage());
		} catch (IOException e) {
			throw new VsSSLException(VsSSLException.eSSL_READ, e.getMessage());
		}
	}

	public void close()
	throws VsSSLException {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException e) {
			throw new VsSSLException(VsSSLException.eSSL_CLOSE, e.getMessage());
		} finally {
			socket = null; in = null; out = null;
		}
	}

	private OutputStream checkOpen()
	throws VsSSLException {
		if (socket == null)
			throw new VsSSLException(VsSSLException.eSSL_INVALID_PARAMETER, "Not connected");
		return out;
	}
}
