/*
 * Base for the Robolectric tests. setUpServer lazily creates one ApiServer from the server.url
 * port and the stub.data directory, resets its state before each test, and prepares the shadowed
 * application with GPS enabled. Subclasses then call grant or grantLocation, call signIn to put
 * tokens into PrefManager without passing the sign-in screen, and use waitFor or idleFor to move
 * the main looper until the app's work has landed.
 */
package com.eltenex.botontimekuadmin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.eltenex.botontimekuadmin.hlp.PrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * Starts the API stand-in once (at the address that server.url names), resets it before each test,
 * and lets the main looper run until the app's answers arrive.
 */
public abstract class TestSupport {
    /**
     * Static, so one server and its port outlive each test instance; per-test state is undone by
     * reset, not by building a new server.
     */
    protected static ApiServer server;
    protected Application app;

    @Before
    public void setUpServer() throws Exception {
        if (server == null) {
            server = new ApiServer(URI.create(System.getProperty("server.url")).getPort(), new File(System.getProperty("stub.data")));
        }
        // Runs before every test, so edits one test makes to server.state never leak into the
        // next.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // GPS is enabled here, but no fix exists until a test supplies one.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected void grantLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE);
    }

    /** Signs in at the stand-in as the app does and stores the tokens. */
    protected void signIn() throws Exception {
        // The property is joined to the path directly, so server.url must end with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("server.url") + "api/login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Fixed credentials, posted as a form body; SignInTest uses the same pair for its
            // accepted sign-in.
            out.write("username=driver&password=secret".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject data = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        // access_token and token are read from the reply's data object and stored in that order; a
        // missing key throws JSONException and fails the test.
        new PrefManager(app).setTokens(data.getString("access_token"), data.getString("token"));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the looper, checks the condition, then sleeps 50 ms of real time so
        // network threads can answer; 200 rounds give about ten seconds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // One last check after the loop, so a condition met during the final sleep still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void idleFor(Duration duration) {
        // Advances the paused looper's clock, running the tasks posted with delays up to that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
