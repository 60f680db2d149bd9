/*
 * Checks the headers VitMeshRequest sends: a JSON content type always, plus a bearer token only
 * when one is saved.
 */
package com.dortevex.vitmesh.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VitMeshRequestTest {

    @Test
    public void headersCarryJsonAndTheSavedToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VitMeshRequest request = new VitMeshRequest(Request.Method.GET, "http://127.0.0.1:9/api", null,
                response -> {}, error -> {}, context);

        Map<String, String> headers = request.getHeaders();
        assertEquals("application/json", headers.get("Content-Type"));
        // With no "auth_token" saved, no Authorization header is sent at all.
        assertFalse(headers.containsKey("Authorization"));

        context.getSharedPreferences("VitMeshPrefs", Context.MODE_PRIVATE).edit()
                .putString("auth_token", "abc").commit();
        // The token was saved after the request was built, yet it appears, so getHeaders reads the
        // preference on each call.
        assertEquals("Bearer abc", request.getHeaders().get("Authorization"));
    }
}
