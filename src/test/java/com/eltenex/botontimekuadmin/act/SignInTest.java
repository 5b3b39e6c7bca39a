/*
 * Drives LgnAct from a cold start. signInFromStart checks that MainAct, with no tokens, hands off
 * to LgnAct and finishes itself; type fills both fields and clicks sign-in. The tests then cover
 * three cases: an accepted sign-in, an empty field refused on the device, and a refusal by the
 * server. Each case is checked through the started activity, the field error, the toast and
 * PrefManager.
 */
package com.eltenex.botontimekuadmin.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.TestSupport;
import com.eltenex.botontimekuadmin.act.aut.LgnAct;
import com.eltenex.botontimekuadmin.act.main.MainAct;
import com.eltenex.botontimekuadmin.hlp.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends TestSupport {

    private LgnAct signInFromStart() {
        MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LgnAct.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(LgnAct.class, next).setup().get();
    }

    private void type(LgnAct activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
    }

    @Test
    public void signInStoresTokensAndOpensTheDashboard() throws Exception {
        LgnAct activity = signInFromStart();
        type(activity, "driver", "secret");
        // Finishing is the success signal; after it, the next started activity must be MainAct and
        // tokens must be stored.
        waitFor(activity::isFinishing);
        assertEquals(MainAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        PrefManager prefManager = new PrefManager(app);
        assertTrue(prefManager.isLoggedIn());
        assertTrue(prefManager.getUserToken() != null);
    }

    @Test
    public void emptyFieldIsRefusedOnScreen() throws Exception {
        LgnAct activity = signInFromStart();
        type(activity, "driver", "");
        // Checked right after the click with no wait, since the empty field is refused on the
        // screen before any request.
        assertEquals(app.getString(R.string.form_error_empty), ((EditText) activity.findViewById(R.id.password)).getError().toString());
        // Real sleep plus a short idle give any network reply time to arrive and run, so a late
        // start of MainAct would still be caught.
        Thread.sleep(300);
        idleFor(java.time.Duration.ofMillis(10));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!new PrefManager(app).isLoggedIn());
    }

    @Test
    public void refusedSignInShowsTheServersMessage() throws Exception {
        LgnAct activity = signInFromStart();
        type(activity, "driver", "wrong");
        // The toast carries the server's message, so the text must match the server's wording
        // exactly.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertTrue(!new PrefManager(app).isLoggedIn());
    }
}
