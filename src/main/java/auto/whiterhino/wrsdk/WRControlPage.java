/*
 * Runs a landscape remote-control screen that drives a vehicle over Bluetooth LE. onCreate wires
 * the views and switch listeners, restores the saved steering mode from SharedPreferences, reads
 * the vehicle name, id and BLE name from the launching Intent, and installs the shared BleClient
 * and this page's callbacks on BleController's static fields, then starts the permission check 500
 * ms later. When startCommandScheduler is called, a single-thread scheduler runs
 * sendControlCommand every 150 ms, which packs steeringAngle, pedalPosition and the switch flags
 * into bytes through ControlCodec. Several listener objects receive this page as a constructor
 * argument, and the page's state is kept in public fields. onPause (outside a permission request)
 * and onDestroy both drop the connection and clear BleController's device state.
 */
package auto.whiterhino.wrsdk;

import app.remote.obfuscated.AccelSwitchListener;
import app.remote.obfuscated.BackPressHandler;
import app.remote.obfuscated.BleClient;
import app.remote.obfuscated.BleController;
import app.remote.obfuscated.ControlCodec;
import app.remote.obfuscated.ControlPad;
import app.remote.obfuscated.ControlPageDataSink;
import app.remote.obfuscated.ControlSwitchListener;
import app.remote.obfuscated.ExitClickListener;
import app.remote.obfuscated.JsonBuilder;
import app.remote.obfuscated.LogUtil;
import app.remote.obfuscated.PageCallback;
import app.remote.obfuscated.PageWrapper;
import app.remote.obfuscated.PermissionRejectDialogRunnable;
import app.remote.obfuscated.PermissionResultCallback;
import app.remote.obfuscated.PermissionResultHandler;
import app.remote.obfuscated.SafetySwitchListener;
import app.remote.obfuscated.SteeringAngleBridge;
import app.remote.obfuscated.SteeringWheelView;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import auto.whiterhino.wrsdk.widgets.CustomSwitch;

import com.gyf.immersionbar.ImmersionBar;
import com.kongzue.dialogx.dialogs.WaitDialog;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** @noinspection ALL*/
public class WRControlPage extends FragmentActivity {
    /**
     * Looked up twice in onCreate, and also given to ImmersionBar as the title bar, so the
     * status-bar padding applies only to this view.
     */
    public LinearLayout controlBackground;
    /**
     * Null whenever no scheduler is active; startCommandScheduler creates it, and
     * stopCommandScheduler shuts it down and sets it back to null.
     */
    public ScheduledExecutorService commandScheduler;
    /**
     * Built from the four pad images and the right container; its listener and steering-wheel
     * callback are set right after construction in onCreate.
     */
    public ControlPad controlPadManager;

    // 中央区域
    public TextView carNumberText;
    public ImageView controlPadUp, controlPadDown;
    public ImageView controlPadLeft, controlPadRight;
    public ViewGroup rightControlContainer;
    public  CustomSwitch steeringSwitch;
    public CustomSwitch safetySwitch;

    // 底部区域
    public TextView exitButton;
    public TextView pingText;
    public TextView driveModeText;
    public TextView warningText;

    // 静态成员变量
    public static final int UNSET_VALUE = 0;

    // 添加标志位，防止在设置初始模式时触发开关事件
    public boolean suppressSwitchEvents = false;
    /**
     * Incremented only for commands that pass the 135 ms throttle, and passed as the last
     * buildCommand argument.
     */
    public int commandCount = 0;
    public SharedPreferences preferences;

    /**
     * Set by finishWithMessage; once true, sendControlCommand sends zero pedal and steering
     * values, and onPause does not start a second exit.
     */
    public boolean exitRequested = false;
    public int vehicleId = -1;
    /**
     * Replaced by the Intent extra in onCreate, which can leave it null; the label is only updated
     * when it is non-empty.
     */
    public String vehicleName = "";
    /**
     * Never null after onCreate, because a missing or empty extra becomes "".
     */
    public String bleDeviceName = "";

    // 线程安全的命令调度器运行标志
    public final AtomicBoolean commandSchedulerRunning = new AtomicBoolean(false);
    /**
     * Wall-clock time of the last command that was built; the initial 0 lets the first call always
     * pass the throttle.
     */
    public long lastCommandTimeMs = 0; // 上次发送命令的时间戳

    /**
     * Wraps BleController.checkAndRequestPermissions, with results delivered to
     * PermissionResultHandler; any exception replaces the wait dialog with the permission-rejected
     * dialog, and if posting that dialog also fails, a short Toast is shown instead.
     */
    public static void requestBluetoothPermission(WRControlPage activity) {
        Log.d("WRSDK", "开始检查蓝牙权限");

        try {
            // 引入BleController进行权限处理，传入activity和结果处理器
            BleController.checkAndRequestPermissions(activity, new PermissionResultHandler(activity));
        } catch (Exception e) {
            Log.e("WRSDK", "检查权限时发生异常: " + e.getMessage());
            e.printStackTrace();

            // 关闭等待对话框
            WaitDialog.dismiss();

            // 显示权限被拒绝对话框
            Log.d("WRSDK", "显示权限被拒绝对话框");
            // Guards posting the dialog to the UI thread separately, so a failure here still ends
            // in the Toast.
            try {
                activity.runOnUiThread(new PermissionRejectDialogRunnable(activity));
            } catch (Exception e2) {
                Log.e("WRSDK", "显示权限被拒绝对话框时发生异常: " + e2.getMessage());
                e2.printStackTrace();
                Toast.makeText(activity, "权限被拒绝，无法正常使用蓝牙功能", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 初始化变量
    public float steeringAngle = 0.0f;// 当前转向值
    /**
     * Scaled before sending: multiplied by 30 in high-speed mode or by 10 otherwise. A value of
     * exactly 0 also sets the fourth buildCommand argument to 30.
     */
    public float pedalPosition = 0.0f;// 当前油门踏板值
    /**
     * Chooses only the pedal multiplier in sendControlCommand.
     */
    public boolean highSpeedEnabled = false;// 是否开启大油门模式
    /**
     * Passed unchanged as the second buildCommand argument while control is allowed.
     */
    public boolean accelEnabled = false;// 油门控制是否开启
    public boolean safetyModeEnabled = false;// 安全模式是否开启
    public int shownDelayMs = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wr_control);

        controlBackground = findViewById(R.id.control_bg);
        // 沉浸式状态栏设置
        ImmersionBar.with(this)
                .titleBar(controlBackground) // 只在 control_bg 生效
                .fullScreen(true)
                .transparentStatusBar()
                .transparentNavigationBar()
                .init();

        // 设置横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Log.d("WRSDK", "WRControlPage onCreate 开始");

        // Holds the steering-mode flag under PREF_KEY_MODE; saveModePreference writes it.
        preferences = getSharedPreferences("wr_control_preferences", MODE_PRIVATE);

        // 使用OnBackPressedDispatcher处理返回按钮
        BackPressHandler callback = new BackPressHandler();
        getOnBackPressedDispatcher().addCallback(this, callback);

        // 找到所有需要更新的视图
        carNumberText = findViewById(R.id.car_number);

        // 控制台
        controlPadUp = findViewById(R.id.control_pad_up);
        controlPadDown = findViewById(R.id.control_pad_down);
        controlPadLeft = findViewById(R.id.control_pad_left_rotated);
        controlPadRight = findViewById(R.id.control_pad_right_rotated);

        // 控制模式右侧容器
        rightControlContainer = findViewById(R.id.right_control_container);
        // Stays hidden until the 300 ms post further down makes it visible.
        rightControlContainer.setVisibility(View.INVISIBLE);  // 默认隐藏

        // 底部区域组件
        exitButton = findViewById(R.id.button_exit);
        pingText = findViewById(R.id.text_ping);
        driveModeText = findViewById(R.id.drive_mode_text);
        warningText = findViewById(R.id.tv_warning_message);
        controlBackground = findViewById(R.id.control_bg);

        // 设置退出按钮的点击事件
        exitButton.setOnClickListener(new ExitClickListener(this));

        // 查找并初始化转向开关
        steeringSwitch = findViewById(R.id.switch_steering);
        // Only steeringSwitch is null-checked; accelSwitch and safetySwitch are used directly, so
        // both must exist in the layout or onCreate throws.
        if (steeringSwitch != null) {
            // 设置点击监听器 - 使用OnCheckedChangeListener监听状态变化
            steeringSwitch.setOnCheckedChangeListener(new ControlSwitchListener(this));

        }

        // 查找并初始化加速开关
        CustomSwitch accelSwitch = findViewById(R.id.switch_accel);
        accelSwitch.setOnCheckedChangeListener(new AccelSwitchListener(this));

        // 查找并初始化安全开关
        safetySwitch = findViewById(R.id.switch_safety);
        safetySwitch.setOnCheckedChangeListener(new SafetySwitchListener(this));

        // 初始化控制板 - 确保在所有视图初始化完成后调用
        controlPadManager = new ControlPad(this,
                controlPadUp, controlPadDown,
                controlPadLeft, controlPadRight,
                rightControlContainer);

        // 单独处理steering
        controlPadManager.listener = new PageWrapper(this);

        // 如果有转向控制器，设置监听器
        SteeringWheelView steeringWheel = controlPadManager.steeringWheel;
        // Angle changes from the wheel are forwarded to the pad manager through
        // SteeringAngleBridge.
        if (steeringWheel != null) {
            steeringWheel.setOnSteeringAngleChangeListener(new SteeringAngleBridge(controlPadManager)
            );
        }

        // 确保转向开关状态保持显示
        if (steeringSwitch != null && steeringSwitch.isChecked()) {
            // Applies any checked state coming from the layout; the saved mode read below then
            // overrides both the switch and the pad.
            controlPadManager.setSteeringMode(true);
        }

        // 从SharedPreferences读取保存的模式设置
        boolean savedMode = preferences.getBoolean("PREF_KEY_MODE", false) ;

        // 临时禁用开关事件
        suppressSwitchEvents = true;

        // 设置开关状态
        if (steeringSwitch != null) {
            // suppressSwitchEvents is true only across this setChecked and the setSteeringMode
            // call below, so any listener call they trigger sees it set.
            steeringSwitch.setChecked(savedMode);
        }

        // 设置控制板模式
        if (controlPadManager != null) {
            controlPadManager.setSteeringMode(savedMode);
        }

        // 重新允许开关事件
        suppressSwitchEvents = false;

        // 确保右侧容器的可见性正确
        if (rightControlContainer != null) {
            // 先隐藏右侧容器
            rightControlContainer.setVisibility(View.INVISIBLE);

            // 保存引用到Final变量以避免空检查
            final View finalRightControlContainer = rightControlContainer;

            // 延迟显示右侧容器
            rightControlContainer.postDelayed(new Runnable() {
                // Runs on the UI thread 300 ms later, ending the hidden period started above.
                @Override
                public void run() {
                    finalRightControlContainer.setVisibility(View.VISIBLE);
                }
            }, 300); // 延迟300毫秒显示
        }

        // ---------------- 数据初始化 ----------------
        String extraName = getIntent().getStringExtra("EXTRA_DATA_VEHICLE_NAME");
        // getStringExtra returns null when the extra is absent, so the label keeps its layout text
        // in that case.
        vehicleName = extraName; // 赋值给成员变量
        if (vehicleName != null && !vehicleName.isEmpty()) {
            carNumberText.setText(vehicleName);
        }

        // 获取传入的车辆ID并保存
        vehicleId = getIntent().getIntExtra("EXTRA_DATA_VEHICLE_ID", -1);
        Log.d("WRSDK", "获取到的车辆ID: " + vehicleId);

        // 获取传入的蓝牙名称并保存
        bleDeviceName = getIntent().getStringExtra("EXTRA_DATA_BLE_NAME");
        if (bleDeviceName == null || bleDeviceName.isEmpty()) {
            bleDeviceName = "";
        }
        Log.d("WRSDK", "获取到的蓝牙名称: " + bleDeviceName);

        // 初始化蓝牙工具（单例客户端）
        boolean bleClientInitResult = true;
        // Lazily creates the process-wide BleClient under the class lock, so concurrent first
        // calls share one instance. An exception is only logged and recorded in
        // bleClientInitResult, and setup continues.
        try {
            BleClient client;
            synchronized (BleClient.class) {
                if (BleClient.instance == null) {
                    BleClient.instance = new BleClient(this);
                }
                client = BleClient.instance;
            }
            BleController.bleClient = client;
            BleController.registerBleCallbacks();
        } catch (Exception e) {
            Log.e("WRSDK_", "Failed to initialize BluetoothUtil", e);
            bleClientInitResult = false;
        }
        Log.d("WRSDK", "蓝牙工具初始化结果: " + bleClientInitResult);

        // 初始化蓝牙回调
        BleController.stateListener = new PageCallback(this);
        // These static listeners are overwritten by every new page, so BleController's state and
        // data events go to the most recently created control page.
        BleController.dataListener = new ControlPageDataSink(this);


        // 初始化权限请求启动器
        if (!this.isFinishing()) {
            Log.d("WRSDK_", "registerPermissionLauncher: 注册权限启动器");
            // registerForActivityResult must be called before the activity is started, which is
            // why it runs inside onCreate; if it throws, the launcher is left null.
            try {
                BleController.permissionLauncher = this.registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        new PermissionResultCallback(this));
                Log.d("WRSDK_", "registerPermissionLauncher: 权限启动器注册成功");
            } catch (Exception e) {
                Log.e("WRSDK_", "registerPermissionLauncher: 注册权限启动器时发生异常", e);
                BleController.permissionLauncher = null;
            }
        } else {
            Log.e("WRSDK_", "registerPermissionLauncher: Activity is null");
        }

        // 权限初始化等操作
        WaitDialog.show("初始化中...");

// 延迟执行权限检查
        new Handler().postDelayed(new Runnable() {
            // Runs on the main looper 500 ms after onCreate, and does nothing if the page is
            // already finishing.
            public void run() {
                Log.d("WRSDK", "延迟执行权限检查");
                if (!WRControlPage.this.isFinishing()) {
                    WaitDialog.dismiss();
                    WaitDialog.show("正在检查权限");
                    // The first wait dialog is swapped for a permission-check message before the
                    // request starts.
                    requestBluetoothPermission(WRControlPage.this);
                }
            }
        }, 500);

        Log.d("WRSDK", "WRControlPage onCreate 结束");

    }




    /**
     * 保存当前的控制模式到SharedPreferences
     */
    public static void saveModePreference(WRControlPage activity) {
        // Does nothing without a steering switch; apply() writes the value asynchronously.
        if (activity.steeringSwitch != null) {
            boolean isChecked = activity.steeringSwitch.isChecked();
                activity.preferences.edit().putBoolean("PREF_KEY_MODE", isChecked).apply();


        }
    }

    /**
     * Stops the scheduler first. Then, only if the target device is still connected, it turns off
     * auto-connect and retry, cancels pending client operations, disconnects and closes the
     * device, and clears the target device, the slave name and the vid.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d("WRSDK", "onDestroy");
        // 停止命令调度器
        stopCommandScheduler();
        WaitDialog.dismiss();
        // 如果连接，断开连接
        BluetoothDevice device = BleController.targetDevice;
        BleClient client;
        if (device != null && (client = BleController.bleClient) != null && client.isConnected(device)) {
            Log.d("WRSDK_", "disconnect");
            BleController.autoConnect = false;
            BleController.canRetry = false;
            BleClient currentClient = BleController.bleClient;
            if (currentClient != null) {
                currentClient.cancelAll();
                BluetoothDevice currentDevice = BleController.targetDevice;
                if (currentDevice != null) {
                    BleController.bleClient.disconnect(currentDevice);
                    BleController.bleClient.close(BleController.targetDevice);
                }
            }
            // Reset to the same empty values, "" and -1, that onCreate uses for a missing name and
            // id.
            BleController.targetDevice = null;
            BleController.slaverDeviceName = "";
            BleController.slaverVid = -1;
        }
    }

    /**
     * Apart from the permission case, it repeats onDestroy's disconnect and then ends the page, so
     * leaving the screen always stops remote control.
     */
    @Override
    public final void onPause() {
        super.onPause();
        Log.d("WRSDK", "onPause");
        // 如果是权限申请导致的onPause,则跳过代码执行
        if (!BleController.permissionRequested) {
            Log.d("WRSDK", "Activity is finishing, disconnecting Bluetooth");
            // 如果连接，断开连接
            BluetoothDevice device = BleController.targetDevice;
            BleClient client;
            if (device != null && (client = BleController.bleClient) != null && client.isConnected(device)) {
                Log.d("WRSDK_", "disconnect");
                BleController.autoConnect = false;
                BleController.canRetry = false;
                BleClient currentClient = BleController.bleClient;
                if (currentClient != null) {
                    currentClient.cancelAll();
                    BluetoothDevice currentDevice = BleController.targetDevice;
                    if (currentDevice != null) {
                        BleController.bleClient.disconnect(currentDevice);
                        BleController.bleClient.close(BleController.targetDevice);
                    }
                }
                BleController.targetDevice = null;
                BleController.slaverDeviceName = "";
                BleController.slaverVid = -1;
            }
            // Skipped when an exit is already under way, so a pause during finishWithMessage's 2 s
            // wait does not show a second message.
            if (!exitRequested) finishWithMessage("应用进入后台,退出遥控");
        }
    }

    /**
     * 显示提示消息并结束Activity - 使用WaitDialog显示消息
     * @param message 要显示的消息
     */
    public final void finishWithMessage(String message) {
        // 防止重复调用
        exitRequested = true;

        WaitDialog.show(this, message);
        // Logs vid, BLE name and message together as a single ble_toast entry.
        JsonBuilder json = new JsonBuilder();
        json.values.put("vid", vehicleId);
        json.values.put("ble_name", bleDeviceName);
        json.values.put("msg", message);
        LogUtil.i("ble_toast", json);
        // 停止命令调度器并把监控设置为false

        if (commandScheduler != null) {
            // Stops the ticks during the 2 s before finish(). When commandScheduler is already
            // null, the running flag is left unchanged.
            stopCommandScheduler();
        }
        // 使用Handler延迟结束页面
        new Handler().postDelayed(new Runnable() {
            // finish() runs 2000 ms after the call, keeping the message on screen for that long;
            // onDestroy then repeats the teardown.
            public void run() {
                Log.d("WRSDK", "延迟退出页面");
                finish();
            }
        }, 2000L);
    }

    /**
     * 发送控制命令
     */
    public final void sendControlCommand() {
        // 检查命令发送间隔
        long currentTime = System.currentTimeMillis();
        // With 150 ms ticks the gap is normally about 150 ms and passes. A call only 100 ms after
        // the last sent command returns early, and neither commandCount nor lastCommandTimeMs
        // changes.
        long timeSinceLastCommand = currentTime - lastCommandTimeMs;
        if (timeSinceLastCommand < 135) {
            Log.d("WRSDK", "跳过命令发送，间隔太短: " + timeSinceLastCommand + "ms");
            return; // 间隔太短，跳过本次命令发送
        }
        // Counts built commands, so throttled calls never use up a number.
        commandCount++;
        // 延迟分析更新状态
        if (ControlCodec.canControl) {
            // If ControlCodec.lastUpdate is more than 150 ms old, its age is stored in delayMs;
            // for example, an update 420 ms ago stores 420, while ages of 150 ms or less keep the
            // previous delayMs.
            Date now = new Date();
            long lastUpdateMs = ControlCodec.lastUpdate.getTime();
            long nowMs = now.getTime();
            // 计算时间差
            long elapsedMs = nowMs - lastUpdateMs;
            if (elapsedMs > 150) {
                ControlCodec.delayMs = (int) elapsedMs;
            }
        }

        // 更新上次命令时间
        lastCommandTimeMs = currentTime;

        // 构建控制指令
        byte[] command;
        // Without control, a fixed frame is sent: true and false flags, 0 for the third and fifth
        // values, 30 for the fourth, and the counter.
        if (!ControlCodec.canControl) {
            command = ControlCodec.buildCommand(
                    true, false,
                    0,
                    30,
                    0,
                    commandCount);
        } else {
            // Casts truncate. Pedal 0.5 gives 15 in high-speed mode and 5 otherwise, pedal 0.37
            // gives 3 otherwise, and steering 0.25 gives 25. After exitRequested, pedal and
            // steering are forced to 0 and the fourth value becomes 30.
            command = ControlCodec.buildCommand(
                    false, accelEnabled,
                    exitRequested ? 0 : (int) (pedalPosition * (highSpeedEnabled ? 30 : 10)),
                    exitRequested || pedalPosition == 0 ? 30 : 0,
                    exitRequested ? 0 : (int) (steeringAngle * 100.0f),
                    commandCount);
        }


        // 发送指令
        BleController.sendCommand(command);
    }


    // 启动命令发送调度器 - 确保线程安全
    public final void startCommandScheduler() {
        // 检查命令调度器是否已经运行
        if (!commandSchedulerRunning.compareAndSet(false, true)) {
            // compareAndSet lets only the first caller that finds the flag false continue; all
            // later callers return here until the flag is cleared.
            Log.d("WRSDK", "命令定时器已经在运行中，跳过初始化");
            return;
        }

        // 确保之前的调度器已完全停止
        stopCommandScheduler();
        // stopCommandScheduler clears the running flag, so it is set again for this scheduler.
        commandSchedulerRunning.set(true);
        // 创建新的调度器
        commandScheduler = Executors.newSingleThreadScheduledExecutor();

        // The first tick runs immediately. Late runs may be followed by catch-up runs back to
        // back, and the 135 ms throttle drops those. An exception thrown from sendControlCommand
        // stops all later runs.
        commandScheduler.scheduleAtFixedRate(
                this::sendControlCommand,
                0,
                150L,
                TimeUnit.MILLISECONDS
        );

        Log.d("WRSDK", "命令定时器已初始化，间隔: 150ms");
    }

    // 停止命令调度器 - 确保资源正确释放
    public final void stopCommandScheduler() {
        // Handles a null scheduler and clears the running flag in every case, so it can be called
        // repeatedly.
        if (commandScheduler != null) {
            try {
                // 立即关闭调度器
                commandScheduler.shutdownNow();
                // shutdownNow interrupts a tick that is in progress and discards queued ones.
                Log.d("WRSDK", "命令调度器已关闭");

            } catch (Exception e) {
                Log.e("WRSDK", "关闭命令调度器时发生异常", e);
            }
            // A null value marks that no scheduler exists, which finishWithMessage checks.
            commandScheduler = null;

        }
        // 重置命令调度器运行标志
        commandSchedulerRunning.set(false);
    }

    /**
     * Only replaces the stored Intent; the name, id and BLE name read in onCreate are not
     * refreshed.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("WRSDK", "onNewIntent 被调用");

        // 更新当前Intent
        setIntent(intent);

    }



}
