/*
 * Holds the SDK's process-wide static state and the entry points a host app calls. The host calls
 * setAppKey, then one of the init overloads; initInternal checks its inputs, creates the key pair
 * and device verification data, and sends a signed init request whose InitResultCallback sets
 * initialized. checkInitialized guards the page and cabinet methods: openControlPage and the
 * cabinet methods post JSON to the chosen Environment host through NetworkUtil and answer with a
 * new page or a toast, while openDetailPage only starts WRDetailPage. deInit clears the session
 * fields so init can run again.
 */
package auto.whiterhino.wrsdk;

import app.remote.obfuscated.AppVerifier;
import app.remote.obfuscated.DialogHelper;
import app.remote.obfuscated.LogUtil;
import app.remote.obfuscated.NetworkUtil;
import app.remote.obfuscated.RobustLogAdapter;
import app.remote.obfuscated.RsaKeyUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.security.Key;
import java.security.KeyPair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK entry point: initialization, logging and the vehicle operation pages.
 */
public class WRSdk implements DefaultLifecycleObserver {
    /**
     * InitResultCallback calls onSuccess and onError through runOnUiThread, while the early checks
     * in initInternal call onError directly on the thread that called init.
     */
    public interface InitCallback {
        void onSuccess();

        void onError(String errorMsg);

        /**
         * Called when the user's identity token has expired.
         */
        void onAuthExpire();
    }

    /**
     * Selects the host that every request URL is built from; initInternal stores the chosen
     * constant in the static environment field, which the page methods read later.
     */
    public enum Environment {
        DEV("http://dev.vehicle-api.example"),
        PROD("https://vehicle-api.example");
        public final String apiHost;

        Environment(String apiHost) {
            this.apiHost = apiHost;
        }

        /**
         * The system property wrsdk.apiHost, where set, takes the place of the constant's host, for
         * example to reach a stand-in server on this machine.
         */
        public String getApiHost() {
            // The property is read on every call, so a change takes effect for the next URL built.
            return System.getProperty("wrsdk.apiHost", apiHost);
        }
    }

    // ===================================================================================
    // init method overloads
    // ===================================================================================
    public static synchronized void init(Context context, String token, InitCallback callback) {
        // Production host with network logging on.
        initInternal(context, token, callback, Environment.PROD, true);
    }

    public static synchronized void init(Context context, String token, InitCallback callback, boolean enableNetworkLog) {
        // This runs before initInternal sets enableLog from the argument, so it follows whatever
        // value the last init or deInit left, which is true on first use.
        log("i", "init");
        initInternal(context, token, callback, Environment.PROD, enableNetworkLog);
    }

    public static synchronized void init(Context context, String token, InitCallback callback, Environment environment) {
        log("i", "init");
        // Passing false here silences every later WRSdk.log call until deInit sets enableLog back
        // to true.
        initInternal(context, token, callback, environment, false);
    }

    public static synchronized void init(Context context, String token, InitCallback callback, Environment environment, boolean enableNetworkLog) {
        log("i", "init with environment: " + environment.name());
        initInternal(context, token, callback, environment, enableNetworkLog);
    }

    public static synchronized void init(Context context, String token, InitCallback callback, String logApiUrl) {
        log("i", "init with log server URL");
        initInternal(context, token, callback, Environment.PROD, true);
    }

    public static synchronized void init(Context context, String token, InitCallback callback, Environment environment, String logApiUrl) {
        log("i", "init with environment and log server URL");
        initInternal(context, token, callback, environment, false);
    }

    public static synchronized void init(Context context, String token, InitCallback callback, Environment environment, boolean enableLog, String logApiUrl) {
        log("i", "init with all options");
        initInternal(context, token, callback, environment, enableLog);
    }

    // ===================================================================================
    // Initialization core logic
    // ===================================================================================
    public static synchronized void initInternal(
            Context context,
            String token,
            InitCallback callback,
            Environment environment,
            boolean networkRequestLog
    ) {
        // These three assignments run before any check, so even a rejected call, such as a
        // repeated init, changes the logging flag, the environment and appContext; the application
        // context is kept so the stored reference does not hold the calling Activity.
        enableLog = networkRequestLog;
        WRSdk.environment = environment;
        appContext = context.getApplicationContext();
        // initialized turns true only in InitResultCallback.onSuccess, so a second call made while
        // the first request is still pending passes this check; rejected calls report
        // synchronously and leave token and initCallback unchanged.
        if (initialized && appContext != null) {
            callback.onError("不允许重复初始化");
            return;
        }
        // appKey starts as an empty string, so setAppKey must be called with a non-empty key
        // before init.
        if (appKey == null || appKey.isEmpty()) {
            callback.onError("appKey 未设置");
            return;
        }
        if (token.isEmpty()) {
            callback.onError("userToken 未设置");
            return;
        }
        // Any exception from here on ends in the catch below instead of reaching the caller,
        // including a ClassCastException from the Activity cast in sendRequest when init was given
        // a non-Activity context.
        try {
            // Initialize LogUtil
            if (!LogUtil.initialized) {
                String logUrl = environment.getApiHost() + "/app_log/save";
                LogUtil.init(appContext, logUrl);
            }
            // Generate the key pair once and hand the private key to NetworkUtil
            if (keyPair == null) {
                // deInit nulls keyPair, so each init after a deInit makes a fresh pair and
                // replaces NetworkUtil's private key, while repeated calls without deInit reuse
                // the same pair.
                keyPair = RsaKeyUtil.generateKeyPair();
                NetworkUtil.privateKey = keyPair.getPrivate();
            }
            // Also created once per init cycle, so the timestamp inside it stays the same across
            // repeated init calls until deInit clears it.
            if (deviceInfo == null) {
                deviceInfo = AppVerifier.createVerificationData(appContext);
            }
            // token and initCallback are stored only after every check has passed.
            WRSdk.token = token;
            initCallback = callback;
            // Assemble local init request parameters
            String initApi = environment.getApiHost() + "/oper_sdk/init";
            String packageName = deviceInfo.packageName;
            String signatureHash = deviceInfo.signatureHash;
            String timestamp = deviceInfo.timestamp;
            // Example: package a.b, hash h and timestamp 100 give a.b==h==100, whose MD5 hex
            // digest becomes the sign field, and the same timestamp goes out as ts.
            String str = String.format("%s==%s==%s", packageName, signatureHash, timestamp);
            String md5Sign = AppVerifier.md5Hex(str);
            Key publicKey = keyPair.getPublic();
            String publicKeyBase64 = null;
            // With a null public key, k is put as null, and org.json's put removes a key whose
            // value is null, so the body then carries no k.
            if (publicKey != null) {
                byte[] publicKeyBytes = publicKey.getEncoded();
                // NO_WRAP keeps the Base64 text on one line with no trailing newline.
                publicKeyBase64 = Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP);
            }
            JSONObject initBody = new JSONObject();
            try {
                initBody.put("app_key", appKey);
                initBody.put("ts", deviceInfo.timestamp);
                initBody.put("sign", md5Sign);
                initBody.put("k", publicKeyBase64);
            } catch (JSONException e) {
                log("e", "创建请求参数时出错: " + e.getMessage());
                e.printStackTrace();
                // This return skips both the request and the callback.
                return;
            }
            // Send network request
            NetworkUtil.sendRequest((Activity) context, initApi, initBody, new InitResultCallback(callback, context), false, null);
        } catch (Exception t) {
            log("e", "wrsdk 初始化异常: " + t.getMessage());
            // The error is posted to the main thread, so it reaches the callback whatever kind of
            // context init was given.
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(new InitErrorTask(callback, t));
            }
        }
    }

    // ===================================================================================
    // Fields
    // ===================================================================================
    private WRSdk() {
    }

    /**
     * Set true only by InitResultCallback.onSuccess and cleared by deInit; checkInitialized and
     * the duplicate-init test read it.
     */
    public static boolean initialized;
    /**
     * Set by an init call that passes its checks or by updateAccessToken; deInit resets it to the
     * empty string.
     */
    public static String token = "";
    /**
     * deInit leaves it as it is, so a host that called setAppKey once can init again after deInit.
     */
    public static String appKey = "";
    // ApplicationContext of the host app
    public static Context appContext;
    public static InitCallback initCallback;
    /**
     * Gates every WRSdk.log call; initInternal overwrites it from its argument and deInit sets it
     * back to true.
     */
    public static boolean enableLog = true;

    /**
     * When it is created, its private half is also handed to NetworkUtil.privateKey.
     */
    public static KeyPair keyPair;
    public static AppVerifier.VerificationData deviceInfo;
    // Environment is set with default, modified via init method
    public static Environment environment = Environment.PROD;

    // ===================================================================================
    // Other public methods
    // ===================================================================================
    public static void setAppKey(String appKey) {
        // Nothing is checked here; initInternal rejects a null or empty key when init runs.
        WRSdk.appKey = appKey;
    }

    public static String getToken() {
        return WRSdk.token;
    }

    /**
     * Check if SDK initialization is completed
     */
    public static boolean isInitialized() {
        return WRSdk.initialized;
    }

    /**
     * Ensure SDK is initialized
     */
    public static void checkInitialized() {
        // It throws instead of returning a flag, so each method that calls it stops with
        // IllegalStateException before any UI or network work.
        if (!WRSdk.initialized) {
            throw new IllegalStateException("wrsdk 没有被初始化，请先调用 wrsdk.init()");
        }
    }

    /**
     * Deprecated: use LogUtil directly. Always returns null.
     */
    public static RobustLogAdapter getLogAdapter() {
        log("w", "getLogAdapter() 方法已废弃，请直接使用 LogUtil");
        return null;
    }

    public static String getSdkConfig() {
        checkInitialized();
        return "当前 SDK 版本: 0.0.6";
    }

    /**
     * Get current SDK environment
     */
    public static Environment getCurrentEnvironment() {
        return WRSdk.environment;
    }

    /**
     * Fetches operate_info for the VIN and, on code 0 with a data object, starts WRControlPage
     * with the vehicle fields as extras; any other response, a parse error or a network failure
     * ends in a log entry and a toast instead.
     */
    public static void openControlPage(FragmentActivity activity, String vin) {
        checkInitialized();
        if (vin == null || vin.isEmpty()) {
            Toast.makeText(activity, "无效的VIN码", Toast.LENGTH_SHORT).show();
            return;
        }
        // 获取车辆详情
        String vehicleApiUrl = environment.getApiHost() + "/oper_sdk/operate_info";
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("vin", vin);
            // The operatorId value is the literal text operatorId and permission is W, the same
            // pair the cabinet methods send.
            requestBody.put("operatorId", "operatorId");
            requestBody.put("permission", "W");
        } catch (JSONException e) {
            log("e", "创建请求参数时出错: " + e.getMessage());
            e.printStackTrace();
            return;
        }
        NetworkUtil.sendRequest(activity, vehicleApiUrl, requestBody,
                new NetworkUtil.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // All three conditions must hold; getInt and getJSONObject throw
                            // JSONException when code is not numeric or data is not an object, and
                            // the catch below turns that into a generic failure toast.
                            if (response.has("code") && response.getInt("code") == 0 && response.has("data")) {
                                // Missing fields then fall back to -1 for the id and to empty
                                // strings for the names, so the page always receives all four
                                // extras.
                                JSONObject dataObj = response.getJSONObject("data");
                                // 解析车辆信息
                                int vehicleId = dataObj.optInt("vehicleId", -1);
                                String vehicleName = dataObj.optString("name", "");
                                String bleName = dataObj.optString("bleName", "");
                                String userName = dataObj.optString("userName", "");
                                log("i", "获取到的数据：vehicleId=" + vehicleId + ", vehicleName=" + vehicleName + ", bleName=" + bleName + ", userName=" + userName);
                                // 记录日志
                                LogUtil.log("wrsdk", 2, "打开控制页面，VIN: " + vin + ", 车辆ID: " + vehicleId);
                                // 启动WRControlPage
                                Intent intent = new Intent(activity, WRControlPage.class);
                                intent.putExtra("EXTRA_DATA_VEHICLE_ID", vehicleId);
                                intent.putExtra("EXTRA_DATA_VEHICLE_NAME", vehicleName);
                                intent.putExtra("EXTRA_DATA_BLE_NAME", bleName);
                                intent.putExtra("EXTRA_DATA_USER_NAME", userName);

                                // SINGLE_TOP reuses a WRControlPage already at the top of the task
                                // instead of stacking a second one, and
                                // overridePendingTransition(0, 0) turns off the switch animation.
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(0, 0);
                            } else {
                                // API返回错误或缺少数据
                                String errorMsg = response.optString("msg", "API响应异常");
                                // errorMsg falls back to a generic text when the response has no
                                // msg.
                                log("e", "API响应异常: " + errorMsg);
                                LogUtil.log("wrsdk", 4, "打开控制页面失败，API错误: " + errorMsg);
                                Toast.makeText(activity, "获取车辆信息失败: " + errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            log("e", "解析API响应数据异常: " + e.getMessage());
                            e.printStackTrace();
                            LogUtil.log("wrsdk", 4, "解析API响应数据异常: " + e.getMessage());
                            Toast.makeText(activity, "获取车辆信息失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        log("e", "openControlPage: " + errorMessage);
                        LogUtil.log("wrsdk", 4, "打开控制页面网络请求失败: " + errorMessage);

                        Toast.makeText(activity, "网络请求失败" + errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }, true, "正在获取车辆信息");
    }

    /**
     * Sends no request; WRDetailPage receives only the VIN, as EXTRA_DATA_VIN.
     */
    public static void openDetailPage(FragmentActivity activity, String vin) {
        checkInitialized();
        if (vin.isEmpty()) {
            Toast.makeText(activity, "无效的VIN码", Toast.LENGTH_SHORT).show();
            return;
        }
        // 记录日志
        LogUtil.log("wrsdk", 2, "打开详情页面，VIN: ".concat(vin));

        Intent intent = new Intent(activity, WRDetailPage.class);
        intent.putExtra("EXTRA_DATA_VIN", vin);
        activity.startActivity(intent);
    }

    /**
     * The body is built before the dialog, so a build failure is reported without asking the user;
     * the open_cabinet request is sent only from the confirm action, and cancelling only writes
     * log entries.
     */
    public static void openCabinet(FragmentActivity activity, String vin) {
        checkInitialized();
        if (vin == null || vin.isEmpty()) {
            Toast.makeText(activity, "无效的VIN码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Built from the environment stored by the last init call.
        String vehicleApiUrl = environment.getApiHost() + "/oper_sdk/open_cabinet";
        log("i", "openCabinet API URL: " + vehicleApiUrl);
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("vin", vin);
            requestBody.put("operatorId", "operatorId");
            requestBody.put("permission", "W");
        } catch (JSONException e) {
            // Record logs for development/debugging purposes. This should not influence user interactions.
            log("e", "openCabinet: JSONException while creating request body: " + e.getMessage());
            e.printStackTrace();
            // Tell the user the request could not be built.
            Toast.makeText(activity, "SDK Error: Failed to create request", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogHelper.showConfirmDialog(activity, String.format("确认打开%s的车门", vin), "", "确认", () -> {
            LogUtil.log("wrsdk", 2, "请求打开车门，VIN: " + vin);
            NetworkUtil.sendRequest(activity, vehicleApiUrl, requestBody, new NetworkUtil.JsonCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A missing code reads as -1, so such a response is shown as a failure with
                    // the msg text, which may be empty.
                    int code = response.optInt("code", -1);
                    String msg = response.optString("msg", "");
                    if (code == 0) {
                        LogUtil.log("wrsdk", 2, "打开车门成功，VIN: " + vin);
                        Toast.makeText(activity, "操作成功", Toast.LENGTH_SHORT).show();
                    } else {
                        LogUtil.log("wrsdk", 4, "打开车门失败，错误码: " + code + ", 错误信息: " + msg);
                        Toast.makeText(activity, "操作失败: " + msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    log("e", "openCabinet: " + errorMessage);
                    LogUtil.log("wrsdk", 4, "打开车门网络请求失败: " + errorMessage);
                    Toast.makeText(activity, "网络请求失败" + errorMessage, Toast.LENGTH_SHORT).show();
                }
            }, true, "正在发送指令");
        }, "取消", () -> {
            Log.d("RetryDialog", "Cancel button clicked.");
            LogUtil.log("wrsdk", 1, "用户取消了打开车门操作，VIN: " + vin);
        }, false, false);
    }

    /**
     * Same flow as openCabinet; the extra Runnable runs only after a code 0 response, after the
     * success toast, and never on a failure code, network error or cancel.
     */
    public static void openCabinetWithCallBack(FragmentActivity activity, String vin, Runnable callBack) {
        checkInitialized();
        if (vin == null || vin.isEmpty()) {
            Toast.makeText(activity, "无效的VIN码", Toast.LENGTH_SHORT).show();
            return;
        }

        String vehicleApiUrl = environment.getApiHost() + "/oper_sdk/open_cabinet";
        log("i", "openCabinet API URL: " + vehicleApiUrl);
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("vin", vin);
            requestBody.put("operatorId", "operatorId");
            requestBody.put("permission", "W");
        } catch (JSONException e) {
            // Record logs for development/debugging purposes. This should not influence user interactions.
            log("e", "openCabinet: JSONException while creating request body: " + e.getMessage());
            e.printStackTrace();
            // Tell the user the request could not be built.
            Toast.makeText(activity, "SDK Error: Failed to create request", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogHelper.showConfirmDialog(activity, String.format("确认打开%s的车门", vin), "", "确认", () -> {
            LogUtil.log("wrsdk", 2, "请求打开车门（使用回调），VIN: " + vin);
            NetworkUtil.sendRequest(activity, vehicleApiUrl, requestBody, new NetworkUtil.JsonCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    int code = response.optInt("code", -1);
                    String msg = response.optString("msg", "");
                    if (code == 0) {
                        LogUtil.log("wrsdk", 2, "打开车门成功，VIN: " + vin + "，准备执行回调");
                        Toast.makeText(activity, "操作成功", Toast.LENGTH_SHORT).show();
                        // A null callBack is allowed and simply skipped.
                        if (callBack != null) {
                            callBack.run();
                        }
                    } else {
                        LogUtil.log("wrsdk", 4, "打开车门失败，错误码: " + code + ", 错误信息: " + msg);
                        Toast.makeText(activity, "操作失败: " + msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    log("e", "openCabinet: " + errorMessage);
                    LogUtil.log("wrsdk", 4, "打开车门网络请求失败: " + errorMessage);
                    Toast.makeText(activity, "网络请求失败" + errorMessage, Toast.LENGTH_SHORT).show();
                }
            }, true, "正在发送指令");
        }, "取消", () -> {
            Log.d("RetryDialog", "Cancel button clicked.");
            LogUtil.log("wrsdk", 1, "用户取消了打开车门操作，VIN: " + vin);
        }, false, false);

    }

    /**
     * Levels other than d, i, w and e produce no output, and all entries use the tag wrsdk.
     */
    public static void log(String level, String msg) {
        if (!enableLog) {
            return;
        }
        switch (level) {
            case "d":
                Log.d("wrsdk", msg);
                break;
            case "i":
                Log.i("wrsdk", msg);
                break;
            case "w":
                Log.w("wrsdk", msg);
                break;
            case "e":
                Log.e("wrsdk", msg);
                break;
        }
    }

    /**
     * Resets the session fields so the duplicate check in initInternal passes again; appKey,
     * appContext, environment and initCallback keep their values, and enableLog returns to true
     * until the next init sets it.
     */
    public static void deInit() {

        enableLog = true;
        WRSdk.initialized = false;
        WRSdk.token = "";
        deviceInfo = null;
        keyPair = null;

        // These lines use Log directly, independent of the enableLog flag.
        try {
            // 使用标准日志记录关闭事件
            Log.i("wrsdk", "WRSdk正在关闭");
            // 关闭日志
            LogUtil.close();
        } catch (Exception e) {
            // A failure while closing LogUtil is logged and swallowed, so deInit does not throw
            // from here and the fields above are already reset.
            Log.e("wrsdk", "关闭日志系统时发生异常: " + e.getMessage(), e);
        }

    }

    /**
     * Requires a completed init; a null or empty token is ignored without notice, keeping the
     * previous one, and no request is made.
     */
    public static void updateAccessToken(String token) {
        checkInitialized();
        if (token == null || token.isEmpty()) {
            return;
        }
        WRSdk.token = token;
        LogUtil.log("wrsdk", 2, "AccessToken已更新");
    }

    /**
     * Both overrides only forward to the interface defaults, which do nothing, and final stops
     * subclasses from overriding them.
     */
    @Override
    public final void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

}
