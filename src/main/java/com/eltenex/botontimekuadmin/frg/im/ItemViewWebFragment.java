/*
 * Shows one item in a WebView, either as wrapped HTML or by loading a URL, and sends every link
 * the page tries to open through one dispatcher, openURL. onCreateView builds the ViewHolder and,
 * on this instance's first view creation, takes the item from the hosting ItemViewActivity and
 * calls loadItem. loadItem configures the WebView and then picks one of three paths: inline HTML,
 * HTML whose account placeholders are filled from a POST to the balance endpoint, or openURL.
 * openURL turns dial links, intent-scheme links, map links and app-specific action prefixes into
 * intents or activity results, and loads any other valid URL in the WebView behind a loading
 * layout. The isFirst flag is shared state: openURL reads it to decide whether to finish the host
 * activity, and onDestroy resets it.
 */
package com.eltenex.botontimekuadmin.frg.im;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.act.form.FormViewActivity;
import com.eltenex.botontimekuadmin.act.item.ItemViewActivity;
import com.eltenex.botontimekuadmin.hlp.AppController;
import com.eltenex.botontimekuadmin.hlp.Log;
import com.eltenex.botontimekuadmin.hlp.PrefManager;
import com.eltenex.botontimekuadmin.hlp.SmartWebView;
import com.eltenex.botontimekuadmin.hlp.Utility;
import com.eltenex.botontimekuadmin.model.Account;
import com.eltenex.botontimekuadmin.model.CTAButton;
import com.eltenex.botontimekuadmin.model.Item;

import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewWebFragment extends Fragment {
    private static final String TAG = ItemViewWebFragment.class.getSimpleName();

    /**
     * JSON key of the profile object inside a successful balance response; a null or missing value
     * selects the anonymous placeholder values.
     */
    private static final String TAG_PROFILE = "profile";

    /**
     * Static copies of SmartWebView's flags, read once when this class is initialized;
     * setSmartWebView reads them to set zoom, JavaScript, saved form data and geolocation.
     */
    static boolean ASWP_JSCRIPT = SmartWebView.ASWP_JSCRIPT;
    static boolean ASWP_MULFILE = SmartWebView.ASWP_MULFILE;
    static boolean ASWP_LOCATION = SmartWebView.ASWP_LOCATION;
    static boolean ASWP_RATINGS = SmartWebView.ASWP_RATINGS;
    static boolean ASWP_PBAR = SmartWebView.ASWP_PBAR;
    static boolean ASWP_ZOOM = SmartWebView.ASWP_ZOOM;
    static boolean ASWP_SFORM = SmartWebView.ASWP_SFORM;
    static boolean ASWP_OFFLINE = SmartWebView.ASWP_OFFLINE;
    static boolean ASWP_EXTURL = SmartWebView.ASWP_EXTURL;

    // tag json obj
    private static final String TAG_LIKE_ITEM = "like_item";
    private static final String TAG_FLAG_LIKE = "flag_like";
    private static final String TAG_VIEW_UID = "view_uid";

    /**
     * Used both as the Volley queue tag for the balance request and as the first bracket in its
     * log lines.
     */
    private static final String TAG_VIEW_ACCOUNT_BALANCE = "view_account_balance";

    /**
     * Log tag used only when openURL rejects a URL as badly formed.
     */
    private static final String TAG_WEB_VIEW = "web_view";

    private ViewHolder viewHolder;

    private View rootView;
    private PrefManager prefManager;
    /**
     * True until the first loadItem has run, so openURL can tell a link opened while loading the
     * item from one the user tapped later.
     */
    private Boolean isFirst = true;
    /**
     * Holds the latest balance request so onStop can cancel it; openURL also passes it, possibly
     * null, to Utility.CTAOnClick.
     */
    private StringRequest strReq;

    /**
     * Taken from the host activity; loadItem and setSmartWebView read its fields, so the host must
     * be an ItemViewActivity that has an item ready before this view is created.
     */
    private Item item;

    public ItemViewWebFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frg_web, container, false);
        // The activity is passed because the toolbar title lives in the activity's layout, not in
        // this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Must run before loadItem, because openURL passes prefManager to Utility.CTAOnClick.
        init();

        if (isFirst) {
            if (getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }

            // Runs while isFirst is still true, so a link-view or action URL reached from here
            // finishes the host activity after starting its target.
            loadItem();
            isFirst = false;
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());
    }

    @SuppressLint("SetTextI18n")
    @SuppressWarnings("deprecation")
    private void loadItem() {
        viewHolder.toolbarText.setText(item.title);

        // setAcceptThirdPartyCookies exists only from API 21, so older devices keep the WebView's
        // default cookie policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(viewHolder.webView, true);
        }
        // Settings and the WebView client are set before any content loads, so the first
        // navigation is already routed through openURL.
        setSmartWebView();

        // html content: fill in account placeholders if it has any
        if (item.type == 7) {
            // Any one of the seven placeholders sends the content through viewBalance, which fills
            // every placeholder it knows; content without placeholders is wrapped and shown at
            // once.
            if (item.content.contains("{saldo}") || item.content.contains("{nama}")
                    || item.content.contains("{username}") || item.content.contains("{userid}")
                    || item.content.contains("{foto}") || item.content.contains("{poin}")
                    || item.content.contains("{hp}")) {
                viewBalance();
            } else {
                String mimeType = "text/html";
                String encoding = "UTF-8";
                // Wraps the raw item HTML in a page with a mobile viewport, a stylesheet, larger
                // text and images scaled to the screen width. For example, content "<p>Hi</p>"
                // ends up between the closing style tag and "</body></html>".
                String data = "<html><head>" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                        "<link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\">" +
                        "</head><body>" +
                        "<style type=\"text/css\">" +
                        "body,*" + " {font-size: large;}" +
                        "img" + "{display: inline;height: auto;max-width: 100% !important;}" +
                        "</style>" +
                        item.content +
                        "</body></html>";
                // Empty base and history URLs are passed, so relative links inside the content
                // have no page URL to resolve against.
                viewHolder.webView.loadDataWithBaseURL("", data, mimeType, encoding, "");
            }
        } else {
            // Any other type treats the content as a URL, so content such as a "tel:" link opens
            // the dialer instead of a page.
            openURL(item.content);
        }
    }

    @SuppressWarnings("deprecation")
    private void viewBalance() {
        // When offline, only a toast is shown and nothing is loaded into the WebView.
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewBalanceOnline();
            } else {
                // A logged-out user gets fixed values. String.replace swaps every occurrence, so
                // "{saldo}" written twice becomes "0" twice, and "{foto}" points to the empty
                // photo under the user photo URL.
                String content = item.content
                        .replace("{saldo}", "0")
                        .replace("{nama}", "")
                        .replace("{username}", "")
                        .replace("{userid}", "")
                        .replace("{foto}", Utility.URL_USER_PHOTO + "empty.png")
                        .replace("{poin}", "0")
                        .replace("{hp}", "");

                String mimeType = "text/html";
                String encoding = "UTF-8";
                String data = "<html><head>" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                        "<link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\">" +
                        "</head><body>" +
                        "<style type=\"text/css\">" +
                        "body,*" + " {font-size: large;}" +
                        "img" + "{display: inline;height: auto;max-width: 100% !important;}" +
                        "</style>" +
                        content +
                        "</body></html>";
                viewHolder.webView.loadDataWithBaseURL("", data, mimeType, encoding, "");
            }
        }
    }

    /**
     * Posts the token, language and app id from getParams, then fills the placeholders from the
     * returned profile. The listener runs later on the main thread, after isFirst is already
     * false.
     */
    private void viewBalanceOnline() {
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_BALANCE_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject obj = new JSONObject(response);

                    // success
                    if (!obj.getBoolean(Utility.TAG_ERROR)) {
                        // A successful response without a profile object falls back to anonymous
                        // values instead of the account's data.
                        if (!obj.isNull(TAG_PROFILE)) {
                            JSONObject json = obj.getJSONObject(TAG_PROFILE);
                            Account account = new Account(json, Account.FROM_BALANCE);
                            // Each account value is HTML-encoded before insertion, so markup in a
                            // name or phone number shows as text. For "{saldo}", a currency C and
                            // a balance_total of 12500 format as "C 12,500" in an English default
                            // locale; the grouping follows the device locale.
                            String content = item.content
                                    .replace("{saldo}", TextUtils.htmlEncode(String.format(Locale.getDefault(), "%s %s",  account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance_total))))
                                    .replace("{nama}", TextUtils.htmlEncode(account.name))
                                    .replace("{username}", TextUtils.htmlEncode(account.username))
                                    .replace("{userid}", TextUtils.htmlEncode(account.view_uid))
                                    .replace("{foto}", TextUtils.htmlEncode(Utility.URL_USER_PHOTO + account.photo))
                                    .replace("{poin}", TextUtils.htmlEncode(account.points))
                                    .replace("{hp}", TextUtils.htmlEncode(account.phone));

                            String mimeType = "text/html";
                            String encoding = "UTF-8";
                            String data = "<html><head>" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                                    "<link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\">" +
                                    "</head><body>" +
                                    "<style type=\"text/css\">" +
                                    "body,*" + " {font-size: large;}" +
                                    "img" + "{display: inline;height: auto;max-width: 100% !important;}" +
                                    "</style>" +
                                    content +
                                    "</body></html>";
                            viewHolder.webView.loadDataWithBaseURL("", data, mimeType, encoding, "");
                        } else {
                            // Only the name and username use a string resource; the other
                            // placeholders get the same constants as the logged-out path, except
                            // "{userid}", which becomes "-".
                            String content = item.content
                                    .replace("{saldo}", "0")
                                    .replace("{nama}", getString(R.string.user_anonymous))
                                    .replace("{username}", getString(R.string.user_anonymous))
                                    .replace("{userid}", "-")
                                    .replace("{foto}", Utility.URL_USER_PHOTO + "empty.png")
                                    .replace("{poin}", "0")
                                    .replace("{hp}", "");

                            String mimeType = "text/html";
                            String encoding = "UTF-8";
                            String data = "<html><head>" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                                    "<link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\">" +
                                    "</head><body>" +
                                    "<style type=\"text/css\">" +
                                    "body,*" + " {font-size: large;}" +
                                    "img" + "{display: inline;height: auto;max-width: 100% !important;}" +
                                    "</style>" +
                                    content +
                                    "</body></html>";
                            viewHolder.webView.loadDataWithBaseURL("", data, mimeType, encoding, "");
                        }
                    } else {
                        // error, show error message
                        String errorMsg = obj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed, so the page stays without content.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, with no message for the user.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // Queues the request under the balance tag through the app-wide AppController queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_BALANCE);
    }

    @Override
    public void onStop() {
        // A cancelled Volley request delivers no response, so the listener will not call getString
        // or touch the WebView after the fragment has stopped. Only the most recent request is
        // held here.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Applies settings based on the item's style and the static flags, sends downloads to
     * DownloadManager, and routes every navigation through openURL.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "all"})
    private void setSmartWebView() {
        // get web view settings instance
        WebSettings webSettings = viewHolder.webView.getSettings();

        // specify web view settings
        webSettings.setLoadWithOverviewMode(true);

        // zoom settings
        if (item.style > 0) {
            // Any positive style turns zoom off entirely; a style of zero or below shows the
            // built-in controls and lets ASWP_ZOOM decide whether zoom is supported.
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
        } else {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(ASWP_ZOOM);
        }

        // javascript settings
        if (!ASWP_OFFLINE) {
            // In offline mode the JavaScript setting is left at the WebView default.
            webSettings.setJavaScriptEnabled(ASWP_JSCRIPT);
        }

        // other web view options
        webSettings.setSaveFormData(ASWP_SFORM);
        webSettings.setGeolocationEnabled(ASWP_LOCATION);
        // file: URLs may load, but scripts in file pages get no access to other file URLs or to
        // any other origin.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);

        // html5 local storage
        webSettings.setDomStorageEnabled(true);

        // layout and user agent settings
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Every request the WebView makes, including the userAgent handed to the download
        // listener, carries this fixed string instead of the default user agent.
        webSettings.setUserAgentString("customapp");

        // Passes the page's cookies and user agent to DownloadManager so the download request
        // carries the same session. The file name is guessed from the URL, Content-Disposition and
        // MIME type, and is used as both the title and the file name in Downloads.
        viewHolder.webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(getString(R.string.dl_downloading));
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                // Storage permission is checked only after the request is built; without it
                // nothing is queued and only a failure toast is shown.
                if (Utility.isStoragePermissionGranted(getContext())) {
                    dm.enqueue(request);
                    Toast.makeText(getContext(), getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();
                }
            }
        });

        // A hardware layer is used from KitKat on; mixed content is allowed only from Lollipop,
        // where that setting exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            viewHolder.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        viewHolder.webView.setVerticalScrollBarEnabled(false);

        // web view client settings
        viewHolder.webView.setWebViewClient(new WebViewClient() {

            // Called on devices below API 24; the WebResourceRequest overload below replaces it
            // from API 24.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openURL(url);
                return true;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                openURL(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                viewHolder.loadingLayout.setVisibility(View.GONE);
                viewHolder.webView.setVisibility(View.VISIBLE);
            }

        });

        // A fragment's context is its host activity. An ItemViewActivity host supplies the chrome
        // client and keeps a reference to this WebView.
        if (getContext() instanceof ItemViewActivity) {
            viewHolder.webView.setWebChromeClient(((ItemViewActivity) getContext()).getWebChromeClient());
            ((ItemViewActivity) getContext()).setWebView(viewHolder.webView);
        }
    }

    // set on url open to attach with ctabutton
    private void openURL(String url) {
        // Every branch needs a connection; when offline, only a toast is shown and the link is
        // dropped.
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            //if its a tel-link
            if (url.startsWith("tel:")) {
                // ACTION_DIAL only fills in the dialer with the number, so no call permission is
                // needed.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));

                getContext().startActivity(intent);
            } else if (url.startsWith("whatsapp:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // A link from web content opens only what a browser may open.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector leaves resolution to the action, data
                    // and categories alone.
                    intent.setComponent(null);
                    intent.setSelector(null);

                    // When no activity matches, the link is dropped silently instead of calling
                    // startActivity with nothing to handle it.
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                    }
                } catch (URISyntaxException ex) {
                    Log.e(TAG, ex.getMessage());
                }
            } else if (url.startsWith("https://www.google.com/maps")) {
                // Map links are sent to the maps app package as a view intent instead of loading
                // in the WebView.
                Uri gmmIntentUri = Uri.parse(url);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");

                getContext().startActivity(mapIntent);
            } else if (Utility.isValidUrl(url) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION)) {
                // for application id, with linkview action
                if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_LINK_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_LINK_VIEW)) {
                    // The id is whatever follows the matched prefix. With the link-action prefix
                    // plus the link-view part followed by "42", selectedLinkViewID is "42".
                    String selectedLinkViewID = null;
                    if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_LINK_VIEW)) {
                        selectedLinkViewID = url.substring((Utility.PATTERN_LINK_ACTION + Utility.PATTERN_LINK_VIEW).length());
                    } else if (url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_LINK_VIEW)) {
                        selectedLinkViewID = url.substring((Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_LINK_VIEW).length());
                    }
                    Intent intent = new Intent(getContext(), ItemViewActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, selectedLinkViewID);
                    intent.putExtra(Utility.EXTRA_SELECTED_LINK_VIEW_OPEN, true);
                    if (getContext() != null) {
                        getContext().startActivity(intent);
                    }

                    // When the item itself was a link, the host is replaced by the new
                    // ItemViewActivity; links tapped later leave it open.
                    if (isFirst) {
                        getActivity().finish();
                    }
                } else if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_COMPONENT_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_COMPONENT_VIEW)) {
                    // for application id, with menuview
                    String selectedTempId = null;
                    if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_COMPONENT_VIEW)) {
                        selectedTempId = url.substring((Utility.PATTERN_LINK_ACTION + Utility.PATTERN_COMPONENT_VIEW).length());
                    } else if (url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_COMPONENT_VIEW)) {
                        selectedTempId = url.substring((Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_COMPONENT_VIEW).length());
                    }

                    // The menu id goes back to the caller as the host's result, and the host
                    // always finishes, whatever isFirst is.
                    Intent intent = new Intent();
                    intent.putExtra(Utility.RESULT_MENU_VIEW_UID, selectedTempId);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_ACTION_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_ACTION_VIEW)) { // for application id, with result action
                    // Both prefix forms are accepted; the one the URL starts with is used for
                    // every comparison below.
                    String prefixPattern = Utility.PATTERN_LINK_ACTION;
                    if (!url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_ACTION_VIEW)) {
                        prefixPattern = Utility.PATTERN_PROTOCOL_ACTION;
                    }

                    // The button starts as type 10 with no value. An action name matching none of
                    // the branches, or an exact-match action with extra text after it, keeps type
                    // 10, the same as the admin action.
                    CTAButton imCTAButton = new CTAButton();
                    imCTAButton.value = null;
                    imCTAButton.type = 10;

                    if (url.equals(prefixPattern + Utility.PATTERN_ACTION_ADMIN)) {
                        imCTAButton.type = 10;
                    } else if (url.equals(prefixPattern + Utility.PATTERN_ACTION_TOPUP)) {
                        imCTAButton.type = 8;
                    } else if (url.equals(prefixPattern + Utility.PATTERN_ACTION_WITHDRAW)) {
                        imCTAButton.type = 9;
                    } else if (url.startsWith(prefixPattern + Utility.PATTERN_ACTION_NEARME)) {
                        imCTAButton.type = 12;

                        // One character after the near-me part is skipped before the label is
                        // read. A URL ending in the near-me part plus "/cafe" gives the label
                        // "cafe"; a URL with only the skipped character gives no label.
                        if (url.length() > (prefixPattern + Utility.PATTERN_ACTION_NEARME).length() + 1) {
                            String value = url.substring((prefixPattern + Utility.PATTERN_ACTION_NEARME).length() + 1);
                            imCTAButton.label = value;
                        }
                    } else if (url.equals(prefixPattern + Utility.PATTERN_ACTION_CART)) {
                        imCTAButton.type = 13;
                    } else if (url.equals(prefixPattern + Utility.PATTERN_ACTION_ACCOUNT)) {
                        imCTAButton.type = 14;
                    } else if (url.startsWith(prefixPattern + Utility.PATTERN_ACTION_SEARCH)) {
                        imCTAButton.type = 15;

                        if (url.length() > (prefixPattern + Utility.PATTERN_ACTION_SEARCH).length() + 1) {
                            // The rest is split on "/". "shoes/Shoes" gives value "shoes" and
                            // label "Shoes", "shoes" gives only the value, and a third segment is
                            // ignored.
                            String value = url.substring((prefixPattern + Utility.PATTERN_ACTION_SEARCH).length() + 1);

                            if (value.length() > 0) {
                                String[] aValue = value.split("/");

                                if (aValue.length >= 1) {
                                    imCTAButton.value = aValue[0];
                                }

                                if (aValue.length >= 2) {
                                    imCTAButton.label = aValue[1];
                                }
                            }
                        }
                    } else if (url.equals(prefixPattern + Utility.PATTERN_ACTION_REGISTER_DRIVER)) {
                        imCTAButton.type = 16;
                    } else if (url.equals(prefixPattern + Utility.PATTERN_ACTION_REGISTER_PARTNER)) {
                        imCTAButton.type = 17;
                    } else if (url.equals(prefixPattern + Utility.PATTERN_ACTION_SHOPPING)) {
                        imCTAButton.type = 19;
                    }

                    // Called for every action URL once the type is set; type, value and label
                    // carry all the information taken from the URL.
                    Utility.CTAOnClick(getContext(), imCTAButton, prefManager, strReq, null);

                    if (isFirst) {
                        getActivity().finish();
                    }
                } else if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_FORM_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_FORM_VIEW)) {
                    // for application id, with formview
                    String selectedFormId = null;
                    if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_FORM_VIEW)) {
                        selectedFormId = url.substring((Utility.PATTERN_LINK_ACTION + Utility.PATTERN_FORM_VIEW).length());
                    } else if (url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_FORM_VIEW)) {
                        selectedFormId = url.substring((Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_FORM_VIEW).length());
                    }

                    Intent intent = new Intent(getContext(), FormViewActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_FORM_ID, selectedFormId);
                    getContext().startActivity(intent);
                } else {
                    // The WebView stays hidden behind the loading layout until onPageFinished
                    // swaps them back.
                    viewHolder.loadingLayout.setVisibility(View.VISIBLE);
                    viewHolder.webView.setVisibility(View.GONE);
                    viewHolder.webView.loadUrl(url);
                }
            } else {
                Log.d(TAG_WEB_VIEW, getString(R.string.wrong_url_format));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets the next onCreateView on this instance read the item and run loadItem again.
        isFirst = true;
    }

    /**
     * Views found once per onCreateView. toolbarText comes from the activity's layout, so loadItem
     * needs the host to contain toolbar_title; the other two come from frg_web.
     */
    public static class ViewHolder {
        public final RelativeLayout loadingLayout;
        public final WebView webView;
        public final TextView toolbarText;

        public ViewHolder(View v, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            webView = v.findViewById(R.id.web_view);
            loadingLayout = v.findViewById(R.id.loading);
        }
    }
}
