/*
 * Shows a driver's dashboard: it loads the driver account from the server and shows the vehicle
 * model, up to six active orders, the vehicle types and an auto-accept toggle. It then sends the
 * current location and choices back with a PUT request. On the first load, control runs
 * viewDriver, viewDriverOnline, loadDriver and viewAppDriverIcon; that last response builds the
 * type list and calls updateDriver, which gets a location fix and ends in updateDriverOnline. The
 * account field is shared by all of these and stays null until a load succeeds, so every sender
 * first checks validateDriver. setLocationService starts or stops LocationService from
 * driver_order and, once per instance, starts a repeating handler that moves the map marker from
 * coordinates kept in preferences. Permission and settings dialogs are raised along the way, and
 * their results re-enter through onRequestPermissionsResult and onActivityResult.
 */
package com.eltenex.botontimekuadmin.frg.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.act.ord.OrderDetailAct;
import com.eltenex.botontimekuadmin.adpt.driver.DriverActiveAdapter;
import com.eltenex.botontimekuadmin.hlp.AppController;
import com.eltenex.botontimekuadmin.hlp.Log;
import com.eltenex.botontimekuadmin.hlp.PrefManager;
import com.eltenex.botontimekuadmin.hlp.Utility;
import com.eltenex.botontimekuadmin.model.Account;
import com.eltenex.botontimekuadmin.model.CourrierIcon;
import com.eltenex.botontimekuadmin.model.DriverType;
import com.eltenex.botontimekuadmin.model.Order;
import com.eltenex.botontimekuadmin.service.LocationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the view holder, the loaded account and the location client. Its network
 * callbacks check getActivity or getContext before touching the UI, because responses can arrive
 * after the fragment has detached.
 */
public class DriverInfoDashboardFragment extends Fragment {
    private static final String TAG = DriverInfoDashboardFragment.class.getSimpleName();
    /**
     * Request code sent with the ringtone picker intent. onActivityResult compares against it to
     * tell a picked notification sound apart from a return from the order detail screen.
     */
    private static final int NOTIFICATION_SOUND_PICKER = 5;

    // json node response
    private static final String TAG_MESSAGE = "message";
    /**
     * JSON keys read from the view and update responses. driver_order and driver_auto_accept are
     * also the names of two request parameters in getParams, where they are written as string
     * literals.
     */
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_DRIVER_AUTO_ACCEPT = "driver_auto_accept";
    private static final String TAG_UPDATE_LOCATION_DURATION= "update_location_duration";
    private static final String TAG_DRIVER_ORDER = "driver_order";
    private static final String TAG_DRIVER_TYPES_ACTIVE_FLAG = "driver_types_active_flag";
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    private static final String TAG_GUIDE_LINK = "guide_link";

    // volley tag
    private static final String TAG_VIEW_ACCOUNT_DRIVER = "view_account_driver";
    /**
     * Each Volley tag is used twice: as the label in log lines and as the queue tag given to
     * addToRequestQueue.
     */
    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";

    /**
     * Queue and log tag for the PUT that sends the driver's location, auto-accept value and active
     * types.
     */
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_ORDER = "update_account_driver_order";

    /**
     * Null until viewDriverOnline parses a successful response. updateBid and updateDriverOnline
     * write into it, and getParams reads driver_auto_accept back from it when the request is sent.
     */
    private Account account;
    private PrefManager prefManager;
    /**
     * Holds only the most recently built request. Each new request overwrites it, so onStop can
     * cancel only the last one queued.
     */
    private StringRequest strReq;
    private ViewHolder viewHolder;
    /**
     * Icons parsed from the icon response. When the parse gives null, the type list falls back to
     * the vehicle_type string array.
     */
    private ArrayList<CourrierIcon> courrierIcons;
    /**
     * types is the full list and may hold null placeholders, one per position. typesFiltered holds
     * only the selected, non-null entries; it is what the adapter shows and what getParams walks,
     * so it must be non-null before any update request is sent.
     */
    private ArrayList<DriverType> types, typesFiltered;
    /**
     * loaded stays false until the first loadDriver finishes, so only later reloads resend the
     * auto-accept value. successGetLocation tells the completion listener in updateDriver whether
     * the success listener has already run.
     */
    private Boolean loaded = false, successGetLocation = false;
    /**
     * Once set, the background-location dialog is not shown again by this instance, whatever the
     * user chose.
     */
    private boolean backgroundLocationChecked = false;
    /**
     * autoBid holds the value the user confirmed in onBid or offBid; updateBid copies it into the
     * account before sending.
     */
    private int driverOrder, autoBid;
    /**
     * Time value, read from preferences, of the last position the marker was moved to. The refresh
     * loop moves the marker only when the stored time is greater than this one.
     */
    private long updateTime;
    /**
     * The single marker on the map. loadDriverMap replaces it, and the refresh loop moves it.
     */
    private Marker driverMarker;
    private String guideLink;


    /**
     * Created in init, which runs before any call that asks it for a location.
     */
    FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * Replaced each time a one-shot fallback request is made. Each callback removes itself after
     * handling its first result.
     */
    private LocationCallback locationCallback;
    /**
     * Set in onMapReady. The refresh loop only touches it after driverMarker exists, which happens
     * in the same callback, so it is set by then.
     */
    private GoogleMap mMap;

    /**
     * Guards the start of the marker refresh loop so it is posted once per instance; onCreate and
     * onDestroy reset it to true.
     */
    private Boolean isFirst = true;

    /**
     * Enables the options menu so that onCreateOptionsMenu runs and can add the help and
     * notification-settings items.
     */
    public DriverInfoDashboardFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A return from the order detail screen reloads the account whatever the result code,
        // because the order list or driver state may have changed there.
        if(requestCode == Utility.REQUEST_DRIVER_REGISTER_DETAIL){
            // back from order detail: reload account data
            viewDriver();
        }else if (resultCode == Activity.RESULT_OK && requestCode == NOTIFICATION_SOUND_PICKER) {

            // The picker puts a null URI here when no sound is chosen; in that case nothing is
            // shown or saved.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // save
            if (uri != null) {
                // The sound's title is shown in the notification row, and its URI string is kept
                // in preferences, where init reads it on the next open.
                Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
                viewHolder.driverNotificationView.setText(r.getTitle(getContext()));
                prefManager.setDriverNotificationUri(uri.toString());
                Toast.makeText(getContext(), getString(R.string.account_driver_notification_done), Toast.LENGTH_SHORT).show();
            }
        }

        // The superclass is called after the local handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Factory with no arguments; the instance needs no bundle because all its data is loaded from
     * the server.
     */
    public static DriverInfoDashboardFragment newInstance() {
        return new DriverInfoDashboardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resets both once-only flags so this new instance starts its own marker loop and may show
        // the background-location dialog again.
        isFirst = true;
        backgroundLocationChecked = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view holder must exist before init, which sets icons and listeners through it.
        View rootView = inflater.inflate(R.layout.fragment_driver_info_dashboard, container, false);
        // Inflate the layout for this fragment
        viewHolder = new ViewHolder(rootView, getActivity(), this);
        rootView.setTag(viewHolder);

        // init runs before viewDriver because the load chain uses prefManager and the location
        // client that init creates.
        init();

        // When the background-location dialog is shown, the load waits: dismissing it requests
        // permissions, and that result calls viewDriver from onRequestPermissionsResult.
        if(!checkBackgroundLocationPermission()) {
            // load driver
            viewDriver();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The help item appears only once a load has stored a non-empty guideLink.
        // viewDriverOnline calls invalidateOptionsMenu afterwards, so the menu is rebuilt and this
        // check runs again.
        if(guideLink != null && guideLink.length() > 0 ) {
            // getLayoutColorIcon chooses the black icon variant of each menu, here and below.
            if(prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.help_black, menu);
            } else {
                inflater.inflate(R.menu.help, menu);
            }

        }

        // The notification-settings item is added only when isXiaomi is true, so the handler for
        // that id is reachable only on those devices.
        if(isXiaomi()) {
            if(prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.notification_settings_black, menu);
            } else {
                inflater.inflate(R.menu.notification_settings, menu);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The help item exists only when guideLink is set, so the parsed link is never built from
        // null here.
        if(id == R.id.help) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(guideLink));
            startActivity(intent);
        }

        // Opens an explanatory dialog first; its button goes on to the chain of settings dialogs
        // in checkXiaomiPermissions.
        if (id == R.id.notification_settings) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle(getString(R.string.permission_notification_check_xiaomi))
                    .setMessage(getString(R.string.permission_notification_check_xiaomi_note))
                    .setPositiveButton(getString(R.string.permission_notification_check_settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkXiaomiPermissions();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();

            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up icons, labels and listeners and runs the permission and location checks. It sends no
     * request; loading starts in onCreateView.
     */
    private void init(){
        loaded = false;
        prefManager = new PrefManager(getActivity());

        // set dark icon
        if(prefManager.getLayoutColorIcon()) {
            viewHolder.updateButton.setImageResource(R.drawable.ic_reload_driver_black);
        } else {
            viewHolder.updateButton.setImageResource(R.drawable.ic_reload_driver);
        }

        // From API 23 on, drawing over other apps needs a separate grant. When it is missing,
        // every open runs the device-specific dialogs, shows a toast and opens the overlay
        // settings page for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext()) && getActivity() != null) {

                checkXiaomiPermissions();

                Toast.makeText(getContext(), R.string.permission_floating_windows_error, Toast.LENGTH_SHORT).show();

                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName())));

            }
        }

        // The client is created here so updateBid and updateDriver can ask for a location as soon
        // as an account is loaded.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // The app_type resource chooses the toolbar title: 1 shows the app name, and any other
        // value shows the driver label kept in preferences.
        if(getResources().getInteger(R.integer.app_type) == 1) {
            viewHolder.toolbarText.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarText.setText(prefManager.getTextDriver());
        }

        // default background
        Utility.changeBackgroundColor(getContext(), viewHolder.updateButton);

        // notification
        View.OnClickListener ringtoneListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the notification-sound picker with no sound preselected; the chosen sound
                // returns to onActivityResult under NOTIFICATION_SOUND_PICKER.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.account_driver_notification_picker_title));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
                startActivityForResult(intent, NOTIFICATION_SOUND_PICKER);
            }
        };

        // A sound saved on an earlier open is shown by title right away, before any network load.
        String notificationUri = prefManager.getDriverNotificationUri();
        if(notificationUri != null) {
            Ringtone r = RingtoneManager.getRingtone(getContext(), Uri.parse(notificationUri));
            viewHolder.driverNotificationView.setText(r.getTitle(getContext()));
        }

        // The icon button and the text next to it share one listener, so tapping either one opens
        // the picker.
        viewHolder.driverNotificationButton.setOnClickListener(ringtoneListener);
        viewHolder.driverNotificationView.setOnClickListener(ringtoneListener);

        // active driver
        Utility.changeBackgroundColor(getContext(), viewHolder.activeDriverIcon);
        // Tapping the model row toggles the active-driver panel. The auto-accept button is hidden
        // while the panel is open and re-evaluated when it closes.
        viewHolder.driverModelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brought to the front first, so the expand or collapse animation draws above the
                // nearby views.
                viewHolder.activeDriverLayout.bringToFront();

                // The current visibility decides the direction: a visible panel collapses and its
                // arrow points down, and a hidden one expands and its arrow points up.
                if(viewHolder.activeDriverLayout.getVisibility() == View.VISIBLE) {
                    Utility.collapse(viewHolder.activeDriverLayout);

                    // set dark icon
                    if(prefManager.getLayoutColorIcon()) {
                        viewHolder.activeDriverIcon.setImageResource(R.drawable.ic_arrow_down_new);
                    } else {
                        viewHolder.activeDriverIcon.setImageResource(R.drawable.ic_arrow_down_white_new);
                    }

                    // buttonAutoAccept reads account fields, and keeps the toggle hidden while no
                    // account has loaded.
                    buttonAutoAccept();

                }else {
                    // Hidden before expanding, so the toggle cannot be used while the panel is
                    // open.
                    viewHolder.driverAutoAccept.setVisibility(View.GONE);

                    Utility.expand(viewHolder.activeDriverLayout);

                    // set dark icon
                    if(prefManager.getLayoutColorIcon()) {
                        viewHolder.activeDriverIcon.setImageResource(R.drawable.ic_arrow_up_new);
                    } else {
                        viewHolder.activeDriverIcon.setImageResource(R.drawable.ic_arrow_up_white_new);
                    }

                }
            }
        });

        // The panel's save button sends the current type choices and location through
        // updateDriver.
        viewHolder.saveService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDriver();
            }
        });

        // check service
        checkLocationEnabled();

    }

    /**
     * Lowercasing with Locale.ROOT keeps the comparison independent of the device language, so a
     * locale with special case rules cannot change the result.
     */
    private boolean isXiaomi() {
        String manufacturer = android.os.Build.MANUFACTURER;
        if("xiaomi".equals(manufacturer.toLowerCase(Locale.ROOT))) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless isXiaomi is true. It then shows two dialogs that cannot be cancelled:
     * the first opens the manufacturer's per-app permission editor for this package, and pressing
     * it shows the second, which opens this app's notification settings.
     */
    private void checkXiaomiPermissions() {
        if(isXiaomi()) {
            // Explicit intent naming the manufacturer's permission editor, with this app's package
            // as an extra; it is built before the dialog and captured by the click handler.
            Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
            i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            i.putExtra("extra_pkgname", getContext().getPackageName());

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle(getString(R.string.permission_floating_windows_error_xiaomi))
                    .setMessage(getString(R.string.permission_floating_windows_note))
                    .setPositiveButton(getString(R.string.permission_floating_windows_settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(i);

                            // dialog
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                            alertDialog.setTitle(getString(R.string.permission_sound_error_xiaomi))
                                    .setMessage(getString(R.string.permission_sound_error_xiaomi_note))
                                    .setPositiveButton(getString(R.string.permission_sound_error_settings), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The settings intent needs different extras by API
                                            // level: 26 and up take EXTRA_APP_PACKAGE, 21 to 25
                                            // take the package and uid extras, and below 21 none
                                            // are added.
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                // This one is for API level 26
                                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                // And this one is for 21 to 25
                                                intent.putExtra("app_package", getActivity().getPackageName());
                                                intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                                            }

                                            // Started from the activity, so the result for this
                                            // request code goes to the activity, not to this
                                            // fragment's onActivityResult.
                                            getActivity().startActivityForResult(intent, Utility.REQUEST_NOTIFICATIONS_SETTINGS_REQUEST_CODE);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setCancelable(false)
                                    .show();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Each provider check sits in its own try so an exception leaves that flag false. The dialog
     * appears only when both GPS and network location are off, and its positive button opens the
     * system location settings.
     */
    private void checkLocationEnabled() {

        LocationManager lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch(Exception ex) {ex.printStackTrace();}

        try {network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch(Exception ex) {ex.printStackTrace();}

        if(!gps_enabled && !network_enabled){
            // notify user
            new android.app.AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.need_gps_enabled))
                    .setPositiveButton(getString(R.string.need_gps_enabled_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            }
                    )
                    .setNegativeButton(getString(R.string.need_gps_enabled_no), null)
                    .show();

        }
    }

    /**
     * The auto-accept toggle is shown only when the account allows auto-accept and driver_order is
     * 1. Any other combination, or no account yet, hides it.
     */
    private void buttonAutoAccept() {
        if(account != null && account.driver_auto_accept_flag == 1 && account.driver_order == 1) {
            viewHolder.driverAutoAccept.setVisibility(View.VISIBLE);
        } else {
            viewHolder.driverAutoAccept.setVisibility(View.GONE);
        }
    }


    /*************************** viewDriver ****************************/
    private void viewDriver(){
        // Offline, only a toast is shown and the account stays null until a load succeeds. The
        // model row and the save button check for it (buttonAutoAccept, validateDriver).
        if(Utility.isOnline(getActivity())) {
            viewDriverOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * GET for the driver account. On success with data it saves the update duration, builds the
     * Account, fills the form and sets the help link. Null data ends the activity with RESULT_OK,
     * a false success shows the server message, a JSON error is only printed and a network error
     * only logged, so account keeps its earlier value.
     */
    private void viewDriverOnline(){
        strReq = new StringRequest(Request.Method.GET, Utility.URL_ORDER_VIEW_DRIVER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                // Skipped when the fragment has detached, since the form, preferences context and
                // menu all need the activity.
                if(getActivity() != null) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        Boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);

                        if (success) {

                            if (!jObj.isNull(Utility.TAG_DATA)) {
                                // The update duration is stored before loadDriver runs, because
                                // loadDriver ends in setLocationService, which reads it to time
                                // the first marker refresh.
                                JSONObject item = jObj.getJSONObject(Utility.TAG_DATA);

                                // prefManager
                                prefManager.setUpdateLocationDuration(item.getInt(TAG_UPDATE_LOCATION_DURATION));

                                // account
                                JSONObject account_obj = item.getJSONObject(TAG_ACCOUNT);
                                account = new Account(account_obj, Account.FROM_DRIVER);

                                // load form
                                loadDriver();

                                // guide link
                                if (!item.isNull(TAG_GUIDE_LINK) && item.getString(TAG_GUIDE_LINK).length() > 0) {
                                    // An empty or null link is stored as null, so
                                    // onCreateOptionsMenu leaves the help item out.
                                    guideLink = item.getString(TAG_GUIDE_LINK);
                                } else {
                                    guideLink = null;
                                }

                                // Rebuilds the options menu so the help item matches the link just
                                // read.
                                getActivity().invalidateOptionsMenu();

                            } else {
                                // no data: close the page
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        } else {
                            // error in fetching json data
                            String message = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                            // The server's error message is logged and also shown to the user; the
                            // form keeps whatever it showed before.
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, message));

                            Toast.makeText(getContext(), message,
                                    Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged: the form keeps its last state, and account stays null if nothing
                // has loaded yet.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley builds the headers when it sends the request, so the token and language
                // are read from preferences at that moment. The other two requests use the same
                // three headers.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        // Adding request strReq to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_DRIVER);
    }

    /**
     * Copies the account into the form, rebuilds the order buttons and then starts the icon
     * request, whose response calls updateDriver. It must only run with a non-null account, which
     * its single caller ensures.
     */
    private void loadDriver(){
        autoBid = account.driver_auto_accept;
        driverOrder = account.driver_order;


        // Shown as "model (plate)"; for example, model Van and plate AB 123 show as "Van (AB
        // 123)".
        viewHolder.modelText.setText(String.format(Locale.getDefault(), "%s (%s)", account.driver_model, account.driver_license_plate));
        // Hidden by default and shown again below only for driver_status 2.
        viewHolder.updateButton.setVisibility(View.GONE);

        // Auto-accept is offered only when the account allows it and driver_order is 1, the same
        // rule as buttonAutoAccept.
        if(account.driver_auto_accept_flag == 1 && account.driver_order == 1) {
            viewHolder.driverAutoAccept.setVisibility(View.VISIBLE);
        } else {
            viewHolder.driverAutoAccept.setVisibility(View.GONE);
        }

        // The button's text shows the current state: 1 shows the "on" label, and any other value
        // shows the "off" label.
        if(account.driver_auto_accept == 1){
            viewHolder.driverAutoAccept.setText(getString(R.string.driver_info_auto_bid_on));
        }else{
            viewHolder.driverAutoAccept.setText(getString(R.string.driver_info_auto_bid_off));
        }

        viewHolder.driverAutoAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The text is the state: the "off" label leads to the enable dialog and the "on"
                // label to the disable dialog. Both are compared with localized strings, so a text
                // matching neither does nothing.
                if (viewHolder.driverAutoAccept.getText().toString().equals(getString(R.string.driver_info_auto_bid_off))) {
                    onBid();
                } else if (viewHolder.driverAutoAccept.getText().toString().equals(getString(R.string.driver_info_auto_bid_on))) {
                    offBid();
                }
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.driverAutoAccept);

        // display update button?
        if(account.driver_status == 2) {
            viewHolder.updateButton.setVisibility(View.VISIBLE);
            viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDriver();
                }
            });
        }

        // A null list hides the order area; a non-null list, even an empty one, shows it.
        if(account.orders != null) {

            // display active order
            viewHolder.orderActiveLayout.setVisibility(View.VISIBLE);
            // Clearing first means a reload after returning from order detail replaces the buttons
            // instead of adding a second set.
            viewHolder.orderActiveLayout.removeAllViews();

            final LayoutInflater inflater = LayoutInflater.from(getActivity());

            // At most six order buttons are made; with 9 orders, count is min(9, 6) = 6 and only
            // the first six are shown.
            for (int i = 0, count = Math.min(account.orders.size(),6); i < count; i++) {
                View parent = inflater.inflate(R.layout.frame_driver_info_order, null);

                final Order order = account.orders.get(i);

                Button button = parent.findViewById(R.id.order_button);
                // The order number is put into the localized "active order" label.
                button.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_order_active), order.order_no));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The result code brings control back to onActivityResult, which reloads
                        // the account when the detail screen closes.
                        Intent intent = new Intent(getContext(), OrderDetailAct.class);
                        intent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
                        intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);

                        startActivityForResult(intent, Utility.REQUEST_DRIVER_REGISTER_DETAIL);


                    }
                });

                // default background color
                Utility.changeBackgroundColor(getContext(), button);

                viewHolder.orderActiveLayout.addView(parent);
            }

        } else {
            // no active order
            viewHolder.orderActiveLayout.setVisibility(View.INVISIBLE);
        }

        // Either value of driver_order leads to the same steps. The toggle is re-evaluated, and
        // updateBid is sent only when loaded is true, so the first load sends no separate bid and
        // later reloads resend the current auto-accept value.
        if(account.driver_order == 1){
            buttonAutoAccept();
            if(loaded) {
                updateBid();
            }
        }else{
            buttonAutoAccept();
            if(loaded) {
                updateBid();
            }
        }

        // The icon request's response builds the type list and calls updateDriver, so even the
        // first load ends with one update sent to the server.
        viewAppDriverIcon();

        // Set after the check above, so the first call skips updateBid.
        loaded = true;

        // service
        setLocationService();

        // default background
        Utility.changeBackgroundColor(getContext(), viewHolder.saveService);
    }

    /**
     * Asks for confirmation before turning auto-accept on. Yes sets the label and autoBid to 1 and
     * sends updateBid; Cancel changes nothing.
     */
    public void onBid(){
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.driver_info_auto_bid_on_title))
                .setMessage(getContext().getString(R.string.driver_info_auto_bid_on_message))
                .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewHolder.driverAutoAccept.setText(getString(R.string.driver_info_auto_bid_on));
                        autoBid = 1;

                        // connect send
                        updateBid();
                    }
                })
                .setNegativeButton(getContext().getString(R.string.cancel), null)
                .create();
        // The show listener comes from Utility and is set before show, so it applies when the
        // dialog first appears.
        dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
        dialog.show();

    }
    /**
     * Same as onBid with the opposite value: yes sets the "off" label and autoBid to 0 before
     * sending updateBid.
     */
    public void offBid(){
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.driver_info_auto_bid_off_title))
                .setMessage(getContext().getString(R.string.driver_info_auto_bid_off_message))
                .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewHolder.driverAutoAccept.setText(getString(R.string.driver_info_auto_bid_off));
                        autoBid = 0;

                        // connect send
                        updateBid();
                    }
                })
                .setNegativeButton(getContext().getString(R.string.cancel), null)
                .create();
        dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
        dialog.show();
    }

    /**
     * Keeps only non-null, selected types and binds them to the list with a new adapter. getParams
     * later reads the active flag of these same DriverType objects. Nothing happens while types is
     * null.
     */
    public void setTypes(){
        if(types != null) {

            // keep only the selected types
            typesFiltered = new ArrayList<>();
            for (DriverType driverType : types) {
                if (driverType != null && driverType.selected) {
                    typesFiltered.add(driverType);
                }
            }

            DriverActiveAdapter adapter = new DriverActiveAdapter(getContext() , typesFiltered);

            viewHolder.listActiveDriver.setAdapter(adapter);
            viewHolder.listActiveDriver.setLayoutManager(new LinearLayoutManager(getContext()));
            viewHolder.listActiveDriver.setNestedScrollingEnabled(false);

        }
    }

    /*************************** viewAppDriverIcon ****************************/
    private void viewAppDriverIcon(){
        // Offline, only a toast is shown; the type list is not rebuilt and updateDriver is not
        // reached on this path.
        if(Utility.isOnline(getActivity())) {
            viewAppDriverIconOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppDriverIconOnline() {
        // The app_view_uid string resource is appended to the icon URL, so the list returned
        // depends on that resource.
        strReq = new StringRequest(Request.Method.GET, Utility.URL_APP_COURRIER_ICON_VIEW_ALL + getString(R.string.app_view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, Utility.TAG_LOG_RESPONSE, response));

                if (getActivity() != null) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        Boolean status = jObj.getBoolean(Utility.TAG_SUCCESS);

                        if (status) {
                            if (!jObj.isNull(Utility.TAG_DATA)) {
                                JSONArray data = jObj.getJSONArray(Utility.TAG_DATA);
                                // A null result means no usable icons, and the block below builds
                                // the types from the vehicle_type array instead.
                                courrierIcons = CourrierIcon.fromJsonCourrierIcon(data, getContext());

                                // Default path: each name in vehicle_type gets its index as its
                                // type. With three names, the types are 0, 1 and 2.
                                if(getContext() != null && courrierIcons == null) {
                                    // get default
                                    String[] catArray = getResources().getStringArray(R.array.vehicle_type);
                                    types = new ArrayList<>();
                                    int i = 0;
                                    for (String cat : catArray){
                                        DriverType driverTypeModel = new DriverType(i, cat);

                                        // selected
                                        if(account != null && account.driverTypes != null && account.driverTypes.size() > 0 && account.driverTypes.contains(driverTypeModel.type)) {
                                            driverTypeModel.selected = true;
                                        }

                                        // active
                                        if(account != null && account.driverTypesActive != null && account.driverTypesActive.size() > 0 && account.driverTypesActive.contains(driverTypeModel.type)) {
                                            driverTypeModel.active = true;
                                        }

                                        types.add(driverTypeModel);
                                        i++;
                                    }
                                }

                                // Icon path: each icon with a name gives a type from
                                // courrier_type. A null or nameless icon falls back to the default
                                // name at the same index while one exists; past the end of the
                                // array, a null placeholder is added.
                                if(getContext() != null && courrierIcons != null) {
                                    // get default
                                    String[] catArray = getResources().getStringArray(R.array.vehicle_type);
                                    int i, max;
                                    CourrierIcon courrierIcon;

                                    types = new ArrayList<>();

                                    for (i = 0, max = courrierIcons.size(); i < max; i++) {

                                        courrierIcon = courrierIcons.get(i);

                                        if (courrierIcon != null && courrierIcon.name != null) {
                                            DriverType driverTypeModel = new DriverType(courrierIcon.courrier_type, courrierIcon.name);
                                            // selected
                                            if(account != null && account.driverTypes != null && account.driverTypes.size() > 0 && account.driverTypes.contains(driverTypeModel.type)) {
                                                driverTypeModel.selected = true;
                                            }

                                            // active
                                            if(account != null && account.driverTypesActive != null && account.driverTypesActive.size() > 0 && account.driverTypesActive.contains(driverTypeModel.type)) {
                                                driverTypeModel.active = true;
                                            }

                                            types.add(driverTypeModel);
                                        }else if (i < catArray.length) {
                                            // use default
                                            DriverType driverTypeModel = new DriverType(i, catArray[i]);
                                            // selected
                                            if(account != null && account.driverTypes != null && account.driverTypes.size() > 0 && account.driverTypes.contains(driverTypeModel.type)) {
                                                driverTypeModel.selected = true;
                                            }

                                            // active
                                            if(account != null && account.driverTypesActive != null && account.driverTypesActive.size() > 0 && account.driverTypesActive.contains(driverTypeModel.type)) {
                                                driverTypeModel.active = true;
                                            }

                                            types.add(driverTypeModel);

                                        } else {
                                            // The placeholder keeps positions aligned with the
                                            // icon list. For example, with 4 icons and 3 default
                                            // names, a nameless fourth icon adds null here.
                                            // setTypes and getParams both skip null entries.
                                            types.add(null);
                                        }

                                    }

                                }

                                // types stays as it was when the context was gone and neither
                                // block ran. An empty filtered list is made when types is null, so
                                // getParams always has a list to walk.
                                if(types != null) {
                                    setTypes();
                                } else {
                                    typesFiltered = new ArrayList<>();
                                }

                                // Sent only after the types are in place, because getParams walks
                                // typesFiltered to build the active-type parameter.
                                updateDriver();

                            } else {
                                // no data: close the page
                                getActivity().setResult(Activity.RESULT_OK);
                                // Null data ends the activity with RESULT_OK, as the account
                                // response does.
                                getActivity().finish();
                            }
                        } else {
                            String message = jObj.getString(Utility.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, Utility.TAG_LOG_ERROR, message));

                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the raw error body, when there is one, is logged; the form is left as it
                // was.
                NetworkResponse r = error.networkResponse;
                if (r != null && r.data != null) {
                    String errorMessage = new String(r.data);
                    Log.i(TAG, errorMessage);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        // Adding request strReq to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER_ICON);
    }

    /*************************** updateDriver ****************************/
    private void updateBid(){

        // Disable
        viewHolder.updateButton.setVisibility(View.GONE);
        // updateBid sends the confirmed auto-accept value through the same location and PUT path
        // as updateDriver. Both buttons stay disabled until a path ends, and each early exit below
        // enables them again.
        viewHolder.driverAutoAccept.setEnabled(false);

        // Nothing is sent before the account has loaded; the buttons are enabled again at once.
        if(validateDriver()) {

            if(Utility.isOnline(getActivity())) {
                if(prefManager.isLoggedIn()) {
                    // update
                    account.driver_auto_accept = autoBid;

                    // account.driver_auto_accept now holds autoBid, and getParams reads it from
                    // there. Permissions are requested only when neither fine nor coarse location
                    // is granted; either one lets the request go on.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Android Q background
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getResources().getInteger(R.integer.app_type) == 1) {
                            // Background location is also asked for on API 29 and up when app_type
                            // is 1. A grant comes back under this request code and calls
                            // updateDriver, not updateBid, which still sends the stored
                            // auto-accept value.
                            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION }, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                        } else {
                            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                        }

                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();

                        // Enable
                        viewHolder.updateButton.setVisibility(View.VISIBLE);
                        viewHolder.driverAutoAccept.setEnabled(true);

                        return;

                    } else {


                        // The listener is bound to the activity, so it is removed when the
                        // activity stops. A null last location starts the one-shot fallback below.
                        mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // Got last known location. In some rare situations this can be null.
                                        if (location != null) {
                                            updateDriverOnline(location);
                                        } else {

                                            // Enable
                                            viewHolder.updateButton.setVisibility(View.VISIBLE);
                                            viewHolder.driverAutoAccept.setEnabled(true);

                                            // check GPS_PROVIDER
                                            if(!Utility.isLocationEnabled(getContext())) {
                                                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                            }

                                            // Fallback: a high-accuracy request every 3000 ms. The
                                            // buttons are enabled again at once, since no send is
                                            // waiting yet.
                                            locationRequest = LocationRequest.create();
                                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                            locationRequest.setInterval(3 * 1000); // 3 seconds

                                            locationCallback = new LocationCallback() {
                                                @Override
                                                public void onLocationResult(LocationResult locationResult) {

                                                    if (locationResult == null) {
                                                        return;
                                                    }

                                                    // Every non-null location in the batch sends its own
                                                    // PUT; then the callback removes itself, so at most
                                                    // one batch is used.
                                                    for (Location location : locationResult.getLocations()) {
                                                        if (location != null) {
                                                            updateDriverOnline(location);
                                                        }
                                                    }
                                                    // one-shot: stop after the first result
                                                    if (mFusedLocationClient != null) {
                                                        mFusedLocationClient.removeLocationUpdates(this);
                                                    }
                                                }
                                            };

                                            // Permission is checked again right before requesting
                                            // updates, because requestLocationUpdates needs it.
                                            // Without it the method returns without requesting.
                                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                return;
                                            }
                                            // The callback is delivered on this thread's looper,
                                            // which is the thread the success listener runs on.
                                            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                                        }
                                    }
                                });
                    }
                }else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

                    // Enable
                    viewHolder.updateButton.setVisibility(View.VISIBLE);
                    viewHolder.driverAutoAccept.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                // Enable
                viewHolder.updateButton.setVisibility(View.VISIBLE);
                viewHolder.driverAutoAccept.setEnabled(true);
            }

        } else {
            // Enable
            viewHolder.updateButton.setVisibility(View.VISIBLE);
            viewHolder.driverAutoAccept.setEnabled(true);
        }
    }

    /**
     * Sends the current types and location without touching autoBid. It follows the same checks as
     * updateBid and adds a completion listener, so a failed last-location task also reaches the
     * fallback.
     */
    private void updateDriver(){

        // Disable
        viewHolder.updateButton.setVisibility(View.GONE);
        viewHolder.driverAutoAccept.setEnabled(false);

        if(validateDriver()) {

            if(Utility.isOnline(getActivity())) {
                if(prefManager.isLoggedIn()) {

                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Android Q background
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getResources().getInteger(R.integer.app_type) == 1) {
                            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION }, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                        } else {
                            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                        }
                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();

                        // Enable
                        viewHolder.updateButton.setVisibility(View.VISIBLE);
                        viewHolder.driverAutoAccept.setEnabled(true);

                        return;

                    } else {

                        // Cleared before the query so the completion listener can tell whether the
                        // success listener ran for this call.
                        successGetLocation = false;

                        mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {

                                        // Set first, whatever the location, so the completion
                                        // listener does not start a second fallback.
                                        successGetLocation = true;

                                        // Got last known location. In some rare situations this can be null.
                                        if (location != null) {
                                            updateDriverOnline(location);
                                        } else {
                                            // Enable
                                            viewHolder.updateButton.setVisibility(View.VISIBLE);
                                            viewHolder.driverAutoAccept.setEnabled(true);
                                            // check GPS_PROVIDER
                                            if(!Utility.isLocationEnabled(getContext())) {
                                                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                            }

                                            locationRequest = LocationRequest.create();
                                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                            locationRequest.setInterval(3 * 1000); // 3 seconds

                                            locationCallback = new LocationCallback() {
                                                @Override
                                                public void onLocationResult(LocationResult locationResult) {

                                                    if (locationResult == null) {
                                                        return;
                                                    }

                                                    for (Location location : locationResult.getLocations()) {
                                                        if (location != null) {
                                                            updateDriverOnline(location);
                                                        }
                                                    }
                                                    // one-shot: stop after the first result
                                                    if (mFusedLocationClient != null) {
                                                        mFusedLocationClient.removeLocationUpdates(this);
                                                    }
                                                }
                                            };

                                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                return;
                                            }
                                            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                                        }
                                    }
                                }).addOnCompleteListener(new OnCompleteListener<Location>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Location> task) {

                                        // This branch runs only when the success listener had not
                                        // run by now. It starts the same one-shot high-accuracy
                                        // request, so a location is still sent.
                                        if (!successGetLocation) {

                                            // Enable
                                            viewHolder.updateButton.setVisibility(View.VISIBLE);
                                            viewHolder.driverAutoAccept.setEnabled(true);

                                            // check GPS_PROVIDER
                                            if(!Utility.isLocationEnabled(getContext())) {
                                                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                            }

                                            locationRequest = LocationRequest.create();
                                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                            locationRequest.setInterval(3 * 1000); // 3 seconds

                                            locationCallback = new LocationCallback() {
                                                @Override
                                                public void onLocationResult(LocationResult locationResult) {

                                                    if (locationResult == null) {
                                                        return;
                                                    }

                                                    for (Location location : locationResult.getLocations()) {
                                                        if (location != null) {
                                                            updateDriverOnline(location);
                                                        }
                                                    }
                                                    // one-shot: stop after the first result
                                                    if (mFusedLocationClient != null) {
                                                        mFusedLocationClient.removeLocationUpdates(this);
                                                    }
                                                }
                                            };

                                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                return;
                                            }
                                            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                                        }

                                    }
                                });
                    }

                }else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

                    // Enable
                    viewHolder.updateButton.setVisibility(View.VISIBLE);
                    viewHolder.driverAutoAccept.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                // Enable
                viewHolder.updateButton.setVisibility(View.VISIBLE);
                viewHolder.driverAutoAccept.setEnabled(true);
            }

        } else {
            // Enable
            viewHolder.updateButton.setVisibility(View.VISIBLE);
            viewHolder.driverAutoAccept.setEnabled(true);
        }
    }

    /**
     * Closes the active-type panel, then sends the PUT. The response updates the account, map and
     * labels, and both buttons are enabled again 2000 ms after any outcome.
     */
    private void updateDriverOnline(final Location location){

        Utility.collapse(viewHolder.activeDriverLayout);

        // set dark icon
        if(prefManager.getLayoutColorIcon()) {
            viewHolder.activeDriverIcon.setImageResource(R.drawable.ic_arrow_down_new);
        } else {
            viewHolder.activeDriverIcon.setImageResource(R.drawable.ic_arrow_down_white_new);
        }

        strReq = new StringRequest(Request.Method.PUT, Utility.URL_ACCOUNT_DRIVER_UPDATE_ORDER_NEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_RESPONSE, response));

                // The response may arrive after the fragment has detached. Then nothing is touched.
                if (getContext() == null) return;

                try {
                    JSONObject jObj = new JSONObject(response);
                    Boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);

                    if (success) {
                        // On success the server's message is shown when present; a missing message
                        // shows nothing.
                        if (!jObj.isNull(TAG_MESSAGE)) {
                            String message = jObj.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), message,
                                    Toast.LENGTH_SHORT).show();
                        }

                        if (!jObj.isNull(Utility.TAG_DATA)) {
                            JSONObject data = jObj.getJSONObject(Utility.TAG_DATA);

                            // get car position
                            if (!data.isNull(TAG_DRIVER_LAT) && !data.isNull(TAG_DRIVER_LNG)) {
                                // The map and marker are updated only when both coordinates are
                                // present.
                                loadDriverMap(data.getString(TAG_DRIVER_LAT), data.getString(TAG_DRIVER_LNG));
                            }

                            // The account fields are updated before setLocationService and
                            // buttonAutoAccept, which both read driver_order from the account.
                            if (!data.isNull(TAG_DRIVER_ORDER)) {
                                account.driver_order = data.getInt(TAG_DRIVER_ORDER);
                            }

                            if (!data.isNull(TAG_DRIVER_AUTO_ACCEPT)) {
                                account.driver_auto_accept = data.getInt(TAG_DRIVER_AUTO_ACCEPT);
                            }

                            if (!data.isNull(TAG_DRIVER_TYPES_ACTIVE_FLAG)) {
                                String activeTypes = data.getString(TAG_DRIVER_TYPES_ACTIVE_FLAG);
                                // Counts the comma-separated entries: "1,3" splits into 2 and
                                // shows 2, and an empty string shows 0.
                                int total = (activeTypes.length() > 0 ) ? activeTypes.split(",").length : 0;

                                viewHolder.activeDriverStatusLabel.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_form_order_service_active), total));
                            }

                            // Starts or stops LocationService from the driver_order just received.
                            setLocationService();

                            // set button active/non active
                            buttonAutoAccept();

                        }

                    } else {
                        // error in fetching json data
                        String message = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_ERROR, message));

                        Toast.makeText(getContext(), message,
                                Toast.LENGTH_SHORT).show();
                    }

                    // Enable
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.updateButton.setVisibility(View.VISIBLE);
                            viewHolder.driverAutoAccept.setEnabled(true);
                        }
                    }, 2000);
                } catch (JSONException e) {
                    e.printStackTrace();

                    // Enable
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.updateButton.setVisibility(View.VISIBLE);
                            viewHolder.driverAutoAccept.setEnabled(true);
                        }
                    }, 2000);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The network error is only logged; the form is kept and the buttons come back
                // after the same delay.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));

                // Enable
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.updateButton.setVisibility(View.VISIBLE);
                        viewHolder.driverAutoAccept.setEnabled(true);
                    }
                }, 2000);

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // driver_order is always sent as 1. The auto-accept value is read from the account
                // when Volley builds the body, so it reflects any change made before sending.
                Map<String, String> params = new HashMap<>();

                params.put("driver_order", String.valueOf(1));
                params.put("driver_auto_accept", String.valueOf(account.driver_auto_accept));

                // The coordinates are added only for a non-null location.
                if(location != null) {
                    params.put("driver_lat", String.valueOf(location.getLatitude()));
                    params.put("driver_lng", String.valueOf(location.getLongitude()));
                }

                // get active type
                String driver_types_active_data = "";
                // Builds a list that starts with a comma, then drops it: active types 1 and 3 give
                // ",1,3" and then "1,3". Null or nameless entries are skipped.
                for (DriverType driverType : typesFiltered) {
                    if (driverType != null && driverType.name != null && driverType.active) {
                        driver_types_active_data = String.format("%s,%s", driver_types_active_data, driverType.type);
                    }
                }

                if (driver_types_active_data.length() > 0) {
                    params.put("driver_types_active_flag", driver_types_active_data.substring(1));
                } else {
                    // With no active type, a single comma is sent instead of an empty value.
                    params.put("driver_types_active_flag", ",");
                }

                return params;
            }

        };

        // Adding request strReq to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER_ORDER);
    }

    /**
     * Returns true only when the background-location dialog was shown, which tells onCreateView to
     * wait. It runs at most once per instance on API 29 and up, and only when the
     * need_background_location resource is 1.
     */
    private boolean checkBackgroundLocationPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !backgroundLocationChecked
                && getResources().getInteger(R.integer.need_background_location) == 1
        ) {
            // Set before the permission check, so an already granted permission also counts as
            // checked and the dialog cannot appear later.
            backgroundLocationChecked = true;

            if(getContext() != null && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setTitle(getString(R.string.background_location_access_title));
                alertDialog.setMessage(getString(R.string.background_location_access_content));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.background_location_access_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                // Dismissing the dialog in any way requests fine, coarse and background location.
                // The result calls viewDriver whether or not the user grants it.
                alertDialog.show();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(getActivity() != null) {
                            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION }, Utility.REQUEST_PERMISSION_ACCESS_BACKGROUND_LOCATION);
                        }
                    }
                });

                return true;
            }
        }
        return false;
    }

    /**
     * driver_order 1 means the service should run: it is started when not already running, or
     * stopped when it is. Each call also starts the marker refresh loop when this instance has not
     * started it yet.
     */
    private void setLocationService() {
        // Check active order
        if (account.driver_order == 1) {

            // Check if LocationService service is running
            if (!Utility.isMyServiceRunning(getContext(), LocationService.class)) {
                // Run LocationService service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // From API 28 the FOREGROUND_SERVICE permission is checked first. When it is
                    // missing it is requested, and the result handler starts the service.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[] {Manifest.permission.FOREGROUND_SERVICE}, Utility.REQUEST_PERMISSION_FOREGROUND_SERVICE);
                        Toast.makeText(getContext(), getString(R.string.permission_foreground_service), Toast.LENGTH_LONG).show();
                    } else {
                        Intent locationServiceIntent = new Intent(getContext(), LocationService.class);
                        getContext().startForegroundService(locationServiceIntent);
                    }
                } else {
                    Intent locationServiceIntent = new Intent(getContext(), LocationService.class);
                    // API 26 and up need startForegroundService for this start; older versions use
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getContext().startForegroundService(locationServiceIntent);
                    } else {
                        getContext().startService(locationServiceIntent);
                    }
                }
            }
        }else{
            // Stop LocationService service
            if(Utility.isMyServiceRunning(getContext(), LocationService.class)) {
                Intent locationServiceIntent = new Intent(getContext(), LocationService.class);
                getContext().stopService(locationServiceIntent);
            }

        }

        // update maps
        if(isFirst) {
            isFirst = false;
            updateTime = 0;
            // The duration is in seconds and is converted to milliseconds: a stored duration of 5
            // gives a 5000 ms period for the first delay and every repeat.
            final int update_timer = prefManager.getUpdateLocationDuration() * 1000;

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getContext() != null) {
                        // The marker moves only when the stored time is newer than the last one
                        // shown and a marker exists. updateTime advances only after a move, so a
                        // newer position found before the map is ready is picked up on a later
                        // pass.
                        if(updateTime < prefManager.getDriverLocationUpdateTime()) {
                            // LocationService is expected to keep the coordinates in preferences
                            // as numeric strings; they are parsed on each move.
                            LatLng latLng = new LatLng(Double.parseDouble(prefManager.getDriverLat()), Double.parseDouble(prefManager.getDriverLng()));

                            if(driverMarker != null) {
                                driverMarker.setPosition(latLng);

                                CameraUpdate center =
                                        CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                                .target(latLng)
                                                .zoom(getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map))
                                                .build());
                                mMap.animateCamera(center);

                                updateTime = prefManager.getDriverLocationUpdateTime();
                            }
                        }

                        // run again after the update duration
                        handler.postDelayed(this, update_timer);
                    }
                }
            }, update_timer);
        }
    }

    /**
     * Handles three request codes: the foreground-service grant starts the service, a location
     * grant retries updateDriver, and the background-location result reloads the account.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked; on a grant, the background dialog may appear before
        // the service starts, but the start does not wait for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && requestCode == Utility.REQUEST_PERMISSION_FOREGROUND_SERVICE) {
            // Check whether the "grantResults" array contains only "PERMISSION_GRANTED".
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If it is so, the permission was granted and you can run your task.
                Intent locationServiceIntent = new Intent(getContext(), LocationService.class);
                // API 29+
                if(getContext() != null) {
                    checkBackgroundLocationPermission();
                    getContext().startForegroundService(locationServiceIntent);
                }
            }
        }

        // The first entry of each request is fine location, so its grant alone retries the update
        // that asked for permission.
        if (requestCode == Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY) {
            // Check whether the "grantResults" array contains only "PERMISSION_GRANTED".
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If it is so, the permission was granted and you can run your task.
                if(getContext() != null) {
                    updateDriver();
                }
            }
        }

        // background
        if (requestCode == Utility.REQUEST_PERMISSION_ACCESS_BACKGROUND_LOCATION) {
            // Check whether any request.
            if (getContext() != null) {
                viewDriver();
            }
        }
    }

    /**
     * Shows the map and places the driver marker. The first call on a view runs onCreate and
     * onResume on the MapView. Each call replaces the marker, and driverMarker refers to it.
     */
    private void loadDriverMap (final String latStr, final String lngStr) {
        if((latStr != null) && (lngStr != null)) {
            // The MapView's lifecycle calls are forwarded only the first time it is made visible,
            // with an empty bundle, so later calls reuse the same map.
            if (viewHolder.mapView.getVisibility() != View.VISIBLE) {
                viewHolder.mapView.setVisibility(View.VISIBLE);
                Bundle mapViewBundle = new Bundle();
                viewHolder.mapView.onCreate(mapViewBundle);
                viewHolder.mapView.onResume();
            }

            // Asynchronously get a GoogleMap.
            viewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    mMap = googleMap;

                    Double lat = Double.parseDouble(latStr);
                    Double lng = Double.parseDouble(lngStr);

                    LatLng latLng = new LatLng(lat, lng);

                    // The old marker is removed first, so only one driver marker is ever on the
                    // map.
                    if (driverMarker != null) driverMarker.remove();
                    driverMarker = googleMap.addMarker(new MarkerOptions().position(latLng).title(getString(R.string.account_driver_map_marker)));
                    googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    latLng, getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map)
                            )
                    );

                    // setMyLocationEnabled needs a location permission, so the method returns
                    // before it when neither fine nor coarse is granted.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    googleMap.setMyLocationEnabled(true);
                }
            });

        }
    }


    private Boolean validateDriver(){
        // Nothing is sent before the account has loaded.
        return account != null;
    }

    @Override
    public void onStop() {
        // Cancelling the last request stops Volley from delivering its response, so its listeners
        // do not run after the fragment stops.
        if(strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared after the superclass call, so a later instance of this class starts its own
        // marker loop.
        isFirst=true;
    }

    /**
     * Looks up each view once when the layout is inflated. The toolbar title comes from the
     * activity, not from this fragment's layout, so the hosting activity must provide that view.
     */
    public static class ViewHolder {
        public final TextView modelText;
        public final ImageButton updateButton;
        public final LinearLayout orderActiveLayout;
        public final TextView typeView;
        public final ImageButton driverNotificationButton;
        public final TextView driverNotificationView;
        public final Button driverAutoAccept;
        public final RecyclerView listActiveDriver;
        public final RelativeLayout activeDriverLayout, driverModelLayout;
        public final TextView activeDriverStatusLabel, toolbarText;
        public final ImageView activeDriverIcon;
        public final Button saveService;
        public final MapView mapView;


        public ViewHolder(View v, Activity activity, Fragment fragment) {
            // Looked up in the activity so the title set in init shows in the host's toolbar.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            modelText = v.findViewById(R.id.driver_model);
            updateButton = v.findViewById(R.id.button_update);
            orderActiveLayout = v.findViewById(R.id.driver_order_layout);
            typeView = v.findViewById(R.id.driver_type);
            driverNotificationButton = v.findViewById(R.id.driver_notification);
            driverNotificationView = v.findViewById(R.id.driver_notification_text);
            mapView = v.findViewById(R.id.map_view);

            // Active Driver
            driverAutoAccept = v.findViewById(R.id.driver_auto_accept);
            listActiveDriver = v.findViewById(R.id.list_active_driver);
            activeDriverIcon = v.findViewById(R.id.active_driver_icon);
            activeDriverLayout = v.findViewById(R.id.active_driver_layout);
            activeDriverStatusLabel = v.findViewById(R.id.active_driver_status_label);
            driverModelLayout = v.findViewById(R.id.driver_model_layout);
            saveService = v.findViewById(R.id.active_driver_save);
        }
    }
}
