/*
 * Stand-in for the XSLT result target of the Xalan copy bundled with WebLogic (not available
 * here): the transform's output is delivered as SAX1 events to a DocumentHandler.
 */
package weblogic.apache.xalan.xslt;

import org.xml.sax.DocumentHandler;

public class XSLTResultTarget
{
    private final DocumentHandler handler;

    public XSLTResultTarget(DocumentHandler handler)
    {
        this.handler = handler;
    }

    DocumentHandler getDocumentHandler()
    {
        return handler;
    }
}
