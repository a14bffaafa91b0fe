/*
 * Drives the demo activity through the base class's typing, clicking and dialog helpers, then
 * checks the screen, toasts, output and test server. Tests cover which controls show before and
 * after init and deInit, input checks that stop a request from leaving, init failing for a stopped
 * server, an application context or a refused token, token updates, and the confirm dialog in
 * front of cabinet opening.
 */
package auto.whiterhino.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import auto.whiterhino.testing.AppTestBase;
import auto.whiterhino.wrsdk.WRSdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * True when any request the server recorded has this path; used to prove a cancelled or
     * refused action sent nothing.
     */
    private boolean sent(String path) {
        return server.requests().stream().anyMatch(r -> r.optString("path").equals(path));
    }

    @Test
    public void opensUninitialized() {
        assertEquals("SDK未初始化", text(main, R.id.tvInitStatus));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnInit).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.etVin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnJumpControl).getVisibility());
    }

    @Test
    public void initShowsTheVehicleControls() {
        initSdk(TOKEN);
        // output() is the assertion message, so a failure shows the full output text.
        assertTrue(output(), output().contains("SDK初始化成功"));
        assertEquals("SDK已初始化", text(main, R.id.tvInitStatus));
        assertEquals(View.GONE, main.findViewById(R.id.btnInit).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.etVin).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnOpenCabinet).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutUpdateToken).getVisibility());
    }

    @Test
    public void initNeedsAppKeyAndToken() {
        // Only the AppKey is filled in, so init stops at the empty token with a toast and no
        // request reaches the server.
        type(main, R.id.etAppKey, "demo-app-key");
        click(main, R.id.btnInit);
        assertEquals("AppKey和Token不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void initWithoutServerFails() {
        server.stop();
        initSdk(TOKEN);
        assertTrue(output(), output().contains("SDK初始化失败: "));
        assertEquals("SDK未初始化", text(main, R.id.tvInitStatus));
    }

    @Test
    public void initWithTheApplicationContextReportsAnError() {
        List<String> errors = new ArrayList<>();
        WRSdk.setAppKey("demo-app-key");
        // Init gets the application context rather than the activity; idle() lets pending work run
        // so exactly one onError call can be counted.
        WRSdk.init(main.getApplicationContext(), TOKEN, new WRSdk.InitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String errorMsg) {
                errors.add(errorMsg);
            }

            @Override
            public void onAuthExpire() {
            }
        });
        idle();
        assertEquals(1, errors.size());
    }

    @Test
    public void initWithRefusedTokenReportsAuthExpiry() {
        // The server does not accept this token, so the output shows both the auth-expiry notice
        // and the init failure, and the status stays uninitialized.
        initSdk("unknown-token");
        assertTrue(output(), output().contains("SDK授权过期, 请更新token"));
        assertTrue(output(), output().contains("SDK初始化失败: 授权已过期"));
        assertEquals("SDK未初始化", text(main, R.id.tvInitStatus));
    }

    @Test
    public void deInitHidesTheControlsAndInitWorksAgain() {
        initSdk(TOKEN);
        click(main, R.id.btnDeInit);
        assertEquals("SDK未初始化", text(main, R.id.tvInitStatus));
        assertEquals(View.GONE, main.findViewById(R.id.etVin).getVisibility());
        initSdk(TOKEN);
        assertEquals("SDK已初始化", text(main, R.id.tvInitStatus));
    }

    @Test
    public void updatedTokenGoesWithTheNextRequest() throws Exception {
        initSdk(TOKEN);
        type(main, R.id.etVin, VIN);
        // Withdrawing the token makes the next request fail as expired; once the server accepts
        // the new token and it is entered, the test checks the token field and that the last
        // request carried it as accessToken.
        server.withdrawToken(TOKEN);
        click(main, R.id.btnOpenCabinet);
        press(R.id.btn_positive);
        waitFor("the expired token", () -> output().contains("SDK授权过期, 请更新token"));

        server.acceptToken("user-token-2");
        type(main, R.id.etUpdateToken, "user-token-2");
        click(main, R.id.btnUpdateToken);
        assertEquals("user-token-2", text(main, R.id.etToken));
        click(main, R.id.btnOpenCabinet);
        press(R.id.btn_positive);
        waitFor("the cabinet to open", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject last = server.requests().get(server.requests().size() - 1);
        assertEquals("user-token-2", last.getString("accessToken"));
    }

    @Test
    public void emptyNewTokenIsRefused() {
        initSdk(TOKEN);
        // Clicking update with an empty field is refused, and the token field keeps the old value.
        click(main, R.id.btnUpdateToken);
        assertEquals("新的AccessToken不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(TOKEN, text(main, R.id.etToken));
    }

    @Test
    public void openCabinetAsksThenUnlocks() {
        initSdk(TOKEN);
        type(main, R.id.etVin, VIN);
        click(main, R.id.btnOpenCabinet);
        // The confirm dialog title names the VIN; only the positive button sends the request,
        // after which the server's vehicle is unlocked.
        assertEquals("确认打开" + VIN + "的车门", dialogText(R.id.dialog_title));
        press(R.id.btn_positive);
        waitFor("the cabinet to open", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.vehicle(VIN).cabinetLocked);
    }

    @Test
    public void openCabinetCancelSendsNothing() {
        initSdk(TOKEN);
        type(main, R.id.etVin, VIN);
        click(main, R.id.btnOpenCabinet);
        // Cancelling sends no open_cabinet request and the vehicle stays locked.
        press(R.id.btn_negative);
        assertFalse(sent("/oper_sdk/open_cabinet"));
        assertTrue(server.vehicle(VIN).cabinetLocked);
    }

    @Test
    public void openCabinetOfAnUnknownVehicleFails() {
        initSdk(TOKEN);
        // The server refuses an unknown VIN and the failure toast carries the refusal.
        type(main, R.id.etVin, "NOSUCHVIN");
        click(main, R.id.btnOpenCabinet);
        press(R.id.btn_positive);
        waitFor("the refusal", () -> "操作失败: 车辆不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void vehicleActionsNeedAVin() {
        initSdk(TOKEN);
        // With no VIN typed, the click stops at a toast and no request is sent.
        click(main, R.id.btnOpenCabinet);
        assertEquals("VIN码不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(sent("/oper_sdk/open_cabinet"));
    }
}
