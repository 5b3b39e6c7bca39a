package com.eltenex.botontimekuadmin.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A form with its lines. FormLine.FROM_FORM_VIEW reads the lines' view keys; any other origin the
 * admin keys.
 */
public class Form {
    public String name;
    public String description;
    public ArrayList<FormLine> lines;

    public Form(JSONObject json, int origin) {
        name = json.optString("name");
        description = json.optString("description");
        JSONArray array = json.optJSONArray("lines");
        if (array != null) {
            lines = origin == FormLine.FROM_FORM_VIEW ? FormLine.fromJsonFormView(array) : FormLine.fromJsonMyAppFormForm(array);
        }
    }
}
