package com.fentelor.fw;

import com.fentelor.config.VsConfiguration;

import java.net.Socket;

/**
 * This is higher-level class for operation handling on connection
 * routes, handling connections with retries.
 *<br>Usage example:
 * <br> String url = "PRIMARY url";
 * <br> FWClient rwSock = new FWClient(configuration, url, null, "procedure");
 * <br> byte[] readBuf = rwSock.sendRead(buf, false); // retry would be performed if true
 * <br>
 */
public class FWClient {
  private String serverName;
  private int[] markSlot;
  private int connTimeout;
  private int readTimeout;
  private FWRouteSlot rSlot;
  private FWSocket rSock;
  private long startTime;

  public FWClient(VsConfiguration tdCfg, String primUrl, String secUrl, String pConfig,
                  FWSocket clsSock, int connTimeout, int readTimeout) throws FWException {
    // The FWRouteTable key is built from all three strings, e.g. "B (A-C)" for primUrl A, secUrl B
    // and pConfig C. A null secUrl appears as "null".
    serverName = secUrl + " (" + primUrl + "-" + pConfig + ")";
    FWRouteTable.updateRouteTable(serverName, tdCfg, primUrl, secUrl, pConfig);
    this.connTimeout = connTimeout;
    this.readTimeout = readTimeout;
    rSock = clsSock;
    // Scratch array passed to connectRoute on every attempt; initConnect zeroes it to start a
    // fresh round.
    markSlot = new int[FWRouteTable.MAXHOST_LIST];
    rSlot = null;
  }

  public FWClient(VsConfiguration tdCfg, String primUrl, String secUrl, String pConfig) throws FWException {
    this(tdCfg, primUrl, secUrl, pConfig, new FWSocketCasper(), FWSocket.DEFAULT_CONNTIMEOUT, 0);
  }

  public Socket getSocket() {
    return rSock.getSocket();
  }

  /**
   * Only firstConnect clears markSlot, so later nextConnect calls carry on from the state left by
   * earlier attempts.
   */
  public void firstConnect() throws FWException {
    initConnect();
    nextConnect();
  }

  public void nextConnect() throws FWException {
    try {
      // Releases the current slot and closes the socket before another route is chosen.
      closeConnect();
      rSlot = FWRouteTable.connectRoute(serverName, rSock, markSlot, connTimeout);
    } catch (FWException ex) {
      throw ex;
    }
  }

  public void initConnect()
  {
    int i, e = markSlot.length;
    for (i = 0; i < e; i++) markSlot[i] = 0;
  }

  /**
   * Send data and read result.
   * Connection should not be present.
   * @param sBuf Sending buffer
   * @param retry Try to reconnect
   * @return the read buffer
   * @throws com.fentelor.fw.FWException
   */
  public byte[] sendRead(byte[] sBuf, boolean retry) throws FWException {
    return sendRead(sBuf, sBuf.length, retry);
  }

  /**
   * Send data and read result.
   * Connection should not be present.
   * @param sBuf Sending buffer
   * @param len number of bytes to send
   * @param retry Try to reconnect
   * @return the read buffer
   * @throws com.fentelor.fw.FWException
   */
  public byte[] sendRead(byte[] sBuf, int len, boolean retry) throws FWException {
    byte[] byteArray = null;
    FWException firstEx = null;

    // Without retry, the first I/O error is thrown. With retry, each failure reconnects and tries
    // again until a response arrives or nextConnect fails. In that case the most recent I/O error
    // is thrown rather than the connect error. A null response reconnects even when retry is
    // false.
    for (;;) {
      try {
        byteArray = performIORW(sBuf, len);
      } catch (FWException e) {
        if (!retry) throw e;
        firstEx = e;
      }
      if (byteArray != null) return byteArray;

      try {
        nextConnect();
      } catch (FWException e) {
        throw ((firstEx != null) ? firstEx : e);
      }
    }

  }

  public void closeConnect() {
    if (rSlot != null) {
      rSlot.releaseSlot();
      rSlot = null;
      rSock.close();
    }
  }

  //////////////////////// private methods  /////////////////////

  private byte[] performIORW(byte[] sBuf, int bufLen) throws FWException {
    byte[] respBuf = null;

    // Fails before any slot counter changes when there is no connection.
    if (rSock == null || rSlot == null) throw new FWException(FWException.eFW_SEND_SERVICE, "No connection");

    //do send operation, then inc RouteSlot operation counter
    startTime = System.currentTimeMillis();
    // Each pendReqSlot is matched by exactly one doneReqSlot on every path below, so the pending
    // count stays balanced.
    rSlot.pendReqSlot();
    try {
      rSock.sendData(sBuf, bufLen);
    } catch (FWException ex) {
      rSlot.doneReqSlot(false, startTime); //failed to send
      throw ex;
    }
    // Counts only sends that completed.
    rSlot.updateSendCount();

    //do read operation
    try {
      respBuf = rSock.readData(readTimeout);
    } catch (FWException e) {
      rSlot.doneReqSlot(false, startTime);
      throw e;
    }
    rSlot.updateReadCount();
    rSlot.doneReqSlot(true, startTime); //operation is done
    return respBuf;
  }

  /**
   * Releases the slot and socket if the client is dropped without closeConnect.
   */
  protected void finalize() throws Throwable {
    closeConnect();
    super.finalize();
  }
}
