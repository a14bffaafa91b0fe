/*
 * Receives the result of the init request sent by WRSdk.initInternal. On success it marks the SDK
 * initialized, which checkInitialized and the page methods later test, and then forwards to the
 * host callback; on failure it logs and forwards the message. Both forwards go through the
 * context's runOnUiThread, so the host callback runs on the main thread and the context must be an
 * Activity.
 */
package auto.whiterhino.wrsdk;

import app.remote.obfuscated.LogUtil;
import app.remote.obfuscated.NetworkUtil;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public final class InitResultCallback implements NetworkUtil.JsonCallback {
    public final WRSdk.InitCallback callback;
    public final Context context;

    public InitResultCallback(WRSdk.InitCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // The flag is set before the host callback is queued, so host code in onSuccess can
        // already open pages.
        WRSdk.initialized = true;
        WRSdk.log("i", "wrsdk 初始化成功!");

        // 使用LogUtil记录初始化成功
        LogUtil.log("wrsdk", 2, "WRSdk初始化成功，版本: 0.0.6");

        // A null host callback still leaves the SDK marked initialized.
        if (callback != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    @Override
    public void onError(String errorMsg) {
        WRSdk.log("e", "wrsdk 初始化失败: " + errorMsg);
        if (callback != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(errorMsg);
                }
            });
        }
    }
}
