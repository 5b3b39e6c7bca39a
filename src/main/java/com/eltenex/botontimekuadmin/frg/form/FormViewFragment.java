/*
 * Loads one admin form by the id in the activity's intent with a signed-in GET, fills the title
 * and description, and asks each FormLine for its view, passing this fragment so the line can
 * reach the picker methods. Whichever line last called setSelectedTextView is the target: the date
 * listener, the file chooser result and the camera result all write into that one view, and a
 * picked date also lands in selectedCalendar. The request is kept in a field so onStop can cancel
 * it.
 */
package com.eltenex.botontimekuadmin.frg.form;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.hlp.AppController;
import com.eltenex.botontimekuadmin.hlp.Log;
import com.eltenex.botontimekuadmin.hlp.PrefManager;
import com.eltenex.botontimekuadmin.hlp.Utility;
import com.eltenex.botontimekuadmin.model.Form;
import com.eltenex.botontimekuadmin.model.FormLine;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * A form to fill (EXTRA_SELECTED_FORM_ID): its lines editable. The date picker, the file chooser
 * and the camera write into the text view of the line that opened them.
 */
public class FormViewFragment extends Fragment {
    private static final String TAG = FormViewFragment.class.getSimpleName();
    private static final String TAG_VIEW = "view";
    /**
     * Request codes for startActivityForResult; they differ from each other and from Utility's 101
     * to 106, so results can be told apart by code.
     */
    private static final int REQUEST_FILE = 201;
    private static final int REQUEST_CAMERA = 202;

    /**
     * Shared target of every picker result; each call to setSelectedTextView replaces it, so only
     * the line that set it last receives results.
     */
    private TextView selectedTextView;
    /**
     * One calendar for all date lines; it keeps the last date picked, whichever line picked it.
     */
    private final Calendar selectedCalendar = Calendar.getInstance();
    /**
     * Kept between takePhoto and onActivityResult, which reads its name.
     */
    private File photoFile;
    private StringRequest strReq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_form_report_detail, container, false);
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(R.string.form_view_title);
        if (Utility.isOnline(getActivity())) {
            // Offline, the layout is returned with no lines in it.
            view(rootView, getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_FORM_ID));
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }

    private void view(View rootView, String formId) {
        PrefManager prefManager = new PrefManager(getActivity());
        // URL_ADMIN_FORM has no trailing slash, so the id is joined with one: an id "7" gives
        // URL_ADMIN_FORM followed by "/7".
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", Utility.URL_ADMIN_FORM, formId), response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                if (!jObj.getBoolean(Utility.TAG_SUCCESS)) {
                    Toast.makeText(getContext(), jObj.getString(Utility.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                    return;
                }
                Form form = new Form(jObj.getJSONObject(Utility.TAG_DATA), FormLine.FROM_FORM_VIEW);
                ((TextView) rootView.findViewById(R.id.title)).setText(form.name);
                ((TextView) rootView.findViewById(R.id.description)).setText(form.description);
                LinearLayout lineLayout = rootView.findViewById(R.id.line_layout);
                // Line views are added in the order form.lines holds them.
                for (FormLine line : form.lines) {
                    lineLayout.addView(line.getView(getContext(), getLayoutInflater(), this, null));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW, Utility.TAG_LOG_ERROR, error.getMessage()))) {
            @Override
            public Map<String, String> getHeaders() {
                return Utility.signedInHeaders(prefManager);
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW);
    }

    public void setSelectedTextView(TextView textView) {
        selectedTextView = textView;
    }

    /**
     * Returned by reference, so a caller can read the last picked date or start a dialog from it.
     */
    public Calendar getSelectedCalendar() {
        return selectedCalendar;
    }

    public DatePickerDialog.OnDateSetListener getDateListener() {
        // Requires setSelectedTextView to have been called, or setText on null throws. DatePicker
        // months count from 0, so month 0 with day 5 writes "-01-05" after the year; Locale.ROOT
        // keeps ASCII digits whatever the device language.
        return (picker, year, month, day) -> {
            selectedCalendar.set(year, month, day);
            selectedTextView.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day));
        };
    }

    public void openFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Any MIME type is accepted; CATEGORY_OPENABLE limits the choice to content that can be
        // opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.form_view_choose_file)), REQUEST_FILE);
    }

    public void takePhoto() {
        // The file sits in the app's own external pictures folder and its name carries the current
        // time in milliseconds, so each photo gets a fresh name.
        photoFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        photoFile.getParentFile().mkdirs();
        // The authority must match a FileProvider declared with the package name plus
        // ".fileprovider", or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write into the content URI it is handed.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results with no target line change nothing.
        if (resultCode != Activity.RESULT_OK || selectedTextView == null) {
            return;
        }
        if (requestCode == REQUEST_FILE && data != null && data.getData() != null) {
            selectedTextView.setText(fileName(data.getData()));
        } else if (requestCode == REQUEST_CAMERA) {
            // With EXTRA_OUTPUT the camera may return no data, so the name comes from the file
            // chosen in takePhoto.
            selectedTextView.setText(photoFile.getName());
        }
    }

    private String fileName(Uri uri) {
        // try-with-resources closes the cursor, and a null cursor from the query is allowed there.
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }
        // Used when the provider has no row or the query throws.
        return uri.getLastPathSegment();
    }

    @Override
    public void onStop() {
        // A cancelled Volley request does not call its listeners, so the reply cannot reach the
        // views after the fragment stops.
        if (strReq != null) strReq.cancel();
        super.onStop();
    }
}
