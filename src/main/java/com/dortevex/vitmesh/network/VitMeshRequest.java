/*
 * A Volley JSON request that sends a JSON content type and, when a login token is saved, a Bearer
 * Authorization header. The token is read from preferences each time headers are built, not at
 * construction.
 */
package com.dortevex.vitmesh.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VitMeshRequest extends JsonObjectRequest {

    /**
     * Kept so getHeaders can open preferences when Volley asks for headers.
     */
    private Context context;

    public VitMeshRequest(int method, String url, JSONObject jsonRequest,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Context context) {
        super(method, url, jsonRequest, listener, errorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is returned in place of the parent's headers, so only these headers are
        // sent.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        // Setup Auth header if auth token exists
        SharedPreferences prefs = context.getSharedPreferences("VitMeshPrefs", Context.MODE_PRIVATE);
        // An absent token reads as empty, so the check below leaves the header out both when no
        // token was saved and when it is empty.
        String token = prefs.getString("auth_token", "");
        if (!token.isEmpty()) {
            // For a saved token "abc" the header becomes "Bearer abc".
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }
}
