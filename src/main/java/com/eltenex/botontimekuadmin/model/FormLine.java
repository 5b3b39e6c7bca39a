/*
 * Describes one field of a dynamic form and builds the Android widget that edits or displays it. A
 * field is filled either directly by type and order or from a server JSON object, in one of two
 * key layouts chosen by an origin code, and the static list builders turn a JSON array into such
 * fields. getView builds an input widget for filling the form, or a filled and disabled one when a
 * JSON answer object is given; getViewShow builds the same widgets disabled for viewing. Each
 * builder stores the widget holding the answer in valueView, and for checkbox fields the created
 * boxes in checkBoxes, which getCheckBoxResult later reads back. File and camera fields with a
 * stored answer get a download button that runs the inner AsyncTask, which reports into the shared
 * progress dialog field.
 */
package com.eltenex.botontimekuadmin.model;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.act.main.ImageAct;
import com.eltenex.botontimekuadmin.frg.form.FormViewFragment;
import com.eltenex.botontimekuadmin.frg.form.FormViewShowFragment;
import com.eltenex.botontimekuadmin.hlp.Log;
import com.eltenex.botontimekuadmin.hlp.Utility;
import com.eltenex.botontimekuadmin.widget.customfont.CustomFontCheckBox;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one field's definition together with the views last built for it; each builder call
 * overwrites valueView and, for checkbox fields, checkBoxes, so one FormLine tracks one rendering
 * at a time.
 */
public class FormLine {

    /**
     * Field type codes compared against type in both builders; any other value falls through to an
     * empty placeholder View. The JSON constructor reads the code straight from the type key, and
     * a missing key gives 0, the short-text type.
     */
    public static final int TYPE_SHORT_TEXT = 0;
    public static final int TYPE_LONG_TEXT = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_NUMBER = 3;
    public static final int TYPE_FILE = 4;
    public static final int TYPE_CAMERA = 5;
    public static final int TYPE_LINK = 6;
    public static final int TYPE_DROPDOWN = 7;
    public static final int TYPE_TOGGLE = 8;
    public static final int TYPE_CHECKBOX = 9;

    /**
     * JSON keys for the JSON constructor: the FROM_MY_APP_FORM_FORM layout reads all eight of
     * these, while the FROM_FORM_VIEW layout reads label, hint, type, required and params plus
     * TAG_VIEW_UID.
     */
    private static final String TAG_SEQ = "seq";
    private static final String TAG_FORM_UNIQUE_ID = "form_unique_id";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_LABEL = "label";
    private static final String TAG_HINT = "hint";
    private static final String TAG_TYPE = "type";
    private static final String TAG_REQUIRED = "required";
    private static final String TAG_PARAMS = "params";

    /**
     * One of the TYPE_ codes; selects which layout and widget the builders create.
     */
    public int type;
    /**
     * Widget that holds the answer after the last build: the edit text for short text, long text,
     * date, number and link, the file name text view for file and camera, the spinner, the switch,
     * or the container of the checkboxes.
     */
    public View valueView;
    /**
     * Boxes created for a checkbox field in the order of params; null until a checkbox build and
     * replaced by a new list on each one, so only the latest view's boxes are read.
     */
    public ArrayList<CheckBox> checkBoxes;
    public String form_unique_id;
    public String unique_id;
    public int seq;
    public String label;
    public String hint;
    /**
     * A value of 1 marks the field as required, and the builders then append " *" to the hint; any
     * other value, including the default 0, shows the hint unchanged.
     */
    public int required;
    /**
     * Comma-separated options for dropdown and checkbox fields, split on every comma with no
     * trimming, so a space after a comma stays part of the next option's text.
     */
    public String params;
    /**
     * Set to false by the type/seq constructor and by the FROM_MY_APP_FORM_FORM path; no method of
     * this class sets it to true.
     */
    public boolean updated;
    /**
     * Progress dialog shared between the download confirmation handlers and DownloadFileFromURL; a
     * handler creates and shows it before starting the task, which then updates and dismisses it
     * through this field.
     */
    private ProgressDialog pDialog;
    private static final String TAG_VIEW_UID = "view_uid";

    /**
     * Read only by the FROM_FORM_VIEW layout; fields from the other origin keep it null.
     */
    public String view_uid;
    /**
     * Origin codes for the JSON constructor, choosing which keys to read; any other code leaves
     * every field at its Java default.
     */
    public static final int FROM_MY_APP_FORM_FORM = 0;
    public static final int FROM_FORM_VIEW = 2;

    /**
     * Builds a blank field for the given type and order. Label, hint, params and ids stay null and
     * required stays 0; string concatenation in the builders renders a null hint as the text null.
     */
    public FormLine(int type, int seq) {
        this.type = type;
        this.seq = seq;
        this.updated = false;
    }
    /**
     * Reads one field from a JSON object using the key set chosen by origin. A key that is absent
     * or JSON null gives null for strings and 0 for ints. A JSONException, such as a type value
     * that is not a number, is printed and stops reading, so later fields keep their defaults
     * while the object is still created.
     */
    public FormLine(JSONObject jsonObject, int origin) {
        try {
            if (origin == FROM_MY_APP_FORM_FORM) {
                this.form_unique_id = jsonObject.isNull(TAG_FORM_UNIQUE_ID) ? null : jsonObject.getString(TAG_FORM_UNIQUE_ID);
                this.unique_id = jsonObject.isNull(TAG_UNIQUE_ID) ? null : jsonObject.getString(TAG_UNIQUE_ID);
                this.label = jsonObject.isNull(TAG_LABEL) ? null : jsonObject.getString(TAG_LABEL);
                this.hint = jsonObject.isNull(TAG_HINT) ? null : jsonObject.getString(TAG_HINT);
                // A missing or null type gives 0, which the builders treat as TYPE_SHORT_TEXT.
                this.type = jsonObject.isNull(TAG_TYPE) ? 0 : jsonObject.getInt(TAG_TYPE);
                this.required = jsonObject.isNull(TAG_REQUIRED) ? 0 : jsonObject.getInt(TAG_REQUIRED);
                this.updated = false;
                this.params = jsonObject.isNull(TAG_PARAMS) ? null : jsonObject.getString(TAG_PARAMS);
                // Position of the field in the form; the FROM_FORM_VIEW branch never reads it, so
                // those fields keep seq 0.
                this.seq = jsonObject.isNull(TAG_SEQ) ? 0 : jsonObject.getInt(TAG_SEQ);
            }
            else if (origin == FROM_FORM_VIEW) {
                // Only this layout fills view_uid; form_unique_id, unique_id and seq stay unset
                // here.
                this.view_uid = jsonObject.isNull(TAG_VIEW_UID) ? null : jsonObject.getString(TAG_VIEW_UID);
                this.label = jsonObject.isNull(TAG_LABEL) ? null : jsonObject.getString(TAG_LABEL);
                this.hint = jsonObject.isNull(TAG_HINT) ? null : jsonObject.getString(TAG_HINT);
                this.type = jsonObject.isNull(TAG_TYPE) ? 0 : jsonObject.getInt(TAG_TYPE);
                this.required = jsonObject.isNull(TAG_REQUIRED) ? 0 : jsonObject.getInt(TAG_REQUIRED);
                this.params = jsonObject.isNull(TAG_PARAMS) ? null : jsonObject.getString(TAG_PARAMS);
            }

        } catch (JSONException e) {
            // The failure is only printed; the partly filled object is still returned to the
            // caller.
            e.printStackTrace();
        }
    }

    /**
     * Builds one field per array element, in array order, with the FROM_MY_APP_FORM_FORM key set.
     * An element that is not a JSON object is printed and skipped, so the list can be shorter than
     * the array; an empty array gives an empty list.
     */
    public static ArrayList<FormLine> fromJsonMyAppFormForm(JSONArray jsonArray) {
        ArrayList<FormLine> formLines = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Errors inside a readable object are handled by the constructor, so only
                // getJSONObject failures reach this catch.
                FormLine formLine = new FormLine(jsonArray.getJSONObject(i), FROM_MY_APP_FORM_FORM);
                formLines.add(formLine);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return formLines;
    }

    /**
     * Same as fromJsonMyAppFormForm but with the FROM_FORM_VIEW key set; unreadable elements are
     * likewise skipped.
     */
    public static ArrayList<FormLine> fromJsonFormView(JSONArray jsonArray) {
        ArrayList<FormLine> formLines = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                FormLine formLine = new FormLine(jsonArray.getJSONObject(i), FROM_FORM_VIEW);
                formLines.add(formLine);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return formLines;
    }

    /**
     * Inflates the widget for this field and records the answer widget in valueView. With data
     * null the widgets stay editable, and date, file and camera widgets hand their picks over to
     * the fragment. With an answer object the value stored under this field's label is written
     * into the widget and the widget is disabled, and file and camera fields offer a download
     * instead of an upload. Answers are keyed by label, so two fields sharing a label show the
     * same answer.
     */
    public View getView(Context context, LayoutInflater inflater, FormViewFragment fragment, JSONObject data) {
        View view;
        if (this.type == TYPE_SHORT_TEXT) {
            // Inflated without a parent, so the caller must add the returned view to its
            // container.
            view = inflater.inflate(R.layout.frame_form_short_text, null);
            AppCompatEditText editText = view.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
            // For example, hint Name with required 1 shows Name *.
            inputLayout.setHint(this.hint + (this.required == 1 ? " *" : ""));
            this.valueView = editText;
        } else if (this.type == TYPE_LONG_TEXT) {
            view = inflater.inflate(R.layout.frame_form_long_text, null);
            AppCompatEditText editText = view.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
            inputLayout.setHint(this.hint + (this.required == 1 ? " *" : ""));
            this.valueView = editText;
        } else if (this.type == TYPE_DATE) {
            // The date field is an edit text that opens a picker on tap.
            view = inflater.inflate(R.layout.frame_form_date, null);
            final AppCompatEditText editText = view.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
            inputLayout.setHint(this.hint + (this.required == 1 ? " *" : ""));

            // The fragment keeps one selected text view and one calendar for all date fields, so
            // the tapped field is registered as the selected text view before the picker opens
            // with the fragment's date listener. The picker starts on the year, month and day of
            // the fragment's current calendar.
            editText.setOnClickListener(v -> {
                fragment.setSelectedTextView(editText);
                new DatePickerDialog(context, fragment.getDateListener(),
                        fragment.getSelectedCalendar().get(Calendar.YEAR),
                        fragment.getSelectedCalendar().get(Calendar.MONTH),
                        fragment.getSelectedCalendar().get(Calendar.DAY_OF_MONTH)).show();
            });

            this.valueView = editText;
        } else if (this.type == TYPE_NUMBER) {
            view = inflater.inflate(R.layout.frame_form_number, null);
            AppCompatEditText editText = view.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
            inputLayout.setHint(this.hint + (this.required == 1 ? " *" : ""));
            this.valueView = editText;
        } else if (this.type == TYPE_FILE) {
            // File fields show a label, an upload button, a file name text view and an image
            // preview from the same layout.
            view = inflater.inflate(R.layout.frame_form_file, null);
            TextView tvLabel = view.findViewById(R.id.label);
            Button btnUpload = view.findViewById(R.id.upload);

            final ImageView imageView = view.findViewById(R.id.image);
            // Hidden until an answer with an image extension is found further down.
            imageView.setVisibility(View.GONE);

            tvLabel.setHint(this.hint + (this.required == 1 ? " *" : ""));
            final TextView tvFile = view.findViewById(R.id.file);

            Utility.changeBackgroundColor(context, btnUpload);

            // The file name text view, not the button, is the answer widget; in filling mode it is
            // the view registered with the fragment before the chooser opens.
            this.valueView = tvFile;
            try {
                // With an answer object the button is turned into a download button for the stored
                // file; without one it opens the fragment's file chooser.
                if (data != null) {
                    btnUpload = view.findViewById(R.id.upload);
                    btnUpload.setText(context.getString(R.string.form_view_download));

                    // The stored value is a path appended to the form storage base URL; when it is
                    // absent or null there is nothing to fetch, so the button is hidden below.
                    if (!data.isNull(this.label)) {
                        // Captured by the click handler and the preview, so both use the value
                        // read at build time.
                        final String image = data.getString(this.label);
                        btnUpload.setOnClickListener(v -> {
                            // Requests both storage permissions only when both are missing; if
                            // either one is granted the confirmation dialog opens at once. After a
                            // request the user taps again, as this handler does not continue on
                            // the permission result.
                            if (ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // The cast requires the context to be an Activity.
                                ActivityCompat.requestPermissions((Activity) context,
                                        new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, Utility.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                            } else {
                                // Asks for confirmation before downloading; cancel closes the
                                // dialog with no further action.
                                AlertDialog alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.message_conversation_attach_download_confirmation_title))
                                        .setMessage(context.getString(R.string.message_conversation_attach_download_confirmation_message))
                                        .setPositiveButton(context.getString(R.string.yes),
                                                (dialog, which) -> {
                                                    // Lifts the thread policy checks for the current
                                                    // thread, which in a dialog button handler is the
                                                    // main thread, before the download starts.
                                                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.
                                                            Builder().
                                                            permitAll().
                                                            build();
                                                    StrictMode.setThreadPolicy(policy);

                                                    // Created before the task starts so the task can
                                                    // report into it: determinate, with a maximum of 100
                                                    // to match the whole percentages the task publishes,
                                                    // and cancelable by the user.
                                                    pDialog = new ProgressDialog(context);
                                                    pDialog.setMessage(context.getString(R.string.message_conversation_attach_download_loading));
                                                    pDialog.setIndeterminate(false);
                                                    pDialog.setMax(100);
                                                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                    pDialog.setCancelable(true);
                                                    pDialog.show();

                                                    // Downloads the base storage URL plus the stored
                                                    // path; the task saves the file under the last URL
                                                    // segment in the public Downloads folder.
                                                    new DownloadFileFromURL(context).execute(Utility.URL_SERVER_STORAGE_FORM + image);
                                                })
                                        .setNegativeButton(context.getString(R.string.cancel), null)
                                        .create();
                                alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(context, alertDialog));
                                alertDialog.show();
                            }
                        });

                        // Only names ending in .jpg, .jpeg or .png get a preview; the check is
                        // case sensitive, so PHOTO.JPG shows none.
                        if (image.endsWith(".jpg") || image.endsWith(".jpeg") || image.endsWith(".png")) {
                            imageView.setVisibility(View.VISIBLE);
                            final String url = Utility.URL_SERVER_STORAGE_FORM + image;
                            // Glide loads the full storage URL into the preview; tapping it opens
                            // ImageAct with the same URL as an extra.
                            Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(imageView);
                            imageView.setOnClickListener(v -> {
                                Intent intent = new Intent(context, ImageAct.class);
                                intent.putExtra(Utility.EXTRA_URL, url);
                                context.startActivity(intent);
                            });
                        }

                    } else {
                        // No stored file, so the download button is removed.
                        btnUpload.setVisibility(View.GONE);
                    }
                } else {
                    // Filling mode: the file name view is registered with the fragment first, then
                    // the chooser opens.
                    btnUpload.setOnClickListener(v -> {
                        fragment.setSelectedTextView(tvFile);
                        fragment.openFileChooser();
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (this.type == TYPE_CAMERA) {

            // Same layout logic as the file field but with the camera frame; in filling mode the
            // button asks the fragment to take a photo instead of choosing a file.
            view = inflater.inflate(R.layout.frame_form_camera, null);
            TextView tvLabel = view.findViewById(R.id.label);
            Button btnUpload = view.findViewById(R.id.upload);

            final ImageView imageView = view.findViewById(R.id.image);
            imageView.setVisibility(View.GONE);

            tvLabel.setHint(this.hint + (this.required == 1 ? " *" : ""));
            final TextView tvFile = view.findViewById(R.id.file);

            Utility.changeBackgroundColor(context, btnUpload);

            // As with file fields, the answer widget is the file name text view.
            this.valueView = tvFile;

            try {
                if (data != null) {
                    btnUpload = view.findViewById(R.id.upload);
                    btnUpload.setText(context.getString(R.string.form_view_download));

                    // A missing or null stored value hides the download button, as for file
                    // fields.
                    if (!data.isNull(this.label)) {
                        final String image = data.getString(this.label);
                        btnUpload.setOnClickListener(v -> {
                            if (ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions((Activity) context,
                                        new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, Utility.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.message_conversation_attach_download_confirmation_title))
                                        .setMessage(context.getString(R.string.message_conversation_attach_download_confirmation_message))
                                        .setPositiveButton(context.getString(R.string.yes),
                                                (dialog, which) -> {
                                                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.
                                                            Builder().
                                                            permitAll().
                                                            build();
                                                    StrictMode.setThreadPolicy(policy);

                                                    pDialog = new ProgressDialog(context);
                                                    pDialog.setMessage(context.getString(R.string.message_conversation_attach_download_loading));
                                                    pDialog.setIndeterminate(false);
                                                    pDialog.setMax(100);
                                                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                    pDialog.setCancelable(true);
                                                    pDialog.show();

                                                    // Same download path as the file field: base storage
                                                    // URL plus the stored value.
                                                    new DownloadFileFromURL(context).execute(Utility.URL_SERVER_STORAGE_FORM + image);
                                                })
                                        .setNegativeButton(context.getString(R.string.cancel), null)
                                        .create();
                                alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(context, alertDialog));
                                alertDialog.show();
                            }
                        });
                        if (image.endsWith(".jpg") || image.endsWith(".jpeg") || image.endsWith(".png")) {
                            imageView.setVisibility(View.VISIBLE);
                            final String url = Utility.URL_SERVER_STORAGE_FORM + image;
                            Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(imageView);
                            imageView.setOnClickListener(v -> {
                                Intent intent = new Intent(context, ImageAct.class);
                                intent.putExtra(Utility.EXTRA_URL, url);
                                context.startActivity(intent);
                            });
                        }
                    } else {
                        btnUpload.setVisibility(View.GONE);
                    }
                } else {
                    // The fragment is given the file name view before the photo is taken.
                    btnUpload.setOnClickListener(v -> {
                        fragment.setSelectedTextView(tvFile);
                        fragment.takePhoto();
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (this.type == TYPE_LINK) {
            // Link fields use a plain edit text from their own layout, with no checks on the
            // entered value here.
            view = inflater.inflate(R.layout.frame_form_link, null);
            AppCompatEditText editText = view.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
            inputLayout.setHint(this.hint + (this.required == 1 ? " *" : ""));
            this.valueView = editText;
        } else if (this.type == TYPE_DROPDOWN) {
            view = inflater.inflate(R.layout.frame_form_dropdown, null);
            TextView tvLabel = view.findViewById(R.id.label);
            tvLabel.setHint(this.hint + (this.required == 1 ? " *" : ""));

            Spinner spinner = view.findViewById(R.id.spinner);

            // Without params the spinner gets no adapter and shows no options. For params
            // Red,Green,Blue the options are Red, Green and Blue, in that order.
            if (this.params != null && this.params.length() > 0) {
                String[] items = this.params.split(",");
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item,
                        items);
                // Uses the platform layouts for the closed spinner and its open list.
                dataAdapter.setDropDownViewResource(android.R.layout
                        .simple_spinner_dropdown_item);
                spinner.setAdapter(dataAdapter);
            }

            this.valueView = spinner;
        } else if (this.type == TYPE_TOGGLE) {
            // Toggle fields carry the hint as the switch's own text rather than in a separate
            // label.
            view = inflater.inflate(R.layout.frame_form_toggle, null);
            Switch swValue = view.findViewById(R.id.switch_toggle);
            swValue.setText(this.hint + (this.required == 1 ? " *" : ""));

            this.valueView = swValue;
        } else if (this.type == TYPE_CHECKBOX) {
            // Option boxes are created in code rather than inflated, one per option.
            view = inflater.inflate(R.layout.frame_form_checkbox, null);
            TextView tvLabel = view.findViewById(R.id.label);
            tvLabel.setHint(this.hint + (this.required == 1 ? " *" : ""));

            LinearLayout linearLayout = view.findViewById(R.id.checkbox_layout);
            // Clears any child views the layout declares before the option boxes are added.
            linearLayout.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Margins of 10 pixels on every side and left gravity, shared by all boxes of this
            // field.
            params.setMargins(10, 10, 10, 10);
            params.gravity = Gravity.LEFT;


            // A fresh list per build, so getCheckBoxResult reads only the boxes of the latest
            // view.
            checkBoxes = new ArrayList<>();
            if (this.params != null && this.params.length() > 0) {
                String[] items = this.params.split(",");
                for (String item : items) {
                    CustomFontCheckBox customFontCheckBox = new CustomFontCheckBox(context);
                    customFontCheckBox.setText(item);
                    // Each box is added to the layout and to checkBoxes in option order.
                    linearLayout.addView(customFontCheckBox, params);
                    checkBoxes.add(customFontCheckBox);
                }
            }

            // The container, not a box, becomes valueView; answers for this type are read through
            // checkBoxes.
            this.valueView = linearLayout;
        } else {
            // Unknown type codes get an empty view and leave valueView as it was: null on a new
            // object or the widget of an earlier build.
            view = new View(context);
        }

        // Fills text widgets from the answer object: the edit texts and the file name text view
        // all extend TextView, while Switch, also a TextView subclass, is excluded here and
        // handled below. A missing or null answer shows a dash.
        if (data != null && this.valueView instanceof TextView && !(this.valueView instanceof Switch)) {
            try {
                ((TextView) this.valueView).setText(data.isNull(this.label) ? "-" : data.getString(this.label));
                this.valueView.setEnabled(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Selects the stored option by exact string match; with no match, or a missing answer read
        // as a dash, the first option stays selected, and with duplicate options the last match
        // wins. For params A,B,C and answer B the selection is index 1.
        if (data != null && this.valueView != null && this.valueView instanceof Spinner) {
            try {
                if (this.params != null) {
                    String[] items = this.params.split(",");

                    String dataResult = data.isNull(this.label) ? "-" : data.getString(this.label);
                    this.valueView.setEnabled(false);

                    // String.split never returns an empty array for a non-empty params, but an
                    // empty params gives one empty item, and setSelection(0) is then called on a
                    // spinner that has no adapter.
                    if (items.length > 0) {
                        int selection = 0;

                        for (int i = 0; i < items.length; i++) {
                            if (items[i].equals(dataResult)) {
                                selection = i;
                            }
                        }

                        ((Spinner) this.valueView).setSelection(selection);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Switch answers are stored as text; only the string 1 turns the switch on, so a missing
        // answer read as a dash, 0 or true all leave it off.
        if (data != null && this.valueView != null && this.valueView instanceof Switch) {
            try {
                this.valueView.setEnabled(false);

                String dataResult = data.isNull(this.label) ? "-" : data.getString(this.label);

                ((Switch) this.valueView).setChecked(dataResult.equals("1"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Stored checkbox answers are the option texts joined by commas, the form
        // getCheckBoxResult produces; each box is checked when its exact text is in that list. For
        // answer A,C and options A,B,C, boxes A and C are checked and B is cleared; every box is
        // then disabled.
        if (data != null && this.type == TYPE_CHECKBOX) {
            try {
                String dataResult  = data.isNull(this.label) ? "-" : data.getString(this.label);

                // Arrays.asList gives a fixed-size list used only for contains lookups.
                List<String> dataResultTemp = Arrays.asList(dataResult.split(","));

                if (checkBoxes != null) {
                    for (CheckBox checkBox : checkBoxes) {
                        if (dataResultTemp.contains(checkBox.getText().toString())) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                        checkBox.setEnabled(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Returns the outer inflated layout; callers read the answer through valueView or
        // checkBoxes, not through this view.
        return view;
    }

    /**
     * Joins the texts of the checked boxes with commas in box order, so A,C when the first and
     * third of A,B,C are checked. Each text is added with a leading comma and the first comma is
     * cut off at the end. No checked boxes, or no checkbox build yet, gives an empty string.
     */
    public String getCheckBoxResult() {

        StringBuilder stringBuilder = new StringBuilder();
        if (this.checkBoxes != null) {
            for (CheckBox checkBox : this.checkBoxes) {
                if (checkBox.isChecked()) {
                    stringBuilder.append(",").append(checkBox.getText());
                }
            }
        }

        if (stringBuilder.length() > 0) {
            // Drops the comma placed before the first text.
            return stringBuilder.substring(1);
        } else {
            return stringBuilder.toString();
        }
    }

    /**
     * Builds the same widgets as getView for read-only display: text, date, link, dropdown, toggle
     * and checkbox widgets are disabled as they are built, and an answer object fills them as in
     * getView. File and camera fields never open a chooser or the camera here; with no answer
     * object their button keeps its layout text and gets no click handler.
     */
    public View getViewShow(Context context, LayoutInflater inflater, FormViewShowFragment fragment, JSONObject data) {
        View view;
        if (this.type == TYPE_SHORT_TEXT) {
            view = inflater.inflate(R.layout.frame_form_short_text, null);
            AppCompatEditText editText = view.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
            inputLayout.setHint(this.hint + (this.required == 1 ? " *" : ""));
            editText.setEnabled(false);
            this.valueView = editText;
        } else if (this.type == TYPE_LONG_TEXT) {
            view = inflater.inflate(R.layout.frame_form_long_text, null);
            AppCompatEditText editText = view.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
            inputLayout.setHint(this.hint + (this.required == 1 ? " *" : ""));
            editText.setEnabled(false);
            this.valueView = editText;
        } else if (this.type == TYPE_DATE) {
            // No date picker is attached here, unlike in getView.
            view = inflater.inflate(R.layout.frame_form_date, null);
            AppCompatEditText editText = view.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
            inputLayout.setHint(this.hint + (this.required == 1 ? " *" : ""));
            editText.setEnabled(false);
            this.valueView = editText;
        } else if (this.type == TYPE_NUMBER) {
            view = inflater.inflate(R.layout.frame_form_number, null);
            AppCompatEditText editText = view.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
            inputLayout.setHint(this.hint + (this.required == 1 ? " *" : ""));
            // Number fields are disabled only by the answer step below, so with no answer object
            // this one stays editable.
            this.valueView = editText;
        } else if (this.type == TYPE_FILE) {
            view = inflater.inflate(R.layout.frame_form_file, null);
            TextView tvLabel = view.findViewById(R.id.label);
            Button btnUpload = view.findViewById(R.id.upload);

            final ImageView imageView = view.findViewById(R.id.image);
            imageView.setVisibility(View.GONE);

            tvLabel.setHint(this.hint + (this.required == 1 ? " *" : ""));
            final TextView tvFile = view.findViewById(R.id.file);

            Utility.changeBackgroundColor(context, btnUpload);

            this.valueView = tvFile;
            // Only with an answer object does the button get download text and a handler.
            if (data != null) {
                try {
                    btnUpload = view.findViewById(R.id.upload);
                    btnUpload.setText(context.getString(R.string.form_view_download));

                    // A missing or null stored value hides the button, as in getView.
                    if (!data.isNull(this.label)) {
                        final String image = data.getString(this.label);
                        btnUpload.setOnClickListener(v -> {
                            if (ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions((Activity) context,
                                        new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, Utility.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.message_conversation_attach_download_confirmation_title))
                                        .setMessage(context.getString(R.string.message_conversation_attach_download_confirmation_message))
                                        .setPositiveButton(context.getString(R.string.yes),
                                                (dialog, which) -> {
                                                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.
                                                            Builder().
                                                            permitAll().
                                                            build();
                                                    StrictMode.setThreadPolicy(policy);

                                                    // Same dialog setup as in getView; the task needs
                                                    // pDialog set before it runs.
                                                    pDialog = new ProgressDialog(context);
                                                    pDialog.setMessage(context.getString(R.string.message_conversation_attach_download_loading));
                                                    pDialog.setIndeterminate(false);
                                                    pDialog.setMax(100);
                                                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                    pDialog.setCancelable(true);
                                                    pDialog.show();

                                                    new DownloadFileFromURL(context).execute(Utility.URL_SERVER_STORAGE_FORM + image);
                                                })
                                        .setNegativeButton(context.getString(R.string.cancel), null)
                                        .create();
                                alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(context, alertDialog));
                                alertDialog.show();
                            }
                        });

                        // Same case-sensitive extension check as in getView for showing a preview.
                        if (image.endsWith(".jpg") || image.endsWith(".jpeg") || image.endsWith(".png")) {
                            imageView.setVisibility(View.VISIBLE);
                            final String url = Utility.URL_SERVER_STORAGE_FORM + image;
                            Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(imageView);
                            imageView.setOnClickListener(v -> {
                                Intent intent = new Intent(context, ImageAct.class);
                                intent.putExtra(Utility.EXTRA_URL, url);
                                context.startActivity(intent);
                            });
                        }

                    } else {
                        btnUpload.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (this.type == TYPE_CAMERA) {

            // Same as the file field above but with the camera frame; there is no photo action in
            // this read-only view.
            view = inflater.inflate(R.layout.frame_form_camera, null);
            TextView tvLabel = view.findViewById(R.id.label);
            Button btnUpload = view.findViewById(R.id.upload);

            final ImageView imageView = view.findViewById(R.id.image);
            imageView.setVisibility(View.GONE);

            tvLabel.setHint(this.hint + (this.required == 1 ? " *" : ""));
            final TextView tvFile = view.findViewById(R.id.file);

            Utility.changeBackgroundColor(context, btnUpload);

            this.valueView = tvFile;

            if (data != null) {
                try {
                    btnUpload = view.findViewById(R.id.upload);
                    btnUpload.setText(context.getString(R.string.form_view_download));

                    if (!data.isNull(this.label)) {
                        final String image = data.getString(this.label);
                        btnUpload.setOnClickListener(v -> {
                            if (ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions((Activity) context,
                                        new String[]{
                                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, Utility.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.message_conversation_attach_download_confirmation_title))
                                        .setMessage(context.getString(R.string.message_conversation_attach_download_confirmation_message))
                                        .setPositiveButton(context.getString(R.string.yes),
                                                (dialog, which) -> {
                                                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.
                                                            Builder().
                                                            permitAll().
                                                            build();
                                                    StrictMode.setThreadPolicy(policy);

                                                    pDialog = new ProgressDialog(context);
                                                    pDialog.setMessage(context.getString(R.string.message_conversation_attach_download_loading));
                                                    pDialog.setIndeterminate(false);
                                                    pDialog.setMax(100);
                                                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                    pDialog.setCancelable(true);
                                                    pDialog.show();

                                                    new DownloadFileFromURL(context).execute(Utility.URL_SERVER_STORAGE_FORM + image);
                                                })
                                        .setNegativeButton(context.getString(R.string.cancel), null)
                                        .create();
                                alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(context, alertDialog));
                                alertDialog.show();
                            }
                        });
                        // Images from the camera field get the same preview and full-screen tap as
                        // file fields.
                        if (image.endsWith(".jpg") || image.endsWith(".jpeg") || image.endsWith(".png")) {
                            imageView.setVisibility(View.VISIBLE);
                            final String url = Utility.URL_SERVER_STORAGE_FORM + image;
                            Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(imageView);
                            imageView.setOnClickListener(v -> {
                                Intent intent = new Intent(context, ImageAct.class);
                                intent.putExtra(Utility.EXTRA_URL, url);
                                context.startActivity(intent);
                            });
                        }
                    } else {
                        btnUpload.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (this.type == TYPE_LINK) {
            view = inflater.inflate(R.layout.frame_form_link, null);
            AppCompatEditText editText = view.findViewById(R.id.edit_text);
            TextInputLayout inputLayout = view.findViewById(R.id.input_layout);
            inputLayout.setHint(this.hint + (this.required == 1 ? " *" : ""));
            editText.setEnabled(false);
            this.valueView = editText;
        } else if (this.type == TYPE_DROPDOWN) {
            view = inflater.inflate(R.layout.frame_form_dropdown, null);
            TextView tvLabel = view.findViewById(R.id.label);
            tvLabel.setHint(this.hint + (this.required == 1 ? " *" : ""));

            Spinner spinner = view.findViewById(R.id.spinner);
            // Disabled before the adapter is set, so the options are visible but cannot be
            // changed.
            spinner.setEnabled(false);

            if (this.params != null && this.params.length() > 0) {
                String[] items = this.params.split(",");
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context,
                        android.R.layout.simple_spinner_item,
                        items);
                dataAdapter.setDropDownViewResource(android.R.layout
                        .simple_spinner_dropdown_item);
                spinner.setAdapter(dataAdapter);
            }

            this.valueView = spinner;
        } else if (this.type == TYPE_TOGGLE) {
            view = inflater.inflate(R.layout.frame_form_toggle, null);
            Switch swValue = view.findViewById(R.id.switch_toggle);
            swValue.setText(this.hint + (this.required == 1 ? " *" : ""));
            // Disabled at build time even when no answer object is given.
            swValue.setEnabled(false);

            this.valueView = swValue;
        } else if (this.type == TYPE_CHECKBOX) {
            view = inflater.inflate(R.layout.frame_form_checkbox, null);
            TextView tvLabel = view.findViewById(R.id.label);
            tvLabel.setHint(this.hint + (this.required == 1 ? " *" : ""));

            LinearLayout linearLayout = view.findViewById(R.id.checkbox_layout);
            linearLayout.removeAllViews();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(10, 10, 10, 10);
            params.gravity = Gravity.LEFT;


            // A fresh list per build, as in getView.
            checkBoxes = new ArrayList<>();
            if (this.params != null && this.params.length() > 0) {
                String[] items = this.params.split(",");
                for (String item : items) {
                    CustomFontCheckBox customFontCheckBox = new CustomFontCheckBox(context);
                    customFontCheckBox.setText(item);
                    linearLayout.addView(customFontCheckBox, params);
                    // Disabled as soon as it is added, so the boxes cannot be toggled even without
                    // an answer object.
                    customFontCheckBox.setEnabled(false);
                    checkBoxes.add(customFontCheckBox);
                }
            }

            this.valueView = linearLayout;
        } else {
            view = new View(context);
        }

        // From here on the answer object is applied exactly as in getView.
        if (data != null && this.valueView instanceof TextView && !(this.valueView instanceof Switch)) {
            try {
                ((TextView) this.valueView).setText(data.isNull(this.label) ? "-" : data.getString(this.label));
                this.valueView.setEnabled(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same selection rule as in getView: exact match, last duplicate wins, index 0 when
        // nothing matches.
        if (data != null && this.valueView != null && this.valueView instanceof Spinner) {
            try {
                if (this.params != null) {
                    String[] items = this.params.split(",");

                    String dataResult = data.isNull(this.label) ? "-" : data.getString(this.label);
                    this.valueView.setEnabled(false);

                    if (items.length > 0) {
                        int selection = 0;

                        for (int i = 0; i < items.length; i++) {
                            if (items[i].equals(dataResult)) {
                                selection = i;
                            }
                        }

                        ((Spinner) this.valueView).setSelection(selection);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only the stored string 1 switches the toggle on.
        if (data != null && this.valueView != null && this.valueView instanceof Switch) {
            try {
                this.valueView.setEnabled(false);

                String dataResult = data.isNull(this.label) ? "-" : data.getString(this.label);

                ((Switch) this.valueView).setChecked(dataResult.equals("1"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Checkbox answers are matched against each box's text as in getView.
        if (data != null && this.type == TYPE_CHECKBOX) {
            try {
                String dataResult  = data.isNull(this.label) ? "-" : data.getString(this.label);

                List<String> dataResultTemp = Arrays.asList(dataResult.split(","));

                if (checkBoxes != null) {
                    for (CheckBox checkBox : checkBoxes) {
                        if (dataResultTemp.contains(checkBox.getText().toString())) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                        checkBox.setEnabled(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * Downloads one URL in the background into the public Downloads folder and then asks the
     * system to open the saved file. It is an inner class so it reaches the enclosing pDialog,
     * which must be created before execute is called, as the handlers above do; onPreExecute,
     * onProgressUpdate and onPostExecute all use that dialog on the main thread.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private Context context;

        public DownloadFileFromURL(Context context) {
            // The context is kept for building the FileProvider URI and starting the viewer after
            // the download.
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog again; the handler has already shown it before execute.
            pDialog.show();
        }

        /**
         * Takes the URL as the only argument. Any failure in connecting, reading, writing or
         * opening is logged and the task still ends normally, so onPostExecute closes the dialog
         * in every case. The result is always null.
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // Length from the response header, or -1 when the server does not report one.
                int lengthOfFile = connection.getContentLength();

                // Opens a second stream on the URL for the body; the earlier connection is used
                // only to read the length.
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // The file name is everything after the last slash of the URL, so a URL ending in
                // /forms/abc.pdf is saved as abc.pdf in Downloads.
                String path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).toString()
                        + "/"
                        + f_url[0].substring(f_url[0].lastIndexOf("/") + 1);

                // FileOutputStream replaces any existing file with the same name.
                OutputStream output = new FileOutputStream(path);

                // Copies the body in 1 KB chunks through the 8 KB buffered input.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The total is a long and is multiplied before dividing, so small chunks do
                    // not round down to 0. For example, 512 of 2048 bytes gives (512*100)/2048 =
                    // 25. Without a known length (-1 or 0) no progress is shown.
                    if (lengthOfFile > 0) publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                }

                // The file is flushed and closed before it is handed to a viewer.
                output.flush();
                output.close();
                input.close();

                try {
                    Intent intent;
                    File file = new File(path);
                    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                    String mimetype = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT)) : null;
                    if (mimetype == null) mimetype = "*/*";
                    intent = new Intent(Intent.ACTION_VIEW);
                    // The authority is the package name plus .fileprovider, which must match a
                    // provider declared for the app; the file must lie in a path that provider
                    // shares.
                    Uri uri = FileProvider.getUriForFile(this.context,
                            this.context.getApplicationContext().getPackageName() + ".fileprovider",
                            file);
                    intent.setDataAndType(uri, mimetype);
                    // Lets the receiving app read the content URI without its own storage
                    // permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // If no app handles the view intent, the exception is caught below and the
                    // Downloads folder is offered instead.
                    this.context.startActivity(intent);
                } catch (Exception e) {
                    // Fall back to opening the downloads folder
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A failure in this fallback reaches the outer catch and is only logged.
                    Uri uri = FileProvider.getUriForFile(this.context,
                            this.context.getApplicationContext().getPackageName() + ".fileprovider",
                            new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS).toString()));
                    intent.setDataAndType(uri, "*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.context.startActivity(intent);
                }

            } catch (Exception e) {
                // Logs the exception message; the dialog is still dismissed in onPostExecute.
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Each published value is a whole percentage from 0 to 100, matching the dialog
            // maximum.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs after success and after a logged failure alike, since doInBackground catches
            // every exception.
            pDialog.dismiss();
        }
    }
}
