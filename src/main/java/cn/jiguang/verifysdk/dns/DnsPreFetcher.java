/*
 * Resolves a fixed list of host names ahead of use and logs every address found for each one.
 * startPrefetch only builds the task, so nothing is resolved until the caller runs it, for example
 * on an executor. Hosts are resolved one after another in list order. A failure on one host is
 * swallowed, so the remaining hosts are still tried.
 */
package cn.jiguang.verifysdk.dns;

import cn.jiguang.verifysdk.http.Logger;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class DnsPreFetcher {

    private static final String[] preFetchHosts = new String[]{
            "log1.cmpassport.com",
            "wap.cmpassport.com",
            "www.cmpassport.com",
            "config.cmpassport.com",
            "onekey1.cmpassport.com",
            "opencloud.wostore.cn",
            "open.e.189.cn",
            "id6.me"
    };

    public DnsPreFetcher() {
    }

    /**
     * The FutureTask is returned unstarted and yields null once every host has been tried.
     */
    public FutureTask<Void> startPrefetch() {
        return new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (String host : preFetchHosts) {
                    resolveHost(host);
                }
                return null;
            }
        });
    }

    /**
     * Synchronized, so two running tasks cannot resolve at the same time. Any Throwable from
     * resolving or logging is caught here, for example an unknown host.
     */
    private synchronized void resolveHost(String host) {
        try {
            Logger.trace("DNSPreFetcher", "preFetchDns " + host);
            InetAddress[] result = InetAddress.getAllByName(host);
            if (null != result) {
                for (InetAddress address : result) {
                    Logger.trace("DNSPreFetcher", "after preFetchDns " + address.toString());
                }
            }
        } catch (Throwable t) {
            // do nothing
        }
    }
}
