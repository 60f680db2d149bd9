/*
 * Drives the whole launcher screen under Robolectric against a BackendStub serving two sessions.
 * The test writes the backend's URL into the saved setting and fakes a Wi-Fi connection before the
 * activity is built. It then checks the session rows, the connect toast, the status text and the
 * proxy's byte counter. Finally it checks that destroying the activity frees the proxy port. The
 * await helper is public and is also used by AppUpdaterTest.
 */
package com.dortevex.vitmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevex.vitmesh.models.Hotspot;
import com.dortevex.vitmesh.stubs.BackendStub;
import com.dortevex.vitmesh.util.NetworkStateDetectorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the main looper, where Volley answers, until the condition holds or time runs out. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 5 s. Returning false instead of throwing lets each caller decide whether a
        // timeout is a failure.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            // Volley posts its answers to the main looper, which Robolectric keeps paused. Idling
            // it 20 ms at a time delivers them, and the sleep gives the network threads time to
            // work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return true;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void startListsSessionsConnectsAndSharesTheConnection() throws Exception {
        BackendStub backend = new BackendStub(1);
        // A distance of 2.5 and a distance of 0 cover both row layouts, as HotspotAdapterTest
        // checks.
        backend.sessions.add(new Hotspot(1, 10, "Ada", "", "AdaNet", "pw", 0, 0, 2.5));
        backend.sessions.add(new Hotspot(2, 20, "Bob", "", "BobNet", "pw", 0, 0, 0));
        Context context = RuntimeEnvironment.getApplication();
        // The setting is written before the activity is built because onCreate's ApiConfig.init
        // reads it.
        context.getSharedPreferences("VitMeshPrefs", Context.MODE_PRIVATE).edit()
                .putString("pref_backend_url", backend.baseUrl()).commit();
        NetworkStateDetectorTest.joinWifi(context, "Home");
        ServerSocket echo = VitMeshProxyServerTest.startEcho();
        try {
            // setup() runs onCreate through onResume, so the proxy starts listening on its fixed
            // port here.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();

            RecyclerView list = activity.findViewById(R.id.hotspotList);
            // The rows appear only after the discover answer has been delivered and laid out,
            // hence the wait.
            assertTrue(await(() -> list.getChildCount() == 2));
            assertEquals("AdaNet", text(list.getChildAt(0).findViewById(R.id.ssidText)));
            assertEquals("BobNet", text(list.getChildAt(1).findViewById(R.id.ssidText)));
            // Tapping the second row posts session_id 2, and the backend answers "Connected to "
            // plus that session's SSID.
            list.getChildAt(1).findViewById(R.id.connectBtn).performClick();
            assertTrue(await(() -> "Connected to BobNet".equals(ShadowToast.getTextOfLatestToast())));

            assertEquals("Wi-Fi: CONNECTED (Home)\nData: MOBILE_DATA_ON\nHotspot: off\nMobile data setting: off",
                    text(activity.findViewById(R.id.statusText)));

            // "ping" out and "ping" back make 4 + 4 = 8 forwarded bytes, the total expected below.
            VitMeshProxyServerTest.assertEchoes(VitMeshProxyServerTest.httpConnect(echo.getLocalPort()));
            TextView bytes = activity.findViewById(R.id.bytesText);
            // The result of await is ignored here; the assertEquals that follows reports the
            // actual text if the wait ran out.
            await(() -> text(bytes).equals("Bytes forwarded: 8"));
            assertEquals("Bytes forwarded: 8", text(bytes));

            // Walking the lifecycle to destroy triggers onDestroy, which stops the proxy.
            controller.pause().stop().destroy();
            // The check polls because the port is released a moment after stop() returns.
            assertTrue("the proxy still listens after onDestroy", VitMeshProxyServerTest.refusedSoon());
        } finally {
            echo.close();
            backend.stop();
        }
    }
}
