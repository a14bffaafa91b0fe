/*
 * Shows a "getting status" wait dialog on page, then calls WRDetailPage.loadVehicleInfo on the
 * main looper after 3000 ms (3 s). Nothing here dismisses the dialog.
 */
package app.remote.obfuscated;

import android.os.Handler;
import android.os.Looper;

import auto.whiterhino.wrsdk.WRDetailPage;

import com.kongzue.dialogx.dialogs.WaitDialog;

/**
 * 状态查询任务
 * 执行车辆状态查询操作
 */
public final class StatusQueryTask implements Runnable {
    public final WRDetailPage page;

    public StatusQueryTask(WRDetailPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        WaitDialog.show(page, "获取状态中");

        // 延迟3秒后执行状态查询
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // 查询车辆信息
                WRDetailPage.loadInfo(page);
            }
        }, 3000); // 3秒后执行
    }
}
