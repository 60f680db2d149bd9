/*
 * Asks the backend for the lowest app version it allows and compares it with the installed
 * versionCode. If the app is older, it shows a dialog that cannot be dismissed; its only button
 * opens a download page and ends the process. The check is asynchronous and depends on ApiConfig
 * being initialized so APP_VERSION_URL is set. Network errors and malformed replies never show the
 * dialog.
 */
package com.dortevex.vitmesh.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dortevex.vitmesh.network.ApiConfig;
import com.dortevex.vitmesh.network.VolleySingleton;

import org.json.JSONObject;

public class AppUpdater {

    public static void checkVersion(final Context context) {
        // Uses a plain JsonObjectRequest, so no Authorization header is attached.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, ApiConfig.APP_VERSION_URL, null,
                response -> {
                    try {
                        // When "success" is false, nothing happens.
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // A missing "data" or version key throws a JSONException, which is
                            // caught below, and no dialog is shown.
                            int latestVersion = data.getInt("latest_allowed_android_app_version");

                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            int currentVersion = pInfo.versionCode;

                            // For example, installed 12 against latest 14 shows the dialog; 14 or
                            // higher does nothing.
                            if (currentVersion < latestVersion) {
                                showUpdateDialog(context);
                            }
                        }
                    } catch (Exception e) {
                        // Catches JSON parsing errors and a failed package lookup alike, so the
                        // check simply ends.
                        e.printStackTrace();
                    }
                }, error -> {
            // Fail silently.
        });
        // Only queues the request; the method returns before any reply arrives.
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    private static void showUpdateDialog(Context context) {
        // setCancelable(false) keeps Back and outside taps from closing it, so the button is the
        // only way out.
        new AlertDialog.Builder(context)
                .setTitle("Update Required")
                .setMessage("A new version of VitMesh is required to continue using the platform. Please update the app.")
                .setCancelable(false)
                .setPositiveButton("Update Now", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://get.app.example"));
                    context.startActivity(intent);
                    // Exits right after launching the browser, so the app cannot be used until it
                    // is updated.
                    System.exit(0);
                })
                .show();
    }
}
