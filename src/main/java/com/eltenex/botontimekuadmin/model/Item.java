package com.eltenex.botontimekuadmin.model;

import org.json.JSONObject;

/**
 * A web item: type 7 holds HTML in content, any other type a web address.
 */
public class Item {
    public String title;
    public int type;
    public String content;
    public int style;

    public Item(JSONObject json) {
        title = json.optString("title");
        type = json.optInt("type");
        content = json.optString("content");
        style = json.optInt("style");
    }
}
