/*
 * Turns a failed Volley request into a failure report for a LogUploadHandler. It derives a status
 * code and message, logs any response body, and calls onSendFailure.
 */
package app.remote.obfuscated;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 请求错误监听器
 */
public final class ErrorResponseListener implements Response.ErrorListener {
    public final NetworkUtil.RequestCallback callback;

    /**
     * The field is typed as RequestCallback, but the cast to LogUploadHandler in onErrorResponse
     * holds because this constructor only accepts that type.
     */
    public ErrorResponseListener(LogUploadHandler callback) {
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The value -1 remains when no HTTP response arrived, for example on a timeout or
        // connection failure; the generic message remains when Volley supplies none.
        int errorCode = -1;
        String errorMessage = "网络请求失败";

        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            errorCode = networkResponse.statusCode;
            Log.e("NetworkUtil", "网络错误状态码: " + errorCode);

            // 尝试读取错误内容
            if (error.networkResponse.data != null) {
                try {
                    String responseString = new String(error.networkResponse.data, "utf-8");
                    Log.e("NetworkUtil", "错误响应内容: " + responseString);
                } catch (Exception e) {
                    Log.e("NetworkUtil", "无法读取错误响应内容");
                }
            }
        }

        if (error.getMessage() != null) {
            errorMessage = error.getMessage();
        }

        Log.e("NetworkUtil", "请求出错: " + errorMessage, error);
        ((LogUploadHandler) callback).onSendFailure(errorCode, errorMessage);
    }
}
