package com.fentelor.fw;

import com.fentelor.config.VsConfiguration;

import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** マルチファームウェア用ルーティングテーブルクラス
 */
public class FWRouteTable
{
	/** ホストリスト最大数 */
	public static final int MAXHOST_LIST	= 16;

	/** ルーティングテーブル */
	private static HashMap routeTable = new HashMap();

	/** テーブル更新の待ち合わせ時間 */
	private static int updateWait = 0;

	/** ユーティリティクラスの為、コンストラクタを提供しない */
	private FWRouteTable() {}

	/** 指定したルーティングを行う最適サーバに対してソケット接続する。
	 *  @param  routeName ルーティングテーブル名称
	 *  @param  sock      FWSocketオブジェクト
	 *  @param  routeIdx  ルート否認フラグ (1ならば否認状態)
	 *  @param  timeout   タイムアウト時間(秒)
	 *  @return ルーティングスロット情報[routeSlot]
	 *  @exception FWException マルチファームウェア例外
	 */
	protected static FWRouteSlot connectRoute(String routeName, FWSocket sock, int[] routeIdx, int timeout)
		throws FWException
	{
		int             rCode     =  1;
		int             slotHd    = -1;
		int             candFlag  =  FWRouteSlot.PRIMARYHOST_BIT;
		long            now       =  0;
		int             ngSave    =  0;
		int             tried     =  0;
		int             slotIdx;
		String          errMsg    = null;
		FWRouteSlot     routeSlot = null;
		FWRouteSlot     rSlot;
		FWRouteSlot[]   slot;

		// 指定したルーティングテーブル名のスロット情報を取得
		synchronized (routeTable) {
			// The array is read under the lock but scanned outside it. updateRouteTable installs a
			// new array instead of editing this one, so the local reference stays usable.
			slot = (FWRouteSlot[])routeTable.get(routeName);
			if (slot == null) {
				throw new FWException(FWException.eFW_EMPTY_SERVICE, routeName+" routing is undefined");
			}
			slotHd = slot.length;
			for (int i = 0; i < slotHd; i++) {
				if ((slot[i].getFlag() & FWRouteSlot.SECONDARYHOST_BIT) != 0) {
					// ngSave becomes 1 when any slot is a backup, and only then are stages 2 and 4
					// run.
					ngSave = 1;
					break;
				}
			}
		}

		// rCode is the search stage. Stages 1 and 2 pass the current time and stages 3 and 4 pass
		// 0; stages 1 and 3 look for primary slots and stages 2 and 4 for backup slots.
		while (true) {
			// 検索段階(rCode)に応じて選択条件を切り替える
			if (rCode == 1 || rCode == 2) {
				now       = System.currentTimeMillis();
			} else {
				now       = 0;
			}
			if (rCode == 1 || rCode == 3) {
				candFlag = FWRouteSlot.PRIMARYHOST_BIT;
			} else {
				candFlag = FWRouteSlot.SECONDARYHOST_BIT;
			}
			// ルーティング実施中のスロットを排他ロック
			routeSlot = null;
			slotIdx   = 0;
			synchronized (routeTable) {
				for (int i = 0; i < slotHd; i++) {
					// routeIdx must be at least as long as the slot array. An entry of 1 excludes
					// that slot in every stage.
					if (routeIdx[i] == 0) {
						rSlot  = slot[i];
						// ret >= 0 makes this slot the current choice, which is passed to the next
						// getAvailSlot call; ret > 0 takes it at once.
						int ret = rSlot.getAvailSlot(routeSlot, now, candFlag);
						if (ret >= 0) {
							routeSlot  = rSlot;
							slotIdx    = i;
							if (ret > 0) {
								break;
							}
						}
					}
				}
				// Locking and the pending mark happen in the same lock as the scan, so no other
				// thread scans between choosing and locking.
				if (routeSlot != null) {
					routeSlot.lockSlot();
					routeSlot.pendReqSlot();  // 未送信(送信中)状態
				}
			}
			// サーバ接続
			if (routeSlot != null) {
				// The slot is marked before connecting, so a failed host is not tried again within
				// this call.
				routeIdx[slotIdx] = 1;
				Socket nSock;
				// uTime is taken before the connect, so it records when the attempt started.
				long   uTime = System.currentTimeMillis();
				// The connect runs outside the table lock, so a slow host does not hold up other
				// threads.
				try {
					tried  = 1;
					nSock = sock.connect(routeSlot.getHost(), routeSlot.getPort(), timeout);
				}
				catch (FWException e) {
					nSock  = null;
					errMsg = e.getMessage();
				}
				synchronized (routeTable) {
					if (nSock == null) {
						routeSlot.releaseSlot();
						routeSlot.updateConnSlot(false, uTime, errMsg);
						// On failure the slot is released and the same stage scans again over the
						// remaining slots.
						continue;
					}
					routeSlot.updateConnSlot(true, uTime, null);
					// On success the slot stays locked and is returned.
					break;
				}
			}
			// ループ制御
			if ((rCode == 1 || rCode == 3) && ngSave == 1) {
				rCode++;
				continue;
			}
			if ((rCode == 1 || rCode == 2) && tried == 0) {
				rCode = 3;
				continue;
			}
			throw new FWException(FWException.eFW_CONNECT_SERVICE, (errMsg != null) ? errMsg : "Unavailable server");
		}
		return routeSlot;
	}

	/** Configurationの指定階層からルーティングテーブルをロードする。
	 *  @param routeName ルーティングテーブル名称
	 *  @param conf      Configurationオブジェクト
	 *  @param group     グループIDレベル
	 *  @param groupId   グループIDレベルの値
	 *  @param memberId  メンバーIDレベルの値
	 *  @return ルーティングテーブルの数
	 *  @exception FWException マルチファームウェア例外
	 */
	protected static int updateRouteTable(String routeName, VsConfiguration conf,
		String group, String groupId, String memberId)
		throws FWException
	{
		// ルーティングテーブルのアップデートが必須か確認
		Date lastTime = conf.getLastUpdateTime();
		// Returns 0 without reading the configuration when the name already has a table built
		// after the configuration was last loaded.
		if (!updateIsRequired(routeName, lastTime)) {
			return 0;
		}

		// ServerUriの数をチェック
		int n1 = conf.getSize(group, groupId, memberId, "ServerUri");
		// At least one ServerUri is required; BackupUri may be absent.
		if (n1 <= 0) {
			throw new FWException(FWException.eFW_SETUP_SERVICE, routeName+" ServerUri is undefined");
		}
		int n2 = conf.getSize(group, groupId, memberId, "BackupUri");
		int nn = (n2 < 0) ? n1 : n1+n2;
		String[] uHost = new String[nn];
		int[]    uPort = new int[nn];
		char[]   uFlag = new char[nn];
		String   uTmp;

		for (int i = 0; i < n1; i++) {
			uTmp = conf.get(group, groupId, memberId, "ServerUri", i);
			FWUri uri = new FWUri(uTmp);
			if (uri.getProtocol() == null || uri.getHost() == null || uri.getPort() <= 0) {
				throw new FWException(FWException.eFW_SETUP_SERVICE, "ServerUri["+i+"] is invalid");
			}
			uHost[i] = new String(uri.getHost());
			uPort[i] = uri.getPort();
			uFlag[i] = 'P';
		}

		if (n2 < 0) {
			return updateRouteTable(routeName, uHost, uPort, uFlag);
		}

		// Backups start at index n1, so primaries always come first in slot order.
		for (int i = 0, j = n1; i < n2; i++, j++) {
			uTmp = conf.get(group, groupId, memberId, "BackupUri", i);
			FWUri uri = new FWUri(uTmp);
			if (uri.getProtocol() == null || uri.getHost() == null || uri.getPort() <= 0) {
				throw new FWException(FWException.eFW_SETUP_SERVICE, "BackupUri["+i+"] is invalid");
			}
			uHost[j] = new String(uri.getHost());
			uPort[j] = uri.getPort();
			uFlag[j] = 'S';
		}

		return updateRouteTable(routeName, uHost, uPort, uFlag);

	}

	/** ルーティングテーブルを更新する必要があるかを確認する。
	 *  @param   routeName ルーティングテーブル名称
	 *  @param   lastTime  ルーティングテーブルの最終更新日時
	 *  @return  更新しなければならないならtrue
	 */
	protected static boolean updateIsRequired(String routeName, Date lastTime)
	{
		boolean ret = false;

		// ルーティングテーブルの未定義を確認
		synchronized (routeTable) {
			FWRouteSlot[] slot = (FWRouteSlot[])routeTable.get(routeName);
			// True when the name has no table yet, or the configuration was loaded after its
			// slots were created (a configuration never loaded has no time).
			if (slot == null) {
				ret = true;
			} else {
				ret = (lastTime != null && slot.length > 0 && lastTime.getTime() > slot[0].getCreateTime());
			}
		}
		return ret;
	}

	/** 指定したルーティングテーブル名でルーティングテーブルを作成する。<br>
	 *  既にルーティングテーブルが定義済みの 場合、一度削除してから登録される。
	 *  @param   routeName ルーティングテーブル名
	 *  @param   uHost URIに記載されたホスト名
	 *  @param   uPort URIに記載されたポート番号
	 *  @param   uFlag ホストがプライマリならばプロトコルは'P'、<br>
	 *                 バックアップならば'S'
	 *  @return  テーブルに登録されたスロット数
	 */
	protected static int updateRouteTable(String routeName, String[] uHost, int[] uPort, char[] uFlag)
	{
		synchronized (routeTable) {
			FWRouteSlot[] slot;
			// uPort and uFlag must be at least as long as uHost. An empty uHost registers an empty
			// table, which connectRoute rejects with "Unavailable server".
			int nn = uHost.length;
			// 指定したルーティングテーブルが使用中かチェック
			slot = (FWRouteSlot[])routeTable.get(routeName);
			// If any slot is still referenced, the table is left unchanged and 0 is returned.
			if (slot != null) {
				for (int i = 0; i < slot.length; i++) {
					if (slot[i].getRefCnt() > 0) {
						return 0;
					}
				}
			}
			// 一度テーブルから削除
			slot = (FWRouteSlot[])routeTable.remove(routeName);
			if (slot != null) {
				slot = null;
			}
			// Fresh slots replace the old ones, so their counters and state start over.
			slot = new FWRouteSlot[nn];
			// 情報をセット
			for (int i = 0; i < nn; i++) {
				slot[i] = new FWRouteSlot(uHost[i], uPort[i], uFlag[i]);
			}
			// Removal and put happen under one lock, so readers never see the name missing.
			routeTable.put(routeName, slot);
			return nn;
		}
	}

	/** 参照されていないルーティングテーブルを削除する。
	 *  @return 削除したテーブルの数
	 */
	public static int removeRouteTable()
	{
		int      n      = 0;

		synchronized (routeTable) {
			FWRouteSlot[] slot;
			Iterator iter = routeTable.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				slot = (FWRouteSlot[])entry.getValue();
				int i;
				for (i = 0; i < slot.length; i++) {
					if (slot[i].getRefCnt() > 0) {
						break;
					}
				}
				// i reaches slot.length only when no slot is referenced, so an empty table is
				// always removed.
				if (i == slot.length) {
					// Removing through the iterator avoids ConcurrentModificationException.
					iter.remove();
					n++;
				}
			}
			return n;
		}
	}

	/** 全ルーティングテーブルのスロットのカウンタをゼロクリアする。
	 *  @return テーブルの数
	 */
	public static int cleanRouteTable()
	{
		int n = 0;

		synchronized (routeTable) {
			FWRouteSlot[] slot;
			Iterator iter = routeTable.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry  = (Map.Entry)iter.next();
				slot = (FWRouteSlot[])entry.getValue();
				for (int i = 0; i < slot.length; i++) {
					// Counters are cleared even on slots that are in use.
					slot[i].zeroCounts();
				}
				n++;
			}
		}
		return n;
	}

	/** 現在保持済みのルーティングテーブルを文字列に変換する。
	 *  @return ルーティングテーブル
	 */
	public static String routeString()
	{
		synchronized (routeTable) {
			int n = routeTable.size();
			String key;
			FWRouteSlot[] slot;
			StringBuffer sb = new StringBuffer();
			Iterator iter = routeTable.entrySet().iterator();
			// n is reused as the 1-based table number, e.g. "Slot 2/1 - name" is the second slot
			// of the first table.
			n = 1;
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				key  = (String)entry.getKey();
				slot = (FWRouteSlot[])entry.getValue();
				int slotCnt = slot.length;
				for (int i = 0; i < slotCnt; i++) {
					sb.append("Slot "+(i+1)+"/"+n+" - "+key+"\n");
					sb.append(slot[i]);
					sb.append("\n");
				}
				n++;
			}
			// n is still 1 only when the map has no entries.
			if (n == 1) {
				sb.append("routeTable is empty!");
			}
			return sb.toString();
		}
	}

}
