package jp.co.beltelio.xcp.security.auth.callback;

import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 *
 * JAASのCallbackを拡張して、Mapを扱うためのクラス。
 *
 */
public class MapCallback implements Callback {

	private Map args;
	/**
	 * @return Returns the args.
	 */
	public Map getMap() {
		// Stays null until setMap succeeds, since setMap dereferences its argument before storing
		// it.
		return args;
	}
	/**
	 * @param map The map to set.
	 */
	public void setMap(Map map) {
		// nullのMapはここで失敗させる
		map.keySet().iterator();
		this.args = map;
	}


}
