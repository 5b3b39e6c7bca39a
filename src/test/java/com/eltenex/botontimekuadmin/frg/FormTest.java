/*
 * Robolectric tests of FormViewActivity, which shows a saved report (form plus submission id)
 * read-only or a blank form (form id only) to fill in. The open, lines, report and value helpers
 * start the activity with those extras and read the ten line views it builds inside
 * R.id.line_layout. Line positions are fixed across the tests: 2 is a date, 4 and 5 are file lines
 * (5 an image), 7 a spinner, 8 a switch and 9 a checkbox group. Later tests cover the sign-in
 * redirect, a refused form, the storage download path and how FormLine parses its JSON for both
 * origins.
 */
package com.eltenex.botontimekuadmin.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.TestSupport;
import com.eltenex.botontimekuadmin.act.aut.LgnAct;
import com.eltenex.botontimekuadmin.act.form.FormViewActivity;
import com.eltenex.botontimekuadmin.act.main.ImageAct;
import com.eltenex.botontimekuadmin.frg.form.FormViewFragment;
import com.eltenex.botontimekuadmin.hlp.Utility;
import com.eltenex.botontimekuadmin.model.FormLine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FormTest extends TestSupport {

    /**
     * The submission id is added only when non-null, so passing null opens the form empty for
     * filling rather than a saved report; setup() drives the activity through create, start and
     * resume before returning it.
     */
    private FormViewActivity open(String formId, String submissionId) {
        Intent intent = new Intent(app, FormViewActivity.class).putExtra(Utility.EXTRA_SELECTED_FORM_ID, formId);
        if (submissionId != null) {
            intent.putExtra(Utility.EXTRA_SELECTED_FORM_ADMIN_ID, submissionId);
        }
        return Robolectric.buildActivity(FormViewActivity.class, intent).setup().get();
    }

    private static ViewGroup lines(Activity activity) {
        return activity.findViewById(R.id.line_layout);
    }

    private FormViewActivity report() throws Exception {
        signIn();
        FormViewActivity activity = open("F1", "S1");
        // The lines arrive after an asynchronous load, so the test waits until all ten line views
        // exist before any test reads them.
        waitFor(() -> lines(activity).getChildCount() == 10);
        return activity;
    }

    private static String value(Activity activity, int line) {
        // File lines (positions 4 and 5) show their file name in R.id.file instead of an edit
        // text, so value(activity, 4) reads "report.pdf" while value(activity, 0) reads the text
        // field.
        return ((TextView) lines(activity).getChildAt(line).findViewById(line == 4 || line == 5 ? R.id.file : R.id.edit_text)).getText().toString();
    }

    @Test
    public void reportShowsEachLineWithItsAnswer() throws Exception {
        FormViewActivity activity = report();
        assertEquals("Delivery report", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Sari", value(activity, 0));
        assertEquals("-", value(activity, 1));
        assertEquals("2026-12-01", value(activity, 2));
        assertEquals("report.pdf", value(activity, 4));
        assertEquals("https://example.org/track/1", value(activity, 6));
        // In a report the answers are read-only, so the text field is disabled; the fill test
        // checks the same view is enabled when no submission id is passed.
        assertFalse(lines(activity).getChildAt(0).findViewById(R.id.edit_text).isEnabled());
        // The saved answer selects the second spinner option, so its position is 1.
        assertEquals(1, ((Spinner) lines(activity).getChildAt(7).findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((Switch) lines(activity).getChildAt(8).findViewById(R.id.switch_toggle)).isChecked());
        LinearLayout boxes = lines(activity).getChildAt(9).findViewById(R.id.checkbox_layout);
        assertTrue(((CheckBox) boxes.getChildAt(0)).isChecked());
        assertFalse(((CheckBox) boxes.getChildAt(1)).isChecked());
        assertTrue(((CheckBox) boxes.getChildAt(2)).isChecked());
        // file lines: a download button, and a preview for an image only
        assertEquals(app.getString(R.string.form_view_download), ((Button) lines(activity).getChildAt(4).findViewById(R.id.upload)).getText().toString());
        assertEquals(View.GONE, lines(activity).getChildAt(4).findViewById(R.id.image).getVisibility());
        assertEquals(View.VISIBLE, lines(activity).getChildAt(5).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void aReportLeftWhileLoadingLoadsOnReturn() throws Exception {
        signIn();
        Intent intent = new Intent(app, FormViewActivity.class).putExtra(Utility.EXTRA_SELECTED_FORM_ID, "F1").putExtra(Utility.EXTRA_SELECTED_FORM_ADMIN_ID, "S1");
        // The activity is paused, stopped and brought back before the load can finish; the lines
        // must still reach ten afterwards, so a load cut off by leaving has to run again on
        // return.
        FormViewActivity activity = Robolectric.buildActivity(FormViewActivity.class, intent).setup().pause().stop().restart().start().resume().get();
        waitFor(() -> lines(activity).getChildCount() == 10);
    }

    @Test
    public void signedOutReportSendsToSignIn() {
        // No signIn here, so opening the report shows a toast, starts LgnAct and finishes the form
        // screen.
        FormViewActivity activity = open("F1", "S1");
        assertEquals(app.getString(R.string.not_login_error), ShadowToast.getTextOfLatestToast());
        assertEquals(LgnAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedFormShowsTheServersMessage() throws Exception {
        signIn();
        // F9 is refused by the server; the toast is awaited because the reply is asynchronous, and
        // its text must be the server's own message.
        open("F9", "S1");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formToFillTakesADateAFileAndAPhoto() throws Exception {
        signIn();
        FormViewActivity activity = open("F1", null);
        waitFor(() -> lines(activity).getChildCount() == 10);
        assertTrue(lines(activity).getChildAt(0).findViewById(R.id.edit_text).isEnabled());

        lines(activity).getChildAt(2).findViewById(R.id.edit_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2026, 11, 24) is 24 December and the field shows
        // "2026-12-24".
        picker.updateDate(2026, 11, 24);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idles briefly so the date chosen in the dialog reaches the field before it is read.
        idleFor(Duration.ofMillis(10));
        assertEquals("2026-12-24", value(activity, 2));

        lines(activity).getChildAt(4).findViewById(R.id.upload).performClick();
        // In a blank form the file line's button starts a chooser for a result rather than a
        // download.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The returned content Uri's last path segment becomes the shown name, so
        // ".../receipt.pdf" shows as "receipt.pdf".
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://downloads/receipt.pdf")));
        assertEquals("receipt.pdf", value(activity, 4));

        lines(activity).getChildAt(5).findViewById(R.id.upload).performClick();
        // The image line starts the camera instead, passing an output Uri in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The result data is null because the photo is written to the Uri given to the camera, so
        // the shown name must come from that Uri, here a name starting "IMG_".
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(photo.getLastPathSegment(), value(activity, 5));
        assertTrue(value(activity, 5).startsWith("IMG_"));
    }

    @Test
    public void checkBoxResultJoinsTheCheckedBoxes() throws Exception {
        signIn();
        FormViewActivity activity = open("F1", null);
        // FormLine.getView needs the form fragment, which sits in R.id.container.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Params "A,B,C" give three checkboxes in the order listed.
        FormLine line = new FormLine(new JSONObject().put("label", "Extras").put("type", FormLine.TYPE_CHECKBOX).put("params", "A,B,C"), FormLine.FROM_FORM_VIEW);
        line.getView(activity, activity.getLayoutInflater(), (FormViewFragment) fragment, null);
        line.checkBoxes.get(0).setChecked(true);
        line.checkBoxes.get(2).setChecked(true);
        // Checked boxes 0 and 2 join their labels with commas as "A,C"; with none checked the
        // result is an empty string, not null.
        assertEquals("A,C", line.getCheckBoxResult());
        line.checkBoxes.get(0).setChecked(false);
        line.checkBoxes.get(2).setChecked(false);
        assertEquals("", line.getCheckBoxResult());
    }

    @Test
    public void downloadAsksForStorageFirst() throws Exception {
        FormViewActivity activity = report();
        lines(activity).getChildAt(4).findViewById(R.id.upload).performClick();
        // Without storage permission the download button only asks for it, under
        // Utility.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE.
        assertEquals(Utility.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void downloadSavesTheFileAndOpensIt() throws Exception {
        // Granting write access lets the download go ahead past the permission request.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // as on a device, the public folders lie in external storage (FileProvider keeps its roots)
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // Replacing FileProvider's cache makes its next lookup build roots against the external
        // storage set just above, not a path kept from an earlier test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        FormViewActivity activity = report();
        lines(activity).getChildAt(4).findViewById(R.id.upload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download runs in the background after the dialog is confirmed; the test waits until
        // the viewer intent has been started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        // The saved file is handed out through the app's own FileProvider authority as a content
        // Uri, with the PDF MIME type.
        assertEquals(app.getPackageName() + ".fileprovider", open.getData().getAuthority());
        assertEquals("application/pdf", open.getType());
        // Equal lengths of the source file and the file in the downloads folder show the whole
        // file was written.
        assertEquals(new File("stubs/data/files/report.pdf").length(), new File(downloads, "report.pdf").length());
    }

    @Test
    public void imagePreviewOpensImageAct() throws Exception {
        FormViewActivity activity = report();
        lines(activity).getChildAt(5).findViewById(R.id.image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageAct.class.getName(), intent.getComponent().getClassName());
        // The preview URL is the form storage base followed by the stored file name, here
        // "photo.png".
        assertEquals(Utility.URL_SERVER_STORAGE_FORM + "photo.png", intent.getStringExtra(Utility.EXTRA_URL));
        // Building ImageAct with the received intent checks that it starts from those extras.
        Robolectric.buildActivity(ImageAct.class, intent).setup();
    }

    @Test
    public void formLinesParseBothOrigins() throws Exception {
        // One complete line object plus a plain string, which both parsers must skip.
        JSONArray array = new JSONArray()
                .put(new JSONObject().put("form_unique_id", "F1").put("unique_id", "L7").put("view_uid", "V7").put("label", "Condition")
                        .put("hint", "How is it").put("type", 7).put("required", 1).put("params", "Good,Lost").put("seq", 4))
                .put("not an object");
        // The admin parser keeps only the object, reads unique_id and seq, and leaves view_uid
        // null.
        ArrayList<FormLine> admin = FormLine.fromJsonMyAppFormForm(array);
        assertEquals(1, admin.size());
        assertEquals("L7", admin.get(0).unique_id);
        assertEquals(4, admin.get(0).seq);
        assertEquals(null, admin.get(0).view_uid);
        // The form-view parser reads view_uid instead of unique_id, together with params, type and
        // required.
        ArrayList<FormLine> view = FormLine.fromJsonFormView(array);
        assertEquals(1, view.size());
        assertEquals("V7", view.get(0).view_uid);
        assertEquals(null, view.get(0).unique_id);
        assertEquals("Good,Lost", view.get(0).params);
        assertEquals(7, view.get(0).type);
        assertEquals(1, view.get(0).required);
    }
}
