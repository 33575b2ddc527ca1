/*
 * Receives the SAX events of the XSLT output and turns them into MimeMessage fields. startElement
 * picks a target field, either from the name attribute of a head element or from a body element.
 * characters collects the element's text in buf, and endElement writes that text into the message
 * and then clears both. tag and buf always belong to the latest element, so each field must be the
 * plain text of its own element.
 */
package com.fentelor.db.mail;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class VsMailMessage
	implements DocumentHandler
{
	private Locator locator;

	private MimeMessage msg;
	/**
	 * Charset for the body; a head named charset changes it only if it ends before the body
	 * element does.
	 */
	private String charSet;

	/**
	 * Lower- or mixed-case field name chosen for the current element, or null when the element
	 * maps to nothing.
	 */
	private String tag;
	private StringBuffer buf;

	public VsMailMessage()
	{
		msg = null;
		charSet = null;
		tag = null;
	}

	public VsMailMessage(MimeMessage newMsg, String charset)
	{
		msg = newMsg;
		charSet = charset;
		tag = null;
	}

	public MimeMessage getMessage()
	{
		return msg;
	}

	public void setDocumentLocator(Locator aLocator)
	{
		locator = aLocator;
	}

	public void startDocument()
		throws SAXException
	{
	}

	public void endDocument()
		throws SAXException
	{
	}

	public void processingInstruction(String target, String data)
		throws SAXException
	{
	}

	public void startElement(String name, AttributeList atts)
		throws SAXException
	{
		// Every start tag resets the state, so nested markup loses the field: in <head
		// name="subject">Hi<b>x</b></head> the b start clears tag and nothing is set.
		tag = null;
		buf = null;

		if (name.equalsIgnoreCase("head")) {
			// for N name attributes only the first one is saved
			for (int i = 0; i < atts.getLength(); ++i) {
				// Attribute names are matched ignoring case, and the first name attribute wins.
				if (atts.getName(i).equalsIgnoreCase("name")) {
					tag = atts.getValue(i);
					break;
				}
			}
		}
		else if (name.equalsIgnoreCase("body"))
			tag = name;
	}

	public void endElement(String name)
		throws SAXException
	{
		// An element with no text never creates buf, so it leaves the message unchanged.
		if (tag == null || buf == null)
			return; // maybe this element is empty!

		try {
			String txt = buf.toString();

			// The no-argument constructor leaves msg null, so events are consumed without effect.
			if (msg != null) {
				// Field names are compared ignoring case; any other name is ignored.
				if (tag.equalsIgnoreCase("sendfrom"))
					msg.setFrom(new InternetAddress(txt));
				else if (tag.equalsIgnoreCase("recipient"))
					msg.setRecipients(Message.RecipientType.TO,
						InternetAddress.parse(txt, false));
				else if (tag.equalsIgnoreCase("replyto"))
					msg.setReplyTo(InternetAddress.parse(txt, false));
				else if (tag.equalsIgnoreCase("subject"))
					msg.setSubject(txt);
				else if (tag.equalsIgnoreCase("charset"))
					charSet = new String(txt);
				else if(tag.equalsIgnoreCase("body")) {
					if (charSet == null)
						msg.setText(txt);
					else
                        msg.setText(txt,charSet);
				}
			}
		}
		catch (Exception except) {
			// A bad address or charset here aborts the transform, which VsMail reports as
			// eMAIL_PARSE_XSLT.
			throw new SAXException(except.getMessage());
		}
		finally {
			// Cleared so closing an enclosing element cannot apply the same text twice.
			tag = null;
			buf = null;
		}
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		// The parser may deliver one text node in several chunks, so they are appended.
		if (buf == null)
			buf = new StringBuffer();

		buf.append(ch, start, length);
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException
	{
	}
}
