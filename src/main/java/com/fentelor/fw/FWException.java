/*
 * Exception for the FW layer that carries one of the status codes below, each an offset from a
 * common base. The constructor prefixes the message with the code in hex, and getMessage falls
 * back to an "Undefined error" text with the same prefix when the stored message is null.
 */
package com.fentelor.fw;

import com.fentelor.util.VsException;

/////////////////////// Status & error code definition /////////////////////
public class FWException extends VsException {
  /**
   * Base of the FW code range; the codes below run from 0x1100 to 0x110E.
   */
  public static final int eFW_ERROR_OFS = 0x1100;

  public static final int eFW_OPEN_CONFIG = eFW_ERROR_OFS + 0x0000;
  public static final int eFW_READ_CONFIG = eFW_ERROR_OFS + 0x0001;
  public static final int eFW_READ_CONFIG_PORT = eFW_ERROR_OFS + 0x0002;
  public static final int eFW_READ_CONFIG_HOST = eFW_ERROR_OFS + 0x0003;
  public static final int eFW_CREATE_SERVICE_INFO = eFW_ERROR_OFS + 0x0004;
  public static final int eFW_CONNECT_SERVICE = eFW_ERROR_OFS + 0x0005;
  public static final int eFW_SEND_SERVICE = eFW_ERROR_OFS + 0x0006;
  public static final int eFW_NO_MEM = eFW_ERROR_OFS + 0x0007;
  public static final int eFW_STAT_CONFIG = eFW_ERROR_OFS + 0x0008;
  public static final int eFW_TDICT_BAD = eFW_ERROR_OFS + 0x0009;
  public static final int eFW_SETUP_SERVICE = eFW_ERROR_OFS + 0x000A;
  public static final int eFW_CLOSE_SERVICE = eFW_ERROR_OFS + 0x000B;
  public static final int eFW_READ_SERVICE = eFW_ERROR_OFS + 0x000C;
  public static final int eFW_TIMEOUT_SERVICE = eFW_ERROR_OFS + 0x000D;
  public static final int eFW_EMPTY_SERVICE = eFW_ERROR_OFS + 0x000E;

  public FWException(int ec, String errMsg)   {
    // For example, eFW_SEND_SERVICE (0x1106) with "No connection" gives "(FW-0x1106) No
    // connection".
    super(ec, "(FW-0x" + Integer.toHexString(ec) + ") " + errMsg);
  }

  public String getMessage() {
    String retValue;
    retValue = super.getMessage();
    if (retValue == null) {
      retValue = "(FW-0x" + Integer.toHexString(getStatus()) + ") Undefined error";
    }
    return retValue;
  }

}
