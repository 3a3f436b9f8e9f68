package cn.jiguang.verifysdk.e.a.a.unicom;

/**
 * Handles a raw result and supplies the success and failure codes.
 */
interface ResultHandler {

    /**
     * Receives the raw result string before it is parsed.
     */
    void onResponse(String response);

    /**
     * Called only after a parsed result has been delivered, never on the exception path.
     */
    void onFinish();

    void onException(Exception e);

    /**
     * Status reported when the result carries resultCode 0 and an accessCode.
     */
    int getSuccessCode();

    int getFailCode();

}
