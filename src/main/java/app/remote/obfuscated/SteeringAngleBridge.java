/*
 * Forwards wheel angle changes into the page's steeringAngle, going through the pad's current
 * listener.
 */
package app.remote.obfuscated;

/**
 * 中间类：用于连接 ControlPad 和 WRControlPage
 * 当方向盘角度变化时，通过 ControlPad 的监听器更新 WRControlPage 的转向角
 */
public final class SteeringAngleBridge implements SteeringWheelView.SteeringAngleListener {

    public final ControlPad pad;

    public SteeringAngleBridge(ControlPad pad) {
        this.pad = pad;
    }

    @Override
    public void onAngleChanged(float angle) {
        // The listener is read on every call, so one assigned after this bridge was created still
        // receives the angle. While it is null, the angle is dropped.
        ControlPad.PadListener listener = pad.listener;
        if (listener != null) {
            ((PageWrapper) listener).page.steeringAngle = angle;
        }
    }
}
