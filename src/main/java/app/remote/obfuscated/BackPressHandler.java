/*
 * Enabled from construction with an empty handler, so every back press is consumed and nothing
 * happens.
 */
package app.remote.obfuscated;

import androidx.activity.OnBackPressedCallback;

/**
 * 自定义返回键处理类
 * 用于处理返回键点击事件
 */
public final class BackPressHandler extends OnBackPressedCallback {

    public BackPressHandler() {
        super(true);
    }

    @Override
    public void handleOnBackPressed() {
        // 不执行任何操作，完全禁用返回键
    }
}
