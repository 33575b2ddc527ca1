package com.fentelor.fw;

/** URI解析クラス */
public class FWUri {

	String	fHost;		/**< ホスト名 */
	String	fProtocol	= null;	/**< アプリケーションプロトコル */
	int	fPort;		/**< ポート番号 */

	/** URI解析クラス
	 *  @param  uri  解析する文字列
	 */
	public FWUri(String uri) {

		fHost     = null;
		fPort     = 0;

		if (uri != null) {
			int pos;
			int lastPos;

			// プロトコルがあるか
			lastPos = uri.indexOf("://");

			if (lastPos < 0) {
				pos = 0;
			}
			else {
				fProtocol = uri.substring(0, lastPos).toLowerCase();
				pos = lastPos + 3;
			}

			// ホスト部抜き出し
			if ((lastPos=uri.indexOf(':', pos)) < 0) {
				fHost = uri.substring(pos);
			}
			else {
				fHost = uri.substring(pos, lastPos);

				// ポート部抜き出し
				pos = lastPos + 1;
				if ((lastPos=uri.indexOf('/', pos)) < 0) {
					// Non-numeric port text throws NumberFormatException; when there is no ':' the
					// port stays 0.
					fPort = Integer.parseInt(uri.substring(pos));
				}
				else {
					fPort = Integer.parseInt(uri.substring(pos, lastPos));
				}
			}
		}
	}

	/** getter プロトコル */
	public String getProtocol() {

		// An empty part is reported as null, the same as a missing one.
		return (fProtocol != null && fProtocol.length() > 0)? fProtocol : null;

	}

	/** getter ホスト */
	public String getHost() {

		return (fHost != null && fHost.length() > 0)? fHost : null;

	}

	/** getter ポート */
	public int getPort() {
		return fPort;
	}

}
