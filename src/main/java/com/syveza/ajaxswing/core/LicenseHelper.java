/*
 * Reports details about this host and the product to a remote license service over HTTPS.
 * submitUsage checks whether reporting applies, then on a background thread builds a GET URL from
 * the UserData fields through createUsageSubmitURL and collectUserData, and sends it with
 * urlOpener under Basic authentication. Failures are traced as warnings and are not passed back to
 * the caller. A field that throws while being gathered is left out of the query, and the other
 * fields are still sent.
 */
package com.syveza.ajaxswing.core;

import com.syveza.ajaxswing.gui.VersionHelper;
import com.syveza.core.AppProperties;
import com.syveza.core.TraceMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

/**
 * Submits usage data to the license manager
 */
public class LicenseHelper {
  /**
   * Base of every request; createUsageSubmitURL appends "postUsage?" and the query string to it.
   */
  private static final String LICENSE_MANAGER_PATH = "https://licenses.example/licenseManager/LicenseManager/";

  /**
   * Submit usage to the license manager
   * 
   * @param props the props
   */
  public static void submitUsage(final AppProperties props) {
    // Reporting runs for the standard edition, or for any edition when MONITOR is true; otherwise
    // the method returns without starting a thread.
    if (AjaxSwingSecurityManager.EDITION_TYPE != AjaxSwingSecurityManager.EDITION_STD && AjaxSwingSecurityManager.MONITOR == false) return;
    // Each call starts its own thread, so the network round trip never blocks the caller.
    new Thread(new Runnable() {
      public void run() {
        try {
          urlOpener(createUsageSubmitURL(props));
        }
        catch (Exception e) {
          com.syveza.core.TraceMgr.trace(LicenseHelper.class, "Submit usage failed." + e.getMessage(), TraceMgr.DEFAULT_WARNING_LEVEL);
        }
      }
    }).start();

  }
  
  private static URL createUsageSubmitURL(AppProperties props) throws MalformedURLException{
    StringBuilder postUsage = new StringBuilder();
    for(UserData field : UserData.values()) {
      try{
        // A null result, such as CPU when the environment variable is unset, throws on toString
        // and lands in the catch below, so that field is skipped with a warning.
        String data = collectUserData(field, props).toString();
        // Empty values, such as CUSTOM, add no pair at all.
        if (data!= null && !data.isEmpty()) {
          postUsage.append("&usage.").append(URLEncoder.encode(field.getName(), "UTF-8")).append("=");
          postUsage.append(URLEncoder.encode(data, "UTF-8"));
        }
      }catch(Exception e) {
        com.syveza.core.TraceMgr.trace(LicenseHelper.class, "Problem receiving " + field.getName(), TraceMgr.DEFAULT_WARNING_LEVEL);
      }
    }
    // substring(1) strips the '&' in front of the first pair, so the query starts with "usage.".
    // At least one pair must have been appended.
    return new URL(LICENSE_MANAGER_PATH + "postUsage?" + postUsage.substring(1,postUsage.length()));
  }

  /**
   * The cast to HttpsURLConnection means the URL must use https.
   */
  private static void urlOpener(URL url) throws IOException {
    com.syveza.core.TraceMgr.trace(LicenseHelper.class, url.toString(), 6);

    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
    conn.setRequestMethod("GET"); // set method
    conn.setRequestProperty("Authorization", "Basic " + USAGE_CRED);

    conn.setRequestMethod("GET"); // set method
    // Reading one response line makes the request go out and waits for the reply; the content of
    // the reply is discarded.
    conn.connect();
    // read the first response line to complete the request
    (new BufferedReader(new InputStreamReader(conn.getInputStream()))).readLine();
    conn.disconnect();
  }

  /**
   * Returns an Object because the values differ in type: CPUCORECOUNT gives an Integer, and CPU
   * may give null. The caller turns each value into a string.
   */
  private static Object collectUserData(UserData field, AppProperties props) throws UnknownHostException, SocketException {
    switch (field) {
    case IP:
      return InetAddress.getLocalHost().getHostAddress();
    case MAC:
      return getMac();
    case HOSTNAME:
      return InetAddress.getLocalHost().getHostName();
    case DOMAIN:
      return InetAddress.getLocalHost().getCanonicalHostName();
    case CPU:
      return System.getenv("PROCESSOR_IDENTIFIER");
    case CPUCORECOUNT:
      return Runtime.getRuntime().availableProcessors();
    case PRODUCTVERSION:
    {
      String ver = VersionHelper.getAjaxSwingVersion();
      // An empty version string is reported as the Integer 47.
      return ver.length()>0?ver:Integer.valueOf(47);
    }
    case JDKVERSION:
      return System.getProperty("java.version");
    case OS:
      return System.getProperty("os.name") + " v." + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    case COMPANY:
      return props.getProperty("licensee","unknown");
    case LICENSEID:
      // Falls back to the "lic" property, and then to "42" when neither property is set.
      return props.getProperty("licID", props.getProperty("lic","42"));
    case CUSTOM:
      return "";
    default:
      return "";
    }

  }

  /**
   * Formats the local host's hardware address as uppercase hex pairs joined by '-'; the bytes
   * 0x00, 0x1A, 0x2B give "00-1A-2B".
   */
  private static String getMac() throws SocketException, UnknownHostException {
    NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
    byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < mac.length; i++) {
      sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
    }
    return sb.toString();
  }

  /**
   * Usage data fields available
   */
  public enum UserData {
    IP("ip"),
    MAC("mac"),
    HOSTNAME("hostname"),
    DOMAIN("domain"),
    CPU("cpu"),
    CPUCORECOUNT("cpuCoreCount"),
    COMPANY("company"),
    LICENSEID("licenseId"),
    PRODUCTVERSION("productVersion"),
    JDKVERSION("jdkVersion"),
    OS("os"),
    CUSTOM("custom");    
    
    /**
     * Key used in the query after the "usage." prefix.
     */
    private String name;
    
    UserData(String name){
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }
  
  /**
   * Base64 form of a fixed user:password pair, sent in the Basic Authorization header by
   * urlOpener.
   */
  private static final String USAGE_CRED = Base64.getEncoder().encodeToString("USAGE_USER:USAGE_PASSWORD".getBytes());
}
