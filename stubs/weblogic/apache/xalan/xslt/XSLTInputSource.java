/*
 * Stand-in for the XSLT input source of the Xalan copy bundled with WebLogic (not available
 * here): a stylesheet or document read from a stream or a reader.
 */
package weblogic.apache.xalan.xslt;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.transform.stream.StreamSource;

public class XSLTInputSource
{
    private final StreamSource source;

    public XSLTInputSource(InputStream in)
    {
        source = new StreamSource(in);
    }

    public XSLTInputSource(Reader in)
    {
        source = new StreamSource(in);
    }

    StreamSource getSource()
    {
        return source;
    }
}
