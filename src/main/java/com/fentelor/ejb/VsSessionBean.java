/*
 * Remote interface with two process entry points: one exchanges VsProperties maps, the other takes
 * an operation name and a string parameter.
 */
package com.fentelor.ejb;

import com.fentelor.util.VsException;
import com.fentelor.util.VsProperties;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface VsSessionBean extends EJBObject
{
  public VsProperties process(VsProperties props) throws RemoteException, VsException;
  public String process (String operation, String params) throws RemoteException, VsException;
}
