package com.eltenex.botontimekuadmin.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A courier (vehicle) type that an app offers.
 */
public class CourrierIcon {
    public int courrier_type;
    public String name;

    public CourrierIcon(JSONObject json) {
        courrier_type = json.optInt("courrier_type");
        name = json.isNull("name") ? null : json.optString("name");
    }

    /** The icons of the array, or null when it holds none. */
    public static ArrayList<CourrierIcon> fromJsonCourrierIcon(JSONArray array, Context context) {
        ArrayList<CourrierIcon> icons = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            icons.add(json == null ? null : new CourrierIcon(json));
        }
        return icons.isEmpty() ? null : icons;
    }
}
