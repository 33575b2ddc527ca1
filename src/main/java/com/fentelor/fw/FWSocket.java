package com.fentelor.fw;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/** マルチファームウェア用ソケットクラス
 */
public abstract class FWSocket
{
	/** デフォルト接続タイムアウト値(秒) */
	public static final int		DEFAULT_CONNTIMEOUT		= 10;

	private Socket			fSock = null;		/**< ソケットクラス */
	private DataOutputStream	fOut = null;		/**< 出力ストリームクラス */
	private DataInputStream		fIn  = null;		/**< 入力ストリームクラス */

	/** コンストラクタ */
	public FWSocket() {}

	/** ソケット接続するコンストラクタ
	 *  @param host ホスト名
	 *  @param port ポート番号
	 *  @param timeout タイムアウト時間[秒](0以下の場合はタイムアウトなし)
	 *  @exception FWException マルチファームウェア例外
	 */
	public FWSocket(String host, int port, int timeout) throws FWException {
		this();
		connect(host, port, timeout);
	}

	/** ソケット接続する。<br>
	 *  すでに接続済みの場合は、元接続を解放して再接続する。
	 *  @param host ホスト名
	 *  @param port ポート番号
	 *  @param timeout タイムアウト時間[秒](0以下の場合はタイムアウトなし)
	 *  @return ソケットクラス
	 *  @exception FWException マルチファームウェア例外
	 */
	public Socket connect(String host, int port, int timeout) throws FWException {

		// ソケット接続済みの場合はクローズ
		close();

		// ソケットオブジェクト作成
		if (timeout > 0) {
			// A timed connect runs on its own thread because the Socket constructor takes no
			// timeout. join waits timeout*1000 ms, so timeout must stay below 2147484 to avoid int
			// overflow.
			FWSocketTimer timer = new FWSocketTimer(host, port);
			Thread thread       = new Thread(timer);
			thread.start();                      // スレッド起動
			try {
				thread.join(timeout*1000);   // タイムアウト付のスレッド終了待ち
			}
			catch (InterruptedException e) {
				throw new FWException(FWException.eFW_TIMEOUT_SERVICE, e.getMessage());
			}
			// interrupt does not abort a blocking java.net connect; it makes the connect thread close a
			// socket that connects after this wait.
			thread.interrupt();
			// The error is checked before the socket. A null socket with no error means join
			// returned before the connect finished.
			String eMsg = timer.getError();
			if (eMsg != null) {
				throw new FWException(FWException.eFW_CONNECT_SERVICE, eMsg);
			}
			fSock = timer.getSocket();
			if (fSock == null ) {
				throw new FWException(FWException.eFW_CONNECT_SERVICE, "Timeout");
			}
		} else {
			try {
				// A timeout of 0 or less blocks until the system connect gives up.
				fSock = new Socket(host, port);
				}
			catch (IOException e) {
				throw new FWException(FWException.eFW_CONNECT_SERVICE, e.getMessage());
			}
		}

		// ソケットオプションをセット
		try {
			// SO_LINGERを無効化
			fSock.setSoLinger(false, 0);
			// Nagleアルゴリズムを使用しない
			fSock.setTcpNoDelay(true);
			// ストリーム作成
			fOut = new DataOutputStream(fSock.getOutputStream());
			fIn  = new DataInputStream(fSock.getInputStream());
		} catch (IOException e) {
			// If options or streams fail, fSock stays set, so a later close() still releases it.
			throw new FWException(FWException.eFW_SETUP_SERVICE, e.getMessage());
		}

		return fSock;
	}

	/** getter ソケット */
	public Socket getSocket() { return fSock; }
	/** getter 入力用ストリーム */
	public DataInputStream getDataInputStream() { return fIn; }
	/** getter 出力用ストリーム */
	public DataOutputStream getDataOutputStream() { return fOut; }

	/** ソケットの入出力をシャットダウンする。<br>
	 *  ソケットはクローズされない
	 *  @exception FWException マルチファームウェア例外
	 */
	public void shutdown() throws FWException {
		try {
			// Needs a connected socket, since a null fSock gives NullPointerException. If input
			// shutdown fails, output is not shut down.
			fSock.shutdownInput();		// 入力ストリーム切断
			fSock.shutdownOutput();		// 出力ストリーム切断
		} catch (IOException e) {
			throw new FWException(FWException.eFW_CLOSE_SERVICE, e.getMessage());
		}
	}
	
	/** ソケット接続を解除する。<br>
	 */
	public void close() {
		if (fSock != null ) {
			try {
				fSock.close();
				// Fields are cleared only after a successful close; on IOException they keep the
				// old references.
				fOut  = null;
				fIn   = null;
				fSock = null;
			}
			catch (IOException e) {
				// 無視
			}
		}
	}

	/** データサイズ及びデータを送信する。
	 *  @param sData データ
	 *  @param sSize データサイズ
	 *  @exception FWException マルチファームウェア例外
	 */
	public abstract void sendData(byte[] sData, int sSize) throws FWException;

	/** データを受信する。
	 *  @param timeOut タイムアウト時間(秒)
	 *  @exception FWException マルチファームウェア例外
	 */
	public abstract byte[] readData(int timeOut) throws FWException;

	/** ガーベージコレクタにてクラスのインスタンスが破棄された場合に呼び出され、<br>
	 *  クラスに設定された使用済みリソースを解放する。
	 */
	protected void finalize() throws Throwable {
		// Releases the socket if the object is collected while still connected.
		close();
		super.finalize();
	}
}
