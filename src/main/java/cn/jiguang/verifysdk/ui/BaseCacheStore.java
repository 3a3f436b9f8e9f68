/*
 * Caches PreGetResult objects in a concurrent map and stamps each one with the boot-relative clock
 * when it is stored, so isValid can judge its age against the subclass's getTtl().
 */
package cn.jiguang.verifysdk.ui;

import android.os.SystemClock;

import cn.jiguang.verifysdk.request.PreGetResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseCacheStore implements CacheStore {
    private Map<String, PreGetResult> entries = new ConcurrentHashMap<>();

    public void put(String key, PreGetResult value) {
        if (null == key) {
            return;
        } else {
            // A null value deletes the key instead of storing null, which ConcurrentHashMap
            // rejects.
            if (null == value) {
                entries.remove(key);
                return;
            }
            value.createTime = SystemClock.elapsedRealtime();
            entries.put(key, value);
        }
    }

    public PreGetResult getResult(String key) {
        if (null == key) {
            return null;
        }
        return entries.get(key);
    }

    @Override
    public boolean isValid(PreGetResult result) {
        // A result stays valid while its age is under the TTL less a 500 ms margin. For example, a
        // TTL of 60000 expires results at 59500 ms.
        if (Math.abs(SystemClock.elapsedRealtime() - result.createTime) < getTtl() - 500) {
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public Object get(String key) {
        return getResult(key);
    }

    @Override
    public void put(String key, Object value) {
        put(key, (PreGetResult)value);
    }
}
