package com.syveza.ajaxswing.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * This class is responsible for RemoteResource copying onto the
 * server space to have then AVAILABLE by the AjaxSwing server.
 */
public class ResourcesManager {
  
  /**
   * Copies the resource to a file under the base path if the file
   * does not exist yet.
   * 
   * @param name resource name
   * @param basePath base path
   * @throws RuntimeException if the resource cannot be extracted
   */
  public static void registerResource(
    String clientName,
    String name,
    String basePath) {
    // The name is appended to basePath with no separator added, so basePath must end with one:
    // "res/" + "img/a.png" gives "res/img/a.png".
    String fileName = basePath + name;
    // check if file exist. If not then copy
    java.io.File f = new java.io.File(fileName);
    // A resource found in neither loader gives null. Nothing is written then, and no error is
    // raised.
    try (InputStream is=getSystemResourceAsStream(name)) {
      File parent = f.getParentFile();
      // An existing file is never overwritten. Because of the && order, folders are made and the
      // file created only when the resource was found.
      if ((!f.exists()) && 
        (is!=null) && 
        (parent.exists()||parent.mkdirs()) && 
        f.createNewFile()) {
        //  copy to physical file
        try (FileOutputStream os = new FileOutputStream(f)) {
          int bytesRead = 0;
          final byte[] buffer = new byte[256];
          // The copy runs in 256-byte chunks until read signals the end of the stream.
          while ((bytesRead = is.read(buffer)) > 0) {
            os.write(buffer, 0, bytesRead);
          }
        }
      }
    } catch (Exception exc) {
      throw new RuntimeException("Error while extracted resource", exc);
    }
  
  }
  
  /**
   * Accessor for the resource.
   * Looks in the client class loader first, then in the system class loader.
   */
public static java.io.InputStream getSystemResourceAsStream(String resourceName){
  try{
    // Any failure here, such as having no current agent, falls through to the system class loader.
    InputStream resource=ClientAgent.getCurrentInstance().getClassLoader().getResourceAsStream(resourceName);
    if (resource!=null) return resource;
  }catch(Exception e){  
  };
  return ClassLoader.getSystemResourceAsStream(resourceName);
}  
  
}
