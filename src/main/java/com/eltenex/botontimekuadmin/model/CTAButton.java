package com.eltenex.botontimekuadmin.model;

/**
 * A call-to-action: its type names the screen, value and label what it opens with.
 */
public class CTAButton {
    public int type;
    public String value;
    public String label;
}
