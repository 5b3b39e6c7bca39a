/*
 * Parses one account JSON object into public fields, filling only the group that the origin
 * selects: FROM_DRIVER reads the driver settings, the orders through Order and two comma lists
 * through toIntegers, while FROM_BALANCE reads the profile and balance. Fields of the other group,
 * and every field for any other origin, keep Java defaults (null or 0). A JSONException stops
 * parsing where it is thrown and is only printed, so the fields after that point stay unset.
 */
package com.eltenex.botontimekuadmin.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A user account. Origin 3 is the driver account of the dashboard; origin 8 the profile that the
 * balance call returns.
 */
public class Account {
    public static final int FROM_DRIVER = 3;
    public static final int FROM_BALANCE = 8;

    // driver
    public int driver_auto_accept_flag;
    public int driver_order;
    public int driver_auto_accept;
    public int driver_status;
    public int driver_type;
    public String driver_model;
    public String driver_license_plate;
    public ArrayList<Order> orders;
    public ArrayList<Integer> driverTypes;
    public ArrayList<Integer> driverTypesActive;

    // profile
    public String name;
    public String username;
    public String view_uid;
    public String photo;
    public String points;
    public String phone;
    public String currency;
    public double balance_total;

    public Account(JSONObject json, int origin) {
        try {
            if (origin == FROM_DRIVER) {
                driver_auto_accept_flag = json.optInt("driver_auto_accept_flag");
                driver_order = json.optInt("driver_order");
                driver_auto_accept = json.optInt("driver_auto_accept");
                driver_status = json.optInt("driver_status");
                driver_type = json.optInt("driver_type");
                // isNull is true both for a missing key and for JSON null, so either case leaves
                // the field null instead of reaching getString, which throws on a missing key.
                driver_model = json.isNull("driver_model") ? null : json.getString("driver_model");
                driver_license_plate = json.isNull("driver_license_plate") ? null : json.getString("driver_license_plate");
                // orders stays null, not empty, when the key is missing or null; an element that
                // is not an object throws from getJSONObject and ends parsing there.
                if (!json.isNull("orders")) {
                    orders = new ArrayList<>();
                    JSONArray array = json.getJSONArray("orders");
                    for (int i = 0; i < array.length(); i++) {
                        orders.add(new Order(array.getJSONObject(i)));
                    }
                }
                // optString gives an empty string for a missing key, which toIntegers turns into
                // an empty list, so both lists are non-null whenever parsing reaches this line.
                driverTypes = toIntegers(json.optString("driver_types"));
                driverTypesActive = toIntegers(json.optString("driver_types_active_flag"));
            } else if (origin == FROM_BALANCE) {
                name = json.optString("name");
                username = json.optString("username");
                view_uid = json.optString("view_uid");
                photo = json.optString("photo");
                // points defaults to the text "0" and balance_total to 0 when absent; the other
                // profile strings default to an empty string.
                points = json.optString("points", "0");
                phone = json.optString("phone");
                currency = json.optString("currency");
                balance_total = json.optDouble("balance_total", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** "2,5" gives [2, 5]; pieces that are not numbers are left out. */
    private static ArrayList<Integer> toIntegers(String list) {
        ArrayList<Integer> values = new ArrayList<>();
        // Each piece is trimmed before parsing, so " 2, x,5" gives [2, 5]; "" splits into one
        // empty piece and "," into none, and both give an empty list.
        for (String piece : list.split(",")) {
            try {
                values.add(Integer.parseInt(piece.trim()));
            } catch (NumberFormatException ignored) {
                // an empty piece
            }
        }
        return values;
    }
}
