/*
 * Certificate trust check for the RSA SSL library: the public method passes the chain straight to
 * a CertVerifier, while the protected one also requires the first certificate's common name to
 * match the host name, ignoring case.
 */
package com.fentelor.crypto.ssl;

import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLSocket;
import com.rsa.ssl.external.CertVerifier;
import com.rsa.ssl.external.Truster;

public class VsVerifyCert implements Truster {
	private CertVerifier verifier;

	protected VsVerifyCert() {
		verifier = new CertVerifier();
	}

	public int verifyCertificate(SSLParams params, X509Certificate[] certChain) throws AlertException, SSLException {
		return verifier.verifyCertificate(params, certChain);
	}

	protected int verifyCertificate(SSLSocket socket, SSLParams params, X509Certificate[] certChain, String hostname)
		throws AlertException, NameException, SSLException, Exception {
		String  alert = null;
		int code = 0;
//
		if (certChain.length == 0)
			alert = "Server certificate is empty";
// compare Hostname with cert's CN...
		else if ((code = verifier.verifyCertificate(params, certChain)) >= 0) {
			AttributeValueAssertion ava = certChain[0].getSubjectName().getAttribute(AttributeValueAssertion.COMMON_NAME);
			if (ava==null)
				alert = "Server certificate has no subject name";
			else {
				String cn = ava.getStringAttribute(); 
				if (cn==null || cn.equalsIgnoreCase(hostname)==false)
					alert = "Invalid CN ["+cn+"] in server certificate";
			}
		} else 
			alert = "Server certificate is untrusted";

		// Any failure drops the socket's session from params before throwing a plain Exception
		// with the reason.
		if (alert!=null)
		{ params.removeSession(socket.getSession()); throw new Exception(alert); }

		return code;
	}
}
