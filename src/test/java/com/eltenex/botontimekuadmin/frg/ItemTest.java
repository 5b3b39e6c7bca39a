/*
 * Robolectric tests of ItemViewActivity, which shows the item picked by a list-view id in a
 * WebView. HTML items reach the WebView through loadDataWithBaseURL with profile placeholders
 * filled in; URL items reach it through loadUrl. The helpers open the activity and wait for the
 * WebView, read its last HTML, and feed links straight to its WebViewClient so routing to dialer,
 * item, form, main screen, toast, in-page load or a result for the caller can be checked.
 * Downloads go through the WebView's DownloadListener and depend on storage permission.
 */
package com.eltenex.botontimekuadmin.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.TestSupport;
import com.eltenex.botontimekuadmin.act.form.FormViewActivity;
import com.eltenex.botontimekuadmin.act.item.ItemViewActivity;
import com.eltenex.botontimekuadmin.act.main.MainAct;
import com.eltenex.botontimekuadmin.hlp.PrefManager;
import com.eltenex.botontimekuadmin.hlp.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ItemTest extends TestSupport {

    private ItemViewActivity open(String id) throws InterruptedException {
        ItemViewActivity activity = Robolectric.buildActivity(ItemViewActivity.class,
                new Intent(app, ItemViewActivity.class).putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, id)).setup().get();
        // The WebView appears only after the item has loaded, so findViewById returns null until
        // then.
        waitFor(() -> activity.findViewById(R.id.web_view) != null);
        return activity;
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    private static String html(Activity activity) throws InterruptedException {
        // Waits until HTML has been handed to the WebView, then returns the data of that last
        // call.
        waitFor(() -> web(activity).getLastLoadDataWithBaseURL() != null);
        return web(activity).getLastLoadDataWithBaseURL().data;
    }

    private static void follow(Activity activity, String url) {
        WebView webView = activity.findViewById(R.id.web_view);
        // Calls the client's shouldOverrideUrlLoading directly, as a tapped link would, so no real
        // page load is needed.
        web(activity).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void htmlItemIsShownAndUrlItemLoaded() throws Exception {
        ItemViewActivity activity = open("2");
        assertEquals("Links", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(html(activity).contains("<a href=\"tel:0812555\">Call</a>"));

        ItemViewActivity url = open("3");
        // Item 3 is a URL item, so it is loaded by address and not as HTML data.
        assertEquals("https://example.org/news", web(url).getLastLoadedUrl());
    }

    @Test
    public void placeholdersAreFilledFromTheSignedInProfile() throws Exception {
        signIn();
        String html = html(open("1"));
        // Profile text is HTML-escaped when filled in, so "&" in the name appears as "&amp;".
        assertTrue(html, html.contains("Hello Budi &amp; Sons (driver, U-1001)"));
        // The balance is shown with an "Rp" prefix and thousands separators, 150,000, while points
        // stay a plain number.
        assertTrue(html, html.contains("Balance Rp 150,000, points 120, phone 0812 5555 0101"));
        // The photo placeholder becomes URL_USER_PHOTO followed by the profile's photo file name.
        assertTrue(html, html.contains("src=\"" + Utility.URL_USER_PHOTO + "driver.png\""));
    }

    @Test
    public void placeholdersSignedOutAndWithAnUnknownToken() throws Exception {
        String signedOut = html(open("1"));
        // Signed out, text placeholders become empty and numbers 0, so the phone is followed
        // directly by the next tag and the photo falls back to "empty.png".
        assertTrue(signedOut, signedOut.contains("Hello  (, )") && signedOut.contains("Balance 0, points 0, phone <"));
        assertTrue(signedOut.contains(Utility.URL_USER_PHOTO + "empty.png"));

        // Tokens the server does not recognise give "Anonymous" in the name fields and "-" for the
        // last one, unlike the empty values when signed out.
        new PrefManager(app).setTokens("bearer", "unknown");
        String anonymous = html(open("1"));
        assertTrue(anonymous, anonymous.contains("Hello Anonymous (Anonymous, -)"));
    }

    @Test
    public void linksAreRouted() throws Exception {
        ItemViewActivity activity = open("2");
        html(activity);

        follow(activity, "tel:0812555");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // A linkview link opens another ItemViewActivity carrying the id from the link's last
        // segment.
        follow(activity, "botontimeku://linkview/1");
        Intent item = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("1", item.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));

        // The search action is not offered here, so it only shows a toast.
        follow(activity, "botontimeku://action/search/shoes/Shoes");
        assertEquals(app.getString(R.string.cta_not_available), ShadowToast.getTextOfLatestToast());

        // The https page.link form is routed like the custom scheme, here to MainAct.
        follow(activity, "https://botontimeku.page.link/action/registerdriver");
        assertEquals(MainAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        follow(activity, "botontimeku://formview/F1");
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormViewActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("F1", form.getStringExtra(Utility.EXTRA_SELECTED_FORM_ID));

        // A malformed address is not loaded into the WebView.
        follow(activity, "htp:/malformed");
        assertNull(web(activity).getLastLoadedUrl());
        follow(activity, "https://example.org/news");
        assertEquals("https://example.org/news", web(activity).getLastLoadedUrl());

        // A componentview link returns RESULT_OK with the menu uid to the caller and finishes this
        // screen.
        follow(activity, "https://botontimeku.page.link/componentview/menu-7");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("menu-7", shadowOf(activity).getResultIntent().getStringExtra(Utility.RESULT_MENU_VIEW_UID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsNeedTheStoragePermission() throws Exception {
        ItemViewActivity activity = open("2");
        html(activity);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        // Without the permission the download is refused with a toast and no DownloadManager
        // request is made.
        web(activity).getDownloadListener().onDownloadStart(Utility.URL_SERVER_STORAGE_FORM + "report.pdf", "customapp", null, "application/pdf", 300);
        assertEquals(app.getString(R.string.list_download_failed_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(manager).getRequestCount());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        web(activity).getDownloadListener().onDownloadStart(Utility.URL_SERVER_STORAGE_FORM + "report.pdf", "customapp", null, "application/pdf", 300);
        // Once granted, the same call enqueues exactly one request and shows the downloading
        // toast.
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(app.getString(R.string.dl_downloading2), ShadowToast.getTextOfLatestToast());
    }
}
