/*
 * Holds an RSA key pair returned by the signing server, read from the payload as two
 * length-prefixed blocks, public key first and private key second.
 */
package com.fentelor.crypto.signingserver;

import com.fentelor.util.VsBinary;

import java.io.IOException;

public class VsSignerKeyPair {
	private int    kpLen;
	private byte[] pubKey=null;
	private byte[] prvKey=null;
	protected VsSignerKeyPair(byte[] k,int kl) throws IOException 
	{ VsBinary vb = new VsBinary(k); kpLen=kl; pubKey=vb.getBytes(vb.getInt()); prvKey=vb.getBytes(vb.getInt()); vb=null;
	}
	protected void finalize() throws Throwable { prvKey=null; pubKey=null; super.finalize(); }
//
	public int    getKeyLength() { return kpLen; }
	public byte[] getPublicKey() { return pubKey;}
	public byte[] getPrivateKey(){ return prvKey;}
}
