package cn.jiguang.verifysdk.sms.callback;

/**
 * Results arrive on the task's worker thread, not the caller's thread.
 */
public interface SmsCodeListener {

    /**
     * 成功
     *
     * @param msgId uuid
     */
    void onSuccess(String msgId);

    /**
     * 失败
     *
     * @param code    错误码
     * @param content 错误描述
     */
    void onFailure(int code, String content);
}
