/*
 * Keeps the device's latest position in PrefManager while it runs. onCreate posts a low-importance
 * notification, enters the foreground, then asks the fused provider for high-accuracy updates at
 * the interval PrefManager holds. The callback writes each fix together with the current time.
 * onDestroy removes the same callback instance that onCreate registered, and onBind returns null,
 * so the service can only be started, not bound.
 */
package com.eltenex.botontimekuadmin.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.hlp.PrefManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Runs in the foreground while the driver takes orders and stores each position in PrefManager,
 * where the dashboard's map reads it.
 */
public class LocationService extends Service {
    private static final String CHANNEL_ID = "driver_location";
    private static final int NOTIFICATION_ID = 1;

    private FusedLocationProviderClient client;
    /**
     * Called on the main looper, as requestLocationUpdates asks; within a batch each fix
     * overwrites the one before, so the batch's last location remains, stamped with its arrival
     * time rather than the fix's own time.
     */
    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                new PrefManager(LocationService.this).setDriverLocation(String.valueOf(location.getLatitude()),
                        String.valueOf(location.getLongitude()), System.currentTimeMillis());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.account_driver_location_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.account_driver_location_running))
                .build();
        // startForeground comes before any location work, so the service is in the foreground even
        // when permission is missing and no updates are ever requested.
        startForeground(NOTIFICATION_ID, notification);

        client = LocationServices.getFusedLocationProviderClient(this);
        // Either fine or coarse permission is enough; with neither, the service stays in the
        // foreground but never receives a fix.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The stored duration is read as seconds: 30 gives 30 * 1000L = 30000 ms, and the long
            // literal keeps the product in long arithmetic.
            request.setInterval(new PrefManager(this).getUpdateLocationDuration() * 1000L);
            client.requestLocationUpdates(request, callback, Looper.getMainLooper());
        }
    }

    @Override
    public void onDestroy() {
        // Uses the same callback object that onCreate passed, since that object is what identifies
        // the request to the provider.
        client.removeLocationUpdates(callback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
