/*
 * Reads and writes one private SharedPreferences file: the two session tokens, user settings with
 * defaults, and the driver's last location with its update time. Every instance opens the same
 * file by name, so values written through one instance are seen by all. Writes use apply, which
 * updates memory at once and saves to disk in the background.
 */
package com.eltenex.botontimekuadmin.hlp;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltenex.botontimekuadmin.R;

import java.util.Locale;

/**
 * The app's settings and session, kept in SharedPreferences.
 */
public class PrefManager {
    private static final String PREF_NAME = "botontimekuadmin";
    private static final String KEY_BEARER_TOKEN = "bearer_token";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_LAYOUT_COLOR_ICON = "layout_color_icon";
    private static final String KEY_TEXT_DRIVER = "text_driver";
    private static final String KEY_DRIVER_NOTIFICATION_URI = "driver_notification_uri";
    private static final String KEY_UPDATE_LOCATION_DURATION = "update_location_duration";
    private static final String KEY_DRIVER_LAT = "driver_lat";
    private static final String KEY_DRIVER_LNG = "driver_lng";
    private static final String KEY_DRIVER_LOCATION_UPDATE_TIME = "driver_location_update_time";

    private final Context context;
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        this.context = context;
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // Only the bearer token counts; the user token is not checked.
        return getBearerToken() != null;
    }

    public void setTokens(String bearerToken, String userToken) {
        // Both tokens are written in one edit, so they change together.
        pref.edit().putString(KEY_BEARER_TOKEN, bearerToken).putString(KEY_USER_TOKEN, userToken).apply();
    }

    public String getBearerToken() {
        return pref.getString(KEY_BEARER_TOKEN, null);
    }

    public String getUserToken() {
        return pref.getString(KEY_USER_TOKEN, null);
    }

    public String getLanguage() {
        // Falls back to the device's language code while none is stored; this value goes into the
        // Accept-Language header of signed-in calls.
        return pref.getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public boolean getLayoutColorIcon() {
        return pref.getBoolean(KEY_LAYOUT_COLOR_ICON, false);
    }

    public String getTextDriver() {
        // Falls back to the text_driver string resource until a value is stored.
        return pref.getString(KEY_TEXT_DRIVER, context.getString(R.string.text_driver));
    }

    public String getDriverNotificationUri() {
        return pref.getString(KEY_DRIVER_NOTIFICATION_URI, null);
    }

    public void setDriverNotificationUri(String uri) {
        pref.edit().putString(KEY_DRIVER_NOTIFICATION_URI, uri).apply();
    }

    /** In seconds. */
    public int getUpdateLocationDuration() {
        // Ten seconds until a value has been set.
        return pref.getInt(KEY_UPDATE_LOCATION_DURATION, 10);
    }

    public void setUpdateLocationDuration(int seconds) {
        pref.edit().putInt(KEY_UPDATE_LOCATION_DURATION, seconds).apply();
    }

    public String getDriverLat() {
        return pref.getString(KEY_DRIVER_LAT, null);
    }

    public String getDriverLng() {
        return pref.getString(KEY_DRIVER_LNG, null);
    }

    public long getDriverLocationUpdateTime() {
        // 0 means no location has been stored yet.
        return pref.getLong(KEY_DRIVER_LOCATION_UPDATE_TIME, 0);
    }

    public void setDriverLocation(String lat, String lng, long updateTime) {
        // Latitude, longitude and time go in one edit, so they are stored together as one reading.
        pref.edit().putString(KEY_DRIVER_LAT, lat).putString(KEY_DRIVER_LNG, lng)
                .putLong(KEY_DRIVER_LOCATION_UPDATE_TIME, updateTime).apply();
    }
}
