package com.fentelor.ejb;

import com.fentelor.log.VsLog;
import com.fentelor.util.VsException;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class VsEJBCaller
{
  /**
   * Executes EJB.process method.
   * @param jndiName EJB jndi name
   * @param arr parameters for process method
   * @return Object returned by the process method
   * @throws RemoteException
   * @throws VsException Thrown when error occurs during calling of EJB's method.
   *   in VsException you can find getStatus() and getMessage() information.
   */
  public static Object callEJB(String jndiName, Object[] arr) throws RemoteException, VsException{
    return callEJB(jndiName, null, arr);
  }

  /**
   * Executes EJB.process method.
   * @param jndiName EJB jndi name
   * @param providerUrl t3 address of application server
   * @param arr parameters for process method
   * @return Object returned by the process method
   * @throws RemoteException
   * @throws VsException Thrown when error occurs during calling of EJB's method.
   *   in VsException you can find getStatus() and getMessage() information.
   */

  public static Object callEJB(String jndiName, String providerUrl, Object[] arr) throws RemoteException, VsException{
    // Looks up the home by JNDI name, calls its no-argument create() by reflection, then calls
    // process on the bean it returns.
    Context ctx = null;
    try {
      ctx = getInitialContext(providerUrl);
      Object home = ctx.lookup(jndiName);
      // call create on Home
      Object obj = home.getClass ().getMethod ("create", null).invoke (home, null);

      //arrays to determine which class is passed
      Class[] p = null;
      // A null arr leaves p null, which getMethod and invoke treat as a no-argument process.
      if (arr != null) {
        // getMethod matches exact classes, so types come from each argument's runtime class: a
        // null element throws, and a subclass argument will not match a supertype parameter.
        p = new Class[arr.length];
        //determine classes from collected objects
        for (int i = 0; i < arr.length; i++) p[i] = arr[i].getClass();
      }
      //process, parameters
      return obj.getClass().getMethod ("process", p).invoke ( obj, arr);

    } catch (InvocationTargetException ex) {
      ex.printStackTrace();
      Throwable tex = ex.getTargetException();
      // VsException from the bean is rethrown as is, so callers keep its status; any other cause
      // is reduced to its message.
      if (tex instanceof VsException) {
        VsException vse = (VsException) tex;
        throw vse;
      }
      throw new RemoteException(tex.getMessage());
    } catch (Exception ex) {
      // Lookup, create and missing-method failures all become RemoteException carrying only the
      // message.
      VsLog.getInstance("COMMON").trace("Failed to call EJB "+jndiName);
      ex.printStackTrace();
      throw new RemoteException(ex.getMessage());
    } finally {
      // The naming context is released after every call.
      if (ctx != null) try { ctx.close(); } catch (Exception ex) {}
    }
  }

  private static Context getInitialContext() throws Exception {
    return getInitialContext(null);
  }

  private static Context getInitialContext(String providerUrl) throws Exception {
    Hashtable props = new Properties();

    props.put(Context.INITIAL_CONTEXT_FACTORY,
              "weblogic.jndi.WLInitialContextFactory");
    if (providerUrl != null) props.put(Context.PROVIDER_URL, providerUrl);
    else {
      props.put(Context.PROVIDER_URL, "t3://127.0.0.1");
    }

    return new InitialContext(props);
  }

}
