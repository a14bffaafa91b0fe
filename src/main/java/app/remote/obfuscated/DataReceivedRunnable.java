/*
 * Applies one received BLE payload to the control page. Byte 0 picks the drive-mode label and its
 * colour. ControlCodec's canControl and delayMs set the ping label and the safety switch, and
 * decide whether to close the page. Payloads under eight bytes change no views. Because it updates
 * views, it must run on the thread that created them.
 */
package app.remote.obfuscated;

import android.graphics.Color;
import android.view.View;

import auto.whiterhino.wrsdk.WRControlPage;

import com.kongzue.dialogx.dialogs.WaitDialog;

public final class DataReceivedRunnable implements Runnable {
    public final ControlPageDataSink sink;
    public final byte[] payload;

    public DataReceivedRunnable(ControlPageDataSink sink, byte[] payload) {
        this.sink = sink;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Decoding runs before the length check, so it sees every payload, short ones included.
        ControlCodec.decodeState(payload);
        WRControlPage controlPage = sink.page;

        if (payload != null && payload.length >= 8) {
            // Masking reads the byte as 0 to 255, so byte -1 gives 255 and falls to the default
            // label rather than a negative case.
            int driveMode = payload[0] & 0xFF;
            String driveText;
            switch (driveMode) {
                case 0: driveText = "准备状态"; break;
                case 1: driveText = "自动驾驶"; break;
                case 2: driveText = "仅转向"; break;
                case 3: driveText = "仅速度"; break;
                case 4: driveText = "现场接管"; break;
                case 5:
                    // The mode 5 label depends on canControl, and the wait dialog closes only when
                    // this phone holds control; mode 6 closes it the same way.
                    driveText = ControlCodec.canControl ? "蓝牙遥控" : "远程接管";
                    if (ControlCodec.canControl) {
                        WaitDialog.dismiss();
                    }
                    break;
                case 6: {
                    if (ControlCodec.canControl) {
                        WaitDialog.dismiss();
                    }
                    driveText = "安全接管";
                    break;
                }
                case 7: driveText = "紧急模式"; break;
                case 8: driveText = "手机遥控"; break;
                default: driveText = "UNKNOWN"; break;
            }

            controlPage.driveModeText.setText(driveText);
            // Only mode 6 shows the warning and red text; any other mode hides the warning and
            // resets the text to black.
            int warningVisibility = driveMode == 6 ? View.VISIBLE : View.GONE;
            controlPage.warningText.setVisibility(warningVisibility);
            controlPage.driveModeText.setTextColor(driveMode == 6 ? Color.RED : Color.BLACK);

            int delay = ControlCodec.delayMs;
            // shownDelayMs holds the last delay shown, so the label is rewritten only when the
            // value changes.
            if (delay != controlPage.shownDelayMs) {
                controlPage.shownDelayMs = delay;
                controlPage.pingText.setText(controlPage.shownDelayMs + "ms");
            }

            // Runs once: after the flag is set, later payloads skip this even while canControl
            // stays true.
            if (!controlPage.safetyModeEnabled && ControlCodec.canControl) {
                controlPage.safetyModeEnabled = true;
                controlPage.accelEnabled = true;
                controlPage.safetySwitch.setChecked(true);
            }

            // Mode 4 closes the page only after more than 50 commands, e.g. at 51 but not at 50.
            if (driveMode == 4 && controlPage.commandCount > 50) {
                controlPage.finishWithMessage("现场遥控器接管");
            }
            if (driveMode == 5 && !ControlCodec.canControl) {
                controlPage.finishWithMessage("车辆已被他人接管");
            }
            // Only a delay strictly over 500 ms closes the page, and only if no exit was already
            // requested; exactly 500 does not.
            if (delay > 500 && !controlPage.exitRequested) {
                controlPage.finishWithMessage("您的蓝牙延迟过大,请保持与车辆2M以内距离重新遥控");
            }
        }
    }
}
