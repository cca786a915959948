/*
 * Parses the "lic" property once, through initInstance, and sets static edition and limit fields
 * on AjaxSwingSecurityManager, AbstractDocumentRenderer and AppDesc. The license string is split
 * on dashes into a checksum, a misc block holding the edition, the connection limit and a version
 * id, an encoded expiry date, and then zero or more host codes. A missing property, a failed check
 * or any parse error falls back to the standard edition, with 3 apps and 5 connections.
 * getInstance returns null until initInstance has run.
 */
package com.syveza.ajaxswing.core;

import com.syveza.ajaxswing.rendering.AbstractDocumentRenderer;
import com.syveza.ajaxswing.servlet.AppDesc;
import com.syveza.core.AppProperties;
import com.syveza.core.TraceMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Class for license enforcement.
 */
public final class LicenseManager {
  private static LicenseManager instance;

  /**
   * Gets the license manager singleton
   * @return the license manager
   */
  public static LicenseManager getInstance() {
    return instance;
  }
  
  /**
   * Creates the license manager singleton from the application properties.
   * @param APS the application properties
   */
  public static void initInstance(AppProperties APS) {
    // Each call replaces the singleton and applies the static limits again.
    instance = new LicenseManager(APS);
  }

  private LicenseManager(AppProperties APS) {
    init(APS);
  }
  
  /**
   * Host codes taken from the tokens after the expiry date, stored as decimal strings of absolute
   * hash codes.
   */
  private List licensedHosts = new ArrayList();
  private AppProperties props;
  

  /**
   * Pattern for the expiry date after decoding. The field is public and not final, so changing it
   * changes how licenses are parsed.
   */
  public static String DATE_FORMAT = "yyyy-MM-dd";  
  /**
   * Open the license
   * @param props
   */
  private void init (AppProperties props) {
    TraceMgr.trace(this, "Init...",3);
    // With no properties the props field stays null, and only the standard limits are applied.
    if (props == null) { // no injected app properties
      TraceMgr.trace(this,"No application properties found. Enable Std.",3);
      enableStdEdition(); // we do not need to error - we will simply allow for the
                      // minimum
      // number of apps!
      return;
    }
    
    this.props = props;
    
    String licenseString = props.getProperty("lic");
    if (licenseString == null) {
      TraceMgr.trace(this,"No license string found. Enable Std.",3);
      enableStdEdition();
      return;
    }
    try {
      TraceMgr.trace(this,"Reading lic...",3);
      // StringTokenizer treats consecutive dashes as a single separator, while the checksum body
      // below is cut at the first dash with indexOf.
      StringTokenizer tokenizer = new StringTokenizer(licenseString,"-");
      String checkSum = tokenizer.nextToken();

      int code = Integer.parseInt(checkSum);
      int firstDash = licenseString.indexOf('-');
      String body = licenseString.substring(firstDash+1);
      // The first token must equal the absolute hashCode of everything after the first dash,
      // written in decimal.
      if (java.lang.Math.abs(body.hashCode()) != code) { // lic spoofed?
        throw new Exception("code");
      }
      
      String misc = tokenizer.nextToken();

      // The misc layout: char 0 is the edition digit, chars 1 to 3 are the connection limit, and
      // chars 5 and 6 are the version id; char 4 is not read. For example, "2010048" gives edition
      // 2, maxCon 10 and versionId 48.
      int edition = misc.charAt(0)-'0';

      int maxCon = Integer.parseInt(misc.substring(1, 4));
      // A limit of 000 means unlimited connections.
      if (maxCon == 0) {
        maxCon = Integer.MAX_VALUE;
      }
      int versionId = Integer.parseInt(misc.substring(5, 7));
      
      // Version ids below 47, and the id 96, fall back to the standard edition.
      if (versionId < 47 || versionId == 96) {
        TraceMgr.trace(this,"Your license is not valid for this version of AjaxSwing",1);
        enableStdEdition();
        return;
      }

      String expDate = tokenizer.nextToken();
      // The expiry token is encoded; licenseExpired decodes it before parsing.
      if (licenseExpired(expDate)) {
        // .. lic expired then ...
        enableStdEdition();
        return;
      }

      while (tokenizer.hasMoreTokens()) {
        licensedHosts.add(tokenizer.nextToken());
      }
      // The host check is skipped only for EDITION_UNL. Every other edition needs the local name
      // or address to match a listed host code.
      if ((edition != AjaxSwingSecurityManager.EDITION_UNL && !isHostEnabled())) {
        enableStdEdition();
        return;
      }

      // The limits are set before the edition is chosen; in the standard branch below,
      // enableStdEdition overwrites them with 5.
      AppDesc.CONNECTIONS_LIMIT = maxCon;
      AjaxSwingSecurityManager.CONNECTIONS_LIMIT = maxCon;

      if (edition == AjaxSwingSecurityManager.EDITION_PRO) {
        enableProEdition();
      }
      else if (edition == AjaxSwingSecurityManager.EDITION_ENT) {
        enableEntEdition();
      }
      else if (edition == AjaxSwingSecurityManager.EDITION_UNL) {
        enableUnlEdition();
      }
      else {
        enableStdEdition();
      }
    }
    catch (Throwable x) {
      // Catches everything, including missing tokens, bad numbers, a misc block that is too short
      // and an unparsable date, and degrades to the standard edition.
      x.printStackTrace();
      enableStdEdition();
    }
  }

  /**
   * enableProEdition, enableEntEdition and enableUnlEdition differ only in EDITION_TYPE. None of
   * them touches the connection limits, which init sets just before calling them.
   */
  private void enableProEdition() {
    com.syveza.core.TraceMgr.trace(this, "Initializing pr");
    com.syveza.ajaxswing.core.AjaxSwingSecurityManager.LIMIT_MODE = false;
    com.syveza.ajaxswing.rendering.AbstractDocumentRenderer.LIMIT_MODE = false;
    com.syveza.ajaxswing.servlet.AppDesc.APPS_LIMIT = Integer.MAX_VALUE;
    com.syveza.ajaxswing.core.AjaxSwingSecurityManager.EDITION_TYPE = com.syveza.ajaxswing.core.AjaxSwingSecurityManager.EDITION_PRO;
  }
  
  private void enableEntEdition() {
    com.syveza.core.TraceMgr.trace(this, "Initializing en");
    com.syveza.ajaxswing.core.AjaxSwingSecurityManager.LIMIT_MODE = false;
    com.syveza.ajaxswing.rendering.AbstractDocumentRenderer.LIMIT_MODE = false;
    com.syveza.ajaxswing.servlet.AppDesc.APPS_LIMIT = Integer.MAX_VALUE;
    com.syveza.ajaxswing.core.AjaxSwingSecurityManager.EDITION_TYPE = com.syveza.ajaxswing.core.AjaxSwingSecurityManager.EDITION_ENT;
  }
  
  private void enableUnlEdition() {
    com.syveza.core.TraceMgr.trace(this, "Initializing un");
    com.syveza.ajaxswing.core.AjaxSwingSecurityManager.LIMIT_MODE = false;
    com.syveza.ajaxswing.rendering.AbstractDocumentRenderer.LIMIT_MODE = false;
    com.syveza.ajaxswing.servlet.AppDesc.APPS_LIMIT = Integer.MAX_VALUE;
    com.syveza.ajaxswing.core.AjaxSwingSecurityManager.EDITION_TYPE = com.syveza.ajaxswing.core.AjaxSwingSecurityManager.EDITION_UNL;
  }
  
  /**
   * Sets every limit field, including connections, so it gives a consistent state whatever ran
   * before.
   */
  private void enableStdEdition() {
    com.syveza.ajaxswing.core.AjaxSwingSecurityManager.LIMIT_MODE = true;
    com.syveza.ajaxswing.rendering.AbstractDocumentRenderer.LIMIT_MODE = true;
    com.syveza.ajaxswing.servlet.AppDesc.APPS_LIMIT = 3;
    com.syveza.ajaxswing.core.AjaxSwingSecurityManager.EDITION_TYPE = com.syveza.ajaxswing.core.AjaxSwingSecurityManager.EDITION_STD;
    com.syveza.ajaxswing.servlet.AppDesc.CONNECTIONS_LIMIT = 5;
    com.syveza.ajaxswing.core.AjaxSwingSecurityManager.CONNECTIONS_LIMIT = 5;
  }

  /**
   * The parsed date is midnight at the start of the expiry day, so the license counts as expired
   * from that moment on.
   */
  private boolean licenseExpired(String expDateString) throws Exception {
    expDateString = decodeString(expDateString, '-');
    SimpleDateFormat format = new java.text.SimpleDateFormat(DATE_FORMAT);
    java.util.Date expDate = format.parse(expDateString);
    java.util.Calendar expCalendar = new GregorianCalendar(Locale.US);
    expCalendar.setTime(expDate);
    if (java.util.Calendar.getInstance(Locale.US).after(expCalendar)) {
      TraceMgr.trace("AjaxSwing License has expired" , 1);
      return true;
    } else {
      return false;
    }
  }

  private boolean isHostEnabled() {
    // Checks the absolute hashCode of the host name first and then of the address, each compared
    // as a decimal string.
    String hostCode = "" + java.lang.Math.abs(props.get("localhost.name").hashCode());
    if (licensedHosts.contains(hostCode)) {
      return true;
    }
    hostCode = "" + java.lang.Math.abs(props.get("localhost.address").hashCode());
    if (licensedHosts.contains(hostCode)) {
      return true;
    }
    TraceMgr.trace("Host is not licensed" , 1);
    return false;
  }

  /**
   * Reverses the encoding character by character: '0' becomes the delimiter, 'a' becomes '9', and
   * every other char is shifted down by one. For example, "21a0" decodes to "109-".
   */
  private String decodeString(String input, char delimChar) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < input.length(); i++) {
      char ch = input.charAt(i);
      if (ch == '0') {
        buffer.append(delimChar);
      }
      else if (ch == 'a') {
        buffer.append('9');
      }
      else {
        buffer.append((char) (ch - 1));
      }
    }
    return buffer.toString();
  }

}
