package com.eltenex.botontimekuadmin.act.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.act.aut.LgnAct;
import com.eltenex.botontimekuadmin.frg.driver.DriverInfoDashboardFragment;
import com.eltenex.botontimekuadmin.hlp.PrefManager;

/**
 * The start: signed out it opens the sign-in screen; signed in it shows the driver dashboard.
 */
public class MainAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!new PrefManager(this).isLoggedIn()) {
            startActivity(new Intent(this, LgnAct.class));
            finish();
            return;
        }

        setFrame(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, DriverInfoDashboardFragment.newInstance())
                    .commit();
        }
    }

    /** The layout of the app's screens: a toolbar with its title view above the container. */
    public static void setFrame(AppCompatActivity activity) {
        activity.setContentView(R.layout.activity_frame);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
