/*
 * Holds one discovered hotspot session: its session and host IDs, the host's display name and
 * avatar, the network's SSID and passphrase, its coordinates and a distance. Every value is set
 * once in the constructor and read back through getters, and there are no setters.
 */
package com.dortevex.vitmesh.models;

public class Hotspot {
    private int session_id;
    private int host_user_id;
    private String display_name;
    private String avatar;
    private String ssid;
    private String passphrase;
    private double latitude;
    private double longitude;
    /**
     * Stored exactly as passed in; nothing in this class derives it from latitude and longitude.
     */
    private double distance_km;

    /**
     * Several parameters share a type (ssid and passphrase, latitude, longitude and distance_km),
     * so swapping two of them still compiles and silently stores wrong values.
     */
    public Hotspot(int session_id, int host_user_id, String display_name, String avatar,
                   String ssid, String passphrase, double latitude, double longitude, double distance_km) {
        this.session_id = session_id;
        this.host_user_id = host_user_id;
        this.display_name = display_name;
        this.avatar = avatar;
        this.ssid = ssid;
        this.passphrase = passphrase;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance_km = distance_km;
    }

    public int getSessionId() { return session_id; }
    public int getHostUserId() { return host_user_id; }
    public String getDisplayName() { return display_name; }
    public String getAvatar() { return avatar; }
    public String getSsid() { return ssid; }
    public String getPassphrase() { return passphrase; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getDistanceKm() { return distance_km; }
}
