/*
 * Sends JSON POST requests through one lazily created Volley queue shared by both send methods.
 * sendRequest serves page-level calls: it can show a wait dialog, decrypts an encrypted data.str
 * payload with the static private key, handles the auth-expired code, and reports through a
 * JsonCallback. postRequest serves log upload: it hands response handling to JsonResponseListener
 * and ErrorResponseListener around a LogUploadHandler and sets a longer retry policy. Both add the
 * SDK access token when the body lacks one.
 */
package app.remote.obfuscated;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import auto.whiterhino.wrsdk.WRSdk;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.kongzue.dialogx.dialogs.WaitDialog;

import java.security.PrivateKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工具类
 */
public final class NetworkUtil {

    public static RequestQueue requestQueue;
    /**
     * Read by both response paths to decrypt data.str; nothing in this class assigns it.
     */
    public static PrivateKey privateKey;

    /**
     * 发送带有accessToken的POST请求，使用回调方式处理响应
     */
    public static void sendRequest(final Activity activity, final String url, JSONObject requestBody,
                                    final JsonCallback callback, boolean hasWaitDialog, String showingMsg) {

        // 显示等待对话框
        if (hasWaitDialog) {
            // Shown over the given activity; each later exit path dismisses the dialog, whether on
            // success, on error, or when no queue can be built.
            WaitDialog.show(activity, showingMsg == null ? "加载中..." : showingMsg);
        }

        // 确保请求中包含accessToken
        try {
            // A token already in the body wins. The caller's JSONObject is changed in place, so
            // reusing it sends the same token again.
            if (!requestBody.has("accessToken")) {
                requestBody.put("accessToken", WRSdk.getToken());
            }
        } catch (JSONException e) {
            WRSdk.log("e", "添加accessToken参数失败: " + e.getMessage());
        }

        // 创建请求
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.POST,
            url,
            requestBody,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    WaitDialog.dismiss(activity);

                    try {
                        // 检查响应中是否包含code=0和str
                        int code = response.optInt("code", -1);

                        // 尝试解密data.str (如果 code 为 0 且包含 str)
                        if (code == 0 && response.has("data") && !response.isNull("data")) {
                            if (response.getJSONObject("data").has("str") && !response.getJSONObject("data").isNull("str")) {
                                String sk = response.getJSONObject("data").optString("str", null);
                                // Any exception from decryption, or from parsing the plaintext as
                                // a JSON object, lands in the catch below and becomes onError.
                                String decryptedDataJsonString = RsaKeyUtil.decrypt(sk, privateKey);
                                JSONObject decryptedJson = new JSONObject(decryptedDataJsonString);
                                response.put("data", decryptedJson);
                                WRSdk.log("i", response.toString()); // 打印解密后的完整响应
                            } else {
                                WRSdk.log("w", "响应 code 为 0 但 sk 字段缺失.");
                            }
                        } else if (code == 0) {
                            WRSdk.log("w", "响应 code 为 0 但 sk 字段缺失.");
                        }

                        // 检查授权过期错误码
                        if (code == 1001) {
                            WRSdk.InitCallback initCallback = WRSdk.initCallback;
                            if (initCallback != null) {
                                initCallback.onAuthExpire();
                            }
                            // 通知原始请求失败
                            callback.onError("授权已过期");
                            return; // 结束处理
                        }

                        // 调用回调，将处理（解密）后的响应返回
                        callback.onSuccess(response);

                    } catch (Exception e) {
                        WRSdk.log("e", "处理响应数据异常: " + e.getMessage());
                        callback.onError("数据解析异常: " + e.getMessage());
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    WaitDialog.dismiss(activity);

                    String errorMsg = "网络请求失败";
                    // Without a message from Volley, the generic network-failure text is reported.
                    if (error != null && error.getMessage() != null) {
                        errorMsg = error.getMessage();
                    }

                    WRSdk.log("e", "请求出错: " + errorMsg);
                    callback.onError(errorMsg);
                }
            }
        );

        // 初始化RequestQueue (如果尚未初始化) 并发送请求
        if (requestQueue == null) {
            WRSdk.log("i", "初始化Volley RequestQueue");
            // 需要一个 Context 来初始化 RequestQueue
            // 尝试使用传入的 activity 的应用上下文
            if (activity != null) {
                // The queue is built from the application context, so it does not hold on to the
                // first activity. With a null activity the queue stays null and this request fails
                // below.
                requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
            } else {
                WRSdk.log("e", "无法初始化RequestQueue，context为空");
                // 在无法获取 Context 的情况下，后续操作可能会失败
            }
        }

        if (requestQueue != null) {
            requestQueue.add(request);
        } else {
            WRSdk.log("e", "RequestQueue为空，无法发送请求");
            // 如果 RequestQueue 为空，通知回调失败
            if (hasWaitDialog) { // 确保对话框被关闭
                 WaitDialog.dismiss();
            }
            // onError is called synchronously here, before sendRequest returns, whereas the
            // listeners call back later.
            callback.onError("网络请求初始化失败");
        }
    }

    /**
     * 发送POST请求到后台服务器，添加 SK 解密逻辑
     *
     * @param context 上下文
     * @param url 请求URL
     * @param requestBody 请求体JSON
     * @param handler 响应处理器
     */
    public static void postRequest(Context context, String url, JSONObject requestBody, LogUploadHandler handler) {
        // 给请求体添加accessToken
        try {
            // Unlike sendRequest, the token is added only once the SDK reports itself initialized;
            // otherwise the body goes out without one.
            if (!requestBody.has("accessToken") && WRSdk.isInitialized()) {
                requestBody.put("accessToken", WRSdk.getToken());
                Log.d("NetworkUtil", "向请求添加了accessToken");
            }
        } catch (JSONException e) {
            Log.e("NetworkUtil", "添加accessToken参数失败: " + e.getMessage(), e);
        }

        Log.d("NetworkUtil", "发送后台POST请求: " + url);
        // The full request body, including the access token, is written to the platform debug log.
        Log.d("NetworkUtil", "请求参数: " + requestBody.toString());

        // 创建请求
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                requestBody,
                new JsonResponseListener(handler),
                new ErrorResponseListener(handler)
        );

        // 设置请求超时时间和重试策略
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000, // 30秒超时
                2, // 失败最多重试2次
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // 初始化RequestQueue (如果尚未初始化) 并发送请求
        if (requestQueue == null) {
            WRSdk.log("i", "初始化Volley RequestQueue");
            // 需要一个 Context 来初始化 RequestQueue
            // 尝试使用传入的 context 的应用上下文
            if (context != null) {
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            } else {
                WRSdk.log("e", "无法初始化RequestQueue，context为空");
                // 在无法获取 Context 的情况下，后续操作可能会失败
            }
        }

        if (requestQueue != null) {
             // Under the retry policy set above, a request gets up to three attempts. Volley's
             // default backoff multiplier of 1 adds the current timeout on each retry, giving 30
             // s, then 60 s, then 120 s.
             requestQueue.add(request);
             Log.d("NetworkUtil", "请求已添加到队列");
         } else {
             // Failure is reported synchronously with code -1, the same code ErrorResponseListener
             // uses when no HTTP status exists.
             Log.e("NetworkUtil", "RequestQueue为空，无法发送请求");
             // 如果 RequestQueue 为空，通知回调失败
             handler.onSendFailure(-1, "网络请求初始化失败");
         }
    }

    /**
     * 请求回调接口
     */
    public interface RequestCallback {
    }

    /**
     * JSON请求回调接口
     */
    public interface JsonCallback {
        /**
         * Receives the response for every code except 1001, with data replaced by its decrypted
         * JSON when data.str was present.
         */
        void onSuccess(JSONObject response);
        void onError(String errorMessage);
    }
}
