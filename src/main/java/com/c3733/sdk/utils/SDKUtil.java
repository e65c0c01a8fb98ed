/*
 * Reads the installed core.jar's version from the libs directory through UpdateUtil.readVersion,
 * which looks at its zip properties entry.
 */
package com.c3733.sdk.utils;

import android.content.Context;

import com.c3733.sdk.entity.Version;
import com.c3733.sdk.update.parse.UpdateUtil;

import java.io.File;

public class SDKUtil {

    // 当前core.jar的版本，没有时为null
    public static Version getCoreLibVersion(Context context) {
        File core = new File(DexLoader.getLibsDir(context) + "/core.jar");
        return core.exists() ? UpdateUtil.readVersion(core.getAbsolutePath()) : null;
    }
}
