/*
 * Signs the user in: the button reads and checks both fields, then posts them as form parameters
 * to the login address through the shared Volley queue. A successful JSON reply has its access
 * token and user token stored through PrefManager, which is what MainAct's sign-in check reads,
 * and then the dashboard replaces this screen. A reply with success false shows the server's
 * message, while a network error or an unparsable reply is only logged.
 */
package com.eltenex.botontimekuadmin.act.aut;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in with user name and password; on success the tokens are stored and the dashboard opens.
 */
public class LgnAct extends AppCompatActivity {
    private static final String TAG = LgnAct.class.getSimpleName();
    /**
     * Set as the request's tag in the queue and used as a label in the log lines.
     */
    private static final String TAG_LOGIN = "login";
    /**
     * Key in the reply's data object whose value is stored as the bearer token.
     */
    private static final String TAG_ACCESS_TOKEN = "access_token";

    private EditText usernameView, passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameView = findViewById(R.id.username);
        passwordView = findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(v -> login());
    }

    private void login() {
        // The user name is trimmed; the password is kept as typed, so leading or trailing spaces
        // reach the server.
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // Checks stop at the first empty field, so only one field error shows at a time and no
        // request is sent.
        if (username.isEmpty()) {
            usernameView.setError(getString(R.string.form_error_empty));
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.form_error_empty));
            return;
        }
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Volley delivers this listener on the main thread, so showing toasts and starting
        // activities here is allowed.
        StringRequest strReq = new StringRequest(Request.Method.POST, Utility.URL_LOGIN, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_LOGIN, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                // getBoolean, getJSONObject and getString throw JSONException when a key is absent
                // or of another type; that exception is only printed, so the user sees nothing.
                if (jObj.getBoolean(Utility.TAG_SUCCESS)) {
                    JSONObject data = jObj.getJSONObject(Utility.TAG_DATA);
                    new PrefManager(this).setTokens(data.getString(TAG_ACCESS_TOKEN), data.getString(Utility.TAG_TOKEN));
                    startActivity(new Intent(this, MainAct.class));
                    // Finishing removes sign-in from the back stack, so Back from the dashboard
                    // does not return here.
                    finish();
                } else {
                    Toast.makeText(this, jObj.getString(Utility.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_LOGIN, Utility.TAG_LOG_ERROR, error.getMessage()))) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOGIN);
    }
}
