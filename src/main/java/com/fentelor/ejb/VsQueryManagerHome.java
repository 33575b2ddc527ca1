/*
 * Home interface whose create method yields a VsQueryManager remote object, which carries the
 * process calls of VsSessionBean.
 */
package com.fentelor.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * VsQueryManager Bean Home.
 */
public interface VsQueryManagerHome extends EJBHome
{
  VsQueryManager create() throws CreateException, RemoteException;
}
