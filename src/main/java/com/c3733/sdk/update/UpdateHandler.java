/*
 * Runs on the main looper, the same thread where CheckCallback clears busy, so the timeout check
 * sees a consistent busy flag.
 */
package com.c3733.sdk.update;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// 处理Update的延时消息：what=2 时请求仍忙且未下载，视为超时，询问下一个服务器
class UpdateHandler extends Handler {
    private final Update update;

    UpdateHandler(Update update) {
        super(Looper.getMainLooper());
        this.update = update;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 2 && update.busy && !update.downloaded) {
            update.checkUpdate();
        }
    }
}
