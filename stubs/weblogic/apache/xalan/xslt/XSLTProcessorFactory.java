/*
 * Stand-in for the processor factory of the Xalan copy bundled with WebLogic (not available
 * here): hands out processors working on the JDK's javax.xml.transform.
 */
package weblogic.apache.xalan.xslt;

public class XSLTProcessorFactory
{
    public static XSLTProcessor getProcessor()
    {
        return new XSLTProcessor();
    }
}
