/*
 * Shows one submitted admin form by fetching its definition and then its submitted answers from
 * the server, and drawing one view per form line. onCreateView reads both ids from the host
 * activity's intent and, on first creation, calls view(), which checks connectivity and login
 * before viewOnline requests the form. Only a successful form response starts viewReportOnline,
 * whose responses then call loadData. The form, the report and the latest request are kept in
 * fields, so loadData can redraw from them and onStop/onStart can cancel and restart an unfinished
 * load.
 */
package com.eltenex.botontimekuadmin.frg.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.act.aut.LgnAct;
import com.eltenex.botontimekuadmin.hlp.AppController;
import com.eltenex.botontimekuadmin.hlp.Log;
import com.eltenex.botontimekuadmin.hlp.PrefManager;
import com.eltenex.botontimekuadmin.hlp.Utility;
import com.eltenex.botontimekuadmin.model.Form;
import com.eltenex.botontimekuadmin.model.FormLine;
import com.eltenex.botontimekuadmin.model.FormReport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormViewShowFragment extends Fragment {

    private final static String TAG = FormViewShowFragment.class.getSimpleName();

    private static final String TAG_VIEW = "view";
    private static final String TAG_VIEW_REPORT = "view_report";

    /**
     * Set only by a successful form response; loadData shows nothing while it is null.
     */
    private Form form;
    /**
     * Set only by a successful report response; loadData builds the line views only once both this
     * and the form's lines exist.
     */
    private FormReport report;

    private PrefManager prefManager;
    /**
     * Holds whichever request was sent last: the form request until its success replaces it with
     * the report request.
     */
    private StringRequest strReq;

    private View rootView;
    /**
     * Id used in the report URL, while form_unique_id is used in the form URL; both come from the
     * activity intent, not from fragment arguments.
     */
    private String unique_id;
    private String form_unique_id;
    private ViewHolder viewHolder;

    /**
     * Stays false after the first onCreateView, so a view recreated by a back-stack return is
     * filled from the stored form and report without fetching again. onCreate resets it only when
     * the fragment instance is created.
     */
    private Boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_app_form_report_detail, container, false);
        // Built per inflated view because the toolbar title lives in the activity layout and the
        // other views live in this fragment's layout.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        Intent intent = getActivity().getIntent();
        form_unique_id = intent.getStringExtra(Utility.EXTRA_SELECTED_FORM_ID);
        unique_id = intent.getStringExtra(Utility.EXTRA_SELECTED_FORM_ADMIN_ID);

        // init runs on every onCreateView so the toolbar title is set again after a back-stack
        // return.
        init();
        if (isFirst) {
            isFirst = false;
            view();
        } else {
            // A recreated view is filled from the form and report already held, with no new
            // network call.
            loadData();
        }
        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getActivity());
        viewHolder.toolbarText.setText(getString(R.string.form_view_title));
    }

    // region view
    private void view() {
        // When offline only a toast is shown, and nothing retries on its own; onStart restarts
        // only a load that was cancelled.
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                // Without a login the host activity is finished, so the user cannot return to this
                // screen with Back.
                startActivity(new Intent(getActivity(), LgnAct.class));
                getActivity().finish();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOnline() {
        // The form URL is the admin form base URL with form_unique_id appended as a path segment.
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", Utility.URL_ADMIN_FORM, form_unique_id),
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                                // A successful response with a null data field ends here: no form
                                // is stored and the report is never requested.
                                if (!jObj.isNull(Utility.TAG_DATA)) {
                                    JSONObject dataObj = jObj.getJSONObject(Utility.TAG_DATA);
                                    form = new Form(dataObj, 1);
                                    // The report is requested only after the form has parsed, so
                                    // loadData never meets a report without its form from this
                                    // path.
                                    viewReportOnline();
                                }
                            } else {
                                // Error in collecting data. Get the error message
                                String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String err = new String(error.networkResponse.data);
                    Log.i(TAG, err);
                }
                // Called on a network or HTTP error so that whatever form is already held is still
                // drawn; on a first load it draws nothing.
                loadData();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // getHeaders runs when Volley sends the request, so the token and language are
                // read from PrefManager at send time, not when the request is built.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW);
    }

    private void viewReportOnline() {
        // The report URL is the form submit base URL with unique_id appended.
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", Utility.URL_ADMIN_FORM_SUBMIT, unique_id),
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_REPORT, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                                if (!jObj.isNull(Utility.TAG_DATA)) {
                                    JSONObject dataObj = jObj.getJSONObject(Utility.TAG_DATA);
                                    report = new FormReport(dataObj, 3);
                                    loadData();
                                }
                            } else {
                                // Error in collecting data. Get the error message
                                String errorMsg = jObj.getString(Utility.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_REPORT, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        // Runs after every parsed or failed response, including after the success
                        // branch has already called loadData, so loadData must stay repeatable.
                        loadData();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String err = new String(error.networkResponse.data);
                    Log.i(TAG, err);
                }
                // On error the form alone is drawn, because loadData needs a report before it adds
                // any line views.
                loadData();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_REPORT);
    }

    // endregion

    private void loadData() {
        // Title and description are shown as soon as the form exists, even if the report request
        // failed.
        if (form != null) {
            viewHolder.titleView.setText(form.name);
            viewHolder.descriptionView.setText(form.description);

            // the lines need the submitted report data
            if (form.lines != null && report != null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Clearing first keeps the lines from being duplicated when loadData runs more
                // than once for the same view.
                viewHolder.lineLayout.removeAllViews();
                for (FormLine fl : form.lines) {
                    // Each line builds its own view from the report's JSON data, with this
                    // fragment passed in as well.
                    View view = fl.getViewShow(getContext(), inflater, this, report.jData);
                    viewHolder.lineLayout.addView(view);
                    // Read after addView because LinearLayout supplies default layout params to a
                    // child added without any, which keeps this cast from finding null.
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    // setMargins takes pixels, so this is 8 px above and below each line, not 8
                    // dp.
                    marginLayoutParams.setMargins(0, 8, 0, 8);
                    view.setLayoutParams(marginLayoutParams);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled before the report arrived starts again.
        if (report == null && strReq != null && strReq.isCanceled()) view();
    }

    @Override
    public void onStop() {
        // Only the most recent request is held in strReq. If the fragment stops while the form
        // request is still in flight, that request is cancelled, and onStart sends it again.
        if (strReq != null) strReq.cancel();
        super.onStop();
    }

    /**
     * Caches the four views that loadData and init write to, so lookups happen once per inflated
     * view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView titleView;
        public final TextView descriptionView;
        public final LinearLayout lineLayout;

        public ViewHolder(View v, Activity act) {
            // Looked up in the activity, not in v, because the toolbar belongs to the host layout;
            // it is null if the activity has no such view.
            toolbarText = act.findViewById(R.id.toolbar_title);
            titleView = v.findViewById(R.id.title);
            descriptionView = v.findViewById(R.id.description);
            lineLayout = v.findViewById(R.id.line_layout);
        }
    }
}
