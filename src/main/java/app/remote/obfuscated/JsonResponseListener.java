/*
 * Handles a successful Volley response for a LogUploadHandler. When the body has code 0 and a
 * data.str field, that field is RSA-decrypted with NetworkUtil.privateKey and parsed to replace
 * data; then onSendSuccess is called.
 */
package app.remote.obfuscated;

import android.util.Log;

import com.android.volley.Response;

import java.security.PrivateKey;

import org.json.JSONObject;

/**
 * JSON响应监听器，处理SK解密
 */
public final class JsonResponseListener implements Response.Listener<JSONObject> {
    public final NetworkUtil.RequestCallback callback;

    public JsonResponseListener(LogUploadHandler callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d("NetworkUtil", "接收到后台POST请求响应: " + response.toString());
        try {
            // Decryption is attempted only for code 0. Any other code, or a missing data.str,
            // skips straight to onSendSuccess, so a server error code still counts as success
            // here.
            int code = response.optInt("code", -1);

            // 尝试进行解密 (如果 code 为 0 且包含 str)
            if (code == 0 && response.has("data") && !response.isNull("data")) {
                if (response.getJSONObject("data").has("str") && !response.getJSONObject("data").isNull("str")) {
                    String sk = response.getJSONObject("data").optString("str", null);
                    PrivateKey privateKey = NetworkUtil.privateKey;
                    // With no private key, the encrypted data is left in place and success is
                    // still reported.
                    if (privateKey != null) {
                        // 将解密结果解析为 JSONObject
                        String decryptedDataJsonString = RsaKeyUtil.decrypt(sk, privateKey);
                        JSONObject decryptedJson = new JSONObject(decryptedDataJsonString);

                        // 使用解密后的 JSONObject 替换原有的 data
                        response.put("data", decryptedJson);

                        Log.d("NetworkUtil", "解密后的数据: " + decryptedJson.toString());
                    }
                }
            }

            // 通知成功
            ((LogUploadHandler) callback).onSendSuccess();

        } catch (Exception e) { // 捕获更广泛的异常，包括 JSONException
            // A failed decryption, or a decrypted string that is not a JSON object, ends here and
            // is reported as onSendFailure with code -1.
            Log.e("NetworkUtil", "处理响应数据异常: " + e.getMessage(), e);
            ((LogUploadHandler) callback).onSendFailure(-1, "数据解析异常: " + e.getMessage());
        }
    }
}
