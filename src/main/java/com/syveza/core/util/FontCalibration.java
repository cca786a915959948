/*
 * Builds an HTML fragment of absolutely positioned sample labels for every font name and size
 * listed in a properties file. The constructor reads the file into a map from font name to sizes,
 * then emits a "standard" and a "capital" div for each font, with widths measured by AWT font
 * metrics that Canvas supplies. The divs stack vertically through the shared top offset.
 * getGeneratedHTML returns the text built during construction.
 */
package com.syveza.core.util;

import com.syveza.ajaxswing.v4.utils.FontUtils;
import com.syveza.core.TraceMgr;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FontCalibration extends Canvas {
	/**
	 * If ajaxswing.home is unset, concatenation yields a path starting with "null"; the read then
	 * fails, is traced, and the output is only the wrapper div.
	 */
	private static final String FONT_CALIBRATION_PROPERTIES = System.getProperty("ajaxswing.home") + File.separator + "conf" + File.separator + "fontsForCalibration.properties";
	private static final String STANDARD_STRING = "Existing Package Deployment";
	private static final String CAPITAL_STRING = "[COMMON_DESKTOPDIRECTORY];[COMMON_APPDATA];";
	
	private StringBuilder generatedHTML = new StringBuilder();
	private int left = 5;
	/**
	 * Grows by each label's line height, so labels never overlap; left stays fixed.
	 */
	private int top = 0;
	
	public FontCalibration() {
		generatedHTML.append("<div id=\"fontCalibrationDiv\">");
		HashMap<String, HashSet<Integer>> fontPropertiesMap = readFile(FONT_CALIBRATION_PROPERTIES);
		
		// HashMap and HashSet iteration order is unspecified, so label order may not follow the
		// file.
		for (Map.Entry<String, HashSet<Integer>> fontProperties : fontPropertiesMap.entrySet()) {
			for (Integer fontSize : fontProperties.getValue()) {
				Font font = new Font(fontProperties.getKey(), Font.PLAIN, fontSize);
				
				generateLabelDivs(font, false);
				generateLabelDivs(font, true);
			}
		}
		
		generatedHTML.append("</div>");
	}
	
	public void generateLabelDivs(Font font, boolean isCapital) {
		FontMetrics fontMetrics = getFontMetrics(font);
		String text = null;
		
		generatedHTML.append("<div class=\"JLabel ");
		if (isCapital) {
			generatedHTML.append("capital");
			text = CAPITAL_STRING;
		} else {
			generatedHTML.append("standard");
			text = STANDARD_STRING;
		}
		generatedHTML.append("\">");
		
		generatedHTML.append("<div class=\"htmlString\" style=\"position:absolute;left:");
		generatedHTML.append(left);
		generatedHTML.append("px;top:");
		generatedHTML.append(top);
		generatedHTML.append("px;width:");
		generatedHTML.append(fontMetrics.stringWidth(text));
		// Advanced after the width is written, so this label keeps its own top. For example, a
		// 15px line height puts the next label at 15.
		top += fontMetrics.getHeight();
		generatedHTML.append("px;white-space:nowrap;text-align:left;color:#333333;");
		generatedHTML.append(FontUtils.generateFontStyleString(font));
		generatedHTML.append("\">");

		generatedHTML.append(text);
		generatedHTML.append("</div>\n</div>");
	}
	
    private HashMap<String, HashSet<Integer>> readFile(String file) {
    	BufferedReader reader = null;
    	HashMap<String, HashSet<Integer>> fonts = new HashMap<>();
    	
    	TraceMgr.trace("Reading properties from " + file, 5);
    	try {
    		reader = new BufferedReader(new FileReader(file));
    		String line = null;
    		while ((line = reader.readLine()) != null) {
    			// Blank lines and lines starting with # or ! (after trimming) are skipped.
    			if (line.trim().length() == 0 || line.trim().startsWith("#") || line.trim().startsWith("!"))
    				continue;
    			TraceMgr.trace("Adding font " + line, 5);
    			addToFontsMap(line, fonts);
    		}
    	} catch (IOException e) {
    		// An unreadable file is only traced, so calibration continues with whatever fonts were
    		// read before the failure.
    		TraceMgr.trace("Error while reading properties from " + file, e, 5);
    	} finally {
    		try {
    			if (reader != null) {
	   				reader.close();
    			}
    		} catch (IOException e) {
    			TraceMgr.trace("Error while closing resources", e, 5);
    		}
    	}
    	return fonts;
    }
    
    private void addToFontsMap(String line, HashMap<String, HashSet<Integer>> fonts) {
    	// Each line must be "name,sizes" (blank, # and ! lines are skipped by readFile). A comma-less
    	// line throws ArrayIndexOutOfBoundsException, which is not an IOException and so escapes
    	// readFile.
    	String[] keyValue = line.split(",");		
		String fontName = keyValue[0].trim();
		if (!fonts.containsKey(fontName)) {
			fonts.put(fontName, new HashSet<Integer>());
		}
		// A repeated font name merges its sizes into the existing set, and duplicate sizes
		// collapse.
		fonts.get(fontName).addAll(getFontSizes(keyValue[1].trim()));
    }
    
    private Set<Integer> getFontSizes(String fontSizes) {
    	Set<Integer> sizes = new HashSet<>();
    	// A range such as "10-12" yields 10, 11 and 12; a reversed range yields nothing.
    	// Non-numeric parts throw NumberFormatException, which readFile does not catch.
    	if (fontSizes.contains("-")) {
    		String[] sizeRange = fontSizes.split("-");
    		int rangeFrom = Integer.parseInt(sizeRange[0]);
    		int rangeTo = Integer.parseInt(sizeRange[1]);
    		for (int i = rangeFrom; i <= rangeTo; i++) {
    			sizes.add(i);
    		}
    	} else {
    		sizes.add(Integer.parseInt(fontSizes));
    	}
    	
    	return sizes;
    }
	
	public String getGeneratedHTML() {
		return generatedHTML.toString();
	}
	
}
