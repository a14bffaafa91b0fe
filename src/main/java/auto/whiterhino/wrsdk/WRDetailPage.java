/*
 * Shows one vehicle's detail screen, chosen by a VIN passed in the launching intent, and keeps its
 * control buttons in step with the vehicle's state. onCreate builds a Gson with a custom
 * VehicleStatus deserializer and makes sure the shared Volley queue in NetworkUtil exists. It then
 * checks the VIN, wires the views and click listeners, and posts a PeriodicRefresher to the
 * main-thread handler. loadInfo posts the VIN to the vehicle_info endpoint with a
 * VehicleInfoCallback for this page. The public fields online, busy and vehicleStatus are the
 * state that updatePowerButtonText and updateButtonStates read, and those methods only read them,
 * so they must be called again after the fields change.
 */
package auto.whiterhino.wrsdk;

import app.remote.obfuscated.BackClickListener;
import app.remote.obfuscated.NetworkUtil;
import app.remote.obfuscated.OpenCabinetClickListener;
import app.remote.obfuscated.PeriodicRefresher;
import app.remote.obfuscated.PowerButtonListener;
import app.remote.obfuscated.RemoteControlClickListener;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import auto.whiterhino.wrsdk.utils.VehicleStatusDeserializer;
import auto.whiterhino.wrsdk.views.CustomButton;

import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class WRDetailPage extends AppCompatActivity {
    public static final int INIT_VALUE = 0;

    /**
     * Bound to the main looper, so tasks posted here, such as the polling task, run on the UI
     * thread where views may be touched; onDestroy removes the polling task from this handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TextView cabinetStatus;
    public TextView vehiclePowerStatus;
    public TextView titleText;

    // 参数
    public String vin;
    /**
     * Before any data arrives the page counts as offline and shut down, so the power button starts
     * disabled, grey, and labelled as offline.
     */
    public boolean busy = false;
    public VehicleStatus vehicleStatus = VehicleStatus.Shutdown;
    public boolean online = false;

    public PeriodicRefresher pollingTask; // 轮询任务
    public Gson gson;      // 处理标准 JSON 解析

    public CustomButton bluetoothButton;
    public CustomButton openDoorButton;
    public CustomButton powerToggleButton;

    // 加载车辆信息
    public static void loadInfo(WRDetailPage page) {
        // The host is read from the current environment on every call, so the request follows
        // whichever environment is active at that moment.
        String url = WRSdk.getCurrentEnvironment().getApiHost() + "/oper_sdk/vehicle_info";
        WRSdk.log("i", "loadInfo API URL: " + url);
        JSONObject body = new JSONObject();
        // JSONObject.put throws a checked JSONException; on that failure the method returns
        // without sending any request.
        try {
            body.put("vin", page.vin);
        } catch (JSONException e) {
            WRSdk.log("e", "loadInfo: JSONException while creating request body: " + e.getMessage());
            e.printStackTrace();
            return;
        }
        NetworkUtil.sendRequest(page, url, body, new VehicleInfoCallback(page), false, null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrdetail_page);
        Log.d("WRDetailPage", "onCreate 开始");

        // 1. 初始化 Gson
        GsonBuilder builder = new GsonBuilder();
        // Any VehicleStatus value decoded by this Gson goes through VehicleStatusDeserializer
        // rather than Gson's default enum mapping.
        builder.registerTypeAdapter(VehicleStatus.class, new VehicleStatusDeserializer());
        this.gson = builder.create(); // 必须有这行，否则 gson 是 null

        // 2. 初始化 Volley
        Context appContext = getApplicationContext();
        // The request queue is a static shared by every page, so it is created only the first time
        // it is found null, using the application context so that the queue keeps no reference to
        // this activity.
        if (NetworkUtil.requestQueue == null) {
            WRSdk.log("i", "初始化Volley RequestQueue");
            if (appContext != null) {
                NetworkUtil.requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
            } else {
                WRSdk.log("e", "无法初始化RequestQueue，context为空");
            }
        }

        // 获取VIN数据
        vin = getIntent().getStringExtra("EXTRA_DATA_VIN");
        Log.d("WRDetailPage", "获取到VIN: " + vin);

        // With a missing or empty VIN the page finishes before initUI and before polling starts,
        // so no listeners or refresher are created; the null checks in onDestroy cover this case.
        if (vin == null || vin.isEmpty()) {
            Toast.makeText(this, "无效的车辆信息", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initUI();
        // 开启轮询
        pollingTask = new PeriodicRefresher(this);
        // post queues the refresher for a later turn of the main loop, so it runs after onCreate
        // returns, not inside it.
        handler.post(pollingTask);

        Log.d("WRDetailPage", "onCreate 结束");
    }

    /**
     * Each view lookup is checked for null, and a missing view is only logged, so a layout without
     * one of these ids still opens instead of crashing.
     */
    private void initUI() {
        Log.d("WRDetailPage", "initUI 开始");

        // 1. 初始化控件
        cabinetStatus = findViewById(R.id.cabinet_status);
        vehiclePowerStatus = findViewById(R.id.vehicle_power_status);
        titleText = findViewById(R.id.title_text);

        // 设置标题
        if (titleText != null) {
            titleText.setText("车辆详情");
        } else {
            Log.e("WRDetailPage", "找不到 title_text 控件");
        }

        // 2. 设置返回按钮点击事件
        ImageView backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new BackClickListener(this));
        } else {
            Log.e("WRDetailPage", "找不到 back_button 控件");
        }
        TextView vinText = findViewById(R.id.vehicle_vin);
        if (vinText != null) vinText.setText("VIN: " + vin);
        else Log.e("WRDetailPage", "找不到 vehicle_vin 控件");

        // 4. 初始化功能按钮
        initFunctionButtons();

        Log.d("WRDetailPage", "initUI 结束");
    }

    /**
     * Each listener gets this page, and the label and enabled state are then drawn from the
     * default fields so the buttons look consistent before the first response.
     */
    private void initFunctionButtons() {
        Log.d("WRDetailPage", "initFunctionButtons 开始");

        bluetoothButton = findViewById(R.id.btn_bluetooth_control);
        openDoorButton = findViewById(R.id.btn_open_door);
        powerToggleButton = findViewById(R.id.btn_power_toggle);
        if (bluetoothButton != null) {
            bluetoothButton.setOnClickListener(new RemoteControlClickListener(this));
        }
        if (openDoorButton != null) {
            openDoorButton.setOnClickListener(new OpenCabinetClickListener(this));
        }
        if (powerToggleButton != null) {
            powerToggleButton.setOnClickListener(new PowerButtonListener(this));
        }
        updatePowerButtonText();
        updateButtonStates();
        Log.d("WRDetailPage", "initFunctionButtons 结束");
    }

    public final void updateButtonStates() {
        if (powerToggleButton != null) {
            // The power button is enabled only when online, not busy and not mid-transition; for
            // example online=true, busy=false and Startup enables it with dark text, while the
            // same values with StartupInProgress disable it and start a green pulse.
            boolean isTransitioning = (vehicleStatus == VehicleStatus.StartupInProgress || vehicleStatus == VehicleStatus.ShutdownInProgress);
            boolean shouldBeEnabled = online && !busy && !isTransitioning;
            powerToggleButton.setEnabled(shouldBeEnabled);

            TextView textView = powerToggleButton.getTextView();
            ImageView iconView = powerToggleButton.getIconView();
            if (shouldBeEnabled) {
                if (textView != null) textView.setTextColor(Color.parseColor("#333333"));
                if (iconView != null) iconView.clearColorFilter();
                powerToggleButton.setAlpha(1.0f);
                powerToggleButton.clearAnimation();
                // A running pulse animator is stored in the button's tag; each branch cancels it
                // and clears the tag before restyling, otherwise the infinite animation would keep
                // changing alpha over the new style.
                if (powerToggleButton.getTag() instanceof ObjectAnimator) {
                    ((ObjectAnimator)powerToggleButton.getTag()).cancel();
                    powerToggleButton.setTag(null);
                }
                powerToggleButton.setAlpha(1.0f);
            }else{
                if (isTransitioning) {
                    int targetColor;
                    switch (vehicleStatus) {
                        case StartupInProgress:
                            targetColor = Color.parseColor("#FF4CAF50");
                            break;
                        case ShutdownInProgress:
                            targetColor = Color.parseColor("#FFF44336");
                            break;
                        default:
                            targetColor = Color.BLACK;
                            break;
                    }
                    if (textView != null) textView.setTextColor(targetColor);
                    if (iconView != null) iconView.clearColorFilter();
                    powerToggleButton.setAlpha(0.8f);
                    powerToggleButton.clearAnimation();
                    if (powerToggleButton.getTag() instanceof ObjectAnimator) {
                        ((ObjectAnimator)powerToggleButton.getTag()).cancel();
                        powerToggleButton.setTag(null);
                    }
                    powerToggleButton.setAlpha(1.0f);
                    // The pulse fades alpha from 1 to 0.6 and back over 1000 ms and restarts
                    // forever; keeping it in the tag lets a later call or onDestroy cancel it.
                    ObjectAnimator pulse = ObjectAnimator.ofFloat(powerToggleButton, "alpha", 1f, 0.6f, 1f);
                    pulse.setDuration(1000);
                    pulse.setRepeatCount(ObjectAnimator.INFINITE);
                    pulse.setRepeatMode(ObjectAnimator.RESTART);
                    pulse.start();
                    powerToggleButton.setTag(pulse);
                } else {
                    // Reached when disabled but not transitioning, that is offline or busy: text
                    // and icon are tinted grey and no animation runs.
                    if (textView != null) textView.setTextColor(Color.GRAY);
                    if (iconView != null) iconView.setColorFilter(Color.GRAY);
                    powerToggleButton.setAlpha(0.6f);
                    powerToggleButton.clearAnimation();
                    if (powerToggleButton.getTag() instanceof ObjectAnimator) {
                        ((ObjectAnimator)powerToggleButton.getTag()).cancel();
                        powerToggleButton.setTag(null);
                    }
                    powerToggleButton.setAlpha(1.0f);
                }
            }
        }
        if (openDoorButton != null) {
            // 强制启用：无论网络或忙状态如何，保持高亮深色，可点击
            openDoorButton.setEnabled(true);
            TextView textView = openDoorButton.getTextView();
            ImageView iconView = openDoorButton.getIconView();
            if (textView != null) textView.setTextColor(Color.parseColor("#333333"));
            if (iconView != null) iconView.clearColorFilter();
            openDoorButton.setAlpha(1.0f);
        }
        if (bluetoothButton != null) {
            // 强制启用：保持高亮深色，可点击
            bluetoothButton.setEnabled(true);
            TextView textView = bluetoothButton.getTextView();
            ImageView iconView = bluetoothButton.getIconView();
            if (textView != null) textView.setTextColor(Color.parseColor("#333333"));
            if (iconView != null) iconView.clearColorFilter();
            bluetoothButton.setAlpha(1.0f);
        }
    }

    /**
     * Offline takes priority over any status. When online, Startup shows the shut-down action, the
     * two in-progress states show progress text, and Shutdown or any other value shows the
     * start-up action.
     */
    public final void updatePowerButtonText() {
        if (powerToggleButton == null) return;
        String buttonText;
        if (!online) {
            buttonText = "设备离线";
        } else { // online is true
            switch (this.vehicleStatus) {
                case Startup:
                    buttonText = "车辆关机";
                    break;
                case StartupInProgress:
                    buttonText = "开机中...";
                    break;
                case ShutdownInProgress:
                    buttonText = "关机中...";
                    break;
                default: // Shutdown 或其他情况
                    buttonText = "车辆开机";
                    break;
            }
        }
        powerToggleButton.setButtonText(buttonText);
    }

    @Override
    public final void onDestroy() {
        // 页面销毁时停止轮询
        if (handler != null && pollingTask != null) {
            // Drops any pending post of the refresher so it does not run against this activity
            // after it is destroyed.
            handler.removeCallbacks(pollingTask);
            WRSdk.log("i","停止轮询车辆信息");
        }
        // Cancels the infinitely repeating pulse, which would otherwise keep animating the
        // detached button.
        if (powerToggleButton != null && powerToggleButton.getTag() instanceof ObjectAnimator) {
            ((ObjectAnimator) powerToggleButton.getTag()).cancel();
        }
        super.onDestroy();
    }
}
