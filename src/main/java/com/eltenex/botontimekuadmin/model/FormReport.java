package com.eltenex.botontimekuadmin.model;

import org.json.JSONObject;

/**
 * A submitted form: jData holds the answers keyed by line label.
 */
public class FormReport {
    public String unique_id;
    public String form_unique_id;
    public JSONObject jData;

    public FormReport(JSONObject json, int origin) {
        unique_id = json.optString("unique_id");
        form_unique_id = json.optString("form_unique_id");
        jData = json.optJSONObject("data");
    }
}
