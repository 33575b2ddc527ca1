/*
 * Stand-in for WebLogic's NonCatalogLogger (the application server's log is not available here):
 * each message goes to standard out with its level and the logger's name, a throwable's trace
 * after it.
 */
package weblogic.logging;

public class NonCatalogLogger
{
    private final String name;

    public NonCatalogLogger(String name)
    {
        this.name = name;
    }

    public void debug(String msg) { log("Debug", msg, null); }

    public void info(String msg) { log("Info", msg, null); }

    public void warning(String msg) { log("Warning", msg, null); }

    public void error(String msg) { log("Error", msg, null); }

    public void error(String msg, Throwable t) { log("Error", msg, t); }

    private void log(String level, String msg, Throwable t)
    {
        synchronized (System.out)
        {
            System.out.println("<" + level + "> <" + name + "> <" + msg + ">");
            if (t != null)
                t.printStackTrace(System.out);
        }
    }
}
