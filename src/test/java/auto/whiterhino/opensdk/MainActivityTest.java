package auto.whiterhino.opensdk;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensUninitialized() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("SDK未初始化", ((TextView) activity.findViewById(R.id.tvInitStatus)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnInit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.etVin).getVisibility());
    }
}
