package jp.co.beltelio.xcp.security.authapi;

import java.util.Map;

/**
 * アクセス権のオブジェクト(pathway, service, cuiのアクセス可否を保持)
 *
 */
public class AccessControl {
	
	private static final String[] PATHWAY_KEYLIST = 
		new String[]{"pathwayAccess.serviceFeature", "pathwayAccess.jobStatus", "pathwayAccess.deviceStatus"};
	
	static final int PATHWAY_MAX = PATHWAY_KEYLIST.length;
	private static final String DUMMY_KEY = "";
	/**
	 * Array position is the service index. The placeholders at 14 and 16 keep later entries at
	 * their positions, so entries must not be reordered or removed.
	 */
	private static final String[] SERVICE_KEYLIST = new String[] {
		"serviceAccess.copy",
		"serviceAccess.fax",
		"serviceAccess.ifax",
		"serviceAccess.scan.mail",
		"serviceAccess.scan.box",
		"serviceAccess.scan.server",
		"serviceAccess.scan.pc",
		"serviceAccess.print.document",
		"serviceAccess.print.photo",
		"serviceAccess.box",
		"serviceAccess.jobMemory",
		"serviceAccess.jobFlow",
		"serviceAccess.webAccess",
		"serviceAccess.bmLinks",
		DUMMY_KEY,
		"serviceAccess.print",
		DUMMY_KEY,
		"serviceAccess.scan.url",
		"serviceAccess.scan.media",
		"serviceAccess.scan.wsd"
	};
	/**
	 * There are 20 entries, so getService() returns 20 flags; PATHWAY_MAX is 3.
	 */
	static final int SERVICE_MAX = SERVICE_KEYLIST.length;
	static final int CUI_REGISTRATION_MAX = 64;
	private boolean[] pathway;
	private boolean[] service;
	private boolean[] cui;
	
	/** 以下のチェックをして、boolean配列を返す
	 * アクセス権Mapが保有していなければ、無条件にアクセス権ありと返す
	 *             ↓            ↓
	 *        lock → 不可		(false)
	 *        unlock → 可     (true)
	 * @param map 現在のアクセス権
	 * @param keyList 検索するキーリスト (PATHWAY_KEYLIST, SERVICE_KEYLISTを参照）
	 * @return アクセス権の主張
	 */
	private static boolean[] getAccessInfo(Map map, String[] keyList) {
		boolean[] list = new boolean[keyList.length];
		for (int i = 0; i < list.length; i++) {
			String key = keyList[i];
			list[i] = getAccessLockCode(map, key);
		}
		return list;
	}
	
	/** 「cuiAccess.&lt;N&gt;」 (＜N＞は各パネルでのIDと一致)の値で、Booleanの配列を作る。
	 * @param fromMap 現在のアクセス権
	 * @return CUIごとのアクセス可否
	 */
	private static boolean[] getCuiAccessInfo(Map fromMap) {
		boolean[] boolList = new boolean[CUI_REGISTRATION_MAX];
		for (int i = 0; i < CUI_REGISTRATION_MAX; i++){
			// Index i maps to key "cuiAccess.<i>"; for example, slot 5 reads "cuiAccess.5". Ids 64
			// and above are never read.
			String key = new StringBuffer().append("cuiAccess.").
									append(Integer.toString(i)).toString();
			boolList[i] = getAccessLockCode(fromMap, key);
		}
		return boolList;
	}

	/**
	 * 以下のチェック
	 *        lock → 不可		(false)
	 *        unlock → 可     (true)
	 * 
	 * AU-ACLにキーがなければ、true(アクセス可)とreturn
	 * @param map 現在のアクセス権
	 * @param accessLockCode 検索するキー
	 * @return unlocked -> true, キーなし -> true, 上記以外 -> false
	 */
	private static boolean getAccessLockCode(Map map, String accessLockCode) {
		if (map.containsKey(accessLockCode)){
			// A present key grants access only for "unlocked" in any case. "locked", any other
			// string, or a null value all give false, and a non-String value throws
			// ClassCastException.
			return "unlocked".equalsIgnoreCase((String) map.get(accessLockCode));
		}
		return true;
	}

	/**
	 * 
	 * @return pathwayの権限情報(boolean array)
	 */
	public boolean[] getPathway() {
		// The internal array is returned, so a caller's writes change this object.
		return pathway;
	}

	/**
	 * 
	 * @return serviceの権限情報(boolean array)
	 */
	public boolean[] getService() {
		return service;
	}
	
	/**
	 * @return cuiの権限情報(boolean array)
	 */
	public boolean[] getCui() {
		return cui;
	}

	private AccessControl() {
		super();
	}

	/*
	 * アクセス権Mapから AccessControl を生成する。
	 */
	public static AccessControl create(Map accessMap) {

		AccessControl accessControl = new AccessControl();
		
		accessControl.pathway = getAccessInfo(accessMap, PATHWAY_KEYLIST);
		accessControl.service = getAccessInfo(accessMap, SERVICE_KEYLIST);
		accessControl.cui = getCuiAccessInfo(accessMap);
		
		return accessControl;
	}

}
