/*
 * Checks for and installs newer versions of the SDK core jar. On construction it swaps a staged
 * core_temp.jar in for core.jar when the staged one has a higher version code, then reads the
 * current core version. It then queues a handler message with what 2 for ten seconds later and
 * starts an update check. The check posts a JSON body of device and app fields to the next server
 * in the shared host list, and CheckCallback gets the reply. Downloads run through DownloadTask
 * with DownloadCallback, and markDownloaded sets the downloaded flag.
 */
package com.c3733.sdk.update;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.c3733.sdk.GameSDK;
import com.c3733.sdk.entity.Version;
import com.c3733.sdk.update.net.DownloadTask;
import com.c3733.sdk.update.net.HttpPostTask;
import com.c3733.sdk.update.parse.UpdateUtil;
import com.c3733.sdk.utils.DexLoader;
import com.c3733.sdk.utils.PreferenceHelper;
import com.c3733.sdk.utils.SDKUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Update {
    private int sdkVersion; // 当前版本号
    Handler handler; // 消息处理器
    Context context; // 用于保持上下文
    boolean busy; // 网络请求忙标志
    volatile boolean downloaded = false; // 用于表示是否已经成功下载core.jar

    // 升级服务器地址列表
    static final List<String> hosts = new ArrayList<>();
    /**
     * Shared by all instances. Each check uses hosts[hostIndex] and then advances it. Checks stop
     * once it reaches hosts.size(), so with two hosts only indices 0 and 1 are ever tried.
     */
    static int hostIndex = 0; // 当前使用的升级服务器索引号
    static {
        hosts.add("https://update1.example");
        hosts.add("https://update2.example");
    }

    public Update(Context context) {
        handler = new UpdateHandler(this);
        this.context = context;
        busy = false;

        // 新版本时尝试把core_temp.jar更新为core.jar
        String libsDir = DexLoader.getLibsDir(this.context);
        File temp = new File(libsDir + "/core_temp.jar");
        if (temp.exists()) {
            Version version = UpdateUtil.readVersion(temp.getAbsolutePath());
            if (version != null) {
                int currentVersion = getCoreVersionCode(this.context);
                // The swap happens only for a strictly newer staged jar. An equal or older one is
                // left in place.
                if (version.versionCode > currentVersion) {
                    File core = new File(libsDir + "/core.jar");
                    if (core.exists()) {
                        core.delete();
                    }
                    if (temp.renameTo(core)) {
                        temp.delete();
                    }
                }
            }
        }

        // This runs after the swap, so the version sent with the check is the one of the jar just
        // promoted.
        sdkVersion = getCoreVersionCode(context);
        // 10秒后向处理器发送延时消息
        Message msg = handler.obtainMessage();
        msg.what = 2;
        handler.sendMessageDelayed(msg, 1000 * 10);
        // 查询是否有更新
        checkUpdate();
    }

    /**
     * Returns 0 when no core version can be read. Any staged jar with a version code above 0 then
     * counts as newer.
     */
    private static int getCoreVersionCode(Context context) {
    	int version = 0;
    	Version v = SDKUtil.getCoreLibVersion(context);
    	if (v != null)
    		version = v.versionCode;
    	return version;
    }

    // 开始下载更新包
    static void startDownload(Update update, String url, String savePath, boolean flag) {
        new DownloadTask(url, savePath, new DownloadCallback(update, flag)).start();
    }

    // 标记已下载
    static boolean markDownloaded(Update update, boolean flag) {
        // The field is volatile, so a thread that checks downloaded after the download callback
        // runs sees true.
        update.downloaded = true;
        return true;
    }

    // 检查更新
    final void checkUpdate() {
    	if (hostIndex < hosts.size()) {
	        JSONObject paramIn = new JSONObject();
	        // If any field fails, the error is printed and the request is still sent with the
	        // fields added before the failure.
	        try {
	            paramIn.put("imei", UpdateUtil.getDeviceId(context));
	            paramIn.put("uuid", UpdateUtil.getOrCreateUuid(context));
	            paramIn.put("model", Build.MODEL);
	            paramIn.put("a", GameSDK.defaultSDK().getMetaData().appid);
	            paramIn.put("sv", sdkVersion);
	            paramIn.put("from", "3");
	            paramIn.put("vc", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	
	        String content = paramIn.toString();
	        Log.i("sdk-from", "update—from:" + "3");
	        Log.i("sdk-version", "sdk core version（before updated）:" + sdkVersion);
	        // Saves the version before updating and the update source under the "debug_data"
	        // preferences.
	        PreferenceHelper.write(GameSDK.defaultSDK().getActivityContext(), "debug_data", "core_version_before_updated", sdkVersion);
	        PreferenceHelper.write(GameSDK.defaultSDK().getActivityContext(), "debug_data", "update_from", "3");
	
	        if (hostIndex >= hosts.size())
	        	hostIndex = 0;
	        String url = hosts.get(hostIndex++) + "/sdk/update.php";
	        HttpPostTask task = new HttpPostTask(url, content, true, true, new CheckCallback(this));
	        // Marks a request as in flight before the asynchronous post starts.
	        busy = true;
	        task.execute();
    	}
    }
}
