/*
 * Walks the real sign-in flow once and starts no server itself, since this class does not extend
 * TestSupport. It grants the location permissions, seeds a last known fix, lets MainAct hand off
 * to LgnAct, types the credentials from system properties and clicks sign-in. Each screen is then
 * dumped by walking its view tree depth-first. The sign-in screen is dumped before the click, and
 * again if the sign-in is refused. The dashboard is dumped only when sign-in succeeds.
 */
package com.eltenex.botontimekuadmin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eltenex.botontimekuadmin.act.aut.LgnAct;
import com.eltenex.botontimekuadmin.act.main.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric against a running API stand-in (README): MainAct, the sign-in with
 * -Dapp.user and -Dapp.password, then the dashboard, printing the texts that each screen shows; a refused
 * sign-in prints the sign-in screen again, with the field's error or the message it showed, and ends there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE);
        ShadowSettings.setCanDrawOverlays(true);
        // the device's last fix
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2);
        fix.setLongitude(106.8);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainAct start = Robolectric.buildActivity(MainAct.class).setup().get();
        // MainAct without stored tokens starts LgnAct, so the intent it started is replayed into a
        // real LgnAct.
        Intent next = shadowOf(start).getNextStartedActivity();
        LgnAct signIn = Robolectric.buildActivity(LgnAct.class, next).setup().get();
        print("Sign-in", signIn);
        EditText user = signIn.findViewById(R.id.username);
        EditText password = signIn.findViewById(R.id.password);
        // A missing property gives null, which setText treats as empty text.
        user.setText(System.getProperty("app.user"));
        password.setText(System.getProperty("app.password"));
        signIn.findViewById(R.id.sign_in).performClick();
        // Stops on whichever comes first: the screen finishing after success, a toast, or an error
        // on either field; TestSupport.waitFor fails the run after about ten seconds if none
        // appears.
        TestSupport.waitFor(() -> signIn.isFinishing() || ShadowToast.getLatestToast() != null || user.getError() != null || password.getError() != null);
        // Still open means refused: the second dump shows any field errors, and the toast text, if
        // there is one, is printed after it.
        if (!signIn.isFinishing()) {
            print("Sign-in", signIn);
            if (ShadowToast.getLatestToast() != null) {
                System.out.println(ShadowToast.getTextOfLatestToast());
            }
            return;
        }
        // The dashboard is built from the intent that LgnAct started, and it is dumped only once
        // its status label holds text.
        MainAct dashboard = Robolectric.buildActivity(MainAct.class, shadowOf(signIn).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> ((TextView) dashboard.findViewById(R.id.active_driver_status_label)).length() > 0);
        print("Dashboard", dashboard);
    }

    private static void print(String screen, Activity activity) {
        System.out.println("== " + screen);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so nothing beneath it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty fields print their hint inside brackets; EditText and Button are TextViews, so
            // typed values and button labels print too.
            System.out.println(text.length() > 0 ? text.getText() : "[" + text.getHint() + "]");
            if (text.getError() != null) {
                System.out.println("! " + text.getError());
            }
        } else if (view instanceof ViewGroup) {
            // Children print in index order, which gives a depth-first listing of the screen.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
