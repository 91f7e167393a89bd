// Stand-in for the host's in-process message bus: listeners register on a named channel and the
// host pushes values (a config map, a JSON message) to every listener of that channel.
package com.yunos.tv.common.common.proxy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeGeneralFuncsRegister {
    private static final NativeGeneralFuncsRegister INSTANCE = new NativeGeneralFuncsRegister();

    private final Map<String, List<IGeneralCallbackListener>> mListeners =
            new ConcurrentHashMap<String, List<IGeneralCallbackListener>>();

    public static NativeGeneralFuncsRegister a() {
        return INSTANCE;
    }

    public void b(String channel, IGeneralCallbackListener listener) {
        List<IGeneralCallbackListener> list = mListeners.get(channel);
        if (list == null) {
            mListeners.putIfAbsent(channel, new CopyOnWriteArrayList<IGeneralCallbackListener>());
            list = mListeners.get(channel);
        }
        list.add(listener);
    }

    /**
     * The host's side: hands data to every listener of the channel, on the caller's thread, and
     * returns how many got it (0 until someone registers on the channel).
     */
    public int dispatch(String channel, Object data) {
        List<IGeneralCallbackListener> list = mListeners.get(channel);
        if (list != null) {
            for (IGeneralCallbackListener listener : list) {
                listener.onReceive(data);
            }
        }
        return list == null ? 0 : list.size();
    }
}
