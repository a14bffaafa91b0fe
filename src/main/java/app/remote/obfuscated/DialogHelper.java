/*
 * Shows AlertDialogs built from a custom layout. showLayoutDialog inflates the layout, hands the
 * dialog and its root view to a DialogInitializer before showing, and then sizes the window to a
 * fraction of the screen. showConfirmDialog and showSecurityDialog both fill layout_custom_dialog:
 * the first with a title, two buttons and an optional icon; the second with a fixed title, a
 * warning icon and a single button. Each button runs its action first and then dismisses the
 * dialog.
 */
package app.remote.obfuscated;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import auto.whiterhino.wrsdk.R;
import auto.whiterhino.wrsdk.WRControlPage;

/**
 * UI辅助工具类，负责显示各种对话框
 */
public final class DialogHelper {

    /**
     * 显示通用弹窗
     * @param context Context
     * @param layoutResId 布局资源ID
     * @param isCancelable 是否可取消
     * @param initViewCallback 视图初始化回调
     */
    public static void showLayoutDialog(
            Context context,
            int layoutResId,
            boolean isCancelable,
            DialogInitializer initViewCallback
    ) {
        // For an Activity that is finishing, the method returns without building anything, so
        // initViewCallback is never called. Other kinds of Context skip this check.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) return;
        }

        // 创建AlertDialog构建器
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // 加载自定义布局
        View dialogView = LayoutInflater.from(context)
                .inflate(layoutResId, null);
        // The layout is inflated with a null parent, so its root view is handed to the builder
        // without a parent. isCancelable decides whether the back button can close the dialog.
        builder.setView(dialogView);
        builder.setCancelable(isCancelable);
        
        // 创建Dialog实例
        AlertDialog dialog = builder.create();
        
        // 设置窗口背景为透明
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own background and shape show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        // 回调初始化界面
        initViewCallback.initView(dialog, dialogView);
        
        // 显示Dialog
        dialog.show();
        
        // 调整窗口大小和样式（确保宽度适中）
        Window window = dialog.getWindow();
        // Width and height are applied here, after show(). Width rule: a fraction of the screen
        // width, capped at 400 dp in pixels. Example: a 1080 x 2400 portrait screen at density
        // 2.75 gives a cap of (int)(1100 + 0.5) = 1100 and 1080 * 0.85 = 918, so the width is 918.
        // In landscape at 2400 x 1080, 2400 * 0.65 = 1560, so the cap of 1100 applies.
        if (window != null) {
            // 确保窗口背景为透明
            window.setBackgroundDrawableResource(android.R.color.transparent);
            
            // 获取屏幕宽度
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            // 设置弹窗宽度为屏幕宽度的85%（横屏时65%），但最大不超过400dp
            int maxWidth = (int) (400 * displayMetrics.density + 0.5f); // 400dp转换为px
            // A square screen counts as portrait, because the test is strictly greater-than.
            float widthRatio = screenWidth > screenHeight ? 0.65f : 0.85f; // 横屏时更窄
            int dialogWidth = Math.min(
                (int) (screenWidth * widthRatio),
                maxWidth
            );
            
            // 设置窗口大小
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copying the current attributes first keeps gravity, flags and the rest; only width
            // and height change.
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = dialogWidth;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Dialog视图初始化接口
     */
    public interface DialogInitializer {
        /**
         * Called before the dialog is shown. view is the inflated layout root, so ids from the
         * layout can be looked up on it.
         */
        void initView(AlertDialog dialog, View view);
    }

    /**
     * 显示确认对话框
     * @param context Context
     * @param title 对话框标题
     * @param message 对话框内容
     * @param positiveText 确定按钮文字
     * @param positiveAction 确定按钮回调
     * @param negativeText 取消按钮文字
     * @param negativeAction 取消按钮回调
     * @param showIcon 是否显示图标
     * @param isCancelable 是否可取消
     */
    public static void showConfirmDialog(
            Context context,
            String title,
            String message,
            String positiveText,
            Runnable positiveAction,
            String negativeText,
            Runnable negativeAction,
            boolean showIcon,
            boolean isCancelable
    ){
        // title may be null or empty, in which case the title view is hidden. positiveAction is
        // run without a null check, so it must be supplied. negativeAction may be null, and then
        // its button only closes the dialog. The negative button is always shown.
        showLayoutDialog(
                context,
                R.layout.layout_custom_dialog,
                isCancelable,
                (dialog, dialogView) -> {
                    TextView tvMessage = dialogView.findViewById(R.id.dialog_message);
                    Button btnPositive = dialogView.findViewById(R.id.btn_positive);
                    Button btnNegative = dialogView.findViewById(R.id.btn_negative);
                    TextView tvTitle = dialogView.findViewById(R.id.dialog_title);
                    ImageView ivIcon = dialogView.findViewById(R.id.dialog_icon);
                    
                    // 设置标题
                    if (title != null && !title.isEmpty()) {
                        tvTitle.setText(title);
                        tvTitle.setVisibility(View.VISIBLE);
                    } else {
                        tvTitle.setVisibility(View.GONE);
                    }
                    
                    // 控制图标显示
                    ivIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
                    // The standard alert drawable is set only when the icon is visible; when
                    // showIcon is false, the icon view is GONE and keeps whatever the layout gave
                    // it.
                    if (showIcon) {
                        // 设置图标资源
                        ivIcon.setImageResource(android.R.drawable.ic_dialog_alert);
                    }
                    
                    // 显示取消按钮
                    btnNegative.setVisibility(View.VISIBLE);
                    
                    // 设置内容
                    tvMessage.setText(message);
                    
                    // 设置按钮文字
                    btnPositive.setText(positiveText);
                    btnNegative.setText(negativeText);
                    
                    // 设置按钮点击事件
                    btnPositive.setOnClickListener(v -> {
                        // The action runs before dismiss, so if it throws, the dialog stays open.
                        positiveAction.run();
                        dialog.dismiss();
                    });
                    
                    btnNegative.setOnClickListener(v -> {
                        // With no negative action, the button still closes the dialog.
                        if (negativeAction != null) {
                            negativeAction.run();
                        }
                        dialog.dismiss(); // 点击取消后关闭弹窗
                    });
                }
        );
    }

    /**
     * 显示安全提示弹窗
     * @param page WRControlPage
     * @param content 弹窗内容
     * @param onDismissCallback 点击确定时的回调
     */
    public static void showSecurityDialog(
            WRControlPage page,
            String content,
            Runnable onDismissCallback
    ) {
        // Always cancelable, so the back button closes the dialog without running
        // onDismissCallback. The callback runs only when the single confirm button is pressed.
        showLayoutDialog(
                page,
                R.layout.layout_custom_dialog,
                true, // 可取消
                (dialog, dialogView) -> {
                    TextView tvMessage = dialogView.findViewById(R.id.dialog_message);
                    Button btnPositive = dialogView.findViewById(R.id.btn_positive);
                    Button btnNegative = dialogView.findViewById(R.id.btn_negative);
                    TextView tvTitle = dialogView.findViewById(R.id.dialog_title);
                    ImageView ivIcon = dialogView.findViewById(R.id.dialog_icon);

                    // 设置标题
                    tvTitle.setText("安全提示");
                    tvTitle.setVisibility(View.VISIBLE);

                    // 显示警告图标
                    ivIcon.setVisibility(View.VISIBLE);
                    ivIcon.setImageResource(android.R.drawable.ic_dialog_alert);

                    // 隐藏取消按钮
                    btnNegative.setVisibility(View.GONE);

                    // 设置内容
                    tvMessage.setText(content);

                    // 设置按钮文字
                    btnPositive.setText("确定");

                    // 设置按钮点击事件
                    btnPositive.setOnClickListener(v -> {
                        // 执行回调
                        if (onDismissCallback != null) {
                            // A null callback is allowed; the button then just closes the dialog.
                            onDismissCallback.run();
                        }
                        dialog.dismiss(); // 手动关闭弹窗
                    });
                }
        );
    }
}
