/*
 * Hosts one of two form fragments in the shared toolbar frame: the read-only submission view when
 * the intent carries a form admin id, otherwise the fillable form.
 */
package com.eltenex.botontimekuadmin.act.form;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eltenex.botontimekuadmin.R;
import com.eltenex.botontimekuadmin.act.main.MainAct;
import com.eltenex.botontimekuadmin.frg.form.FormViewFragment;
import com.eltenex.botontimekuadmin.frg.form.FormViewShowFragment;
import com.eltenex.botontimekuadmin.hlp.Utility;

/**
 * A form: with EXTRA_SELECTED_FORM_ADMIN_ID the submission read-only, else the form to fill.
 */
public class FormViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainAct.setFrame(this);
        // On recreation the fragment manager restores the fragment already in the container, so
        // adding it only on first creation avoids a second copy.
        if (savedInstanceState == null) {
            boolean report = getIntent().hasExtra(Utility.EXTRA_SELECTED_FORM_ADMIN_ID);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, report ? new FormViewShowFragment() : new FormViewFragment())
                    .commit();
        }
    }
}
