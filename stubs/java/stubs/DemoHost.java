/*
 * Stand-in for the phone that runs the demo app: starts the vehicle API stand-in on this machine
 * with a vehicle and a token of its own, points the SDK at it, installs the app (signed) and starts
 * MainActivity from the launcher, as a phone does, on Robolectric. It prints the texts the screen
 * shows and writes a picture of the screen to target/demo-screen.png.
 * Start it with `mvn test -Dtest=DemoHost`.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import auto.whiterhino.opensdk.MainActivity;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoHost {

    @Test
    public void start() throws Exception {
        VehicleApiServer server = new VehicleApiServer(
                List.of(new VehicleApiServer.Vehicle(1, "WRDEMO0000000001", "演示车1号", "WR-BLE-DEMO")), List.of("demo-token"));
        System.setProperty("wrsdk.apiHost", server.url());
        System.out.println("vehicle API stand-in at " + server.url() + ", token demo-token, VIN WRDEMO0000000001");

        AndroidHost.sign(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        print(screen);

        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/demo-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the screen: target/demo-screen.png");
        server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
