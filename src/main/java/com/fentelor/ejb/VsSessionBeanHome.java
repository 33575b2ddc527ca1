/*
 * Home interface whose create method yields a VsSessionBean remote object with the two process
 * entry points.
 */
package com.fentelor.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * VsSessionBean Bean Home.
 */
public interface VsSessionBeanHome extends EJBHome
{
  VsSessionBean create() throws CreateException, RemoteException;
}
