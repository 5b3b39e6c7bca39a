package com.eltenex.botontimekuadmin.model;

/**
 * A vehicle type: selected when the driver's vehicle is of it, active when the driver takes its
 * orders now.
 */
public class DriverType {
    public int type;
    public String name;
    public boolean selected;
    public boolean active;

    public DriverType(int type, String name) {
        this.type = type;
        this.name = name;
    }
}
