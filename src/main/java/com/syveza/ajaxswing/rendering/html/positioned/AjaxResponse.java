package com.syveza.ajaxswing.rendering.html.positioned;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * AjaxResponse is an object that is passed to the AJAX layer to be rendered by javascript. It contains the ID of
 * the currently focused component, the browser info and Javascript that updates the UI. 
 * 
 */
public class AjaxResponse implements Serializable {

  private static final long serialVersionUID = -912768249363887207L;

  /**
   * Starts as an empty array, so callers can iterate without a null check until a setter stores
   * null.
   */
  protected ComponentState[] actionableComponentStates = new ComponentState[0]; // Component states.

  protected String activeWindowId; // Active window id.

  protected int clientHeigth; // client browser height.

  protected int clientWidth; // client browser width.

  protected String focusedComponentId; // ID of the currently focused component.

  protected String redirectURL; // redirected url from server.

  /**
   * Starts empty so appendScript can test length without a null check; setScript(null) would make
   * the next append throw.
   */
  protected String script = ""; // JavaScript that updates the UI.

  protected boolean update; // update flag

  protected int updateInterval; // update interval

  /**
   * Raw list that holds String URLs when filled through addDownloadFileURL; duplicates are kept in
   * order.
   */
  protected List downloadFileURLs; // list of URLs for downloads to be prompted

  protected String urlForOpenInNewTab;

  public AjaxResponse() {
  }

  /**
   * Joins fragments with ";\n" so each appended piece runs as its own statement; the first
   * fragment gets no separator, e.g. "a()" then "b()" gives "a();\nb()".
   */
  public void appendScript(String javaScript) {
    if (script.length() > 0)
      script += ";\n";
    script += javaScript;
  }
  
  public ComponentState[] getActionableComponentStates() {
    return this.actionableComponentStates;
  }
  
  public String getActiveWindowId() {
    return this.activeWindowId;
  }
  
  public int getClientHeigth() {
    return this.clientHeigth;
  }
  
  public int getClientWidth() {
    return this.clientWidth;
  }
  
  public String getFocusedComponentId() {
    return this.focusedComponentId;
  }
  
  public String getRedirectURL() {
    return this.redirectURL;
  }
  
  public String getScript() {
    return this.script;
  }
  
  public int getUpdateInterval() {
    return this.updateInterval;
  }
  
  public boolean isUpdate() {
    return this.update;
  }
  
  public void setActionableComponentStates(ComponentState[] actionableComponentStates) {
    this.actionableComponentStates = actionableComponentStates;
  }
  
  public void setActiveWindowId(String activeWindowId) {
    this.activeWindowId = activeWindowId;
  }
  
  public void setClientHeigth(int clientHeigth) {
    this.clientHeigth = clientHeigth;
  }

  public void setClientWidth(int clientWidth) {
    this.clientWidth = clientWidth;
  }
  
  public void setFocusedComponentId(String focusedComponentId) {
    this.focusedComponentId = focusedComponentId;
  }
  
  public void setRedirectURL(String redirectUrl) {
    redirectURL = redirectUrl;
  }
  
  public void setScript(String script) {
    this.script = script;
  }

  public void setUpdate(boolean update) {
    this.update = update;
  }
  
  public void setUpdateInterval(int updateInterval) {
    this.updateInterval = updateInterval;
  }
  
  
  public List getDownloadFileURLs() {
    return this.downloadFileURLs;
  }

  public void setDownloadFileURLs(List downloadFileURLs) {
    this.downloadFileURLs = downloadFileURLs;
  }

  /**
   * add a new file download url to be prompted to user
   * 
   * @param url
   */
  public void addDownloadFileURL(String url) {
    // The list is created lazily, so getDownloadFileURLs returns null until the first URL is added
    // or a list is set.
    if (this.downloadFileURLs == null)
      this.downloadFileURLs = new LinkedList();
    this.downloadFileURLs.add(url);
  }

  public String getUrlForOpenInNewTab() {
    return urlForOpenInNewTab;
  }

  public void setUrlForOpenInNewTab(String urlForOpenInNewTab) {
    this.urlForOpenInNewTab = urlForOpenInNewTab;
  }
}
