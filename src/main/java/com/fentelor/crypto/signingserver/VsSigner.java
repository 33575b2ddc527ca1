/*
 * Client for a signing server that encrypts blocks, signs certificates and CRLs, and returns
 * random bytes, a hash list and RSA key pairs over a binary request/response protocol. A caller
 * builds the object from a URI or a configuration entry, calls connect, issues requests, then
 * calls close. Each public request first sets the card and key indexes in instance fields, either
 * by parsing a "card:key" string, by a name lookup round trip to the server, or by zeroing them.
 * buildRequestENCR then writes those indexes into the header, sends the request through
 * sendReceive and returns the response payload. reqBuf, rspBuf and the index fields are replaced
 * on every request, so calls on one instance must not overlap.
 */
package com.fentelor.crypto.signingserver;

import com.fentelor.config.VsConfiguration;
import com.fentelor.fw.FWClient;
import com.fentelor.fw.FWException;
import com.fentelor.fw.FWSocket;
import com.fentelor.fw.FWSocketCasper;
import com.fentelor.fw.FWUri;
import com.fentelor.util.CUtil;
import com.fentelor.util.VsBinary;

import java.io.IOException;

public class VsSigner {
// operation list
	private final static short ENCR_BLOCK_OPER         = 1;
	private final static short SIGN_CERT_OPER          = 2;
	private final static short SIGN_CRL_OPER           = 3;
	/**
	 * Codes 11 and 12 address keys themselves; 12 is the name-to-index lookup that getcaCardKeyIdx
	 * sends.
	 */
	private final static short GET_KEYNAME_OPER        = 11;
	private final static short GET_KEYINDEX_OPER       = 12;
	private final static short RANDOM_BYTES_OPER       = 21;
	private final static short HASH_LIST_OPER          = 22;
	private final static short RSA_KEYPAIR_OPER        = 23;
//
// Class variables
	private String   sHost;
	private int      sPort;
	/**
	 * While connected, only one of sSock and sClient is non-null; both null means not connected.
	 */
	private FWSocketCasper sSock;
	private FWClient sClient;
	/**
	 * Kept from the configuration constructor; connect copies it into sClient, and whether it is
	 * set decides which transport is used.
	 */
	private FWClient initClient;
//
// constants
//
// request header
	private final static int REQHDR_ReqType   =  0;// 2 bytes (Request code)
	private final static int REQHDR_CABoxIndex=  2;// 2 bytes (CA box index)
	private final static int REQHDR_CAKeyIndex=  4;// 2 bytes (CA key index)
	/**
	 * Bytes 6 and 7 of the 8-byte header are not written by any request built here.
	 */
	private final static int REQHDR_LENGTH    =  8;// Request info starts after this offset
//
// Request encrypt
	private final static int REQENCR_EncryptFlag = 8;// 4 bytes
	/**
	 * Encrypt request layout: flag at 8, payload length at 12, payload from 16, so the buffer size
	 * is 16 plus the message length.
	 */
	private final static int REQENCR_MsgLen      =12;// 4 bytes (Message length)                       
	private final static int REQENCR_MsgBuf      =16;// Message buffer starts after this offset        
	private final static int REQENCR_LENGTH      =20;// Request buffer length                          
//
// Request ca/cardkey index
	private final static int REQCAKEY_MsgLen      =  8;// 4 bytes (Message length)                       
	/**
	 * Name lookup request: name length at 8 and name bytes from 12, with no flag field.
	 */
	private final static int REQCAKEY_MsgBuf      = 12;// Message buffer starts after this offset        
	private final static int REQCAKEY_LENGTH      = 16;// Request buffer length                          
// members                                                                                             
	private VsBinary reqBuf;                                                                               
	/**
	 * Set by extractCardKeyIdx, by getcaCardKeyIdx or by zeroing, then read by buildRequestENCR
	 * for the next request.
	 */
	private short    cardIdx;                                                                           
	private short    keyIdx;                                                                            
	/**
	 * Filled only by the name lookup, and zero when the lookup response is shorter than 16 bytes.
	 */
	private short    keyLen;                                                                            
	private byte     cardTyp;                                                                           
	private byte     keyTyp;                                                                            
//
// response header
	private final static int RSPHDR_RspType   =  0;// 2 bytes (Response code)
	/**
	 * sendReceive treats any nonzero value at this offset as a server error.
	 */
	private final static int RSPHDR_RetCode   =  4;// 4 bytes (Return code)  
	private final static int RSPHDR_LENGTH    =  8;// Encrypted info starts after this offset
//
// Response encrypt
	private final static int RSPENCR_MsgLen      =  8;// 4 bytes (Message length)                         
	/**
	 * Encrypt response: payload length at 8 and payload from 12.
	 */
	private final static int RSPENCR_MsgBuf      = 12;// Encrypted info starts after this offset        
	private final static int RSPENCR_LENGTH      = 16;// Response buffer length                          
//
// Response ca/cardkey index
	private final static int RSPCAKEY_CABoxIndex =  8;// 2 bytes                                       
	private final static int RSPCAKEY_CAKeyIndex = 10;// 2 bytes                                       
	private final static int RSPCAKEY_CAKeyLen   = 12;// 2 bytes                                       
	private final static int RSPCAKEY_CABoxType  = 14;// 1 bytes                                       
	private final static int RSPCAKEY_CAKeyType  = 15;// 1 bytes                                       
	private final static int RSPCAKEY_LENGTH     = 16;//Encrypted info starts after this offset      
// members                                                                                             
	private VsBinary rspBuf;                                                                               
//
//
// Constructor with server URI

	public VsSigner(String ip)
	throws VsSignerException {
		resetVars();
		FWUri furi = new FWUri(ip);
		// Rejects a URI that lacks a protocol or host, or whose port is 0 or negative; nothing
		// connects here, because connect opens the socket later.
		if (furi.getProtocol()==null || furi.getHost()==null || furi.getPort() <= 0)
			throw new VsSignerException(VsSignerException.eSS_INVALID_PARAMETER,"Invalid Uri");
		this.sHost = furi.getHost();
		this.sPort = furi.getPort();
	}
//
// Constructor with VsConfiguration

	public VsSigner(VsConfiguration config, String objName, String objConn)
	throws VsSignerException {
		resetVars();
		// Any failure while building the client, not only FWException, becomes
		// eSS_INVALID_PARAMETER.
		try { initClient = new FWClient(config,objName,"SigningServer",objConn); }
		catch (Exception e)
				{ throw new VsSignerException(VsSignerException.eSS_INVALID_PARAMETER,e.getMessage());
		}
	}

	public void connect()
	throws VsSignerException {
		// Does nothing while a transport is already open, so repeated calls leave the connection
		// as it is.
		if (sSock==null && sClient==null) {
			try {
				// A configured client takes precedence; otherwise a direct socket is opened to the
				// host and port parsed from the URI.
				if (initClient != null) 
				{
					sClient = initClient; sClient.firstConnect(); 
				}
				else
					{ sSock = new FWSocketCasper(sHost,sPort,FWSocket.DEFAULT_CONNTIMEOUT); }
			} catch (FWException e) { sClient=null; sSock=null; throw new VsSignerException(VsSignerException.eSS_CONNREFUSED,e.getMessage());
			}
		}
 	}

	/**
	 * Clears both references so a later connect opens again; initClient is kept, so a configured
	 * instance reconnects through the same client object.
	 */
	public void close()
 	{ if (sClient!=null)		{ sClient.closeConnect(); } else if (sSock!=null) sSock.close();
 		sClient=null; sSock=null;
	}
//
// Encr API's
//
	public byte[] encryptMessageByIndex(String caKeyIdx,byte[] msg,int flag)
			throws VsSignerException { extractCardKeyIdx(caKeyIdx); return buildRequestENCR(ENCR_BLOCK_OPER,msg,flag); }
	/**
	 * By-index variants parse caKeyIdx locally, while by-name variants first do a lookup round
	 * trip to the server, so they make two exchanges.
	 */
	public byte[] signCertByIndex(String caKeyIdx,byte[] msg,int flag)
			throws VsSignerException { extractCardKeyIdx(caKeyIdx); return buildRequestENCR(SIGN_CERT_OPER,msg,flag); }
	public byte[] signCRLByIndex(String caKeyIdx,byte[] msg,int flag)
			throws VsSignerException { extractCardKeyIdx(caKeyIdx); return buildRequestENCR(SIGN_CRL_OPER,msg,flag); }
	public byte[] encryptMessageByName(byte[] caKeyName,byte[] msg,int flag)
			throws VsSignerException { getcaCardKeyIdx(caKeyName);  return buildRequestENCR(ENCR_BLOCK_OPER,msg,flag); }
	public byte[] signCertByName(byte[] caKeyName,byte[] msg,int flag)
			throws VsSignerException { getcaCardKeyIdx(caKeyName);     return buildRequestENCR(SIGN_CERT_OPER,msg,flag); }
	public byte[] signCRLByName(byte[] caKeyName,byte[] msg,int flag)
			throws VsSignerException { getcaCardKeyIdx(caKeyName);      return buildRequestENCR(SIGN_CRL_OPER,msg,flag); }
	/**
	 * Sends code 11 with no payload and flag 0 for the parsed index.
	 */
	public byte[] getKeyName(String caKeyIdx)
			throws VsSignerException
			{ extractCardKeyIdx(caKeyIdx); return buildRequestENCR(GET_KEYNAME_OPER,null,0); }
	public byte[] getKeyIndex(byte[] caKeyName)
			throws VsSignerException {
		try {
			getcaCardKeyIdx(caKeyName);
			// Reads from offset 8 with 8 as the count as well, which spans the box index, key
			// index, key length, box type and key type fields of the lookup response.
			return rspBuf.getBytes(RSPENCR_MsgLen, RSPENCR_MsgLen);
		} catch (IOException e) { throw errorIORequest(e); }
	}
	/**
	 * len is sent in the flag field with no payload; the indexes are zeroed so a previous key
	 * selection does not reach the header.
	 */
	public byte[] getRandomBytes(int len) throws VsSignerException
	{ keyIdx = 0; cardIdx = 0; return buildRequestENCR(RANDOM_BYTES_OPER,null,len); } 
	public byte[] getHashList() throws VsSignerException
	{ keyIdx = 0; cardIdx = 0;  return buildRequestENCR(HASH_LIST_OPER,null,0); } 
	/**
	 * rsaLen is sent in the flag field and kpBuf as the payload; VsSignerKeyPair splits the
	 * returned payload, and its IOException becomes eSS_SIGNING_SERVER_ERROR.
	 */
	public VsSignerKeyPair getRSAKeyPair(int rsaLen, byte[] kpBuf) throws VsSignerException {
		try {
			keyIdx = 0; cardIdx = 0; 
			byte[] k = buildRequestENCR(RSA_KEYPAIR_OPER,kpBuf,rsaLen); return new VsSignerKeyPair(k,rsaLen);
		} catch (IOException e) { throw errorIORequest(e); }
	} 
//
// Class finalize
//
	protected void finalize () throws Throwable { close(); super.finalize(); }
//
// Constructor/finalyzer methods
//
	private void resetVars() { sSock=null; initClient = null; sClient=null; sHost=null; rspBuf=null; reqBuf=null; }
//
// Send request/read response
//
	private void sendReceive() throws VsSignerException {
		int rc;
		// Any exception while sending, reading or fetching the return code is reported as
		// eSS_TIMEOUT, whatever its cause.
		try {
			byte[] buffer;
			if (sClient!=null) buffer = sClient.sendRead(reqBuf.getBinary(),true);
			else {
				sSock.sendData(reqBuf.getBinary());
				buffer = sSock.readData(0);
			}
			// rspBuf is replaced here, and the callers read their result from it right after this
			// call.
			rspBuf = new VsBinary(buffer);
			rc= rspBuf.getInt(RSPHDR_RetCode);
		}
		catch (Exception e)
			{ throw new VsSignerException(VsSignerException.eSS_TIMEOUT,e.getMessage()); }
		// The return-code check sits outside the try, so it keeps eSS_SIGNING_SERVER_ERROR instead
		// of being remapped; for rc 255 the message reads "Server retcode is 255 (0xff)".
		if (rc!=0)
		{ throw new VsSignerException(VsSignerException.eSS_SIGNING_SERVER_ERROR,"Server retcode is "+rc+" (0x"+Integer.toHexString(rc)+")"); }
	}
//
// Build request for Card/Key Index search
	private void getcaCardKeyIdx(byte[] keyName) throws VsSignerException {
		try {
			// For a 3-byte name the request is 12 + 3 = 15 bytes; a null or empty name sends the
			// 12-byte frame with no name written.
			int reqLen = REQCAKEY_MsgBuf + ((keyName==null) ? 0 : keyName.length);
			reqBuf = new VsBinary(reqLen);
			// Only the type goes into the header; the index fields are not written for a lookup.
			reqBuf.putShort(REQHDR_ReqType   ,GET_KEYINDEX_OPER);
			if (keyName != null && keyName.length>0) {
				reqBuf.putInt(REQCAKEY_MsgLen,keyName.length);
				reqBuf.putBytes(REQCAKEY_MsgBuf,keyName,keyName.length);
			}
			sendReceive();
			// The looked-up indexes overwrite cardIdx and keyIdx, which the following
			// buildRequestENCR sends.
			cardIdx = rspBuf.getShort(RSPCAKEY_CABoxIndex);
			keyIdx  = rspBuf.getShort(RSPCAKEY_CAKeyIndex);
			if (rspBuf.getLength() < RSPCAKEY_LENGTH)
			{ keyLen = 0; cardTyp=0; keyTyp=0; }
			else
			{ keyLen = rspBuf.getShort(RSPCAKEY_CAKeyLen); 
			  cardTyp= rspBuf.getByte( RSPCAKEY_CABoxType);
			  keyTyp = rspBuf.getByte( RSPCAKEY_CAKeyType);
			}
		} catch (IOException e) { throw errorIORequest(e); }
	}
//
// Build request for all encr operations
	private byte[] buildRequestENCR(short oper,byte[] msg,int flag) throws VsSignerException {
		try {
			// A null message counts as empty; for a 100-byte message the buffer is 16 + 100 = 116
			// bytes.
			int msgsize = (msg==null) ? 0 : msg.length;
			reqBuf = new VsBinary(REQENCR_MsgBuf+msgsize);
			reqBuf.putShort(REQHDR_ReqType,oper);
			reqBuf.putShort(REQHDR_CABoxIndex,cardIdx);
			reqBuf.putShort(REQHDR_CAKeyIndex,keyIdx);
			// flag carries the operation's extra number: a flag for encrypt and sign, the byte
			// count for random bytes, and the key size for RSA key pairs.
			reqBuf.putInt(REQENCR_EncryptFlag,flag);
			if (msgsize>0) {
				reqBuf.putInt(REQENCR_MsgLen,msgsize);
				reqBuf.putBytes(REQENCR_MsgBuf,msg,msgsize);
			}
			sendReceive();
			// The server's length at offset 8 decides how many bytes are copied from offset 12.
			int lgn = rspBuf.getInt(RSPENCR_MsgLen);
			return rspBuf.getBytes(RSPENCR_MsgBuf,lgn);
		} catch (IOException e) { throw errorIORequest(e); }
	}

//
// Internal functions
//
	private void extractCardKeyIdx(String keyidx) {
		if (keyidx == null)
			{ keyIdx=0; cardIdx=0; }
		else {
			int i;

			cardIdx = (short)(CUtil.atoi(keyidx)&0xFFFF);
			// Converts one-based input to zero-based; 0 stays 0, and a value whose low 16 bits are
			// 32768 or more is negative after the cast and is not decremented.
			if (cardIdx>0) cardIdx--;
			keyIdx = 0;
			// Without a colon keyIdx stays 0; for "3:7", with atoi reading 3 and 7, the result is
			// card 2 and key 6.
			if ((i=keyidx.indexOf(':')) >= 0) keyIdx = (short)(CUtil.atoi(keyidx.substring(i+1))&0xFFFF);
			if (keyIdx>0) keyIdx--;
		}
	}
	/**
	 * IO failures while filling or parsing buffers are reported as signing server errors, not as
	 * timeouts.
	 */
	private VsSignerException errorIORequest(IOException e) {
		return new VsSignerException(VsSignerException.eSS_SIGNING_SERVER_ERROR,e.getMessage());
	}
}
