package com.fentelor.ejb;

import com.fentelor.config.VsConfiguration;
import com.fentelor.db.qm.VsQm;
import com.fentelor.util.VsConstants;
import com.fentelor.util.VsException;
import com.fentelor.util.VsProperties;

import java.rmi.RemoteException;

/**
 * The QueryManager session bean: runs a request through QM, on the application and server
 * instance that the request names (ServerGroup "QM").
 */
public class VsQueryManagerEJB extends VsSessionBeanEJB {

    public VsProperties process(VsProperties request) throws RemoteException, VsException {
      VsConfiguration cfg;
      try {
        cfg = VsConfiguration.getInstance();
      } catch (Exception e) {
        throw new RemoteException(e.getMessage());
      }
      VsQm qm = new VsQm(cfg, request.getString(VsConstants.QM_EJB_READ_ONLY_APPLICATION),
          request.getString(VsConstants.QM_EJB_READ_ONLY_SERVER_INSTANCE));
      try {
        qm.connect();
        return qm.execute(request);
      } finally {
        qm.close();
      }
    }
}
