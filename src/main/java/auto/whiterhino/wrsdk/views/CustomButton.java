/*
 * Builds a compound button by inflating an icon container and a text container into this
 * LinearLayout. init runs from every constructor: it inflates first, then looks up the child views
 * and applies optional XML attributes for text, icon, text size and icon size. The icon then gets
 * a fixed square size, either the given one or 48dp. Both containers then get zero weight. The
 * public setters change the same fields later and push them to the views when those exist.
 */
package auto.whiterhino.wrsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import auto.whiterhino.wrsdk.R;

public class CustomButton extends LinearLayout {
    public FrameLayout iconContainer;
    public ImageView iconView;
    public LinearLayout textContainer;
    public TextView textView;
    public String buttonText;
    public int buttonIcon;
    /**
     * -1 is what getDimension returns when the attribute is missing, so it doubles as the
     * not-given marker checked in init.
     */
    public float iconSize = -1; // 初始值设为-1表示未设置
    public float textSize = -1; // 初始值设为-1表示未设置

    public CustomButton(Context context) {
        super(context);
        init(context, null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The layout must be inflated into this view before findViewById can find its children, so the
     * order of the first two steps matters.
     */
    public final void init(Context context, AttributeSet attrs) {
        // 加载布局文件
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.custom_button_content, this, true);

        // 初始化视图
        iconContainer = findViewById(R.id.icon_container);
        iconView = findViewById(R.id.btn_icon);
        textContainer = findViewById(R.id.text_container);
        textView = findViewById(R.id.btn_text);

        setClickable(true);
        setFocusable(true);

        // 处理属性
        if (attrs != null) {
            // Values are read before recycle, because the TypedArray may not be used after it.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);
            buttonText = a.getString(R.styleable.CustomButton_buttonText);
            buttonIcon = a.getResourceId(R.styleable.CustomButton_buttonIcon, -1);
            // getDimension has already converted the XML value, for example 24dp, to pixels as a
            // float.
            iconSize = a.getDimension(R.styleable.CustomButton_iconSize, -1); // 获取属性值
            textSize = a.getDimension(R.styleable.CustomButton_textSize, -1); // 获取属性值
            float iconRatio = a.getFloat(R.styleable.CustomButton_iconRatio, 0.6f);
            boolean autoAdjust = a.getBoolean(R.styleable.CustomButton_autoAdjustTextSize, true);

            a.recycle();
        }

        // 设置文字内容
        if (buttonText != null) {
            textView.setText(buttonText);
        }

        // 设置图标资源
        if (buttonIcon != -1) {
            iconView.setImageResource(buttonIcon);
        }

        // 应用文字尺寸
        if (textSize != -1) {
            // The size is already in pixels, so it is applied with the pixel unit; the plain
            // setTextSize(float) would treat it as sp and scale it again.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // 优先处理固定尺寸
        if (iconSize != -1) {
            // The cast holds only while the icon's parent in the inflated layout is a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iconView.getLayoutParams();
            // The float is truncated, so 30.7px gives a 30px square.
            params.width = (int) iconSize;
            params.height = (int) iconSize;
            params.gravity = Gravity.CENTER;
            iconView.setLayoutParams(params);
        } else {
            // 默认尺寸处理 (48dp转像素)
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iconView.getLayoutParams();
            // 48dp becomes 96px at density 2.0 and 144px at density 3.0, cut to a whole pixel.
            params.width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    48,
                    getResources().getDisplayMetrics()
            );
            params.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    48,
                    getResources().getDisplayMetrics()
            );
            params.gravity = Gravity.CENTER;
            iconView.setLayoutParams(params);
        }

        // 重置容器权重
        LayoutParams iconParams = (LayoutParams) iconContainer.getLayoutParams();
        // Zero weight makes each container take its own measured size, so no extra space is shared
        // between them.
        iconParams.weight = 0;
        iconContainer.setLayoutParams(iconParams);

        LayoutParams textParams = (LayoutParams) textContainer.getLayoutParams();
        textParams.weight = 0;
        textContainer.setLayoutParams(textParams);
    }

    // Getter方法
    public ImageView getIconView() { return iconView; }
    public TextView getTextView() { return textView; }


    // 方法来设置图标
    public void setButtonIcon(int iconResId) {
        buttonIcon = iconResId;
        if (iconView != null) {
            iconView.setImageResource(buttonIcon);
        }
    }

    // 方法来设置文字
    public void setButtonText(String text) {
        buttonText = text;
        if (textView != null) {
            textView.setText(buttonText);
        }
    }

    // 方法来设置图标比例
    public void setIconRatio(float ratio) {
        float revisedRatio = Math.max(0.1f, Math.min(0.9f, ratio));
    }

    // 方法来设置文字大小
    public void setTextSize(float sizeInPixels) {
        textSize = sizeInPixels;
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    // 方法来设置图标大小
    public void setIconSize(float sizeInPixels) {
        iconSize = sizeInPixels;
        if (iconView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iconView.getLayoutParams();
            params.width = (int) sizeInPixels;
            params.height = (int) sizeInPixels;
            params.gravity = Gravity.CENTER;
            params.leftMargin = 0;
            params.topMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;
            iconView.setLayoutParams(params);
        }
    }
}
