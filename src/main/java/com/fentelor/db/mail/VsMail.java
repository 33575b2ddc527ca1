/*
 * Builds and sends a templated email. send needs a QM_TEMPLATE value and gets an XSL stylesheet
 * for it, from "<template>.xsl" on disk when no QM connection was given, or otherwise from the
 * MESSAGE binary in the QM reply to the request. It sets header fields from the request or the
 * reply, then transforms the request's XML through the stylesheet into a VsMailMessage, which
 * fills in the MimeMessage before Transport.send. getMailStylesheet stores the QM reply in qProp,
 * so it must run before send picks where header fields come from.
 */
package com.fentelor.db.mail;

import com.fentelor.db.qm.VsQm;
import com.fentelor.util.VsBinary;
import com.fentelor.util.VsConstants;
import com.fentelor.util.VsProperties;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import weblogic.apache.xalan.xslt.StylesheetRoot;
import weblogic.apache.xalan.xslt.XSLTInputSource;
import weblogic.apache.xalan.xslt.XSLTProcessor;
import weblogic.apache.xalan.xslt.XSLTProcessorFactory;
import weblogic.apache.xalan.xslt.XSLTResultTarget;

public class VsMail
{
	/**
	 * Static, so every instance shares one set of mail properties and one Session.
	 */
	private static Properties mailProp    = null;
	private static Session   mailSession = null;

	private VsQm         qConn;
	private VsProperties qProp;

	public VsMail(VsQm qmConn)
	{
		qConn = qmConn;
		qProp = null;

		// Only a constructor call that finds no Session builds one; later instances reuse it
		// unchanged.
		if (mailSession == null) {
			// This is the live system property set, so the smtp defaults put below become JVM-wide
			// system properties.
			mailProp = System.getProperties();
			if (mailProp.get("mail.transport.protocol") == null)
				mailProp.put("mail.transport.protocol", "smtp");
			if (mailProp.get("mail.smtp.host") == null)
				mailProp.put("mail.smtp.host", "mail");
			mailSession = Session.getDefaultInstance(mailProp, null);
		}
	}

	public void send(VsProperties qRequest) throws VsMailException
	{
		// Cleared so a reply from an earlier send is never used for this message's headers.
		qProp = null;

		String         tempApp = qRequest.getString(VsConstants.QM_TEMPLATE);
		if (tempApp == null)
			throw new VsMailException(VsMailException.eMAIL_MISSING_PARAMETER,
				 "QM_TEMPLATE is missing");

		// Must come before msgProp is chosen, because with a QM connection this call fills qProp.
		StylesheetRoot stylesheet = getMailStylesheet(tempApp, qRequest);

		// header fields come from the QM response when there is one
		VsProperties  msgProp = (qProp != null) ? qProp : qRequest;

		MimeMessage   msg = new MimeMessage(mailSession);
		String        charSet = null;

		try {
			String str;

			// Absent or empty values leave that header unset rather than blank.
			if ( (str = msgProp.getString("CHARSET")) != null &&
				 str.length() > 0)
				charSet = str;

			if ( (str = msgProp.getString("SENDFROM")) != null &&
				 str.length() > 0)
				msg.setFrom(new InternetAddress(str));

			if ( (str = msgProp.getString("REPLYTO")) != null &&
				 str.length() > 0)
				msg.setReplyTo(InternetAddress.parse(str, false));

			if ( (str = msgProp.getString("SUBJECT")) != null &&
				 str.length() > 0)
				msg.setSubject(str);

			msg.setSentDate(new Date());
		}
		catch (Exception except) {
			// Any header failure, such as an address that won't parse, is reported as
			// eMAIL_SETUP_MESSAGE.
			throw new VsMailException(VsMailException.eMAIL_SETUP_MESSAGE,
				except.getMessage());
		}

		// The charset found here is only the default: a head element named charset in the
		// transform output replaces it, and head elements can also overwrite the headers set
		// above.
		VsMailMessage mailMsg = new VsMailMessage(msg, charSet);

		try {
			// The input is the request's XML, not the QM reply, and the output goes straight to
			// mailMsg as SAX events.
			stylesheet.process
				(new XSLTInputSource(new StringReader(qRequest.toXML())),
				new XSLTResultTarget(mailMsg));
		}
		catch (Exception except) {
			throw new VsMailException(VsMailException.eMAIL_PARSE_XSLT,
				except.getMessage());
		}

		try {
			Transport.send(mailMsg.getMessage());
		}
		catch (Exception except) {
			throw new VsMailException(VsMailException.eMAIL_SEND,
				except.getMessage());
		}
		finally {
			// Drops the reply once the send has been tried, whether or not it succeeded.
			if (qProp != null)
				qProp = null;
		}
	}

	private StylesheetRoot getMailStylesheet(String app, VsProperties qRequest)
		throws VsMailException
	{
        byte[]              bXSL = null;
        StylesheetRoot      stylesheet = null;

		// Without a QM connection the template value is used as a file name base.
		if (qConn == null) {
			try {
				bXSL = readTemplateFile(app);
			}
			catch (Exception except) {
				throw new VsMailException(VsMailException.eMAIL_READ_FILE,
					except.getMessage());
			}
		}
		else {
			try {
				VsBinary vsBin;

				// Any failure here, including a reply without MESSAGE, surfaces as
				// eMAIL_READ_FILE.
				qProp = qConn.execute(qRequest);

				if ( (vsBin = qProp.getBinary("MESSAGE")) == null)
					throw new VsMailException(VsMailException.eMAIL_MISSING_PARAMETER,
						"MESSAGE is missing in QM response");

				bXSL = vsBin.getBinary();
			}
			catch (Exception except) {
				throw new VsMailException(VsMailException.eMAIL_READ_FILE,
					except.getMessage());
			}
		}

		try {
			XSLTInputSource   inputXSL;
			XSLTProcessor     processor;

			// The stylesheet is compiled again from the bytes on every send; nothing is cached.
			inputXSL = new XSLTInputSource(new ByteArrayInputStream(bXSL));
			processor = XSLTProcessorFactory.getProcessor();
			stylesheet = processor.processStylesheet(inputXSL);
		}
		catch (Exception except) {
			throw new VsMailException(VsMailException.eMAIL_SETUP_XSLT,
				except.getMessage());
		}

		return stylesheet;
	}

	private byte[] readTemplateFile(String fName)
		throws IOException
	{
		FileInputStream stream = null;
		byte            buf[] = null;

		// For example, template "welcome" reads "welcome.xsl", relative to the working directory
		// unless the value holds a path.
		fName = fName + ".xsl";

		try {
			stream = new FileInputStream(fName);
			// The buffer size comes from available() on the just-opened file.
			buf = new byte[stream.available()];
			stream.read(buf);
		}
		finally {
			if (stream != null)
				stream.close();
		}

		return buf;
	}
}
