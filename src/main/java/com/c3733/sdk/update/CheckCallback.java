/*
 * Receives the decoded answer to an update check on the main thread and either retries the next
 * host or starts a download.
 */
package com.c3733.sdk.update;

import com.c3733.sdk.update.net.HttpPostTask;
import com.c3733.sdk.update.parse.UpdateUtil;
import com.c3733.sdk.utils.DexLoader;

// 处理检查更新的应答
class CheckCallback implements HttpPostTask.Callback {
    private final Update update;

    CheckCallback(Update update) {
        this.update = update;
    }

    @Override
    public void onResult(String response) {
        // Cleared first, so a later timeout message no longer treats this request as pending.
        update.busy = false;
        if (response == null) {
            // 服务器无应答：询问下一个服务器
            update.checkUpdate();
            return;
        }
        UpdateUtil result = new UpdateUtil(response);
        // Only a success code with data starts a download, and it goes to core_temp.jar, never
        // over core.jar.
        if (result.isSuccess() && result.hasData()) {
            Update.startDownload(update, result.getString("url"),
                    DexLoader.getLibsDir(update.context) + "/core_temp.jar", result.getBoolean("flag"));
        }
    }
}
