/*
 * Reads an order's number, unique id and status with optString, so each missing key becomes an
 * empty string.
 */
package com.eltenex.botontimekuadmin.model;

import org.json.JSONObject;

/**
 * An order of a driver.
 */
public class Order {
    public String order_no;
    public String unique_id;
    public String status;

    public Order(JSONObject json) {
        order_no = json.optString("order_no");
        unique_id = json.optString("unique_id");
        status = json.optString("status");
    }
}
