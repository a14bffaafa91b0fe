/*
 * Draws a pill-shaped on/off switch whose thumb position and colours all follow one float,
 * progress, from 0 for off to 1 for on. init reads XML attributes and builds the paints and the
 * animator, then sets the starting state without animation. onSizeChanged works out the track and
 * the thumb's travel, and updateThumbPosition maps progress onto that travel. The animator and
 * touch dragging both write progress and then redraw. Every change of the checked flag goes
 * through setCheckedInternal, which chooses between animating and jumping and notifies the
 * listener. The checked flag is saved and restored across view recreation.
 */
package auto.whiterhino.wrsdk.widgets;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;
import android.widget.Checkable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import auto.whiterhino.wrsdk.R;

public class CustomSwitch extends View implements Checkable {


    /**
     * Called from setCheckedInternal only when the flag really changes, whether that came from
     * touch, setChecked or state restore.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    public int switchWidth;
    public int switchHeight;
    /**
     * During the overshoot animation this can pass a little beyond 0 or 1; the thumb is clamped,
     * but the colour blend takes the raw value.
     */
    public float progress = 0f; // 0 to 1, 0 for off, 1 for on
    public boolean checked = false;
    public OnCheckedChangeListener listener;
    public ValueAnimator animator;

    public Paint trackPaint;
    public float textHeight;
    public Paint thumbPaint;
    public RectF trackRect;
    public RectF thumbRect;

    public int trackColorOn = Color.parseColor("#0052D9");
    public int trackColorOff = Color.parseColor("#E0E0E0");
    public int thumbColorOn = Color.WHITE;
    public int thumbColorOff = Color.WHITE;
    public int textColorOn = Color.parseColor("#0052D9");
    public int textColorOff = Color.DKGRAY;


    public TextPaint textPaint;
    public String textOn = "开"; // 默认文本
    public String textOff = "关"; // 默认文本

    /**
     * thumbMinX and thumbMaxX are the thumb centre's end points, set in onSizeChanged; they stay 0
     * until the first layout.
     */
    public float thumbRadius;
    public float thumbX;
    public float thumbMinX;
    public float thumbMaxX;
    public ArgbEvaluator argbEvaluator;

    public Drawable iconOn;
    public Drawable iconOff;
    public int iconTintOn;
    public int iconTintOff;

    public int iconPadding;
    /**
     * Set only for the length of onRestoreInstanceState, so that a restored state jumps instead of
     * animating.
     */
    public boolean restoringState = false;
    /**
     * Re-entry guard: while the listener runs, a nested state change updates the view but does not
     * call the listener again.
     */
    public boolean notifying;



    public float touchStartX;
    public float dragStartThumbX;
    public boolean dragging = false;
    /**
     * Distance in pixels a finger must move before a touch counts as a drag rather than a tap.
     */
    public int touchSlop;

    public CustomSwitch(Context context) { super(context); init(context, null, 0); }
    public CustomSwitch(Context context, AttributeSet attrs) { super(context, attrs); init(context, attrs, 0); }
    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(context, attrs, defStyleAttr); }

    /**
     * The text height is used to centre the label vertically.
     */
    public final void updateTextMetrics() {
        // ascent is negative, so descent minus ascent is the full line height, for example 3.5 -
        // (-13) = 16.5px.
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textHeight = fontMetrics.descent - fontMetrics.ascent;
    }


    public final void init(Context context, AttributeSet attrs, int defStyleAttr) {
        setClickable(true);
        setFocusable(true);

        // Scaled for the device density, so the drag threshold matches the platform's other views.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // 默认尺寸（dp转像素）
        int defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58, getResources().getDisplayMetrics());
        int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
        // Sp units, so the default label follows the user's font-scale setting as well as density.
        int defaultTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()); // 文本默认大小
        int defaultIconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        switchWidth = defaultWidth;
        switchHeight = defaultHeight;
        iconPadding = defaultIconPadding;


        // 默认颜色
        trackColorOn = Color.parseColor("#0052D9");
        trackColorOff = Color.parseColor("#E0E0E0");
        thumbColorOn = Color.WHITE;
        thumbColorOff = Color.WHITE; // Thumb颜色在off状态也可以是白色，或者根据需要设为其他值
        textColorOn = Color.parseColor("#0052D9");
        textColorOff = Color.DKGRAY;

        textOn = "开";
        textOff = "关";

        boolean initialChecked = false;

        if (attrs != null) {
            // Passing defStyleAttr lets a theme style supply values that the layout XML leaves
            // out.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomSwitch, defStyleAttr, 0);
            try {
                switchWidth = typedArray.getDimensionPixelSize(R.styleable.CustomSwitch_cs_switchWidth, defaultWidth);
                switchHeight = typedArray.getDimensionPixelSize(R.styleable.CustomSwitch_cs_switchHeight, defaultHeight);

                // 加载颜色
                trackColorOn = typedArray.getColor(R.styleable.CustomSwitch_cs_trackColorOn, trackColorOn);
                trackColorOff = typedArray.getColor(R.styleable.CustomSwitch_cs_trackColorOff, trackColorOff);
                thumbColorOn = typedArray.getColor(R.styleable.CustomSwitch_cs_thumbColorOn, thumbColorOn);
                thumbColorOff = typedArray.getColor(R.styleable.CustomSwitch_cs_thumbColorOff, thumbColorOff);
                textColorOn = typedArray.getColor(R.styleable.CustomSwitch_cs_textColorOn, textColorOn);
                textColorOff = typedArray.getColor(R.styleable.CustomSwitch_cs_textColorOff, textColorOff);
                // Without these attributes the icon tint falls back to the thumb colour; when
                // attrs is null the tints stay 0, and onDraw then clears any tint.
                iconTintOn = typedArray.getColor(R.styleable.CustomSwitch_cs_iconTintOn, thumbColorOn); // 初始化图标颜色
                iconTintOff = typedArray.getColor(R.styleable.CustomSwitch_cs_iconTintOff, thumbColorOff); // 初始化图标颜色

                // A missing attribute gives null, so the built-in label is kept.
                textOn = typedArray.getString(R.styleable.CustomSwitch_cs_textOn) != null ?
                        typedArray.getString(R.styleable.CustomSwitch_cs_textOn) : textOn;
                textOff = typedArray.getString(R.styleable.CustomSwitch_cs_textOff) != null ?
                        typedArray.getString(R.styleable.CustomSwitch_cs_textOff) : textOff;

                int textSize = typedArray.getDimensionPixelSize(R.styleable.CustomSwitch_cs_textSize, defaultTextSize);   // 读取 textSize


                // 0 means the attribute is absent, and no drawable is loaded.
                int iconOnId = typedArray.getResourceId(R.styleable.CustomSwitch_cs_iconOn, 0);
                int iconOffId = typedArray.getResourceId(R.styleable.CustomSwitch_cs_iconOff, 0);

                if (iconOnId != 0) {
                    iconOn = ContextCompat.getDrawable(context, iconOnId);
                    if (iconOn != null) {
                        iconOn = DrawableCompat.wrap(iconOn).mutate(); // 重要：获取可变的Drawable以便后续setTint
                    }
                }
                if (iconOffId != 0) {
                    iconOff = ContextCompat.getDrawable(context, iconOffId);
                    if (iconOff != null) {
                        iconOff = DrawableCompat.wrap(iconOff).mutate();
                    }
                }
                iconPadding = typedArray.getDimensionPixelSize(R.styleable.CustomSwitch_cs_iconPadding, defaultIconPadding);
                // Only stored here; it is applied through setCheckedInternal once the paints and
                // animator exist.
                initialChecked = typedArray.getBoolean(R.styleable.CustomSwitch_android_checked, false);


                // The paint must exist before updateTextMetrics reads it, which is why both
                // branches create it before measuring.
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setTextSize(textSize);
                textPaint.setTypeface(android.graphics.Typeface.SANS_SERIF); // 使用无衬线字体
                textPaint.setTextAlign(Paint.Align.CENTER); // 文本居中绘制
                updateTextMetrics();

            } finally {
                typedArray.recycle();
            }
        } else {
            // 确保在 attrs 为 null 时也初始化 textPaint 和度量
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(defaultTextSize); // 使用在 init 开头定义的默认值
            textPaint.setTypeface(android.graphics.Typeface.SANS_SERIF);
            textPaint.setTextAlign(Paint.Align.CENTER);
            updateTextMetrics();
        }
        // Paint初始化
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackRect = new RectF();
        thumbRect = new RectF();
        argbEvaluator = new ArgbEvaluator();

        // The animator must exist before the first state change. Because the view is not attached
        // yet, setCheckedInternal jumps straight to the state without animating.
        initAnimator();
        setCheckedInternal(initialChecked, false);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // With w=174, h=105 and no padding, the track is 0,0,174,105, the radius is 52.5 and the
        // thumb centre travels from 52.5 to 121.5.
        int contentWidth = w - paddingLeft - paddingRight;
        int contentHeight = h - paddingTop - paddingBottom;

        if (contentWidth > 0 && contentHeight > 0) {
            trackRect.set(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom);
            thumbRadius = contentHeight / 2f;
            thumbMinX = paddingLeft + thumbRadius;
            thumbMaxX = w - paddingRight - thumbRadius;
            // Re-places the thumb for the current progress, so a resize keeps it at the same
            // relative spot.
            updateThumbPosition();
        } else {
            // A view with no content area gets empty rectangles, so nothing sized is drawn.
            trackRect.setEmpty();
            thumbRect.setEmpty();
            thumbX = paddingLeft;
        }
    }


    public final void initAnimator() {
        // The range set here is replaced by setFloatValues before each run in animateToState.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300); // 动画时长300ms
        // Tension 1.5 carries progress past its target and then brings it back to settle.
        animator.setInterpolator(new OvershootInterpolator(1.5f)); // 弹性效果
        // Each frame copies the animated value into progress, moves the thumb and asks for a
        // redraw.
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            updateThumbPosition();
            invalidate();
        });
    }

    public final void animateToState(boolean checkedState) {
        float targetProgress = checkedState ? 1f : 0f;
        if (animator != null) {
            // Cancelling and restarting from the current progress lets a reversal mid-animation
            // continue from where the thumb is instead of jumping.
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator.setFloatValues(progress, targetProgress);
            animator.start();
        } else {
            // Without an animator the state is applied at once; the size check avoids placing the
            // thumb before its travel is known.
            progress = targetProgress; // Fallback if animator is null
            if (getWidth() > 0 && getHeight() > 0) {
                updateThumbPosition();
            }
            invalidate();
        }
    }

    public final void updateThumbPosition() {
        // Linear interpolation: progress 0.5 with travel 52.5..121.5 gives 52.5 + 69 * 0.5 = 87.
        thumbX = thumbMinX + (thumbMaxX - thumbMinX) * progress;
        // Holds the thumb inside the track while the overshoot pushes progress past 0 or 1.
        thumbX = Math.max(thumbMinX, Math.min(thumbX, thumbMaxX)); // Clamp value

        // The rectangle spans the full content height, one thumb diameter wide around thumbX.
        float thumbTop = getPaddingTop();
        float thumbBottom = getHeight() - getPaddingBottom();
        thumbRect.set(thumbX - thumbRadius, thumbTop, thumbX + thumbRadius, thumbBottom);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each colour is blended between its off and on value by progress, so 0.5 gives the
        // midpoint of each pair.
        int currentTrackColor = (int) argbEvaluator.evaluate(progress, trackColorOff, trackColorOn);
        int currentThumbColor = (int) argbEvaluator.evaluate(progress, thumbColorOff, thumbColorOn);
        int currentTextColor = (int) argbEvaluator.evaluate(progress, textColorOff, textColorOn);
        int currentDynamicIconTint = (int) argbEvaluator.evaluate(progress, iconTintOff, iconTintOn);

        Drawable currentIconDrawable = null;

        // The icon swaps as soon as progress crosses the middle, even mid-drag, while the label
        // below follows the committed checked flag.
        if (progress > 0.5f) { // 当Thumb位置超过中间时，显示ON状态的图标
            currentIconDrawable = iconOn;
        } else { // 否则显示OFF状态的图标
            currentIconDrawable = iconOff;
        }

        trackPaint.setColor(currentTrackColor);
        // A corner radius of half the height gives fully round ends.
        float trackRadius = trackRect.height() / 2f;
        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, trackPaint);

        // 绘制文字
        textPaint.setColor(currentTextColor);

        // Baseline that centres the text: with centerY 52.5, textHeight 16.5 and descent 3.5 it is
        // 52.5 + 8.25 - 3.5 = 57.25.
        float textYPosition = trackRect.centerY() + textHeight / 2 - textPaint.descent(); // textPaint.descent() is positive



        if (isChecked()) { // 当开关开启时，显示 ON 文本
            // The on label sits on the left, away from the thumb, which is at the right when
            // checked; with no padding its centre is 52.5, the thumb's left end point.
            float textXPosition = trackRect.left + trackRect.height() / 2f; // 文本中心靠左
            canvas.drawText(textOn, textXPosition, textYPosition, textPaint);
        } else { // 当开关关闭时，显示 OFF 文本
            // 文本中心位于轨道右边缘内侧
            float textXPosition = trackRect.right - trackRect.height() / 2f; // 文本中心靠右
            canvas.drawText(textOff, textXPosition, textYPosition, textPaint);
        }

        thumbPaint.setColor(currentThumbColor);
        canvas.drawCircle(thumbX, trackRect.centerY(), thumbRadius, thumbPaint);

        if (currentIconDrawable != null) {
            // The icon fills the thumb diameter minus padding on both sides, for example 105 - 2 *
            // 12 = 81px at density 3.0 with the default 4dp padding.
            int iconSize = (int) (thumbRadius * 2) - (2 * iconPadding);
            if (iconSize > 0) {
                int iconLeft = (int) (thumbX - iconSize / 2f);
                int iconTop = (int) (trackRect.centerY() - iconSize / 2f);
                currentIconDrawable.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);

                // 应用动态染色
                if (currentDynamicIconTint != 0) {
                    DrawableCompat.setTint(currentIconDrawable, currentDynamicIconTint);
                } else { // 染色颜色为0时，清除代码设置的染色
                    DrawableCompat.setTintList(currentIconDrawable, null);
                }

                currentIconDrawable.draw(canvas);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is added to the requested switch size, and resolveSize then keeps within an
        // exact or at-most limit from the parent.
        int desiredWidth = switchWidth + getPaddingLeft() + getPaddingRight();
        int desiredHeight = switchHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    // --- Checkable Interface Implementation ---
    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        setCheckedInternal(checked, true); // Animate by default
    }

    @Override
    public final void toggle() {
        // Goes through setChecked, so a tap animates and notifies just as a programmatic change
        // does.
        setChecked(!isChecked());
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 如果 animator 为 null，在这里初始化
        if (animator == null) {
            // init has normally created the animator already; this rebuilds it only if it is null.
            initAnimator();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            // Cancelling when detached keeps the update listener from running on a view that is
            // off screen; progress then takes the end state, as the animation would have.
            animator.cancel();
            progress = checked ? 1f : 0f;
            updateThumbPosition();
        }
    }

    public final void setCheckedInternal(boolean state, boolean animateClick) {
        // Only a real change does anything, so setting the same value twice neither redraws nor
        // calls the listener.
        if (checked != state) {
            checked = state;
            dragging = false; // 状态改变时，确保不处于拖拽状态

            // 当状态以编程方式改变时，尝试允许父视图再次接收事件
            // (例如开关从拖拽中释放，或者主控以外的方式改变了状态)
            if (getParent() != null) {
                // Lets the parent intercept touches again, such as scrolling, after a change that
                // ends a drag.
                getParent().requestDisallowInterceptTouchEvent(false);
            }

            // Animates only when the view is on screen, animation was asked for and no restore is
            // running; any other case jumps straight to the end state.
            if (isAttachedToWindow() && animateClick && !restoringState) {
                animateToState(checked);
            } else {
                // 直接设置状态，无动画
                progress = checked ? 1f : 0f;
                // 如果 View 的尺寸已知，立即更新 thumb 位置
                if (getWidth() > 0 && getHeight() > 0) {
                    updateThumbPosition();
                }
                invalidate();
            }

            // 触发回调
            if (!notifying) { // 防止回调中再次触发 setChecked 导致死循环
                notifying = true;
                if (listener != null) {
                    listener.onCheckedChanged(checked);
                }
                notifying = false;
            }
        }
    }


    // --- Public methods for customization at runtime ---
    public void setTrackColorOn(int color) { this.trackColorOn = color; invalidate(); }
    public void setTrackColorOff(int color) { this.trackColorOff = color; invalidate(); }
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) { this.listener = listener; }
    public void setTextOn(String text) { this.textOn = text; updateTextMetrics(); invalidate(); }
    public void setTextOff(String text) { this.textOff = text; updateTextMetrics(); invalidate(); }


    public void setIconOn(Drawable drawable) {
        if (drawable != null) {
            // wrap and mutate give this view its own copy of the drawable's state, so the tint set
            // in onDraw does not change other users of the same drawable.
            this.iconOn = DrawableCompat.wrap(drawable).mutate();
        } else {
            this.iconOn = null;
        }
        invalidate();
    }

    public void setIconOff(Drawable drawable) {
        if (drawable != null) {
            this.iconOff = DrawableCompat.wrap(drawable).mutate();
        } else {
            this.iconOff = null;
        }
        invalidate();
    }

    // 使用SavedState来保存和恢复开关状态
    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SwitchSavedState ss = new SwitchSavedState(superState);
        // Only the checked flag is saved; colours, text and icons come again from XML or code.
        ss.checked = isChecked();
        return ss;
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // The cast requires the state to be one this class produced in onSaveInstanceState.
        SwitchSavedState ss = (SwitchSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // The flag makes the restored state jump to its end without animating; the listener still
        // hears of a change.
        restoringState = true;
        setCheckedInternal(ss.checked, false);
        restoringState = false;
        // 恢复状态后，确保布局尺寸正确，以便 updateThumbPosition 能正确工作
        // onSizeChanged可能尚未被调用或View尚未attach,
        // 布局过程中会再次调用，这里主要确保状态正确
        requestLayout();
    }

    // SavedState 类
    public static final class SwitchSavedState extends BaseSavedState {
        public boolean checked;

        public SwitchSavedState(Parcelable superState) {
            super(superState);
        }

        public SwitchSavedState(Parcel in) {
            super(in);
            // Reads the Boolean written by writeToParcel after the superclass data, so the order
            // of reads must match the order of writes.
            checked = (Boolean) in.readValue(null);
        }

        @Override
        public final void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(checked);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Creator<SwitchSavedState> CREATOR = new Creator<SwitchSavedState>() {
            @Override
            public SwitchSavedState createFromParcel(Parcel in) {
                return new SwitchSavedState(in);
            }

            @Override
            public SwitchSavedState[] newArray(int size) {
                return new SwitchSavedState[size];
            }
        };
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // A disabled switch takes no touches, so the events go to its parent.
        if (!isEnabled()) {
            return false;
        }

        float eventX = event.getX();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = eventX;
                dragging = false; // 重置拖动状态
                // Stops any running animation so the thumb stays where the finger landed;
                // returning true claims the rest of the gesture.
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // A drag starts only after the finger has moved more than touchSlop sideways from
                // where it went down, for example 24px.
                if (!dragging && Math.abs(eventX - touchStartX) > touchSlop) {
                    dragging = true;
                    // The drag start is stored at the moment the slop is passed, but later
                    // movement is measured from touchStartX, so the thumb at once moves by the
                    // full distance already covered.
                    dragStartThumbX = thumbX;
                    if (getParent() != null) {
                        // Keeps a scrolling parent from taking over the gesture while the thumb is
                        // being dragged.
                        getParent().requestDisallowInterceptTouchEvent(true); // 请求父视图不要拦截
                    }
                    if (animator != null && animator.isRunning()) {
                        animator.cancel();
                    }
                }

                if (dragging) {
                    float deltaX = eventX - touchStartX;
                    float newThumbX = dragStartThumbX + deltaX;
                    newThumbX = Math.max(thumbMinX, Math.min(newThumbX, thumbMaxX));
                    // Progress follows the thumb: x=100 on travel 52.5..121.5 gives 47.5 / 69 ≈
                    // 0.69; with no travel it snaps to 0 or 1.
                    progress = (thumbMaxX - thumbMinX > 0) ? (newThumbX - thumbMinX) / (thumbMaxX - thumbMinX) : (newThumbX >= thumbMaxX ? 1f : 0f);
                    updateThumbPosition();
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false; // 结束拖动状态

                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false); // 恢复父视图拦截
                }

                if (wasDragging) {
                    // A drag released at the middle or beyond counts as on, so 0.69 turns the
                    // switch on and 0.3 turns it off.
                    boolean finalCheckedState = (progress >= 0.5f);
                    // 状态未变且动画未运行时，动画回到当前状态的位置
                    if (checked == finalCheckedState && (animator == null || !animator.isRunning())) {
                        animateToState(checked);
                        return true;
                    }
                    // A changed state animates from where the drag left the thumb, because
                    // animateToState starts from the current progress.
                    setCheckedInternal(finalCheckedState, true);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // 如果 ACTION_DOWN 和 ACTION_UP 之间没有进入 dragging，则认为是点击，切换状态。
                    toggle();
                }
                return true;

            default:
                break;
        }

        // ACTION_MOVE and all other actions not handled above are passed on to View's own
        // handling.
        return super.onTouchEvent(event);
    }


}
