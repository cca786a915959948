/*
 * Shared layout sizes and property names; every property key below is built on
 * AJAXSWING_PROPERTY_PREFIX.
 */
package com.syveza.ajaxswing;

public interface AjaxSwingConstants {

    public static final int BORDER_WIDTH = 4;
    public static final int BORDER_HEIGHT = 4;
    public static final int TITLED_BORDER_WIDTH = 20;
    public static final int TITLED_BORDER_HEIGHT = 20;
    public static final int WINDOW_TITLE_HEIGHT = 24;


    /**
     * Keys are joined at compile time, so NAME is "ajaxswing.name" and HTML_ATTRIBUTES is
     * "ajaxswing.html.attributes".
     */
    public static final String
        AJAXSWING_NORMAL_BOUNDS = "ajaxswingNormalBounds",
        AJAXSWING_PROPERTY_PREFIX = "ajaxswing.",
        HTML_ATTRIBUTES = AJAXSWING_PROPERTY_PREFIX + "html.attributes",
        FILE_OPENER = AJAXSWING_PROPERTY_PREFIX + "fileOpener",
        NAME = AJAXSWING_PROPERTY_PREFIX + "name";

}
