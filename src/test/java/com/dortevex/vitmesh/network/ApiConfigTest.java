/*
 * Checks that ApiConfig builds its public endpoint URLs from a base URL. That base comes from the
 * saved "pref_backend_url" setting or a built-in default when init is used, or is given directly
 * through updateBaseUrl.
 */
package com.dortevex.vitmesh.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ApiConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initReadsTheSavedBackendOrTheDefault() {
        ApiConfig.init(context);
        // Robolectric starts each test with empty preferences, so init falls back to the default.
        assertEquals("https://api.app.example/api/session/discover", ApiConfig.DISCOVER_SESSIONS_URL);

        context.getSharedPreferences("VitMeshPrefs", Context.MODE_PRIVATE).edit()
                .putString("pref_backend_url", "http://127.0.0.1:9/api").commit();
        ApiConfig.init(context);
        // Each endpoint is the base plus its own path; this one adds "/system/app_version.php".
        assertEquals("http://127.0.0.1:9/api/system/app_version.php", ApiConfig.APP_VERSION_URL);
    }

    @Test
    public void updateBaseUrlRebuildsEveryEndpoint() throws Exception {
        ApiConfig.updateBaseUrl("http://127.0.0.1:9/next");
        // getFields lists only public fields. Each is read as a static field and cast to String,
        // so every public field must be a URL starting with the new base.
        for (Field field : ApiConfig.class.getFields()) {
            String url = (String) field.get(null);
            assertTrue(field.getName() + " = " + url, url.startsWith("http://127.0.0.1:9/next"));
        }
        assertEquals("http://127.0.0.1:9/next/session/connect", ApiConfig.CONNECT_SESSION_URL);
    }
}
