package com.dortevex.vitmesh.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Snapshot of the device's Wi-Fi, data and hotspot state.
 */
public class NetworkStateDetector {

    public enum WifiState {
        OFF,             // Wi-Fi radio not enabled
        ON_NOT_CONNECTED,// Wi-Fi radio on but not associated to any AP
        CONNECTED        // Connected to a Wi-Fi access point
    }

    /**
     * MOBILE_DATA_ON is also set when the active network is Wi-Fi. It means there is an active
     * cellular or Wi-Fi network, not that the internet is reachable.
     */
    public enum DataState {
        MOBILE_DATA_ON,
        NO_INTERNET
    }

    public final WifiState wifiState;
    public final DataState dataState;
    public final boolean hotspotOn;

    /**
     * Always false below API 31, whatever the hardware supports.
     */
    public final boolean staApConcurrentSupported;
    public final String connectedSsid;       // null if not connected
    /**
     * When true, hotspotOn is an assumed true rather than a reading.
     */
    public final boolean hotspotOnReflectionFailed;

    private NetworkStateDetector(WifiState wifiState, DataState dataState, boolean hotspotOn,
                                 boolean staApConcurrentSupported, String connectedSsid,
                                 boolean hotspotOnReflectionFailed) {
        this.wifiState = wifiState;
        this.dataState = dataState;
        this.hotspotOn = hotspotOn;
        this.staApConcurrentSupported = staApConcurrentSupported;
        this.connectedSsid = connectedSsid;
        this.hotspotOnReflectionFailed = hotspotOnReflectionFailed;
    }

    /**
     * Capture a fresh snapshot of all three states.
     */
    public static NetworkStateDetector snapshot(Context context) {
        // WifiManager comes from the application context, because on older Android it can hold on
        // to an activity context.
        WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // --- Wi-Fi state ---
        WifiState wifiState;
        String connectedSsid = null;
        int wifiRadioState = wm.getWifiState();
        // Only the fully enabled state counts as on. Enabling, disabling and unknown states all
        // map to OFF.
        if (wifiRadioState == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo info = wm.getConnectionInfo();
            // A network id of -1 means no association. "<unknown ssid>" is reported when the app
            // may not read the name, so such a link counts as ON_NOT_CONNECTED.
            if (info != null && info.getNetworkId() != -1 && info.getSSID() != null && !info.getSSID().equals("<unknown ssid>")) {
                wifiState = WifiState.CONNECTED;
                // getSSID wraps names in double quotes, for example "\"Home\"" becomes Home.
                // Quotes inside the name are stripped as well.
                connectedSsid = info.getSSID().replace("\"", "");
            } else {
                wifiState = WifiState.ON_NOT_CONNECTED;
            }
        } else {
            wifiState = WifiState.OFF;
        }

        // --- Data state: active network over cellular or Wi-Fi ---
        DataState mobileDataState = DataState.NO_INTERNET;
        if (cm != null) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
                    mobileDataState = DataState.MOBILE_DATA_ON;
                }
            }
        }

        // --- Hotspot state (via reflection) ---
        boolean hotspotOn = false;
        boolean refFailed = false;
        try {
            java.lang.reflect.Method m = wm.getClass()
                    .getMethod("isWifiApEnabled");
            // isWifiApEnabled is not public API. A missing method, denied access or a null result
            // all land in the catch.
            hotspotOn = (Boolean) m.invoke(wm);
        } catch (Exception e) {
            // Assume hotspot might be ON when the state can't be read.
            refFailed = true;
            hotspotOn = true;
        }

        // --- STA+AP concurrency (does this device support simultaneous Wi-Fi & hotspot?) ---
        boolean concurrent = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            concurrent = wm.isStaApConcurrencySupported();
        }

        return new NetworkStateDetector(wifiState, mobileDataState, hotspotOn, concurrent, connectedSsid, refFailed);
    }

    /** True when the active network has cellular or Wi-Fi transport */
    public boolean hasMobileInternet() {
        return dataState == DataState.MOBILE_DATA_ON;
    }

    /** True when connected to a Wi-Fi access point */
    public boolean isWifiConnected() {
        return wifiState == WifiState.CONNECTED;
    }

    /** True when Wi-Fi radio is not enabled */
    public boolean isWifiOff() {
        return wifiState == WifiState.OFF;
    }

    /**
     * Reads the mobile data setting via TelephonyManager.isDataEnabled() on API 26+,
     * falling back to the Settings.Global "mobile_data" value.
     */
    public static boolean isMobileDataSettingOn(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the needed permission, isDataEnabled can throw. That case and a null manager
            // both fall back to the global setting.
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    return tm.isDataEnabled();
                }
            } catch (Exception ignored) {}
        }

        boolean result = false;
        try {
            int dataOn = Settings.Global.getInt(
                    context.getContentResolver(), "mobile_data", 0);
            result = (dataOn == 1);
        } catch (Exception ignored) {}
        return result;
    }
}
