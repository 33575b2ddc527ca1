/*
 * Stand-in for the XSLT processor of the Xalan copy bundled with WebLogic (not available here):
 * compiles a stylesheet with the JDK's javax.xml.transform.
 */
package weblogic.apache.xalan.xslt;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.SAXException;

public class XSLTProcessor
{
    XSLTProcessor()
    {
    }

    public StylesheetRoot processStylesheet(XSLTInputSource stylesheet) throws SAXException
    {
        try
        {
            TransformerFactory factory = TransformerFactory.newInstance();
            // A stylesheet that does not compile is an error, not a message on standard error.
            factory.setErrorListener(StylesheetRoot.FAIL_ON_ERROR);
            return new StylesheetRoot(factory.newTemplates(stylesheet.getSource()));
        }
        catch (TransformerException e)
        {
            throw new SAXException(e.getMessageAndLocation(), e);
        }
    }
}
