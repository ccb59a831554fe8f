/*
 * Answers callbacks by giving every MapCallback the map supplied at construction, so whoever
 * raised the callbacks reads the credentials from that map.
 */
package jp.co.beltelio.xcp.security.auth.callback;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * 認証情報のMapを {@link MapCallback} に渡すコールバックハンドラ。
 * MapCallback 以外のコールバックは受け付けない。
 */
public class MapCallbackHandler implements CallbackHandler {

    private final Map map;

    public MapCallbackHandler(Map map) {
        this.map = map;
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            // Callbacks are checked one by one, so MapCallbacks earlier in the array have already
            // received the map when a later unsupported callback throws.
            if (!(callbacks[i] instanceof MapCallback)) {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
            ((MapCallback) callbacks[i]).setMap(map);
        }
    }
}
