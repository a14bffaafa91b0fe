/*
 * On click, calls finish on the detail page, which closes it and returns the user to the screen
 * beneath it in the back stack.
 */
package app.remote.obfuscated;

import android.view.View;

import auto.whiterhino.wrsdk.WRDetailPage;

/**
 * 处理标题栏返回按钮点击事件
 * 返回上一页
 */
public final class BackClickListener implements View.OnClickListener {
    public final WRDetailPage page;

    public BackClickListener(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        page.finish();
    }
}
