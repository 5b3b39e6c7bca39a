/*
 * Shows one order: a TextView added in code to the frame's container is filled from a signed-in
 * GET of the order whose id is in the intent. The reply's data becomes an Order, whose number and
 * status fill two formatted resource strings on separate lines. A reply with success false shows
 * the server's message; network errors and unparsable replies are only logged.
 */
package com.eltenex.botontimekuadmin.act.ord;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.act.main.MainAct;
import com.eltenex.botontimekuadmin.hlp.AppController;
import com.eltenex.botontimekuadmin.hlp.Log;
import com.eltenex.botontimekuadmin.hlp.PrefManager;
import com.eltenex.botontimekuadmin.hlp.Utility;
import com.eltenex.botontimekuadmin.model.Order;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * An order of the driver (EXTRA_SELECTED_ORDER_ID): its number and status.
 */
public class OrderDetailAct extends AppCompatActivity {
    private static final String TAG = OrderDetailAct.class.getSimpleName();
    private static final String TAG_VIEW_ORDER = "view_order";

    private TextView orderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainAct.setFrame(this);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.order_view_title);
        orderView = new TextView(this);
        // Padding is given in pixels, not density-independent units.
        orderView.setPadding(32, 32, 32, 32);
        ((android.view.ViewGroup) findViewById(R.id.container)).addView(orderView);
        if (Utility.isOnline(this)) {
            viewOrder(getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The PrefManager is made once here and read by getHeaders when Volley builds the request.
     */
    private void viewOrder(String uniqueId) {
        PrefManager prefManager = new PrefManager(this);
        StringRequest strReq = new StringRequest(Request.Method.GET, Utility.URL_ORDER_VIEW + uniqueId, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                    Order order = new Order(jObj.getJSONObject(Utility.TAG_DATA));
                    // The number line and the status line are joined by a newline in the one text
                    // view.
                    orderView.setText(String.format("%s\n%s", getString(R.string.account_driver_order_active, order.order_no),
                            getString(R.string.order_view_status, order.status)));
                } else {
                    Toast.makeText(this, jObj.getString(Utility.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()))) {
            @Override
            public Map<String, String> getHeaders() {
                // Sends the bearer token and language with the call; without them the order cannot
                // be read as the signed-in user.
                return Utility.signedInHeaders(prefManager);
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ORDER);
    }
}
