/*
 * Stand-in for the compiled stylesheet of the Xalan copy bundled with WebLogic (not available
 * here): transforms with the JDK's javax.xml.transform and hands the result on as SAX1
 * DocumentHandler events.
 */
package weblogic.apache.xalan.xslt;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.Attributes;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.DefaultHandler;

public class StylesheetRoot
{
    static final ErrorListener FAIL_ON_ERROR = new ErrorListener()
    {
        public void warning(TransformerException e) {}

        public void error(TransformerException e) throws TransformerException { throw e; }

        public void fatalError(TransformerException e) throws TransformerException { throw e; }
    };

    private final Templates templates;

    StylesheetRoot(Templates templates)
    {
        this.templates = templates;
    }

    public void process(XSLTInputSource xmlSource, XSLTResultTarget target) throws SAXException
    {
        // Output goes only to the target's DocumentHandler in this stub; a byte stream, writer or
        // node held by the target is never written to, unlike the Xalan bundled with WebLogic,
        // which sends the result to whichever of these the target holds.
        final DocumentHandler handler = target.getDocumentHandler();
        try
        {
            Transformer transformer = templates.newTransformer();
            transformer.setErrorListener(FAIL_ON_ERROR);
            transformer.transform(xmlSource.getSource(), new SAXResult(new DefaultHandler()
            {
                public void startDocument() throws SAXException { handler.startDocument(); }

                public void endDocument() throws SAXException { handler.endDocument(); }

                public void startElement(String uri, String localName, String qName, Attributes atts)
                    throws SAXException
                {
                    AttributeListImpl list = new AttributeListImpl();
                    for (int i = 0; i < atts.getLength(); i++)
                        list.addAttribute(atts.getQName(i), atts.getType(i), atts.getValue(i));
                    handler.startElement(qName, list);
                }

                public void endElement(String uri, String localName, String qName) throws SAXException
                {
                    handler.endElement(qName);
                }

                public void characters(char[] ch, int start, int length) throws SAXException
                {
                    handler.characters(ch, start, length);
                }

                public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
                {
                    handler.ignorableWhitespace(ch, start, length);
                }

                public void processingInstruction(String target, String data) throws SAXException
                {
                    handler.processingInstruction(target, data);
                }
            }));
        }
        catch (TransformerException e)
        {
            throw new SAXException(e.getMessageAndLocation(), e);
        }
    }
}
