/*
 * Holds Long values in memory under keys made of a session id and an integer id joined as
 * "session_rid", inside a lazily created singleton. Nothing is persisted, and the map is a plain
 * HashMap.
 */
package cn.jiguang.verifysdk.util;

import java.util.HashMap;
import java.util.Map;

public class LongCache {
    private static LongCache instance;

    public static LongCache getInstance() {
        if (instance == null) {
            instance = new LongCache();
        }
        return instance;
    }

    /**
     * Public and reassignable, so each method checks for null; all but get replace a null map with
     * an empty one.
     */
    public Map<String, Long> cache = new HashMap<String, Long>();

    private LongCache() {

    }

    public Long get(String sessionId, int rid) {
        if(cache == null){
            // Returns 0 when the map is null but null when the key is absent; put("s1", 2, 500L)
            // stores under "s1_2".
            return 0L;
        }
        return cache.get(sessionId + "_" + rid);
    }

    public void put(String sessionId, int rid, Long time) {
        if(cache == null){
            cache = new HashMap<String, Long>();
        }
        cache.put(sessionId + "_" + rid, time);
    }

    public void remove(String sessionId, int rid) {
        if(cache == null){
            cache = new HashMap<String, Long>();
        }
        cache.remove(sessionId + "_" + rid);
    }

    /**
     * 判断是否包含
     */
    public boolean contains(String sessionId, int rid) {
        if(cache == null){
            cache = new HashMap<String, Long>();
        }
        return cache.containsKey(sessionId + "_" + rid);
    }

}
