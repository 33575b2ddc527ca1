/*
 * Frames each message with a length header: the size goes first as a four-byte int and then the
 * body bytes follow. connect must succeed before any send or read, because it copies the socket
 * and streams the base class opened into this class's own fields. sendData writes the header, then
 * the body, then flushes; readData reads the size and then collects exactly that many body bytes.
 */
package com.fentelor.fw;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/** データヘッダにデータサイズを含むソケットクラス<br>
 */
public class FWSocketCasper extends FWSocket {

	/** ソケットクラス */
	private Socket			fSock;

	/** 出力ストリームクラス */
	private DataOutputStream	fOut;

	/** 入力ストリームクラス */
	private DataInputStream		fIn;

	/** コンストラクタ */
	public FWSocketCasper() {}

	public FWSocketCasper(String host, int port, int timeout)
		throws FWException
	{
		this();
		connect(host, port, timeout);
	}

	public Socket connect(String host, int port, int timeout)
		throws FWException 
	{
		// The base-class fields are private, so the socket and streams are kept again here for the
		// send and read methods below.
		fSock = super.connect(host, port, timeout);
		fOut = getDataOutputStream();
		fIn = getDataInputStream();
		return fSock;
	}

	/** データヘッダのみを送信する。
	 *  @param dSize ヘッダ部のデータサイズ<br>
	 */
	public void sendHeader(int dSize) throws FWException {
		try {
			// writeInt sends four bytes, high byte first, which is the form readInt on the other
			// side decodes.
			fOut.writeInt(dSize);
		} catch (IOException e) {
			throw new FWException(FWException.eFW_SEND_SERVICE, e.getMessage());
		}
	}

	/** データボディを送信する。
	 *  @param dData 送信データ
	 *  @param dSize ボディ部のデータサイズ<br>
	 *               送信データサイズが要求データサイズより大きい場合は要求サイズに合わせられる
	 */
	public void sendBody(byte[] dData, int dSize) throws FWException {
		try {
			fOut.write(dData, 0, dSize);
			// The header is not flushed by itself, so this flush sends header and body together.
			fOut.flush();
		}
		catch (IOException e) {
			throw new FWException(FWException.eFW_SEND_SERVICE, e.getMessage());
		}
	}

	/** データサイズ及びデータを送信する。
	 *  @param dData 送信データ
	 *  @param dSize 要求データサイズ
	 */
	public void sendData(byte[] dData, int dSize) throws FWException {
		sendHeader(dSize);
		sendBody(dData, dSize);
	}

	/** 送信データのみを送信する。
	 *  @param dData 送信データ
	 */
	public void sendData(byte[] dData) throws FWException {
		sendData(dData, dData.length);
	}

	/** データを受信する。<br>
	 *  ヘッダのデータサイズ分のバッファを確保して受信する。
	 *  @param timeOut タイムアウト時間(秒)
	 *  @return 受信データ
	 */
	public byte[] readData(int timeOut) throws FWException {
		int n = 0;
		byte[] rData = null;
		try {
			// The limit applies to each blocking read, not to the whole message; a value of 0
			// waits without limit.
			fSock.setSoTimeout(timeOut * 1000);
			n     = fIn.readInt();
			if (n < 0) {
				throw new FWException(FWException.eFW_READ_SERVICE, "Invalid data size: "+n);
			}
			rData = readBody(n);
		} catch (IOException e) {
			throw new FWException(FWException.eFW_READ_SERVICE, e.getMessage());
		}
		return rData;
	}

	/** ヘッダのデータサイズ分のボディを受信した分だけバッファを伸ばしながら読み込む。 */
	private byte[] readBody(int size) throws IOException {
		byte[] chunk = new byte[8192];
		// The buffer grows only as data arrives, so a header claiming 1,000,000 bytes starts with
		// a capacity of 8192 instead of allocating the full size at once.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(size, chunk.length));
		int remain = size;
		while (remain > 0) {
			// A read can return fewer bytes than asked; for a size of 10000 this reads at most
			// 8192 and then the remaining 1808.
			int r = fIn.read(chunk, 0, Math.min(remain, chunk.length));
			if (r < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, r);
			remain -= r;
		}
		return buf.toByteArray();
	}

}
