/*
 * Callback for an asynchronous request: a response on success, a message on error.
 */
package com.ct.auth.transport;

/**
 * 结果回调接口类
 *
 */
public interface ResultCallback {
    void onSuccess(Object response);

    void onError(String error);
}
