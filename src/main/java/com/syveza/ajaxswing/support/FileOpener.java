package com.syveza.ajaxswing.support;

import java.io.File;

/**
 * Opens server side files in a client application.
 * 
 */
public interface FileOpener {
  /**
   * Open a java.io.File from server side file system in a client application.
   * 
   * @param file
   */
  public void openFile(File file);
}
