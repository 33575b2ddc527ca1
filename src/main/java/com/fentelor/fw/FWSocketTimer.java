package com.fentelor.fw;

import java.net.Socket;

/** ソケット接続時のタイムアウトを設定可能にするクラス<br>
 *  適当なスレッドの下で使用し、終了待ちをタイムアウト付で行う。
 *  <pre>
 *  // 使用方法の例
 *	FWSocketTimer timer = new FWSocketTimer(host, port);
 *	Thread thread  = new Thread(timer);
 *	thread.start();		// 終了待ちまで実施
 *	try {
 *		// 終了待ち
 *		thread.join(timeout*1000);
 *	}
 *	catch (InterruptedException e) {
 *		throw new FWException(FWException.eFW_TIMEOUT_SERVICE, e.getMessage());
 *	}
 *	thread.interrupt();
 *	String eMsg = timer.getError();
 *	if (eMsg != null) {
 *		throw new FWException(FWException.eFW_CONNECT_SERVICE, eMsg);
 *	}
 *	fSock = timer.getSocket();
 *	if (fSock == null ) {
 *		throw new FWException(FWException.eFW_CONNECT_SERVICE, "Timeout");
 *	}
 *  <pre>
 */
public class FWSocketTimer implements Runnable
{
	/**
	 * These fields are written by the connect thread and read by the joining thread after join. If
	 * join timed out, they may still be null.
	 */
	private Socket	fSock = null;	/**< ソケットクラス */
	private String	fHost;			/**< 接続先ホスト名 */
	private int		fPort;			/**< 接続先ポート番号 */
	private String	eMsg;			/**< エラーメッセージ */

	/** コンストラクタ<br>
	 *  {@link FWSocketTimer}オブジェクトを作成後、run()を呼び出すと
	 *  サーバに接続して{@link Thread}は終了する。
	 *  <pre>
	 *  // 使用方法の例
	 *	FWSocketTimer timer = new FWSocketTimer(host, port);
	 *	Thread thread  = new Thread(timer);
	 *	thread.start();			// 終了待ちまで実施
	 *	thread.join();			// 終了待ち
	 *	thread.interrupt();
	 *	String eMsg = timer.getError();		// 戻り値はエラーメッセージ or NULL
	 *  <pre>
	 *
	 *  @param host ホスト名
	 *  @param port ポート番号
	 */
	public FWSocketTimer(String host, int port)
	{
		fHost  = host;
		fPort  = port;
		eMsg   = null;
	}

	/** サーバ接続するメソッド
	 */
	public void run()
	{
		try {
			Socket sock = new Socket(fHost, fPort);
			// A caller that stopped waiting has interrupted this thread: a late socket is closed here.
			synchronized (this) {
				if (Thread.currentThread().isInterrupted()) sock.close(); else fSock = sock;
			}
		}
		catch (Exception e) {
			// An exception with a null message leaves eMsg null, so the caller sees only a null
			// socket and reports "Timeout".
			eMsg = e.getMessage();
		}
	}

	/** getter ソケットクラス */
	public synchronized Socket getSocket() { return fSock; }

	/** getter エラーメッセージ */
	public String getError() { return eMsg; }

}
