/*
 * Defines a string-keyed store whose PreGetResult entries are checked against a TTL.
 */
package cn.jiguang.verifysdk.ui;

import cn.jiguang.verifysdk.request.PreGetResult;

public interface CacheStore<T> {

    void put(String key, T value);

    boolean isValid(PreGetResult result);

    void clear();

    T get(String key);

    long getTtl();
}
