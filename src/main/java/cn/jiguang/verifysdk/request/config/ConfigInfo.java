package cn.jiguang.verifysdk.request.config;

/**
 * One carrier channel of the server config: its name and the credentials it is called with.
 */
public class ConfigInfo {
    public String appId;
    public String appKey;
    /**
     * ServerConfig matches this both exactly, by name, and by operator prefix.
     */
    public String channelName;
}
