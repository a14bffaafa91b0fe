/*
 * A demo screen that drives the WRSdk entry points from text fields. The user enters an app key
 * and a token to initialize the SDK. Once the SDK reports itself initialized, the user can enter a
 * VIN to open its control, cabinet or detail flows, or replace the access token.
 * WRSdk.isInitialized() alone decides which controls are visible: updateUIState re-reads it at
 * startup, after each init outcome and after deinit. Actions and results are prepended to an
 * on-screen log with a time stamp, so the newest entry sits on top.
 */
package auto.whiterhino.opensdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import auto.whiterhino.wrsdk.WRSdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Logcat tag for the init-state check failure and for the three init callback outcomes.
     */
    private static final String TAG = "WRSDK_DEMO";
    private TextView outputTextView;
    private TextView tvInitStatus;
    private TextView tvVinLabel;
    private EditText etAppKey;
    private EditText etToken;
    private EditText etVin;
    private EditText etUpdateToken;
    private Button btnInit;
    private Button btnDeInit;
    private Button btnUpdateToken;
    private Button btnJumpControl;
    private Button openCabinetButton;
    private Button openDetail;
    private LinearLayout layoutUpdateToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews must run after the layout is inflated, because findViewById only finds ids in
        // the current content view. setupListeners and updateUIState then dereference those
        // fields, so this order of calls is required.
        setContentView(R.layout.activity_main);

        // 初始化视图
        bindViews();

        // 设置按钮点击事件
        setupListeners();

        // 设置初始状态
        updateUIState();
    }

    private void bindViews() {
        outputTextView = findViewById(R.id.output_textview);
        tvInitStatus = findViewById(R.id.tvInitStatus);
        tvVinLabel = findViewById(R.id.tvVinLabel);

        etAppKey = findViewById(R.id.etAppKey);
        etToken = findViewById(R.id.etToken);
        etVin = findViewById(R.id.etVin);
        etUpdateToken = findViewById(R.id.etUpdateToken);

        btnInit = findViewById(R.id.btnInit);
        btnDeInit = findViewById(R.id.btnDeInit);
        btnUpdateToken = findViewById(R.id.btnUpdateToken);
        btnJumpControl = findViewById(R.id.btnJumpControl);
        openCabinetButton = findViewById(R.id.btnOpenCabinet);
        openDetail = findViewById(R.id.btnOpenDetail);

        layoutUpdateToken = findViewById(R.id.layoutUpdateToken);
    }

    private void setupListeners() {
        // 初始化SDK按钮
        btnInit.setOnClickListener(v -> {
            initializeSDK();
        });

        // 取消初始化按钮
        btnDeInit.setOnClickListener(v -> {
            deinitializeSDK();
        });

        // 更新AccessToken按钮
        btnUpdateToken.setOnClickListener(v -> {
            updateAccessToken();
        });

        // 跳转到遥控页面
        btnJumpControl.setOnClickListener(v -> {
            // The VIN is trimmed, so a whitespace-only entry counts as empty and stops with a
            // toast before any SDK call. The cabinet and detail handlers below apply the same
            // check.
            String vin = etVin.getText().toString().trim();
            if (TextUtils.isEmpty(vin)) {
                Toast.makeText(this, "VIN码不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            // The log line is written before the SDK call, so it appears even if the page fails to
            // open.
            updateOutputText("跳转遥控页面: " + vin);
            WRSdk.openControlPage(this, vin);
        });

        // 测试开门按钮
        openCabinetButton.setOnClickListener(v -> {
            String vin = etVin.getText().toString().trim();
            if (TextUtils.isEmpty(vin)) {
                Toast.makeText(this, "VIN码不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            updateOutputText("测试开门: " + vin);
            WRSdk.openCabinet(this, vin);
        });

        // 跳转到详情页面
        openDetail.setOnClickListener(v -> {
            String vin = etVin.getText().toString().trim();
            if (TextUtils.isEmpty(vin)) {
                Toast.makeText(this, "VIN码不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            updateOutputText("跳转详情页面: " + vin);
            WRSdk.openDetailPage(this, vin);
        });
    }

    /**
     * 更新AccessToken
     */
    private void updateAccessToken() {
        // The new token is trimmed and rejected when empty, so no blank token reaches the SDK.
        String newToken = etUpdateToken.getText().toString().trim();

        if (TextUtils.isEmpty(newToken)) {
            Toast.makeText(this, "新的AccessToken不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // etToken is overwritten only if this call returns normally. A later re-initialization
            // after deinit then reuses the updated token. On an exception, the catch logs the
            // message and leaves etToken as it was.
            WRSdk.updateAccessToken(newToken);
            updateOutputText("AccessToken更新成功: " + newToken);
            etToken.setText(newToken); // 同步更新到Token输入框
            Toast.makeText(this, "AccessToken更新成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            updateOutputText("AccessToken更新失败: " + e.getMessage());
            Toast.makeText(this, "AccessToken更新失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化SDK
     */
    private void initializeSDK() {
        // 检查SDK是否已经初始化
        try {
            // Any exception while querying is only logged, and initialization continues. A true
            // result refreshes the UI and returns, which blocks a second init.
            boolean sdkInitialized = WRSdk.isInitialized();
            if (sdkInitialized) {
                updateOutputText("SDK已经初始化，不能重复初始化");
                Toast.makeText(this, "SDK已经初始化，不能重复初始化", Toast.LENGTH_SHORT).show();
                updateUIState();
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "检查SDK初始化状态异常: " + e.getMessage());
        }

        String appKey = etAppKey.getText().toString().trim();
        String token = etToken.getText().toString().trim();

        // Both values are required after trimming. This return happens before the status label
        // changes, so a rejected attempt leaves the screen unchanged.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(token)) {
            Toast.makeText(this, "AppKey和Token不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        updateOutputText("正在初始化SDK...");
        // An orange in-progress status is shown until a callback or the catch below replaces it.
        tvInitStatus.setText("SDK初始化中...");
        tvInitStatus.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));

        try {
            // The app key is set separately before init, since init itself receives only the
            // token.
            WRSdk.setAppKey(appKey);

            // The result comes back through one of three callbacks. Each one logs and then calls
            // updateUIState, which re-reads isInitialized instead of assuming the outcome. For
            // example, after onAuthExpire the screen shows whatever state the SDK reports.
            WRSdk.init(this, token, new WRSdk.InitCallback() {
                @Override
                public void onSuccess() {
                    updateOutputText("SDK初始化成功");

                    // 检查初始化成功后的状态
                    boolean sdkInitialized = WRSdk.isInitialized();
                    updateOutputText("SDK初始化状态检查: " + (sdkInitialized ? "已初始化" : "未初始化"));

                    // 更新UI状态
                    updateUIState();

                    Log.d(TAG, "init SUCCESS");
                }

                @Override
                public void onAuthExpire() {
                    updateOutputText("SDK授权过期, 请更新token");

                    // 更新UI状态
                    updateUIState();

                    Log.d(TAG, "onAuthExpire");
                }

                @Override
                public void onError(String errorMsg) {
                    updateOutputText("SDK初始化失败: " + errorMsg);

                    // 更新UI状态
                    updateUIState();

                    Log.d(TAG, "init ERROR " + errorMsg);
                }
            }, WRSdk.Environment.PROD, true);
        } catch (Exception e) {
            // A synchronous exception from setAppKey or init lands here. The red failure text set
            // here is then replaced by updateUIState, which shows the not-initialized text in red
            // when isInitialized returns false.
            updateOutputText("SDK初始化异常: " + e.getMessage());
            tvInitStatus.setText("SDK初始化失败");
            tvInitStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

            // 更新UI状态
            updateUIState();
        }
    }

    /**
     * 取消SDK初始化
     */
    private void deinitializeSDK() {
        try {
            // The UI is refreshed only when deInit returns normally. If it throws, the message is
            // logged and the visible controls stay as they were.
            WRSdk.deInit();
            updateOutputText("已取消SDK初始化");
            updateUIState();
        } catch (Exception e) {
            updateOutputText("取消SDK初始化异常: " + e.getMessage());
        }
    }

    /**
     * 更新UI状态
     */
    private void updateUIState() {
        // The state is queried on every call rather than cached, so this method is the one place
        // that maps SDK state to visibility.
        boolean isInitialized = WRSdk.isInitialized();

        if (isInitialized) {
            // SDK已初始化
            tvInitStatus.setText("SDK已初始化");
            tvInitStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

            // 显示的按钮
            btnInit.setVisibility(View.GONE);
            // In the initialized state, init is hidden and deinit, token update and the VIN
            // actions are shown. The else branch does the reverse, so the VIN actions are only
            // reachable after a successful init.
            btnDeInit.setVisibility(View.VISIBLE);
            layoutUpdateToken.setVisibility(View.VISIBLE);
            tvVinLabel.setVisibility(View.VISIBLE);
            etVin.setVisibility(View.VISIBLE);
            btnJumpControl.setVisibility(View.VISIBLE);
            openCabinetButton.setVisibility(View.VISIBLE);
            openDetail.setVisibility(View.VISIBLE);

        } else {
            // SDK未初始化
            tvInitStatus.setText("SDK未初始化");
            tvInitStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

            // 显示的按钮
            btnInit.setVisibility(View.VISIBLE);
            btnDeInit.setVisibility(View.GONE);
            layoutUpdateToken.setVisibility(View.GONE);

            // 隐藏其他按钮
            tvVinLabel.setVisibility(View.GONE);
            etVin.setVisibility(View.GONE);
            btnJumpControl.setVisibility(View.GONE);
            openCabinetButton.setVisibility(View.GONE);
            openDetail.setVisibility(View.GONE);
        }
    }

    /**
     * 更新textview文本内容
     */
    private void updateOutputText(String message) {
        // 获取当前时间
        Date now = new Date();
        // A new formatter is built on each call. HH gives a 24-hour clock, so a message "X" logged
        // at 2:05:09 pm becomes "14:05:09 X".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String timestamp = sdf.format(now);

        // 在消息前面添加时间
        String messageWithTimestamp = timestamp + " " + message;

        // 获取现有文本
        String currentText = outputTextView.getText().toString();

        // 创建新文本：新消息 + 换行 + 原有文本（如果原有文本不为空）
        String newText;
        // An empty log gets no leading newline. Otherwise the new entry and a newline are placed
        // before the existing text, so entries read newest first, and the view keeps every entry.
        if (currentText.isEmpty()) {
            newText = messageWithTimestamp;
        } else {
            newText = messageWithTimestamp + "\n" + currentText;
        }

        // 更新文本
        outputTextView.setText(newText);
    }
}
