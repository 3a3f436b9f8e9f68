/*
 * Tracks which carrier channels are usable and maps a channel name to its helper singleton.
 * initChannels asks the CM, CT and CU helpers for their channel lists and merges them into a
 * static set. When localChannels is non-null, it replaces that set for both the support check and
 * getChannels. getHelperByChannel picks a helper by the names CM, CT and CU.
 */
package cn.jiguang.verifysdk.ui;

import android.content.Context;

import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.test.DataReporter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthHelperManager {
    // 支持的渠道列表
    private static Set<String> channels = new HashSet<>();
    // 指定的本地渠道列表，为 null 时不做限制
    private static Set<String> localChannels;

    /**
     * With no local list, every channel name passes.
     */
    public static boolean isChannelSupported(String channel) {
        if (null != localChannels) {
            return localChannels.contains(channel);
        }
        return true;
    }

    /**
     * A helper's getInstance returns null when its channel is excluded or its SDK could not be
     * created, and that helper is skipped. The result tells whether the effective set is
     * non-empty. When localChannels is set, the detected channels are still gathered and reported,
     * but they do not decide the result. Repeated calls add nothing new because the set drops
     * duplicates.
     */
    public static boolean initChannels(Context context) {

        CmAuthHelper cmhelper = CmAuthHelper.getInstance(context);
        if (null != cmhelper) {
            List<String> supported = cmhelper.getChannels();
            if (null != supported) {
                channels.addAll(supported);
            }
        }


        CtAuthHelper cthelper = CtAuthHelper.getInstance(context);
        if (null != cthelper) {
            List<String> supported = cthelper.getChannels();
            if (null != supported) {
                channels.addAll(supported);
            }
        }

        CuAuthHelper cuHelper = CuAuthHelper.getInstance(context);
        if (null != cuHelper) {
            List<String> supported = cuHelper.getChannels();
            if (null != supported) {
                channels.addAll(supported);
            }
        }

        if (null != localChannels) {
            DataReporter.report(7008, "本地支持的供应商", channels);
            return localChannels.size() > 0;
        } else {
            DataReporter.report(7008, "本地支持的供应商", channels);
            return channels.size() > 0;
        }
    }

    /**
     * Returns the live static set itself rather than a copy.
     */
    public static Set<String> getChannels() {
        Logger.trace("AuthHelperManager","channelList:"+channels);
        Logger.trace("AuthHelperManager","channelListLoacl:"+localChannels);
        if (null != localChannels) {
            return localChannels;
        }
        return channels;
    }

    /**
     * Unknown names, or a null context or channel, give null. A known name can also give null when
     * that helper's getInstance does.
     */
    public static AuthHelper getHelperByChannel(Context context, String channel) {
        if (null == context || null == channel) {
            return null;
        }
        AuthHelper helper = null;
        switch (channel) {
            case "CM":
                helper = CmAuthHelper.getInstance(context);
                break;
            case "CT":
                helper = CtAuthHelper.getInstance(context);
                break;
            case "CU":
                helper = CuAuthHelper.getInstance(context);
                break;
        }
        return helper;
    }
}
