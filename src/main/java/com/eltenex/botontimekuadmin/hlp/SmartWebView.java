package com.eltenex.botontimekuadmin.hlp;

/**
 * Switches of the item web view.
 */
public class SmartWebView {
    public static final boolean ASWP_JSCRIPT = true;    // JavaScript on
    public static final boolean ASWP_MULFILE = false;   // several files in one upload
    public static final boolean ASWP_LOCATION = false;  // page geolocation
    public static final boolean ASWP_RATINGS = false;   // rating prompt
    public static final boolean ASWP_PBAR = true;       // progress bar while loading
    public static final boolean ASWP_ZOOM = false;      // zoom
    public static final boolean ASWP_SFORM = false;     // save form data
    public static final boolean ASWP_OFFLINE = false;   // offline mode
    public static final boolean ASWP_EXTURL = true;     // open outside links
}
