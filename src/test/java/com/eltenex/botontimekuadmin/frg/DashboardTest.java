/*
 * Drives MainAct's dashboard against the ApiServer's state, which account() exposes, so assertions
 * check what the app sent and tests can edit what the next load returns. Location comes from the
 * shadow LocationManager: reportLocation seeds the last known fix, simulateLocation delivers a
 * live one, and locationRequests counts the GPS listeners. start() signs in with permissions and a
 * known fix and waits for the first load, while startWithoutLocation leaves no fix, so the updates
 * have to wait. Tests then click views and dialogs and read the started intents, the map camera,
 * PrefManager and the server state.
 */
package com.eltenex.botontimekuadmin.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.TestSupport;
import com.eltenex.botontimekuadmin.act.main.MainAct;
import com.eltenex.botontimekuadmin.act.ord.OrderDetailAct;
import com.eltenex.botontimekuadmin.hlp.PrefManager;
import com.eltenex.botontimekuadmin.hlp.Utility;
import com.eltenex.botontimekuadmin.service.LocationService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends TestSupport {

    private JSONObject account() {
        return server.state.optJSONArray("users").optJSONObject(0).optJSONObject("account");
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known location, which the app reads first. */
    private void reportLocation(double lat, double lng) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng));
    }

    /** A new fix, delivered to whoever asked for updates. */
    private void simulateLocation(double lat, double lng) {
        shadowOf(locationManager()).simulateLocation(location(lat, lng));
    }

    private int locationRequests() {
        // Counts the GPS listeners that are still registered; a request that removes itself after
        // its fix drops out of this count.
        return shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    /** Signed in with the permissions granted but no location known: the first update waits for a fix. */
    private ActivityController<MainAct> startWithoutLocation() throws Exception {
        grantLocation();
        signIn();
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
        // Without reportLocation the app finds no last known fix and must register for updates;
        // waiting for one request confirms that it did.
        waitFor(() -> locationRequests() == 1);
        return controller;
    }

    /** Signed in with the permissions granted, MainAct started and its first load and update done. */
    private MainAct start() throws Exception {
        grantLocation();
        // This fix is what the first update sends, hence driver_lat "-6.25" in the load test.
        reportLocation(-6.25, 106.85);
        signIn();
        MainAct activity = Robolectric.buildActivity(MainAct.class).setup().get();
        // A non-empty status label marks the end of the first load; the two seconds after it run
        // the delayed tasks that follow the load.
        waitFor(() -> text(activity, R.id.active_driver_status_label).length() > 0);
        idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(Activity activity) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.map_view)).getMapAsync(map::set);
        idleFor(Duration.ofMillis(1));
        return map.get();
    }

    private static LatLng mapTarget(Activity activity) {
        return map(activity).getCameraPosition().target;
    }

    private static RecyclerView typeList(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list_active_driver);
        // A RecyclerView creates child views only during layout, so a fixed 800 by 2000 pass is
        // needed before getChildAt returns the switches.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, 2000);
        return list;
    }

    private static AlertDialog latestDialog() {
        // The cast fails if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadShowsTheAccountAndPushesTheState() throws Exception {
        MainAct activity = start();
        // The model line joins driver_model and the license plate in parentheses, taken from the
        // server's seed data.
        assertEquals("Honda Vario (B 1234 XYZ)", text(activity, R.id.driver_model));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.driver_auto_accept).getVisibility());
        assertEquals(app.getString(R.string.driver_info_auto_bid_off), text(activity, R.id.driver_auto_accept));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_update).getVisibility());
        assertEquals(6, ((ViewGroup) activity.findViewById(R.id.driver_order_layout)).getChildCount());
        assertEquals(3, typeList(activity).getAdapter().getItemCount());
        // the state reached the server with the location
        assertEquals("-6.25", account().getString("driver_lat"));
        // Active types travel as a comma list; a single active type gives "2" here and a count of
        // 1 in the label.
        assertEquals("2", account().getString("driver_types_active_flag"));
        assertEquals("1 vehicle types active", text(activity, R.id.active_driver_status_label));
        LatLng target = mapTarget(activity);
        assertEquals(-6.25, target.latitude, 1e-9);
        assertEquals(106.85, target.longitude, 1e-9);
        // The seeded driver_order is non-zero; the test that sets it to 0 sees the service stopped
        // instead.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anotherUpdateMovesTheOneDriverMarker() throws Exception {
        MainAct activity = start();
        // Sets a new last known fix and clicks update a second time; waiting on the camera target
        // shows that the update reached the map.
        reportLocation(-6.3, 106.9);
        activity.findViewById(R.id.button_update).performClick();
        waitFor(() -> mapTarget(activity).latitude == -6.3);
        // Reads the map's private markers list by reflection; a single entry means the update
        // moved the existing marker instead of adding a second one.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(map(activity), "markers")).size());
    }

    @Test
    public void withoutAKnownLocationEachWaitingUpdateStopsAfterItsFix() throws Exception {
        MainAct activity = startWithoutLocation().get();
        // A second click while the first update still waits adds a second listener.
        activity.findViewById(R.id.button_update).performClick();
        waitFor(() -> locationRequests() == 2);
        simulateLocation(-6.3, 106.9);
        waitFor(() -> "-6.3".equals(account().optString("driver_lat")));
        // One fix answers both waiting updates, and each removes its own listener, leaving none
        // registered.
        assertEquals(0, locationRequests());
    }

    @Test
    public void aFixAfterTheScreenClosedIsSentAndLeavesTheScreenAlone() throws Exception {
        // The screen is closed while its update still waits for a fix.
        startWithoutLocation().pause().stop().destroy();
        simulateLocation(-6.3, 106.9);
        waitFor(() -> "-6.3".equals(account().optString("driver_lat")));
        // Real and looper time after the send, so any callback that still touches the closed
        // screen runs, and fails, inside this test.
        Thread.sleep(300);
        idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void anAppWithoutCourierIconsListsTheDefaultVehicleTypes() throws Exception {
        // An empty courier icon array for this app's view uid makes the dashboard fall back to
        // R.array.vehicle_type.
        server.state.getJSONObject("apps").put(app.getString(R.string.app_view_uid), new JSONArray());
        MainAct activity = start();
        // types 2 and 3 of R.array.vehicle_type are the driver's
        RecyclerView list = typeList(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Pickup", ((Switch) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void autoAcceptAsksFirstAndReachesTheServer() throws Exception {
        MainAct activity = start();
        Button autoAccept = activity.findViewById(R.id.driver_auto_accept);

        autoAccept.performClick();
        // Cancel must leave both the button text and the server value unchanged.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.driver_info_auto_bid_off), autoAccept.getText().toString());
        assertEquals(0, account().getInt("driver_auto_accept"));

        autoAccept.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ten milliseconds let the confirm handler send its request; waitFor then polls the server
        // state until the new value lands.
        idleFor(Duration.ofMillis(10));
        waitFor(() -> account().optInt("driver_auto_accept") == 1);
        assertEquals(app.getString(R.string.driver_info_auto_bid_on), autoAccept.getText().toString());
        // Runs the delayed tasks of the second round before the third round begins.
        idleFor(Duration.ofSeconds(2));

        // Confirming again while auto-accept is on turns it off, so the same dialog toggles the
        // value in both directions.
        autoAccept.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(Duration.ofMillis(10));
        waitFor(() -> account().optInt("driver_auto_accept") == 0);
    }

    @Test
    public void activeTypesAreSwitchedAndSaved() throws Exception {
        MainAct activity = start();
        View panel = activity.findViewById(R.id.active_driver_layout);
        // The model row opens the active-type panel and hides the auto-accept button while the
        // panel is open.
        activity.findViewById(R.id.driver_model_layout).performClick();
        idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.driver_auto_accept).getVisibility());

        RecyclerView list = typeList(activity);
        ((Switch) list.getChildAt(2)).setChecked(true); // type 5
        activity.findViewById(R.id.active_driver_save).performClick();
        // Saving joins the checked types in list order, so types 2 and 5 go out as "2,5", and the
        // label then counts 2.
        waitFor(() -> "2,5".equals(account().optString("driver_types_active_flag")));
        waitFor(() -> text(activity, R.id.active_driver_status_label).startsWith("2 "));
        idleFor(Duration.ofSeconds(2));
        // The panel closes itself after a successful save.
        assertEquals(View.GONE, panel.getVisibility());

        // none active sends ","
        activity.findViewById(R.id.driver_model_layout).performClick();
        idleFor(Duration.ofSeconds(1));
        list = typeList(activity);
        ((Switch) list.getChildAt(0)).setChecked(false);
        ((Switch) list.getChildAt(2)).setChecked(false);
        activity.findViewById(R.id.active_driver_save).performClick();
        waitFor(() -> "".equals(account().optString("driver_types_active_flag")));
    }

    @Test
    public void anOrderOpensItsScreenAndTheReturnReloads() throws Exception {
        MainAct activity = start();
        ((ViewGroup) activity.findViewById(R.id.driver_order_layout)).getChildAt(1).findViewById(R.id.order_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OrderDetailAct.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("o2", started.intent.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        // The driver flag extra is 1 for orders opened from this dashboard.
        assertEquals(1, started.intent.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));

        OrderDetailAct order = Robolectric.buildActivity(OrderDetailAct.class, started.intent).setup().get();
        // The detail screen loads the order from the server, and its first container child shows
        // the order number.
        waitFor(() -> ((TextView) ((ViewGroup) order.findViewById(R.id.container)).getChildAt(0)).getText().toString().contains("ORD-002"));

        // The server is edited after the detail screen opened, so the new model can only appear
        // through a reload on return, here with RESULT_CANCELED.
        account().put("driver_model", "Yamaha NMax");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> text(activity, R.id.driver_model).startsWith("Yamaha NMax"));
    }

    @Test
    public void theChosenNotificationSoundIsStoredAndShown() throws Exception {
        MainAct activity = start();
        activity.findViewById(R.id.driver_notification).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.getAction());

        Uri sound = Settings.System.DEFAULT_NOTIFICATION_URI;
        // Gives Robolectric's media player a duration for this URI so it accepts the URI as a data
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // The picked URI is stored as a string, and the ringtone's own title is shown in the
        // setting's text.
        assertEquals(sound.toString(), new PrefManager(app).getDriverNotificationUri());
        assertEquals(RingtoneManager.getRingtone(app, sound).getTitle(app), text(activity, R.id.driver_notification_text));
    }

    @Test
    public void helpMenuOpensTheGuideAndXiaomiGetsItsSettingsMenu() throws Exception {
        // Set before start() so the options menu is built for this manufacturer.
        ShadowBuild.setManufacturer("Xiaomi");
        MainAct activity = start();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.help));
        shadowOf(activity).clickMenuItem(R.id.help);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        // The guide link comes from the server's user record.
        assertEquals("https://example.org/driver-guide", guide.getDataString());

        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.notification_settings));
        shadowOf(activity).clickMenuItem(R.id.notification_settings);
        idleFor(Duration.ofMillis(10));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(Duration.ofMillis(10));
        // the MIUI permission dialog, then its editor and the notification settings dialog
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(Duration.ofMillis(10));
        // The manufacturer's security-center app is opened by its package name.
        assertEquals("com.miui.securitycenter", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(Duration.ofMillis(10));
        // The last step opens the app's notification settings screen for a result.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void withoutXiaomiOrGuideThereIsNoMenu() throws Exception {
        JSONObject user = server.state.getJSONArray("users").getJSONObject(0);
        // An empty guide link removes the help item, and the default manufacturer removes the
        // settings item.
        user.put("guide_link", "");
        MainAct activity = start();
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.help));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.notification_settings));
    }

    @Test
    public void locationIsAskedForAfterTheBackgroundExplainer() throws Exception {
        reportLocation(-6.25, 106.85);
        signIn();
        // grantLocation is not called here, so setup shows the background-location explainer
        // before any permission request.
        MainAct activity = Robolectric.buildActivity(MainAct.class).setup().get();
        Dialog explainer = ShadowDialog.getLatestDialog();
        assertTrue(explainer.isShowing());
        ((AlertDialog) explainer).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleFor(Duration.ofMillis(10));
        // The neutral button leads to a request for three permissions.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length == 3);
        // denied: the account loads all the same and the location is asked for again
        shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{-1, -1, -1});
        waitFor(() -> text(activity, R.id.driver_model).length() > 0);
        waitFor(() -> app.getString(R.string.permission_location_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[2]);
        // With permission denied, the known fix -6.25 must not have been sent to the server.
        assertFalse(account().has("driver_lat") && account().getString("driver_lat").equals("-6.25"));
    }

    @Test
    public void locationServiceRunsForOrdersAndTheMarkerFollowsItsPositions() throws Exception {
        MainAct activity = start();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // setupService runs onCreate, and because permissions were granted the service registers
        // for updates, so the simulated fix reaches its callback.
        LocationService service = Robolectric.setupService(LocationService.class);
        simulateLocation(-6.3, 106.9);
        idleFor(Duration.ofMillis(10));
        assertEquals("-6.3", new PrefManager(app).getDriverLat());
        // Five seconds of looper time let the dashboard pick up the stored position and move the
        // camera.
        idleFor(Duration.ofSeconds(5));
        assertEquals(-6.3, mapTarget(activity).latitude, 1e-9);
        // onDestroy removes the service's callback so it does not outlive the test.
        service.onDestroy();
    }

    @Test
    public void locationServiceStopsForAnotherDriverOrder() throws Exception {
        // driver_order 0 in the next load is the case in which the service must stop.
        account().put("driver_order", 0);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        // The shadow ActivityManager lists LocationService as running before the load begins.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        start();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void offlineLoadSaysThereIsNoConnection() throws Exception {
        grantLocation();
        signIn();
        // With no active network the load is refused at once, so the toast is already present
        // after setup, with no waiting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainAct activity = Robolectric.buildActivity(MainAct.class).setup().get();
        assertEquals(app.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.driver_model));
        // the model row opens and closes its panel, and nothing is saved, before an account loads
        activity.findViewById(R.id.driver_model_layout).performClick();
        activity.findViewById(R.id.driver_model_layout).performClick();
        activity.findViewById(R.id.active_driver_save).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.driver_auto_accept).getVisibility());
    }
}
