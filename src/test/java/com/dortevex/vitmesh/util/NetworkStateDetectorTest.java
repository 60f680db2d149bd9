/*
 * Drives NetworkStateDetector through Robolectric's Wi-Fi, connectivity and telephony shadows. It
 * checks three things: the Wi-Fi state and SSID, the data state from the active network's
 * transport, and the mobile data setting. joinWifi is public so that MainActivityTest can reuse
 * it.
 */
package com.dortevex.vitmesh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateDetectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = context.getSystemService(WifiManager.class);
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);

    /** Makes the phone's Wi-Fi enabled and associated to the given network name. */
    public static void joinWifi(Context context, String ssid) {
        // A network id of 1 together with a name makes the phone count as joined to that network.
        WifiManager wifi = context.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void wifiStateFollowsTheRadioAndTheAssociation() {
        joinWifi(context, "Home");
        NetworkStateDetector state = NetworkStateDetector.snapshot(context);
        assertEquals(NetworkStateDetector.WifiState.CONNECTED, state.wifiState);
        assertEquals("Home", state.connectedSsid);

        // Same association, but without a name.
        WifiInfo unnamed = ShadowWifiInfo.newInstance();
        shadowOf(unnamed).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(unnamed);
        // Robolectric reports an unnamed network as "<unknown ssid>".
        assertEquals("<unknown ssid>", unnamed.getSSID());
        state = NetworkStateDetector.snapshot(context);
        // The detector treats that placeholder as not connected and gives no SSID.
        assertEquals(NetworkStateDetector.WifiState.ON_NOT_CONNECTED, state.wifiState);
        assertNull(state.connectedSsid);

        // With the radio off, isWifiOff holds whatever the last association was.
        wifi.setWifiEnabled(false);
        assertTrue(NetworkStateDetector.snapshot(context).isWifiOff());
    }

    @Test
    public void dataStateFollowsTheActiveNetwork() {
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Giving the active network a cellular transport is what makes hasMobileInternet true.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        assertTrue(NetworkStateDetector.snapshot(context).hasMobileInternet());

        // Once the default network is no longer active, the data state drops to NO_INTERNET.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        assertEquals(NetworkStateDetector.DataState.NO_INTERNET, NetworkStateDetector.snapshot(context).dataState);
    }

    @Test
    public void mobileDataSettingFollowsTheTelephonySetting() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // isMobileDataSettingOn follows the telephony data-enabled flag both ways.
        shadowOf(telephony).setDataEnabled(true);
        assertTrue(NetworkStateDetector.isMobileDataSettingOn(context));
        shadowOf(telephony).setDataEnabled(false);
        assertFalse(NetworkStateDetector.isMobileDataSettingOn(context));
    }
}
