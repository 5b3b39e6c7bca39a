/*
 * Holds the constants and small static helpers shared across screens. Every URL constant is built
 * once at class load from one server base taken from the "server.url" system property, with a
 * built-in default when it is unset. The helpers cover signed-in request headers, network,
 * location, storage-permission and service checks, primary-colour styling, Glide defaults, a
 * height animation for showing and hiding views, and dispatch of call-to-action buttons.
 */
package com.eltenex.botontimekuadmin.hlp;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.request.RequestOptions;
import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.act.main.MainAct;
import com.eltenex.botontimekuadmin.model.CTAButton;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's constants (extras, request codes, JSON keys, server addresses, link patterns) and the
 * helpers that the screens share.
 */
public class Utility {
    // extras
    public static final String EXTRA_SELECTED_FORM_ID = "selected_form_id";
    /**
     * Its presence alone makes FormViewActivity show the read-only submission instead of the
     * fillable form.
     */
    public static final String EXTRA_SELECTED_FORM_ADMIN_ID = "selected_form_admin_id";
    public static final String EXTRA_SELECTED_LIST_VIEW_ID = "selected_list_view_id";
    public static final String EXTRA_SELECTED_LINK_VIEW_OPEN = "selected_link_view_open";
    public static final String EXTRA_SELECTED_ORDER_ID = "selected_order_id";
    public static final String EXTRA_DRIVER_FLAG = "driver_flag";
    public static final String EXTRA_URL = "url";
    public static final String RESULT_MENU_VIEW_UID = "result_menu_view_uid";

    // request codes
    public static final int REQUEST_DRIVER_REGISTER_DETAIL = 101;
    /**
     * The codes are distinct and apart from FormViewFragment's 201 and 202, so results can be told
     * apart by code.
     */
    public static final int REQUEST_NOTIFICATIONS_SETTINGS_REQUEST_CODE = 102;
    public static final int REQUEST_PERMISSION_LOCATION_ONMAPREADY = 103;
    public static final int REQUEST_PERMISSION_ACCESS_BACKGROUND_LOCATION = 104;
    public static final int REQUEST_PERMISSION_FOREGROUND_SERVICE = 105;
    public static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 106;

    // json keys and log tags
    public static final String TAG_SUCCESS = "success";
    public static final String TAG_DATA = "data";
    public static final String TAG_MESSAGE = "message";
    public static final String TAG_ERROR = "error";
    public static final String TAG_ERROR_MESSAGE = "error_msg";
    /**
     * Key in the login reply's data whose value is stored as the user token.
     */
    public static final String TAG_TOKEN = "token";
    public static final String TAG_HL = "hl";
    public static final String TAG_APPUID = "appuid";
    public static final String TAG_LOG_RESPONSE = "response";
    public static final String TAG_LOG_ERROR = "error";

    // server: the one setting, "server.url", points at the API server (the stand-in of stubs/server)
    public static final String URL_SERVER = System.getProperty("server.url", "http://localhost:8090/");
    public static final String URL_LOGIN = URL_SERVER + "api/login";
    public static final String URL_ORDER_VIEW_DRIVER = URL_SERVER + "api/driver/account";
    /**
     * Ends with a slash so the order id becomes the last path segment; URL_ITEM_VIEW works the
     * same way.
     */
    public static final String URL_ORDER_VIEW = URL_SERVER + "api/orders/";
    public static final String URL_APP_COURRIER_ICON_VIEW_ALL = URL_SERVER + "api/courier-icons/";
    public static final String URL_ACCOUNT_DRIVER_UPDATE_ORDER_NEW = URL_SERVER + "api/driver/order";
    /**
     * No trailing slash here: FormViewFragment joins the form id with "%s/%s".
     */
    public static final String URL_ADMIN_FORM = URL_SERVER + "api/admin/forms";
    public static final String URL_ADMIN_FORM_SUBMIT = URL_SERVER + "api/admin/form-submits";
    public static final String URL_ACCOUNT_BALANCE_VIEW = URL_SERVER + "api/account/balance";
    public static final String URL_ITEM_VIEW = URL_SERVER + "api/items/";
    public static final String URL_SERVER_STORAGE_FORM = URL_SERVER + "storage/form/";
    public static final String URL_USER_PHOTO = URL_SERVER + "storage/photo/";

    // links inside items: a web-address or an app-scheme prefix, then one of the patterns below
    public static final String PATTERN_LINK_ACTION = "https://botontimeku.page.link/";
    public static final String PATTERN_PROTOCOL_ACTION = "botontimeku://";
    public static final String PATTERN_LINK_VIEW = "linkview/";
    public static final String PATTERN_COMPONENT_VIEW = "componentview/";
    public static final String PATTERN_FORM_VIEW = "formview/";
    public static final String PATTERN_ACTION_VIEW = "action/";
    /**
     * Each action pattern is "action/" plus a name, e.g. PATTERN_ACTION_TOPUP is "action/topup".
     */
    public static final String PATTERN_ACTION_ADMIN = PATTERN_ACTION_VIEW + "admin";
    public static final String PATTERN_ACTION_TOPUP = PATTERN_ACTION_VIEW + "topup";
    public static final String PATTERN_ACTION_WITHDRAW = PATTERN_ACTION_VIEW + "withdraw";
    public static final String PATTERN_ACTION_NEARME = PATTERN_ACTION_VIEW + "nearme";
    public static final String PATTERN_ACTION_CART = PATTERN_ACTION_VIEW + "cart";
    public static final String PATTERN_ACTION_ACCOUNT = PATTERN_ACTION_VIEW + "account";
    public static final String PATTERN_ACTION_SEARCH = PATTERN_ACTION_VIEW + "search";
    public static final String PATTERN_ACTION_REGISTER_DRIVER = PATTERN_ACTION_VIEW + "registerdriver";
    public static final String PATTERN_ACTION_REGISTER_PARTNER = PATTERN_ACTION_VIEW + "registerpartner";
    public static final String PATTERN_ACTION_SHOPPING = PATTERN_ACTION_VIEW + "shopping";

    /** The headers of a signed-in call: JSON, the bearer token and the language. */
    public static Map<String, String> signedInHeaders(PrefManager prefManager) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // Needs a stored token: with none, String.format writes the value as "Bearer null".
        headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
        headers.put("Accept-Language", prefManager.getLanguage());
        return headers;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a network that exists but is not
        // connected is offline too.
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isValidUrl(String url) {
        // Both checks must accept the string: URLUtil looks at the scheme prefix and
        // Patterns.WEB_URL matches the whole address.
        return URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network location is enough.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isStoragePermissionGranted(Context context) {
        // Only the write-storage permission is checked.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list; a service matches when its class name equals
        // the full name of the given class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Puts the app colour behind a button or an icon. */
    public static void changeBackgroundColor(Context context, View view) {
        // A tint only colours an existing background drawable.
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary)));
        if (view.getBackground() == null) {
            // With no background to tint, the colour is set as a plain background instead.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
    }

    /** Colours the dialog's buttons when it shows. */
    public static DialogInterface.OnShowListener getDefaultOnShowListener(Context context, AlertDialog dialog) {
        // AlertDialog creates its buttons only when shown, so getButton gives them only after
        // show; this must be set with setOnShowListener before showing.
        return d -> {
            int color = ContextCompat.getColor(context, R.color.colorPrimary);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
        };
    }

    public static RequestOptions defaultRequestOptions() {
        // Placeholder while loading, error image when loading fails.
        return new RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.image_error);
    }

    /** Shows the view, growing its height from 0 to what it needs. */
    public static void expand(final View view) {
        // Measures at the parent's exact width with unbounded height to find the natural height;
        // the parent must already be laid out, or its width is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animateHeight(view, 0, view.getMeasuredHeight(), View.VISIBLE);
    }

    /** Shrinks the view's height to 0, then hides it. */
    public static void collapse(final View view) {
        // animateHeight makes the view visible at its start, so collapsing an already hidden view
        // would flash it; returning early avoids that.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        animateHeight(view, view.getHeight(), 0, View.GONE);
    }

    private static void animateHeight(final View view, int from, int to, final int visibilityAtEnd) {
        // The height is set to the start value before the view is made visible, so it does not
        // show at full size for a frame.
        view.getLayoutParams().height = from;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(a -> {
            // Each frame sets the height and requests layout; e.g. collapsing a 240-pixel view
            // steps from 240 down to 0 over 300 ms.
            view.getLayoutParams().height = (int) a.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The height goes back to WRAP_CONTENT so later content changes resize the view; a
                // collapsed view is GONE by then, so the restored height takes no space.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setVisibility(visibilityAtEnd);
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Runs a call-to-action button by its type. Admin (10), account (14) and register driver (16)
     * open the driver's account dashboard; the screens of the other types are not part of this
     * app. With a fragment, the screen is started from it.
     */
    public static void CTAOnClick(Context context, CTAButton button, PrefManager prefManager, StringRequest strReq, Fragment fragment) {
        // These types start MainAct, which itself sends a signed-out user to sign-in; any other
        // type only shows a toast.
        if (button.type == 10 || button.type == 14 || button.type == 16) {
            Intent intent = new Intent(context, MainAct.class);
            if (fragment != null) {
                fragment.startActivity(intent);
            } else {
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, R.string.cta_not_available, Toast.LENGTH_SHORT).show();
        }
    }
}
