// Stand-in for the China Unicom carrier SDK's ResultListener, written from this project's callers,
// not from the real SDK.
package com.unicom.xiaowo.account.shield;

/**
 * Receives one answer of UniAccountHelper as a JSON string.
 */
public interface ResultListener {

    /**
     * Called once per request, on a background thread.
     */
    void onResult(String result);
}
