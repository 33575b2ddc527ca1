/*
 * Client for the QM service. An instance is set up from a configuration (an FWClient), from a URI
 * giving host and port, or from a transaction id "host:port", and connect then opens either that
 * FWClient or a raw FWSocketCasper. execute, commit, rollback and getTransQmId all go through
 * sendReceive: buildRequest makes a name-value request, which is sent as UTF-8, and buildResponse
 * turns the reply into VsProperties or throws on a non-zero status. connect must come before any
 * request. An instance built from a transaction id sends that id with every request and cannot
 * commit or roll back.
 */
package com.fentelor.db.qm;

import com.fentelor.config.VsConfiguration;
import com.fentelor.fw.FWClient;
import com.fentelor.fw.FWException;
import com.fentelor.fw.FWSocket;
import com.fentelor.fw.FWSocketCasper;
import com.fentelor.fw.FWUri;
import com.fentelor.util.CUtil;
import com.fentelor.util.NVPString;
import com.fentelor.util.TDictionary;
import com.fentelor.util.VsConstants;
import com.fentelor.util.VsProperties;

import java.io.IOException;
import java.net.InetAddress;

public class VsQm
	implements VsConstants
{
	/**
	 * Local host name shared by all instances, looked up once by the first resetVars and set to
	 * "Unknown" when the lookup fails.
	 */
	private static String clientHost = null;

	/**
	 * When set, sent as QM_TXN_ID on every request and keeps auto-commit off.
	 */
	private String qTransId;
	private String qHost;
	private int qPort;
	private boolean  qAutoCommit;
	/**
	 * True when the id came from outside: commit then does nothing and rollback returns false.
	 */
	private boolean qInitbyTransId;
	private FWSocketCasper qSock;
	private FWClient qClient;
	/**
	 * Only the configuration path sets this, and connect prefers it over a socket.
	 */
	private FWClient initClient;
	/**
	 * Passed to FWClient.sendRead. It becomes true on connect and after a commit or rollback with
	 * no transaction id, and false after each successful reply.
	 */
	private boolean qFirstReq;

	/**
	 * Constructor.
	 * @param cfg Configuration
	 * @param dbName Database name
	 * @param clientId Client Id
	 * @exception VsQmException if the client cannot be created.
	 */
	public VsQm(VsConfiguration cfg, String dbName, String clientId)
		throws VsQmException
	{
		initWithCfg(cfg, dbName, clientId);
	}

	/**
	 * Constructor.
	 * @param cfg Configuration
	 * @param dbName Database name
	 * @param clientId Client Id
	 * @param TransId transaction id; if non-null it is used instead of cfg.
	 * @exception VsQmException if the client cannot be created or the transaction id is illegal.
	 */
	public VsQm(VsConfiguration cfg, String dbName, String clientId, String TransId)
		throws VsQmException
	{
		// A null id falls back to the configuration path.
		if (TransId == null)
			initWithCfg(cfg, dbName, clientId);
		else
			initWithTransId(TransId);
	}

	public VsQm(String uri, String TransId)
		throws VsQmException
	{
		if (TransId == null)
			initWithUri(uri);
		else
			initWithTransId(TransId);
	}

	public VsQm(String TransId)
		throws VsQmException
	{
		initWithTransId(TransId);
	}

	public void connect()
		throws VsQmException
	{
		// A second connect does nothing; close first to reconnect.
		if (qSock != null || qClient != null)
		 	return; // already connected

		try {
			if (initClient != null) {
				qClient = initClient;
				// initClient outlives close, so a later connect reuses the same FWClient.
				qClient.firstConnect();
			}
			else
				qSock = new FWSocketCasper(qHost, qPort, FWSocket.DEFAULT_CONNTIMEOUT);

			qFirstReq = true;
		}
		catch (FWException exc) {
			// Both are cleared so a later connect can try again.
			qClient = null;
			qSock = null;
			throw new VsQmException(VsQmException.eQM_CONNREFUSED, exc.getMessage());
		}
	}

	public void close() {
		if (qClient != null)
			qClient.closeConnect();
		else if (qSock != null)
			qSock.close();

		qClient = null;
		qSock   = null;
	}

	public VsProperties execute(VsProperties vsProp)
		throws VsQmException
	{
		return sendReceive(vsProp, null);
	}

	public void setAutoCommit(boolean AutoCommit)
	{
		// A transaction id pins auto-commit off, so after getTransQmId, setAutoCommit(true) has no
		// effect.
		qAutoCommit = (qTransId != null) ? false : AutoCommit;
	}

	public void commit()
		throws VsQmException
	{
		if (qInitbyTransId)
			return;

		// Control requests carry no payload; the word becomes QM_OPERATION.
		sendReceive(null, "commit");
		// Inside a transaction qFirstReq stays false so later requests continue that session.
		if (qTransId == null)
			qFirstReq = true;
	}

	public boolean rollback()
	{
		if (qInitbyTransId)
			return false; // can't rollback when connected by TransQmId

		try {
			sendReceive(null, "rollback");
		}
		catch (VsQmException except) {
			// Failure is reported only as false; the exception's message is dropped.
			return false;
		}

		if (qTransId == null)
			qFirstReq = true;

		return true;
	}

	public String getTransQmId()
		throws VsQmException
	{
		// The first call asks QM for an id, read from the reply's row offset entry, and later
		// calls return the cached id.
		if (qInitbyTransId == false && qTransId == null) {
			VsProperties vsProp = sendReceive(null, "transid");
			qTransId = new String((String)vsProp.get(TDICT_ROWOFFSET));
			setAutoCommit(false);
		}

		return qTransId;
	}

	public void setTransQmId(String TransQmId)
	{
		if (TransQmId != null) {
			// A null argument leaves the state unchanged.
			qTransId = new String(TransQmId);
			setAutoCommit(false);
			qInitbyTransId = true;
		}
	}

	protected void finalize()
		throws Throwable
	{
		close();
		super.finalize();
	}

	private void initWithCfg
		(VsConfiguration cfg, String dbName, String clientId)
		throws VsQmException
	{
		resetVars();
		qInitbyTransId = false;
		try {
			// Any failure to build the client is reported as eQM_INVALID_PARAMETER.
			initClient = new FWClient(cfg, dbName, "QM", clientId);
		}
		catch (Exception except) {
			throw new VsQmException(VsQmException.eQM_INVALID_PARAMETER,
				except.getMessage());
		}
	}

	private void initWithUri(String uri)
		throws VsQmException
	{
		resetVars();
		FWUri fUri = new FWUri(uri);
		// Protocol, host and a positive port are all required, though only host and port are kept.
		if (fUri.getProtocol() == null || fUri.getHost() == null || fUri.getPort() <= 0)
			throw new VsQmException(VsQmException.eQM_INVALID_PARAMETER, "Invalid Uri");

		qHost = new String(fUri.getHost());
		qPort = fUri.getPort();
	}

	private void initWithTransId(String TransId)
		throws VsQmException
	{
		int iPos;
		resetVars();
		// Called before parsing so qInitbyTransId is already set; for a null id it does nothing
		// and the check below throws.
		setTransQmId(TransId);

		// transaction id has the form host:port
		if (TransId == null || (iPos = TransId.indexOf(':', 0)) < 0)
			throw new VsQmException(VsQmException.eQM_INVALID_PARAMETER, "Invalid TransId");

		// Everything before the first colon is the host: "qmhost:7001" gives host "qmhost", and
		// the text "7001" is passed to CUtil.atoi.
		qHost = TransId.substring(0, iPos);
		qPort = CUtil.atoi(TransId.substring(iPos + 1));
	}

	private void resetVars() {
		if (clientHost == null) {
			try {
				clientHost = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception except) {
				clientHost = "Unknown"; // use as default
			}
		}

		// qPort and qInitbyTransId are not reset here; each init path sets what it needs.
		qHost  = null;
		qTransId = null;
		initClient = null;
		qClient = null;
		qSock = null;
		qFirstReq = true;
		qAutoCommit = false;
	}

	private VsProperties sendReceive(VsProperties vsProp, String str)
		throws VsQmException
	{
		// buildRequest throws before any I/O when nothing is connected.
		String r_str = buildRequest(vsProp, str);

		byte bRsp [];

		try {
			if (qClient != null) {
				bRsp = qClient.sendRead(r_str.getBytes("UTF8"), qFirstReq);
			}
			else {
				qSock.sendData(r_str.getBytes("UTF8"));
				bRsp = qSock.readData(0);
			}
		}
		catch (Exception except) {
			// Every send or read failure, encoding included, is reported as eQM_TIMEOUT.
			throw new VsQmException(VsQmException.eQM_TIMEOUT,
				except.getMessage());
		}

		return buildResponse(bRsp);
	}

	private String buildRequest(VsProperties vsProp, String str)
		throws VsQmException
	{
		if (qSock == null && qClient == null)
			throw new VsQmException(VsQmException.eQM_TIMEOUT, "Null Connection");

		NVPString nvp = new NVPString();

		// Identifies the caller as host and thread, for example "hostA(main)".
		nvp.append("QM_CLIENT", clientHost + "("
			+ Thread.currentThread().getName() + ")");

		if (vsProp != null) {
			nvp.append(vsProp);
			// Payload requests are "update_commit" under auto-commit and "update" otherwise;
			// control requests use str as the operation.
			nvp.append("QM_OPERATION", qAutoCommit ? "update_commit" : "update");
		}
		else
			nvp.append("QM_OPERATION", str);

		if (qTransId != null)
			nvp.append(QM_TXN_ID, qTransId);

		return nvp.toString();
	}

	private VsProperties buildResponse(byte bRsp[])
		throws VsQmException
	{
		VsProperties vsRsp;
		try {
			vsRsp = new TDictionary().toVsProp(bRsp);
		} catch (IOException e) {
			throw new VsQmException(VsQmException.eQM_INVALID_RESPONSE, e.getMessage());
		}

		// Status and message are removed so callers see only data. A non-zero QM status becomes
		// the exception status unchanged.
		int status         = (Integer)vsRsp.remove(TDICT_STATUS);
		String message     = (String)vsRsp.remove(TDICT_MESSAGE);
		if (status != 0) {
			vsRsp = null;
			throw new VsQmException(status, message);
		}

		String startOffset = (String)vsRsp.remove(TDICT_STARTROW);
		String rowOffset   = (String)vsRsp.remove(TDICT_NEXTROW);

		// A zero count stays 0; otherwise it is the next-row offset minus the start offset, or 1
		// when the next-row offset is empty.
		int entryCount     = (Integer)vsRsp.get(TDICT_ENTRYCOUNT);
	    if (entryCount > 0)
	    	entryCount = rowOffset.length() > 0 ? CUtil.atoi(rowOffset) - CUtil.atoi(startOffset) : 1;

		vsRsp.put(QM_ROWCOUNT, new Integer(entryCount));

		// Only a successful reply marks the first request as done.
		qFirstReq = false;
		return vsRsp;
	}
}
