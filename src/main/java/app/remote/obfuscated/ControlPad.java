/*
 * Turns touches on four arrow views into driving values written onto the page held by the
 * listener. Up and down set pedalPosition to 1 and -1, left and right set steeringAngle to -1 and
 * 1, and releasing an arrow sets the value back to 0. The vertical and horizontal pairs are
 * tracked in separate fields, so one arrow from each pair can be held at the same time. Pressing
 * the other arrow of the same pair takes over from the one already held. setSteeringMode swaps the
 * left and right arrows for a SteeringWheelView whose angle is written into steeringAngle. The
 * listener is cast to PageWrapper wherever it is used.
 */
package app.remote.obfuscated;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import auto.whiterhino.wrsdk.R;

public final class ControlPad {

    public final ImageView upButton;
    public final ImageView downButton;
    public final ImageView leftButton;
    public final ImageView rightButton;
    
    /**
     * Parent that the steering wheel is added to and removed from. The wheel is given MATCH_PARENT
     * frame params, so it fills this container.
     */
    public final ViewGroup container;

    // 方向盘模式下的SteeringWheelView动态添加
    public SteeringWheelView steeringWheel;
    public final Context context;
    /**
     * Starts true, so the pad begins in arrow mode; the first setSteeringMode(true) call returns
     * at once, and only setSteeringMode(false) creates the wheel.
     */
    public boolean steeringEnabled = true;
    
    // 高亮效果相关
    public final PorterDuffColorFilter highlightFilter;
    
    // 记录每个箭头按钮的按下状态
    public int pressedVerticalId = -1;   // 上下箭头的状态
    /**
     * Both fields hold the view id of the arrow currently held on that axis, or -1 when none is
     * held. releaseButton compares against them to ignore releases that no longer apply.
     */
    public int pressedHorizontalId = -1; // 左右箭头的状态

    /**
     * All four arrow views must be non-null, because setupTouchListeners registers a listener on
     * each one without a check. listener is still null at this point, so touches only change the
     * highlight until it is assigned.
     */
    public ControlPad(
            Context context,
            ImageView upView,
            ImageView downView,
            ImageView leftView,
            ImageView rightView,
            ViewGroup container
    ) {
        this.context = context;
        this.upButton = upView;
        this.downButton = downView;
        this.leftButton = leftView;
        this.rightButton = rightView;
        this.container = container;
        
        // 初始化高亮颜色滤镜
        int highlightColor = ContextCompat.getColor(context, R.color.control_pad_pressed_blue);
        // SRC_ATOP paints the color only over the drawable's existing pixels, so the arrow keeps
        // its shape and just turns blue. clearColorFilter removes the tint.
        this.highlightFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        
        setupTouchListeners();
    }

    /**
     * One listener instance serves all four arrows and tells them apart by view id. Each view
     * receives its own touch stream, so the id stays fixed for the whole gesture.
     */
    public void setupTouchListeners() {
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int id = v.getId();
                
                switch (event.getAction()) {
                    // If the other arrow of the same pair is still recorded as held, its highlight
                    // is cleared and its value is zeroed before the new arrow is applied. Example:
                    // up is held (pedalPosition 1) and down is pressed, so up loses its tint,
                    // pedalPosition goes to 0, then to -1, and pressedVerticalId becomes the down
                    // id.
                    case MotionEvent.ACTION_DOWN:
                        // 检查是否是同族按钮被按下
                        if (id == R.id.control_pad_up || id == R.id.control_pad_down) {
                            // 上下箭头族
                            if (pressedVerticalId == R.id.control_pad_up) {
                                clearHighlight(R.id.control_pad_up);
                                if (listener != null) {
                                    ((PageWrapper) listener).page.pedalPosition = 0;
                                    Log.d("=====pan", "onForwardRelease");
                                }
                            } else if (pressedVerticalId == R.id.control_pad_down) {
                                clearHighlight(R.id.control_pad_down);
                                if (listener != null) {
                                    Log.d("=====pan", "onBackRelease");
                                    ((PageWrapper) listener).page.pedalPosition = 0;
                                }
                            }
                            // 设置当前按钮的高亮
                            if (id == R.id.control_pad_up) {
                                if (upButton != null && upButton.getDrawable() != null) {
                                    upButton.getDrawable().setColorFilter(highlightFilter);
                                }
                                pressedVerticalId = R.id.control_pad_up;
                                if (listener != null) {
                                    Log.d("=====pan", "onForwardSelect");
                                   ((PageWrapper) listener).page.pedalPosition = 1;
                                }
                            } else if (id == R.id.control_pad_down) {
                                if (downButton != null && downButton.getDrawable() != null) {
                                    downButton.getDrawable().setColorFilter(highlightFilter);
                                }
                                pressedVerticalId = R.id.control_pad_down;
                                if (listener != null) {
                                    Log.d("=====pan", "onBackSelect");
                                    ((PageWrapper) listener).page.pedalPosition = -1;
                                }
                            }
                        }
                        else if (id == R.id.control_pad_left_rotated || id == R.id.control_pad_right_rotated) {
                            // 左右箭头族
                            if (pressedHorizontalId == R.id.control_pad_left_rotated) {
                                clearHighlight(R.id.control_pad_left_rotated);
                                if (listener != null) {
                                    ((PageWrapper) listener).page.steeringAngle = 0;
                                }
                            } else if (pressedHorizontalId == R.id.control_pad_right_rotated) {
                                clearHighlight(R.id.control_pad_right_rotated);
                                if (listener != null) {
                                    ((PageWrapper) listener).page.steeringAngle = 0;
                                }
                            }
                            // 设置当前按钮的高亮
                            if (id == R.id.control_pad_left_rotated) {
                                if (leftButton != null && leftButton.getDrawable() != null) {
                                    leftButton.getDrawable().setColorFilter(highlightFilter);
                                }
                                pressedHorizontalId = R.id.control_pad_left_rotated;
                                if (listener != null) {
                                    ((PageWrapper) listener).page.steeringAngle = -1;
                                }
                            } else {
                                if (rightButton != null && rightButton.getDrawable() != null) {
                                    rightButton.getDrawable().setColorFilter(highlightFilter);
                                }
                                pressedHorizontalId = R.id.control_pad_right_rotated;
                                if (listener != null) {
                                    ((PageWrapper) listener).page.steeringAngle = 1;
                                }
                            }
                        }
                        // Returning true claims the gesture, so this view keeps receiving MOVE, UP
                        // and CANCEL events for it.
                        return true;
                        
                    // Sliding a finger off an arrow counts as letting go. The gesture continues
                    // afterwards, but later MOVE or UP events call releaseButton again; those
                    // calls do nothing, because the held id was already reset to -1.
                    case MotionEvent.ACTION_MOVE:
                        // 检查触摸点是否在按钮范围内（用于判断手指滑出按钮区域）
                        float x = event.getX();
                        float y = event.getY();
                        // Event coordinates are relative to the view, so anything outside 0 to
                        // width and 0 to height means the finger has left it. Example: x = -3 on a
                        // 120-pixel-wide arrow triggers the release.
                        if (x < 0 || y < 0 || x > v.getWidth() || y > v.getHeight()) {
                            // 手指滑出按钮区域，执行释放逻辑
                            releaseButton(ControlPad.this, id);
                            return true;
                        }
                        return true;
                        
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // 释放按钮
                        releaseButton(ControlPad.this, id);
                        return true;
                }
                // Actions not handled above are reported as not consumed.
                return false;
            }
        };
        
        // 为所有按钮设置触摸监听器
        upButton.setOnTouchListener(touchListener);
        downButton.setOnTouchListener(touchListener);
        leftButton.setOnTouchListener(touchListener);
        rightButton.setOnTouchListener(touchListener);
    }
    
    /**
     * 释放指定按钮
     */
    public static void releaseButton(ControlPad pad, final int id) {
        // 清除当前按钮的高亮
        if (id == pad.pressedVerticalId) {
            pad.clearHighlight(pad.pressedVerticalId);
            // The held id is copied before it is reset at the end of the block, so the branch
            // below can still tell up from down.
            int currentPressed = pad.pressedVerticalId;
            if (currentPressed == R.id.control_pad_up && pad.listener != null) {
                Log.d("=====pan", "onForwardRelease");
                ((PageWrapper) pad.listener).page.pedalPosition = 0;
            } else if (currentPressed == R.id.control_pad_down && pad.listener != null) {
                Log.d("=====pan", "onBackRelease");
                ((PageWrapper) pad.listener).page.pedalPosition = 0;
            }

            // Resetting to -1 marks the pair as free, so a repeated release for the same id is
            // ignored.
            pad.pressedVerticalId = -1;
        }
        if (id == pad.pressedHorizontalId) {
            pad.clearHighlight(pad.pressedHorizontalId);
            int currentPressed = pad.pressedHorizontalId;
            // 松开左右箭头时转向归零

            if (currentPressed == R.id.control_pad_left_rotated && pad.listener != null) {
                ((PageWrapper) pad.listener).page.steeringAngle = 0;
            } else if (currentPressed == R.id.control_pad_right_rotated && pad.listener != null) {
                ((PageWrapper) pad.listener).page.steeringAngle = 0;
            }

            // Same reset for the horizontal pair. Its value was zeroed just above, whichever side
            // was held.
            pad.pressedHorizontalId = -1;
        }
    }
    
    /**
     * 清除指定按钮的高亮效果
     */
    public void clearHighlight(int buttonId) {
        // -1 is the "nothing held" marker, so callers can pass a pressed-id field without checking
        // it first. An id that matches no arrow leaves buttonToClear null, and nothing changes.
        if (buttonId == -1) return;
        
        ImageView buttonToClear = null;
        if (buttonId == R.id.control_pad_up) {
            buttonToClear = upButton;
        } else if (buttonId == R.id.control_pad_down) {
            buttonToClear = downButton;
        } else if (buttonId == R.id.control_pad_left_rotated) {
            buttonToClear = leftButton;
        } else if (buttonId == R.id.control_pad_right_rotated) {
            buttonToClear = rightButton;
        }
        
        // A missing view or drawable is skipped here, just as when the tint is applied.
        if (buttonToClear != null && buttonToClear.getDrawable() != null) {
            buttonToClear.getDrawable().clearColorFilter();
        }
    }


    /**
     * 切换方向盘模式
     * @param enabled 为false时显示方向盘并隐藏左右箭头，为true时恢复左右箭头并移除方向盘
     */
    public void setSteeringMode(boolean enabled) {
        // Asking for the current mode returns at once, so the animations do not replay and the
        // wheel is not added a second time.
        if (steeringEnabled == enabled) return;
        
        steeringEnabled = enabled;
        
        // false means wheel mode, matching the method's doc: the wheel fades in and the side
        // arrows fold away.
        if (!enabled) {
            // 切换到方向盘模式：添加SteeringWheelView，左右箭头翻转消失
            if (steeringWheel == null) {
                Log.d("WRSDK", "steeringWheel == null");
                
                steeringWheel = new SteeringWheelView(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                steeringWheel.setLayoutParams(params);
                // 设置初始透明度
                steeringWheel.setAlpha(0f);
                
                // 为方向盘添加角度变化监听器
                steeringWheel.setOnSteeringAngleChangeListener(new SteeringWheelView.SteeringAngleListener() {
                    @Override
                    public void onAngleChanged(float angle) {
                        if (listener != null) {
                            ((PageWrapper) listener).page.steeringAngle = angle;
                        }
                    }
                });
            }else {
                Log.d("WRSDK", "steeringWheel != null");
            }

            // 确保方向盘已被添加到容器中（避免重复添加）
            if (steeringWheel.getParent() != null) {
                ((ViewGroup) steeringWheel.getParent()).removeView(steeringWheel);
            }
            container.addView(steeringWheel);
            
            // 设置旋转中心点为距离中心最近的点（左侧箭头应该以其右边缘为旋转中心）
            leftButton.setPivotX(leftButton.getWidth());
            leftButton.setPivotY(leftButton.getHeight() / 2f);
            
            // 左箭头逆时针旋转90度并消失（从水平变为垂直）
            leftButton.animate()
                    .alpha(0f)
                    .rotation(-90f) // 逆时针旋转90度
                    .setDuration(400)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            leftButton.setVisibility(View.GONE);
                            // 重置旋转角度，为下次显示做准备
                            leftButton.setRotation(0f);
                        }
                    })
                    .start();
            
            // 设置旋转中心点为距离中心最近的点（右侧箭头应该以其左边缘为旋转中心）
            rightButton.setPivotX(0f);
            // Mirror of the left arrow: the pivot at the left edge, half height, keeps the turn on
            // the side nearest the center.
            rightButton.setPivotY(rightButton.getHeight() / 2f);
            
            // 右箭头顺时针旋转90度并消失（从水平变为垂直）
            rightButton.animate()
                    .alpha(0f)
                    .rotation(90f) // 顺时针旋转90度
                    .setDuration(400)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            rightButton.setVisibility(View.GONE);
                            // 重置旋转角度，为下次显示做准备
                            rightButton.setRotation(0f);
                        }
                    })
                    .start();
            
            // 设置steeringWheel的初始状态：原始大小，旋转-180度
            steeringWheel.setScaleX(1);
            steeringWheel.setScaleY(1);
            // The wheel starts half a turn back and, over 500 ms, turns to 0 degrees while fading
            // from alpha 0 to 1.
            steeringWheel.setRotation(-180f);
            
            // 从-180度旋转到正方向并淡入，时长0.5秒
            steeringWheel.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .rotation(0f) // 旋转到正方向
                    .setDuration(500)
                    .start();
        } else {
            // 切换回按钮模式：恢复左右箭头图标
            
            // 恢复左箭头图标：逆时针旋转回来（从垂直变为水平）
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setAlpha(0f);
            leftButton.setRotation(-90f); // 从垂直状态开始
            
            // 设置旋转中心点为距离中心最近的点
            leftButton.setPivotX(leftButton.getWidth());
            leftButton.setPivotY(leftButton.getHeight() / 2f);
            
            // 恢复右箭头图标：顺时针旋转回来（从垂直变为水平）
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setAlpha(0f);
            rightButton.setRotation(90f); // 从垂直状态开始
            
            // 设置旋转中心点为距离中心最近的点
            rightButton.setPivotX(0f);
            rightButton.setPivotY(rightButton.getHeight() / 2f);
            
            // 左箭头逆时针旋转回来并恢复水平状态，同时显示出来
            leftButton.animate()
                    .alpha(1f)
                    .rotation(0f) // 逆时针旋转回来（从-90度到0度）
                    .setDuration(400)
                    .start();
            
            // 右箭头顺时针旋转回来并恢复水平状态，同时显示出来
            rightButton.animate()
                    .alpha(1f)
                    .rotation(0f) // 顺时针旋转回来（从90度到0度）
                    .setDuration(400)
                    .start();
            
            // 移除SteeringWheelView：缩小并旋转180度后消失
            if (steeringWheel == null) {
                return;
            }
            // Over 500 ms the wheel shrinks to 0.2, turns to 180 degrees and fades out, then
            // leaves the container. The field keeps its reference, so the next switch to wheel
            // mode reuses the same view.
            steeringWheel.animate()
                    .alpha(0f)
                    .scaleX(0.2f)
                    .scaleY(0.2f)
                    .rotation(180f) // 顺时针旋转半圈（180度）
                    .setDuration(500)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The removal is skipped if the wheel has been detached in the
                            // meantime.
                            if (steeringWheel == null || steeringWheel.getParent() == null) {
                                return;
                            }

                            ((ViewGroup) steeringWheel.getParent()).removeView(steeringWheel);
                        }
                    })
                    .start();
        }
    }

    /**
     * Assigned from outside after construction. While it is null, arrow touches and wheel turns
     * change only the visuals. Any non-null value is cast to PageWrapper.
     */
    public PadListener listener;

    /**
     * Declares no methods; implementers are recognized by cast, and PageWrapper is the only one
     * that the casts here accept.
     */
    public interface PadListener {
    }
}
