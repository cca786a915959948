/*
 * Turns an AWT Font into CSS declarations, mapping its logical name through a name table built
 * once when the class loads. The table is taken from the JRE's fontconfig.properties.src under
 * JAVA_HOME/lib, keeping only keys that contain "plain.alphabetic" with that suffix stripped. If
 * that fails, the table comes from conf/fontconfig.properties under AJAXSWING_HOME, and failing
 * that from a built-in five-entry table. A JRE file that loads but has no such keys yields an
 * empty table, not a fallback.
 */
package com.syveza.ajaxswing.v4.utils;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class for font.
 * Provides helper method for generating style String of a given font.
 */
public class FontUtils {

    private static final Properties FONT_CONFIG = getFontConfig();

    /**
     * With the default table, Font("Dialog", Font.BOLD, 12) gives
     * ";font-family:Arial;font-size:12px;font-weight:bold"; the leading semicolon lets it be
     * appended to an existing style string, and the point size is emitted unchanged as pixels.
     */
    public static String generateFontStyleString(Font font) {
        final StringBuilder result = new StringBuilder();
        result.append(";font-family:");
        result.append(getFontName(font));
        result.append(";font-size:");
        result.append(font.getSize());
        result.append("px");
        result.append(";font-weight:");
        result.append(font.isBold() ? "bold" : "normal");
        if (font.isItalic()) {
            result.append(";font-style:italic");
        }
        return result.toString();
    }

    private static Properties getFontConfig() {
        FileInputStream jreFontConfigInputStream = null;
        try {
            final Properties jreFontProperties = new Properties();
            jreFontConfigInputStream = getJREFontConfigInputStream();
            jreFontProperties.load(jreFontConfigInputStream);
            return filterAndTransform(jreFontProperties);
        } catch (Exception e) {
            // Any failure on the JRE path, including an unset JAVA_HOME (the path then starts with
            // "null"), moves on to the AjaxSwing file.
            return getAJSFontConfig();
        } finally {
            closeQuietly(jreFontConfigInputStream);
        }
    }

    private static FileInputStream getJREFontConfigInputStream() throws IOException {
        return new FileInputStream(System.getenv("JAVA_HOME") + File.separator + "lib" + File.separator + "fontconfig.properties.src");
    }

    private static FileInputStream getAJSFontConfigInputStream() throws FileNotFoundException {
        return new FileInputStream(System.getenv("AJAXSWING_HOME") + File.separator + "conf" + File.separator + "fontconfig.properties");
    }

    private static Properties filterAndTransform(Properties properties) {
        final Properties filteredAndTransformed = new Properties();
        for (final Map.Entry<Object, Object> entry : properties.entrySet()) {
            // Only the plain alphabetic mapping of each logical font is kept, so
            // "serif.plain.alphabetic" becomes key "serif" and bold or italic variants are
            // dropped.
            if (entry.getKey().toString().contains("plain.alphabetic")) {
                filteredAndTransformed.put(transformKey(entry), entry.getValue().toString());
            }
        }
        return filteredAndTransformed;
    }

    private static String transformKey(Map.Entry<Object, Object> entry) {
        return entry.getKey().toString().replace(".plain.alphabetic", "");
    }

    public static String getFontName(Font font) {
        // Lower-casing and removing spaces makes "Sans Serif" or "SansSerif" both look up
        // "sansserif"; names not in the table are returned in that normalized form.
        final String fontName = font.getName().toLowerCase().replace(" ", "");
        if (FONT_CONFIG.containsKey(fontName)) {
            return FONT_CONFIG.getProperty(fontName);
        }
        return fontName;
    }

    private static Properties getAJSFontConfig() {
        FileInputStream ajsFontConfigInputStream = null;
        try {
            ajsFontConfigInputStream = getAJSFontConfigInputStream();
            final Properties ajsFontProperties = new Properties();
            ajsFontProperties.load(ajsFontConfigInputStream);
            return ajsFontProperties;
        } catch (IOException e) {
            return getDefaultFontConfig();
        } finally {
            closeQuietly(ajsFontConfigInputStream);
        }
    }

    private static Properties getDefaultFontConfig() {
        final Properties properties = new Properties();
        properties.setProperty("serif", "Times New Roman");
        properties.setProperty("sansserif", "Arial");
        properties.setProperty("monospaced", "Courier New");
        properties.setProperty("dialog", "Arial");
        properties.setProperty("dialoginput", "Courier New");
        return properties;
    }

    /**
     * The stream is null when opening failed, and a close error is ignored so it cannot replace
     * the table already being returned.
     */
    private static void closeQuietly(FileInputStream fileInputStream) {
        try {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        } catch (IOException e) {
            return;
        }
    }

}
