/*
 * Resolves the app's private libs directory, which getDir creates when missing.
 */
package com.c3733.sdk.utils;

import android.content.Context;

public class DexLoader {

    // 存放core.jar和core_temp.jar的私有目录
    public static String getLibsDir(Context context) {
        return context.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
    }
}
