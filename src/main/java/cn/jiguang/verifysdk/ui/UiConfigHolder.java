/*
 * Holds the portrait and landscape UI configs, set together and stamped with one shared creation
 * time. It returns the config for an orientation, falling back to the other one, and drops both
 * only when a release names a time at least as new as theirs.
 */
package cn.jiguang.verifysdk.ui;

import android.content.res.Configuration;
import android.os.SystemClock;

import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.http.Logger;

public class UiConfigHolder {
    private JVerifyUIConfig portraitConfig;
    private JVerifyUIConfig landscapeConfig;

    public void setConfigs(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
        portraitConfig = portrait;
        landscapeConfig = landscape;
        // Both configs get the same timestamp, so release can compare a single time against
        // either.
        long createTime = SystemClock.elapsedRealtime();
        if (null != portrait) {
            portrait.setCreateTime(createTime);
        }
        if (null != landscape) {
            landscape.setCreateTime(createTime);
        }
    }

    public JVerifyUIConfig getConfig(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (null != portraitConfig) {
                return portraitConfig;
            } else if (null != landscapeConfig) {
                return landscapeConfig;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (null != landscapeConfig) {
                return landscapeConfig;
            } else if (null != portraitConfig) {
                return portraitConfig;
            }
        }
        // Reached when both configs are null or the orientation is neither portrait nor landscape;
        // a fresh default config is built on each call.
        return new JVerifyUIConfig.Builder().build();
    }

    public void release(long createTime) {
        long pCreateAt = portraitConfig == null ? 0 : portraitConfig.getCreateTime();
        long lCreateAt = landscapeConfig == null ? 0 : landscapeConfig.getCreateTime();
        // A release from a page built with older configs is ignored. For example, release(100)
        // after setConfigs stamped 200 keeps both configs.
        if (createTime >= pCreateAt && createTime >= lCreateAt) {
            portraitConfig = null;
            landscapeConfig = null;
        } else {
            Logger.debug("UIConfigWithOrientation", "createTime outdated . won't release.");
        }
    }
}
