package com.syveza.ajaxswing.core;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;

/** <p>Title: ClientAgentRemote interface for local and RMI access<br>
 * 
 * This object is the primary controller for one real (or virtual) 
 * Java application.<br>
 * ClientAgent object runs on the server and runs real components being rendered<br> <br>
 * one ClientAgent per client<br>
 * 
 * ClientAgent class implements this one</p>
 */

public interface ClientAgentRemote extends Remote {
    
  /**
   * Called once per agent before runApp; the request data is that of the first request.
   */
  public void init(AgentInitData initData, HttpRequestData httpRequestData) throws Exception, RemoteException;  

/**
 * Shutdown this agent instance
 * @throws java.rmi.RemoteException
 */
  public void shutdown() throws RemoteException ;
/**
 * Checks whether the given file name may be downloaded
 */
  public  boolean isDownloadAllowed (String filename) throws RemoteException;
  
/**
 * Mark certain file name not allowed for downloading
 * @param filename - the file name not allowed for download
 * @throws java.rmi.RemoteException
 */
  public void denyDownload (String filename) throws RemoteException;
  
/**
 * Mark certain file name not allowed for downloading
 * @param file - the file to disallow downloading for
 * @throws java.rmi.RemoteException
 */  
  public void denyDownload (File file) throws RemoteException;  


  /**
   * Counterpart to denyDownload(String), taking the name off the denied list.
   */
  public void removeDownloadFileName(String f) throws RemoteException;


  
  /**
   * The rerun flag tells the agent this start is a repeat for an existing client.
   */
  public void runApp(boolean rerun) throws AjaxSwingException, RemoteException ;
  
  public HttpResponseData processHttpRequest(HttpRequestData requestData) throws Exception, RemoteException ;
  
  /**
   * Produces the page for the current windows without applying request changes.
   */
  public HttpResponseData renderWindows(HttpRequestData requestData) throws Exception, RemoteException ;

  public void ping() throws Exception, RemoteException ;
  
  public void setSessionTimeout(long sessionTimeout) throws RemoteException;
  
  public long getSessionTimeout() throws RemoteException;
  
  public void setExitPage(String exitPage) throws RemoteException;
  
  public String getExitPage() throws RemoteException;
  
  public List getTempFiles() throws RemoteException ;
  
 /**
  * return current anti hijacking token
  * @return
  * @throws java.rmi.RemoteException
  */ 
  public String getCsrfToken() throws RemoteException ;
  
  /**
   * User's locale
   * @return
   *
   */
  public Locale getUserLocale() throws RemoteException ;

  public void setUserLocale(Locale userLocale) throws RemoteException ;
  
/**
 * Getter for property props.
 * @return Value of property props.
 */
  public AjaxSwingProperties getProps() throws RemoteException;
  
/**
 * Getter for property browserLocale.
 * @return Value of property browserLocale.
 */
  public String getBrowserLocale() throws RemoteException;
  
/**
 * Setter for property browserLocale.
 * @param browserLocale New value of property browserLocale.
 */
  public void setBrowserLocale(String browserLocale) throws RemoteException;

  /**
   * Sets font calibration data
   * @param calibrationData
   * @throws java.rmi.RemoteException
   */
  public void setFontCalibrationData(String calibrationData)
		throws RemoteException ;

  /**
   * Returns a scale factor for the named font, size and weight derived from the calibration data
   * string.
   */
  public double getFontCalibrationData(String fontName, int fontSize,
			boolean bold) throws RemoteException ;
  
  /**
   * When true, the caller should issue a new HTTP session id for this client.
   */
  public boolean shouldChangeSessionId() throws RemoteException ;
  
  public void setShouldChangeSessionId(boolean shouldChangeSessionId) throws RemoteException ;
  
  
}
