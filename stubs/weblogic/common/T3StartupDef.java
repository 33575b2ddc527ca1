/*
 * Stand-in for WebLogic's startup-class interface (the application server is not available here).
 * The server calls startup once at boot with the class's name and its startup arguments.
 */
package weblogic.common;

import java.util.Hashtable;

public interface T3StartupDef
{
    void setServices(T3ServicesDef services);

    String startup(String name, Hashtable args) throws Exception;
}
