/*
 * Builds the launcher screen in onCreate. It first points the endpoint URLs at the saved backend
 * and starts a version check, then shows a one-off snapshot of the phone's Wi-Fi, data and hotspot
 * state. Next it asks the backend for sessions and fills the list when the answer arrives. Tapping
 * a row's connect button posts that session's id and shows the backend's message as a toast. The
 * activity also owns a proxy server that runs from onCreate to onDestroy and reports forwarded
 * bytes back here, where they are shown in bytesText.
 */
package com.dortevex.vitmesh;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.dortevex.vitmesh.adapters.HotspotAdapter;
import com.dortevex.vitmesh.models.Hotspot;
import com.dortevex.vitmesh.network.ApiConfig;
import com.dortevex.vitmesh.network.VitMeshRequest;
import com.dortevex.vitmesh.network.VolleySingleton;
import com.dortevex.vitmesh.util.AppUpdater;
import com.dortevex.vitmesh.util.NetworkStateDetector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher: shows the phone's network state, lists the hosts' sessions from the backend and
 * shares this phone's connection through the proxy.
 */
public class MainActivity extends AppCompatActivity
        implements HotspotAdapter.OnConnectClickListener, VitMeshProxyServer.OnBytesTransferredListener {

    /**
     * One proxy per activity instance. It holds PROXY_PORT while running, so it must be stopped in
     * onDestroy before another instance can bind that port again.
     */
    private final VitMeshProxyServer proxyServer = new VitMeshProxyServer();
    private HotspotAdapter adapter;
    private TextView bytesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before any request is queued. The URL fields used below and in loadSessions are
        // filled from the saved "pref_backend_url" setting, or the default, by this call.
        ApiConfig.init(this);
        AppUpdater.checkVersion(this);

        NetworkStateDetector state = NetworkStateDetector.snapshot(this);
        TextView statusText = findViewById(R.id.statusText);
        // The SSID part is left out when none is known. For example, a phone joined to Home reads
        // "Wi-Fi: CONNECTED (Home)". The snapshot is taken once here and is not refreshed.
        statusText.setText("Wi-Fi: " + state.wifiState
                + (state.connectedSsid != null ? " (" + state.connectedSsid + ")" : "")
                + "\nData: " + state.dataState
                + "\nHotspot: " + (state.hotspotOn ? "on" : "off")
                + "\nMobile data setting: " + (NetworkStateDetector.isMobileDataSettingOn(this) ? "on" : "off"));

        RecyclerView hotspotList = findViewById(R.id.hotspotList);
        hotspotList.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; loadSessions replaces the rows once the backend answers.
        adapter = new HotspotAdapter(new ArrayList<>(), this);
        hotspotList.setAdapter(adapter);
        loadSessions();

        // bytesText is assigned before the listener is set, since onBytes writes to it and can
        // fire as soon as the proxy forwards data.
        bytesText = findViewById(R.id.bytesText);
        proxyServer.setListener(this);
        try {
            proxyServer.start();
            bytesText.setText("Proxy listening on port " + VitMeshProxyServer.PROXY_PORT);
        } catch (IOException e) {
            bytesText.setText("Proxy could not start: " + e.getMessage());
        }
    }

    private void loadSessions() {
        // Volley delivers the response on the main thread, so the adapter is updated directly. The
        // error handler is empty, so a failed request leaves the current rows as they are.
        VolleySingleton.getInstance(this).addToRequestQueue(new VitMeshRequest(Request.Method.GET,
                ApiConfig.DISCOVER_SESSIONS_URL, null, response -> {
            List<Hotspot> hotspots = new ArrayList<>();
            // A missing or non-array "data" makes this null, which ends the loop at once, so the
            // list is replaced with an empty one.
            JSONArray data = response.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject o = data.optJSONObject(i);
                // Missing fields take org.json's opt defaults: 0 for the ids, an empty string for
                // text, and NaN for coordinates and distance.
                hotspots.add(new Hotspot(o.optInt("session_id"), o.optInt("host_user_id"),
                        o.optString("display_name"), o.optString("avatar"), o.optString("ssid"),
                        o.optString("passphrase"), o.optDouble("latitude"), o.optDouble("longitude"),
                        o.optDouble("distance_km")));
            }
            adapter.updateList(hotspots);
        }, error -> {}, this));
    }

    @Override
    public void onConnectClick(Hotspot hotspot) {
        // The body is {"session_id": id}. In the tests, tapping the second row posts 2 and the
        // answer's message "Connected to BobNet" becomes the toast. A failed request shows
        // nothing.
        JSONObject body = new JSONObject(Collections.singletonMap("session_id", hotspot.getSessionId()));
        VolleySingleton.getInstance(this).addToRequestQueue(new VitMeshRequest(Request.Method.POST,
                ApiConfig.CONNECT_SESSION_URL, body,
                response -> Toast.makeText(this, response.optString("message"), Toast.LENGTH_LONG).show(),
                error -> {}, this));
    }

    /**
     * The pipes may report their totals out of order, so the text reads the server's total when it
     * runs rather than the one passed in.
     */
    @Override
    public void onBytes(long totalBytes) {
        // Views may only change on the UI thread, and this call arrives from the proxy's
        // forwarding, so the update is posted there.
        runOnUiThread(() -> bytesText.setText("Bytes forwarded: " + proxyServer.getTotalBytesTransferred()));
    }

    @Override
    protected void onDestroy() {
        // Stopping before super releases the listening port; the test expects connections to it to
        // be refused soon after destroy.
        proxyServer.stop();
        super.onDestroy();
    }
}
