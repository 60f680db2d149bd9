/*
 * Holds the backend endpoint URLs as mutable static strings shared by every caller. init reads a
 * saved base URL from the "VitMeshPrefs" preferences, falling back to a default, and passes it to
 * updateBaseUrl. updateBaseUrl rebuilds each endpoint by appending a fixed path. The endpoint
 * fields stay null until one of these two methods has run, so init must come before any request
 * reads them.
 */
package com.dortevex.vitmesh.network;

import android.content.Context;
import android.content.SharedPreferences;

public class ApiConfig {
    /**
     * This starting value is never copied into the endpoint fields unless updateBaseUrl is called,
     * and init replaces it.
     */
    public static String BASE_URL = "http://10.0.2.2/minewebs/VitMesh/backend/api";
    
    /**
     * Null until updateBaseUrl runs, like every endpoint field below.
     */
    public static String LOGIN_URL;
    public static String REGISTER_URL;
    public static String PROFILE_URL;
    public static String UPDATE_PROFILE_URL;
    public static String UPDATE_PASSWORD_URL;
    public static String PAYOUT_ACCOUNT_URL;
    public static String START_SESSION_URL;
    public static String STOP_SESSION_URL;
    public static String DISCOVER_SESSIONS_URL;
    public static String SYNC_SESSION_URL;
    public static String STATS_SESSION_URL;
    public static String CONNECT_SESSION_URL;
    public static String DISCONNECT_SESSION_URL;
    public static String APP_VERSION_URL;
    public static String DEPOSIT_INITIALIZE_URL;
    public static String TRANSACTION_HISTORY_URL;

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("VitMeshPrefs", Context.MODE_PRIVATE);
        // The fallback applies only when "pref_backend_url" was never saved.
        String savedBackendUrl = prefs.getString("pref_backend_url", "https://api.app.example/api");
        updateBaseUrl(savedBackendUrl);
    }

    public static void updateBaseUrl(String newBaseUrl) {
        BASE_URL = newBaseUrl;
        LOGIN_URL = BASE_URL + "/auth/login";
        REGISTER_URL = BASE_URL + "/auth/register";
        PROFILE_URL = BASE_URL + "/user/profile";
        UPDATE_PROFILE_URL = BASE_URL + "/user/update_profile";
        UPDATE_PASSWORD_URL = BASE_URL + "/user/update_password";
        PAYOUT_ACCOUNT_URL = BASE_URL + "/user/payout_account";
        START_SESSION_URL = BASE_URL + "/session/start";
        STOP_SESSION_URL = BASE_URL + "/session/stop";
        DISCOVER_SESSIONS_URL = BASE_URL + "/session/discover";
        // Paths are used exactly as written; some carry a ".php" suffix and others do not.
        SYNC_SESSION_URL = BASE_URL + "/session/sync.php";
        STATS_SESSION_URL = BASE_URL + "/session/stats.php";
        CONNECT_SESSION_URL = BASE_URL + "/session/connect";
        DISCONNECT_SESSION_URL = BASE_URL + "/session/disconnect";
        APP_VERSION_URL = BASE_URL + "/system/app_version.php";
        DEPOSIT_INITIALIZE_URL = BASE_URL + "/wallet/deposit";
        TRANSACTION_HISTORY_URL = BASE_URL + "/user/history";
    }
}
