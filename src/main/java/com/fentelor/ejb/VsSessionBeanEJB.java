/*
 * Session bean that routes each process call by reflection to a public method of its runtime class
 * named by the requested operation. The properties form passes the request and a fresh result map
 * to a method taking two VsProperties and returns that map. The string form passes one String and
 * returns the method's String result. A VsException thrown inside the target reaches the caller
 * unchanged, other target failures become a RemoteException with the cause's message, and a
 * missing or unreachable method becomes a RemoteException wrapping
 * VsOperationNotSupportedException.
 */
package com.fentelor.ejb;

import com.fentelor.log.VsLog;
import com.fentelor.util.VsException;
import com.fentelor.util.VsProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class VsSessionBeanEJB implements SessionBean {
    private SessionContext ctx;

    public void ejbActivate () { }
    public void ejbPassivate () { }
    public void ejbRemove () { }
    /**
     * The context is stored but not read by the dispatch methods.
     */
    public void setSessionContext(SessionContext context) {ctx=context; }
    public void ejbCreate () throws CreateException { }

    /**
     * Default process call; dispatches to the method named by the "operation" property.
     */
    public VsProperties process(VsProperties properties) throws RemoteException, VsException {
      // The target method fills this map; its own return value is ignored and this map is returned
      // instead.
      VsProperties newProps = new VsProperties ();
      Class cl = getClass();

      try {
        Class[] paramClasses_ = {
            VsProperties.class,
            VsProperties.class
        };

        Object[] params_={properties, newProps};

        VsLog.getInstance("COMMON").trace ("called "+cl.getName()+".Methpd:"+properties.getString("operation")+" params are 1:"+paramClasses_[0].getName()+" 2: " +paramClasses_[1].getName());
        // getMethod finds only public methods, inherited ones included, with exactly
        // (VsProperties, VsProperties) parameters, so a subclass adds an operation by declaring
        // such a method.
        Method m = cl.getMethod(properties.getString("operation"), paramClasses_);
        m.invoke (this, params_);
      } catch (InvocationTargetException ex) {
        Throwable tex = ex.getTargetException();
        if (tex instanceof VsException) {
          VsException vse = (VsException) tex;
          throw vse;
        }
        throw new RemoteException(tex.getMessage());
      } catch (Exception e) {
        // Any other failure, such as NoSuchMethodException or IllegalAccessException, is reported
        // as an unsupported operation.
        VsLog.getInstance("COMMON").trace(properties.getString("operation")+" operation is not supported yet. ");
        throw new RemoteException ("", new VsOperationNotSupportedException (cl.getName(), properties.getString("operation")));
      }
      return newProps;
    }

    /**
     * Default process call; dispatches to the method named by operation.
     */
    public String process(String operation, String param) throws RemoteException, VsException {
      String obj = null;
      Class cl = getClass();

      try {
        Class[] paramClasses_ = {
            String.class
        };

        Object[] params_ = {param};
        VsLog.getInstance("COMMON").trace ("called "+cl.getName()+".Method:"+operation+" params are 1:"+paramClasses_[0].getName());
        Method m = cl.getMethod(operation, paramClasses_);
        // A target whose result is not a String makes this cast throw, and the catch below then
        // reports the operation as unsupported.
        return (String) m.invoke (this, params_);
      } catch (InvocationTargetException ex) {
        Throwable tex = ex.getTargetException();
        if (tex instanceof VsException) {
          VsException vse = (VsException) tex;
          throw vse;
        }
        throw new RemoteException(tex.getMessage());
      } catch (Exception e) {
        VsLog.getInstance("COMMON").trace (operation+" operation is not supported yet.");
        throw new RemoteException ("", new VsOperationNotSupportedException (cl.getName(), operation));
      }
    }

}
