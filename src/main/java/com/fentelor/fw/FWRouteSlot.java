/*
 * Tracks one route to a host and port, marked primary or secondary, with counters and timings used
 * to choose among routes. getAvailSlot checks host type and rest period, then ranks slots by
 * response time, connect time and queued requests. A request is bracketed by pendReqSlot and
 * doneReqSlot, and a connect attempt ends with updateConnSlot. Failures push nextAvailTime ahead
 * so the slot rests: 60 s after a send or read error, 5 min after a connect error. All mutators
 * are synchronized on the slot except updateConnSlot.
 */
package com.fentelor.fw;

import java.util.Date;

public class FWRouteSlot
{
  /**
   * Bits of sFlag; the constructor sets exactly one host-type bit, while ACTIVE_BIT follows
   * connect results and setActive.
   */
  public static final int EXIST_BIT=0x1;
  public static final int ACTIVE_BIT=0x2;
  public static final int PRIMARYHOST_BIT=0x4;
  public static final int SECONDARYHOST_BIT=0x8;
  /** conn err idle timer value (5min) */
  public static final int CONNERR_IDLE_TIME=300000;
  /** rdwr error idle timer value (1min)*/
  public static final int RDWRERR_IDLE_TIME=60000;
  /** average response time penalty = (1 sec) */
  public static final int RESPERR_AVG_MS_TIME=1000;
  /** queue penalty = (1 sec) */
  public static final int REQPEND_AVG_MS_TIME=1000;

  private int sFlag;
  private String sHost;
  private int sPort;
  /**
   * Times in ms since the epoch; 0 means not yet happened and prints as N/A.
   */
  private long lastCreateTime;
  private long lastExamTime;
  private long lastConnectTime;
  private long lastFailTime;
  /**
   * Earliest time the slot may be chosen; getAvailSlot skips the slot while the test time is
   * before it.
   */
  private long nextAvailTime;
  private String lastFailMsg;
  /**
   * Holders counted by lockSlot and releaseSlot; never goes below zero.
   */
  private int refCount;
  private int sendCount;
  private int readCount;
  private int connectCount;
  private int failConnCount;
  /**
   * Moving averages in ms: each new sample weighs 3/10 and the old average 7/10.
   */
  private int avgRespTime;
  private int avgConnTime;
  private int pendReqCount;
  private int succReqCount;
  private int errReqCount;

  public FWRouteSlot(String host, int port, char type) {
    // Any type other than 'P' makes a secondary slot; new slots start active.
    sFlag = (type == 'P') ? PRIMARYHOST_BIT : SECONDARYHOST_BIT;
    sFlag |= ACTIVE_BIT;
    sHost = host;
    sPort = port;
    lastCreateTime = sysDate();
    refCount = 0;
    // zeroCounts sets nextAvailTime to now, so a new slot is available at once.
    zeroCounts();
  }

  /**
   * Returns:
   *    0 if slot is available
   *   -1 if not
   *    1 if connection should be established
   */
  public int getAvailSlot(FWRouteSlot bestSlot, long testTime, int hostType) {
    // hostType is a bit mask, so PRIMARYHOST_BIT|SECONDARYHOST_BIT matches either type; a testTime
    // of 0 ignores the rest period.
    if ((sFlag & hostType) != 0 && (testTime == 0 || nextAvailTime <= testTime)) {
      // Only an inactive slot with nothing queued asks for a new connection; an inactive slot with
      // queued requests falls through to the ranking below.
      if ((sFlag & ACTIVE_BIT) == 0 && pendReqCount <= 0) {
        return 1;
      }
      // Returns 0 when there is no best slot yet or this slot ranks better than it.
      if (bestSlot == null || bestRoutebyResp(bestSlot)) return 0;
    }
    return -1;
  }

  public String getHost() {return sHost;}

  public int getPort() {return sPort;}

  public int getFlag() {return sFlag;}

  public long getCreateTime() {return lastCreateTime;}

  public int getRefCnt() {return refCount;}

  public boolean bestRoutebyResp(FWRouteSlot bestSlot) {
    int tmOfs1, tmOfs2;

    // Example: best has 200 ms response, 50 ms connect, 1 pending, scoring 1250; this slot has
    // 400, 100, 0 pending, scoring 500, so it wins. On equal scores the slot with the earlier
    // nextAvailTime wins.
    tmOfs1 = bestSlot.avgRespTime + bestSlot.avgConnTime + (bestSlot.pendReqCount * REQPEND_AVG_MS_TIME);
    tmOfs2 = avgRespTime + avgConnTime + (pendReqCount * REQPEND_AVG_MS_TIME);
    return ((tmOfs1 > tmOfs2) || ((tmOfs1 == tmOfs2) && bestSlot.nextAvailTime > nextAvailTime));
  }

  /////////////////// manage reference count/////////////////////////////
  public synchronized void lockSlot() {
    ++refCount;
    lastExamTime = sysDate();
  }

  public synchronized void releaseSlot() {
    if (refCount > 0) --refCount;
  }

  /////////////////// manage pending request queue /////////////////////////////
  public synchronized void pendReqSlot() {
    ++pendReqCount;
  }

  public synchronized void doneReqSlot(boolean IOsuccess, long startTime)
  {
    int avgTemp;

    if (pendReqCount > 0) --pendReqCount;
    avgTemp = (int) (System.currentTimeMillis() - startTime);
    // Example: an average of 100 and a sample of 200 give (700 + 600) / 10 = 130; integer division
    // truncates, and the first sample is taken as is.
    avgRespTime = (avgRespTime != 0) ? (((10 - 3) * avgRespTime) + (3 * avgTemp)) / 10 : avgTemp;

    if (IOsuccess) {
      ++succReqCount;
    } else { //penalty for error by read/write
      ++errReqCount;
      // Error penalty: +1000 ms on the average, and the slot rests 60000 ms from the time of the
      // error.
      avgRespTime += RESPERR_AVG_MS_TIME;
      nextAvailTime = System.currentTimeMillis() + RDWRERR_IDLE_TIME;
    }
  }

  /////////////////// manage connection counters /////////////////////////////
  public synchronized void updateSendCount() {
    ++sendCount;
  }

  public synchronized void updateReadCount() {
    ++readCount;
  }

  public void updateConnSlot(boolean connOk, long startTime, String errMsg)
  {
    int avgTemp;
    long tstime = System.currentTimeMillis();

    avgTemp = (int) (tstime - startTime);
    avgConnTime = (avgConnTime != 0) ? (((10 - 3) * avgConnTime) + (3 * avgTemp)) / 10 : avgTemp;

    lastConnectTime = tstime;
    // Drops one queued request, not below zero, as doneReqSlot does.
    if (pendReqCount > 0) --pendReqCount;

    if (connOk) {
      sFlag |= ACTIVE_BIT;
      // A successful connect makes the slot available immediately.
      nextAvailTime = tstime;
      ++connectCount;
    } else { //penalty for error by connect
      // After a failed connect the slot goes inactive, rests 5 min and drops its queue and
      // response average, so once the rest ends getAvailSlot returns 1 for it.
      sFlag &= ~ACTIVE_BIT;
      nextAvailTime = tstime + CONNERR_IDLE_TIME;
      pendReqCount = 0;
      avgRespTime = 0;
      lastFailTime = tstime;
      lastFailMsg = errMsg;
      ++failConnCount;
    }
  }

  /////////////////// zero counters /////////////////////////////
  public synchronized void zeroCounts() {
    // refCount, flags, host, port, create time, last connect time and last fail time are kept.
    lastExamTime = sysDate();
    nextAvailTime = lastExamTime;
    errReqCount = 0;
    succReqCount = 0;
    pendReqCount = 0;
    avgConnTime = 0;
    avgRespTime = 0;
    failConnCount = 0;
    connectCount = 0;
    readCount = 0;
    sendCount = 0;

    lastFailMsg = null;
  }

  public synchronized void setActive(boolean active) {
    if (active) sFlag |= ACTIVE_BIT;
    else sFlag &= ~ACTIVE_BIT;
  }

  /**
   * Synchronized so the counters are read consistently with the synchronized updates.
   */
  public synchronized String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("    Host            : ");
    sb.append(sHost);
    sb.append(":");
    sb.append(sPort);
    sb.append("\n");

    String hostType = (sFlag & PRIMARYHOST_BIT) != 0 ? "PRIMARY" : "SECONDARY";
    String routeType = (sFlag & ACTIVE_BIT) != 0 ? "ACTIVE" : "INACTIVE";
    sb.append("    Status          : ");
    sb.append(routeType);
    sb.append(" - ");
    sb.append(hostType);
    sb.append("\n");

    sb.append("    CurrentTime     : ");
    sb.append(dateStr(sysDate()));
    sb.append("\n");

    sb.append("    LastCreateTime  : ");
    sb.append(dateStr(lastCreateTime));
    sb.append("\n");

    sb.append("    LastExamTime    : ");
    sb.append(dateStr(lastExamTime));
    sb.append("\n");

    sb.append("    LastConnectTime : ");
    sb.append(dateStr(lastConnectTime));
    sb.append("\n");

    sb.append("    LastFailTime    : ");
    sb.append(dateStr(lastFailTime));
    sb.append("\n");

    sb.append("    NextAvailTime   : ");
    sb.append(dateStr(nextAvailTime));
    sb.append("\n");

    sb.append("\n");
    sb.append("    LastFailMsg     : ");
    sb.append(lastFailMsg);
    sb.append("\n");

    sb.append("    RefCount        : ");
    sb.append(refCount);
    sb.append("\n");

    sb.append("    Send/ReadCount  : ");
    sb.append(sendCount);
    sb.append(" - ");
    sb.append(readCount);
    sb.append("\n");

    sb.append("    Connect/Fail    : ");
    sb.append(connectCount);
    sb.append(" - ");
    sb.append(failConnCount);
    sb.append("\n");

    sb.append("    Avg. Response   : ");
    sb.append(avgRespTime);
    sb.append(" ms\n");

    sb.append("    Avg. ConnTime   : ");
    sb.append(avgConnTime);
    sb.append(" ms\n");

    sb.append("    PendReqCount    : ");
    sb.append(pendReqCount);
    sb.append("\n");

    sb.append("    Succ/ErrorCount : ");
    sb.append(succReqCount);
    sb.append(" - ");
    sb.append(errReqCount);
    sb.append("\n");

    return sb.toString();
  }

  //////////////////////////////// private methods //////////////////////
  private String dateStr(long tsTime)
  {
    return (tsTime != 0) ? (new Date(tsTime)).toString() : "N/A";
  }

  private long sysDate()
  {
    return System.currentTimeMillis();
  }
}
