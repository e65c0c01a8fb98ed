/*
 * Relays a finished download to Update.markDownloaded with the flag from the check answer; a
 * failed download marks nothing.
 */
package com.c3733.sdk.update;

import com.c3733.sdk.update.net.DownloadTask;

// 下载成功后标记已下载
class DownloadCallback implements DownloadTask.Callback {
    private final Update update;
    private final boolean flag;

    DownloadCallback(Update update, boolean flag) {
        this.update = update;
        this.flag = flag;
    }

    @Override
    public void onFinished(boolean success) {
        if (success) {
            Update.markDownloaded(update, flag);
        }
    }
}
