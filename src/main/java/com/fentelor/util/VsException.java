/*
 * Carries an integer status code alongside the usual exception message, so failures can be
 * reported by number. The constants give the start and end values of numbered code ranges, and
 * NOERROR is the status that any constructor without a status argument records. The status is
 * fixed at construction and read only through getStatus. Nothing here checks that a code falls
 * inside any of the ranges.
 */
package com.fentelor.util;

/**
 * A checked exception, so VsStep.process implementations and their callers must declare it or
 * catch it.
 */
public class VsException extends Exception {

    /**
     * <code>NOERROR</code> constant.
     */
    public final static int NOERROR = 0;

    /**
     * <code>ERROR_START</code> constant.
     */
    public final static int ERROR_START = 1 << 16;

    /**
     * <code>ERROR_END</code> constant.
     */
    public final static int ERROR_END = 0xFFFFFFFF;

    /**
     * <code>TPMS_ERROR_START</code> constant.
     */
    public final static int TPMS_ERROR_START = 0x20000;

    /**
     * <code>TPMS_ERROR_END</code> constant.
     */
    public final static int TPMS_ERROR_END = 0x20FFF;

    /**
     * <code>EMS_ERROR_START</code> constant.
     */
    public final static int EMS_ERROR_START = 0x21000;

    /**
     * <code>EMS_ERROR_END</code> constant.
     */
    public final static int EMS_ERROR_END = 0x21FFF;

    /**
     * <code>SOPHIA_ERROR_START</code> constant.
     */
    public final static int SOPHIA_ERROR_START = 0x11000000;

    /**
     * <code>SOPHIA_ERROR_END</code> constant.
     */
    public final static int SOPHIA_ERROR_END = 0x110000FF;

    /**
     * <code>VPS_REG_ERROR_START</code> constant.
     */
    public final static int VPS_REG_ERROR_START = 0x11000100;

    /**
     * <code>VPS_REG_ERROR_END</code> constant.
     */
    public final static int VPS_REG_ERROR_END = 0x110001FF;

    /**
     * <code>VPS_PFL_ERROR_START</code> constant.
     */
    public final static int VPS_PFL_ERROR_START = 0x11000200;

    /**
     * <code>VPS_PFL_ERROR_END</code> constant.
     */
    public final static int VPS_PFL_ERROR_END = 0x110002FF;

    /**
     * <code>VPS_PAM_ERROR_START</code> constant.
     */
    public final static int VPS_PAM_ERROR_START = 0x11000300;

    /**
     * <code>VPS_PAM_ERROR_END</code> constant.
     */
    public final static int VPS_PAM_ERROR_END = 0x110003FF;

    /**
     * <code>VPS_MGR_ERROR_START</code> constant.
     */
    public final static int VPS_MGR_ERROR_START = 0x11000400;

    /**
     * <code>VPS_MGR_ERROR_END</code> constant.
     */
    public final static int VPS_MGR_ERROR_END = 0x110004FF;

    /**
     * <code>VAS_ERROR_START</code> constant.
     */
    public final static int VAS_ERROR_START = 3 << 16;

    /**
     * <code>VAS_ERROR_END</code> constant.
     */
    public final static int VAS_ERROR_END = 0x30FFF;

    /**
     * <code>status</code> field.
     */
    private int status;

    /**
     * The status is stored as given, and any int is accepted, including NOERROR or values outside
     * every range.
     */
    public VsException(int status, String message) {

        super(message);
        this.status = status;

    }

    /**
     * No message is set, so getMessage returns null and getStatus returns NOERROR.
     */
    public VsException() {

        super();
        this.status = NOERROR;

    }

    /**
     * The message stays null, so the code alone describes the failure.
     */
    public VsException(int status) {

        super();

        this.status = status;

    }

    /**
     * The status defaults to NOERROR, so a status of zero cannot be told apart from a message-only
     * exception.
     */
    public VsException(String message) {

        super(message);
        this.status = NOERROR;

    }

    /**
     * The value set by the constructor, which no method here changes later.
     */
    public int getStatus() {

        return status;

    }

}
