/*
 * Stand-in for WebLogic's server services handle (the application server is not available here).
 * The project only keeps the reference the server hands to a startup class.
 */
package weblogic.common;

public interface T3ServicesDef
{
}
