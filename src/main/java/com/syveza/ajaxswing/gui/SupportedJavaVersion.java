package com.syveza.ajaxswing.gui;

/**
 *  Holds the JDK version this build of AjaxSwing supports.
 *  Code other than this interface and the VersionHelper class should
 *  not be using JDK version information.
 */
public interface SupportedJavaVersion {
    /**
     * Compared as a prefix of the running JDK version by VersionHelper.checkJdkVersion, so "11"
     * accepts "11.0.2".
     */
    public static final String VERSION = VersionHelper.JDK_17;
}
