/*
 * A touch-driven steering wheel: a full-size image is rotated to an angle clamped to ±π/2 radians,
 * and each change is reported to a listener as a value from -1 to 1. Only the first finger steers;
 * later fingers are counted but ignored, and the wheel snaps back to 0 when the last finger lifts.
 * A short vibration fires on each initial touch when the device has a vibrator.
 */
package app.remote.obfuscated;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import auto.whiterhino.wrsdk.R;

/**
 * 方向盘
 */
public final class SteeringWheelView extends FrameLayout {
    /**
     * Current rotation in radians: 0 is upright, and setAngle keeps it within [-π/2, π/2].
     */
    public float angle = 0.0f;
    public ImageView wheelImage;
    public GestureDetector gestureDetector;
    public boolean vibrationEnabled = false;
    public Vibrator vibrator;
    public SteeringAngleListener listener;

    public SteeringWheelView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Number of fingers down; while more than one is down, further downs and all moves leave the
     * angle unchanged.
     */
    public int activePointers = 0;

    public final void init(Context context) {
        // 检查并初始化振动器
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vibratorManager != null) {
                    vibrator = vibratorManager.getDefaultVibrator();
                }
            } else {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            // hasVibrator is checked as well, because a device can return a Vibrator object that
            // has no hardware behind it.
            vibrationEnabled = vibrator != null && vibrator.hasVibrator();
        } catch (Exception e) {
            vibrationEnabled = false;
        }

        // 创建方向盘图像
        wheelImage = new ImageView(context);
        wheelImage.setImageResource(R.drawable.steering_wheel);
        wheelImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(wheelImage, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));

        // 创建手势检测器
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onDown(MotionEvent e) {
                vibrate(SteeringWheelView.this);
                return true;
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Every event is passed in so that onDown triggers the vibration on each initial
                // touch.
                gestureDetector.onTouchEvent(event);

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        activePointers++;
                        if (activePointers > 1) return true;

                        float centerX = getWidth() / 2f;
                        float centerY = getHeight() / 2f;
                        float deltaY = event.getY() - centerY;
                        float deltaX = event.getX() - centerX;

                        // A first touch below the center snaps the wheel to full lock on the side
                        // touched; a touch in the upper half leaves the angle as it is until the
                        // finger moves.
                        if (deltaY > 0) {
                            setAngle(deltaX < 0 ? -(float) (Math.PI / 2) : (float) (Math.PI / 2));
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (activePointers > 1) return true;

                        float cx = getWidth() / 2f;
                        float cy = getHeight() / 2f;
                        float dx = event.getX() - cx;
                        float dy = event.getY() - cy;

                        // atan2 measures from the +x axis with y growing downward, and adding π/2
                        // makes straight up 0, right π/2, left 3π/2 and down π; for example, a
                        // finger directly right of center gives 0 + π/2.
                        float newAngle = (float) (Math.atan2(dy, dx) + (float) (Math.PI / 2));

                        // A finger in the lower half gives a value between π/2 and 3π/2, so the
                        // wheel holds full lock on the side it already leans toward instead of
                        // flipping across the bottom. For example, with the angle at -1.2 and the
                        // finger straight down (π), the wheel stays at -π/2. At exactly 0 the raw
                        // value is passed on, and setAngle clamps it to +π/2.
                        if (newAngle >= (float) (Math.PI / 2) && newAngle <= (float) (3 * Math.PI / 2)) {
                            if (angle < 0) {
                                newAngle = (float) (-Math.PI / 2);
                                setAngle(newAngle);
                            } else if (angle > 0) {
                                newAngle = (float) (Math.PI / 2);
                                setAngle(newAngle);
                            } else {
                                setAngle(newAngle);
                            }
                        } else {
                            setAngle(newAngle);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                        // Resetting to 0 keeps the count from going negative when up events
                        // outnumber downs.
                        activePointers--;
                        if (activePointers <= 0) {
                            setAngle(0f);
                            activePointers = 0;
                        }
                        break;
                }

                return true;
            }
        });
    }

    // 设置方向盘角度
    public final void setAngle(float newAngle) {
        // Clamped to ±π/2, so an input of 2.0 becomes about 1.571 and is reported as 1.0.
        newAngle = Math.max(-(float) (Math.PI / 2), Math.min((float) (Math.PI / 2), newAngle));

        // An unchanged angle skips both the rotation and the listener, so the listener hears only
        // real changes.
        if (angle != newAngle) {
            angle = newAngle;
            wheelImage.setRotation((float) Math.toDegrees(angle));

            // Divides by π/2, so -π/4 is reported as -0.5.
            float normalized = angle / (float) (Math.PI / 2);
            if (listener != null) {
                listener.onAngleChanged(normalized);
            }
        }
    }

    /**
     * Gives a 50 ms pulse, using VibrationEffect from API 26 and the plain duration call below
     * that. It does nothing when init found no usable vibrator, and it swallows any exception the
     * vibrator throws.
     */
    public static void vibrate(SteeringWheelView sw) {
        if (sw.vibrationEnabled) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sw.vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    sw.vibrator.vibrate(50);
                }
            } catch (Exception e) {
                // 最后兜底
            }
        }
    }

    /**
     * Only one listener is held: a later call replaces the earlier one, and null stops the
     * reports.
     */
    public void setOnSteeringAngleChangeListener(SteeringAngleListener listener) {
        this.listener = listener;
    }

    /**
     * 方向盘角度变化监听，角度归一化到 [-1, 1]
     */
    public interface SteeringAngleListener {
        void onAngleChanged(float normalizedAngle);
    }
}
