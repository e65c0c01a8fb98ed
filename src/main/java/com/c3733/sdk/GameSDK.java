/*
 * Keeps one process-wide SDK instance, created when the class loads, that remembers the last
 * Activity and MetaData passed to init; a later init replaces both. Each init builds a fresh
 * Update.
 */
package com.c3733.sdk;

import android.app.Activity;

import com.c3733.sdk.entity.MetaData;
import com.c3733.sdk.update.Update;

public class GameSDK {
    private static final GameSDK sdk = new GameSDK();

    private Activity activity;
    private MetaData metaData;

    public static GameSDK defaultSDK() {
        return sdk;
    }

    // 游戏的Activity启动SDK：保存接入参数，安装已下载的core并检查更新
    public Update init(Activity activity, MetaData metaData) {
        this.activity = activity;
        this.metaData = metaData;
        return new Update(activity);
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public Activity getActivityContext() {
        return activity;
    }
}
