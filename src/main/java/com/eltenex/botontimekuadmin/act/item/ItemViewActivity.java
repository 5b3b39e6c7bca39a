/*
 * Fetches one item by the id in the intent, builds an Item from the reply's data, then puts
 * ItemViewWebFragment into the frame's container. The activity keeps state that a fragment can
 * reach through its public methods: the parsed item, one shared WebChromeClient, and the web view
 * registered with setWebView, whose history Back then walks.
 */
package com.eltenex.botontimekuadmin.act.item;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.act.main.MainAct;
import com.eltenex.botontimekuadmin.frg.im.ItemViewWebFragment;
import com.eltenex.botontimekuadmin.hlp.AppController;
import com.eltenex.botontimekuadmin.hlp.Log;
import com.eltenex.botontimekuadmin.hlp.Utility;
import com.eltenex.botontimekuadmin.model.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web item by EXTRA_SELECTED_LIST_VIEW_ID: loads it, then shows it in ItemViewWebFragment.
 */
public class ItemViewActivity extends AppCompatActivity {
    private static final String TAG = ItemViewActivity.class.getSimpleName();
    private static final String TAG_VIEW_ITEM = "view_item";

    private Item item;
    private WebView webView;
    private final WebChromeClient webChromeClient = new WebChromeClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainAct.setFrame(this);
        if (Utility.isOnline(this)) {
            // Offline, nothing is requested and the container stays empty; a new request is sent
            // on every creation because the item is not kept in saved state.
            viewItem(getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewItem(String id) {
        // The id is appended straight after the trailing slash of URL_ITEM_VIEW.
        StringRequest strReq = new StringRequest(Request.Method.GET, Utility.URL_ITEM_VIEW + id, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                    item = new Item(jObj.getJSONObject(Utility.TAG_DATA));
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new ItemViewWebFragment())
                            .commitAllowingStateLoss();
                } else {
                    Toast.makeText(this, jObj.getString(Utility.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_ERROR, error.getMessage())));
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ITEM);
    }

    /**
     * Null until a successful reply has been parsed.
     */
    public Item getItem() {
        return item;
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the web view's own history and only closes the activity when
        // there is no earlier page or no view has been registered.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
