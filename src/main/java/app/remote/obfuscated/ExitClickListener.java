/*
 * Passes every tap on to WRControlPage.finishWithMessage with the text "exiting"; what is shown
 * and closed is up to the page.
 */
package app.remote.obfuscated;

import android.view.View;

import auto.whiterhino.wrsdk.WRControlPage;

/**
 * 退出按钮点击监听器
 * 负责触发退出流程
 */
public final class ExitClickListener implements View.OnClickListener {
    public final WRControlPage page;

    public ExitClickListener(WRControlPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.finishWithMessage("退出中");
    }
}
