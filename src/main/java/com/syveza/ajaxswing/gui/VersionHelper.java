/*
 * Works out which AjaxSwing toolkit class to use and checks that the running JVM matches the one
 * JDK version this build supports. init runs once and fills the static toolkit and version fields
 * that getToolkitClassName and checkJdkVersion read. It marks itself done only after the version
 * check passes. getAjaxSwingVersion separately reads a version attribute from the manifest of the
 * jar that holds this class.
 */
package com.syveza.ajaxswing.gui;

import com.syveza.core.TraceMgr;

import java.awt.AWTHelper14;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class VersionHelper {

    public static Class fontPropertiesClass; // handle to different versions of font properties class
    public static String CURRENT_JDK_VERSION;
    public static String SUPPORTED_JDK_VERSION;

    public static String JDK_18  = "1.8" ;
    public static String JDK_11  = "11" ;
    public static final String JDK_17 = "17";

    public static String TOOLKIT_CLASS_NAME;




    /**
     * Set only at the end of a successful init, so a failed version check lets a later call run
     * init again.
     */
    private static boolean initialized = false;

    public static final int AJAXSWING_VERSION_ID = 47;

    public VersionHelper() {
    }

    /**
     * If init(false) has already run, the flag stops this call and TOOLKIT_CLASS_NAME remains
     * null.
     */
    public static String getToolkitClassName() {
        init(true);
        return TOOLKIT_CLASS_NAME;
    }

    public static void init(boolean initGUI) {
        if(initialized)
            return;


        if(initGUI) {
            // Picks the normal toolkit first, then replaces it with the headless one when no
            // display is available.
            TOOLKIT_CLASS_NAME=AjaxSwingToolkit15.getClassName();

            if(GraphicsEnvironment.isHeadless())
                TOOLKIT_CLASS_NAME=AjaxSwingHeadlessToolkit15.getClassName();
            new AWTHelper14(); // Binds awt to ajaxswing
        }
        SUPPORTED_JDK_VERSION=SupportedJavaVersion.VERSION;

        // Relies on SUPPORTED_JDK_VERSION being set on the line above; with it null, startsWith
        // would throw.
        checkJdkVersion();

        initialized=true;
    }

    public static void checkJdkVersion() {
        CURRENT_JDK_VERSION = getCurrentJdkVersion();

        // Prefix match against "17": "17.0.2" passes, while "11.0.20" throws.
        if (!CURRENT_JDK_VERSION.startsWith(SUPPORTED_JDK_VERSION)) {
          throw new RuntimeException("AjaxSwing initialization error.<br> This version of AjaxSwing libraries is" +
                                     " built for JDK " + SUPPORTED_JDK_VERSION +" while you are running JVM " + CURRENT_JDK_VERSION +
                                     ". <br><br>" +
                                     "If this version of JDK is supported you need to run the appropriate enableJdkXX <br> script from AjaxSwing's bin/setup " +
                                     "directory." +
                                     "<br> If this version of JDK is not supported by AjaxSwing, you will have to install a version <br> " +
                                     "that is supported and set JAVA_HOME environment variables to point to the correct JDK");
        }
    }

    public static String getCurrentJdkVersion() {
        String javaVersion = System.getProperty("java.version");

        // Skip any non-digit prefix
        int versionNumberStart = 0;
        // If the string holds only non-digits, the index reaches its length, a warning is traced
        // and the empty string is returned, which then fails the prefix check.
        while(versionNumberStart < javaVersion.length() && !Character.isDigit(javaVersion.charAt(versionNumberStart)))
            versionNumberStart++;

        if(versionNumberStart == javaVersion.length()) {
            TraceMgr.trace( "WARNING: failed to parse java version string for version number", 1);
        }

        javaVersion = javaVersion.substring(versionNumberStart);
        return javaVersion;
    }

    public static String getAjaxSwingVersion() {
        try {
            Class  clazz = VersionHelper.class;
            String className = clazz.getSimpleName() + ".class";
            String classPath = clazz.getResource(className).toString();

            // For a class loaded from a jar, the resource URL has a '!' between the jar location
            // and the entry path, so keeping everything up to the last '!' and appending the
            // manifest entry names that jar's manifest. Without a '!', only the entry path is
            // left, the URL constructor fails and the catch returns an empty string.
            String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";

            Manifest manifest;
            try (InputStream in = new URL(manifestPath).openStream()) {
                manifest = new Manifest(in);
            }
            Attributes             attr = manifest.getMainAttributes();
            // A missing attribute makes getValue return null and trim throw, which the catch below
            // also turns into an empty string.
            String   value = attr.getValue("AjaxSwing-Version").trim();

            return value;
        } catch( Exception ex) {
            TraceMgr.trace("WARN: Failed to read AjaxSwing version", ex);
            return "";
        }
    }
}
