/*
 * Background thread that periodically deletes temporary files from each application's temp
 * directory. Each pass lists every directory and asks shouldDeleteTempFile whether a file
 * qualifies under the configured cleanup strategy. It keeps any file still listed by one of the
 * application's client agents, deletes the rest, then removes an emptied parent folder with a
 * numeric name. The loop runs while the ServletHelper still reports this thread as its
 * temporary-file thread, so changing that reference stops it at the next check, after the current
 * pass and sleep, or sooner if the thread is interrupted.
 */
package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.AjaxSwingPropertiesManager;
import com.syveza.ajaxswing.core.ClientAgentRemote;
import com.syveza.ajaxswing.servlet.AppDesc;
import com.syveza.core.TraceMgr;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class TemporaryFileRemover extends Thread 
{
  ServletHelper helper;

  protected static Hashtable<String,AppDesc> appDescs = new Hashtable<String,AppDesc>();

  public TemporaryFileRemover( ServletHelper helper, Hashtable<String,AppDesc> appDescs) 
  {
    this.helper=helper;
    this.appDescs = appDescs;
  }
  
  private boolean allowDelete(File file) {
	boolean result = false;

	Iterator<AppDesc> appIterator = appDescs.values().iterator();
		
	while(appIterator.hasNext()) {
	  AppDesc app = appIterator.next();
	  Iterator<ClientAgentRemote> clientAgentIterator = app.getAgents();
	  while(clientAgentIterator.hasNext()) {
		ClientAgentRemote cli = clientAgentIterator.next();
	  }
	}

	return result;
  }
  
  public void run() 
  {
    while( helper.getRemoveTemporaryFileThread() == Thread.currentThread() ) 
    {
      try 
      {
        // Run this every hour
		Enumeration<AppDesc> appDescEnum = appDescs.elements();
		
		while( appDescEnum.hasMoreElements() ) {
			AppDesc ad = appDescEnum.nextElement();
			String dirCName = ad.getTempDirPath();

			File directory = new File ( dirCName );

			if( directory.exists() ) 
			{
				File fileList[] = directory.listFiles();
				
				// null when the path is no folder that can be listed
				for ( int n = 0; fileList != null && n < fileList.length; n++ ) 
				{
				  try 
				  {
					if ( shouldDeleteTempFile( fileList[n] ))
					{
						boolean okToDelete = true;
					  
						// Keep files still referenced by any client agent
						Iterator<ClientAgentRemote> cliI = ad.getAgents();
						// Compares canonical paths, so different spellings of the same file still
						// match; the outer loop stops as soon as one agent holds the file.
						while( cliI.hasNext() && okToDelete ) 
						{
						  ClientAgentRemote cli = cliI.next();
						  Iterator<?> tempFilesI = cli.getTempFiles().iterator();
     						 while( tempFilesI.hasNext() && okToDelete ) {
    					    File fl = new File(tempFilesI.next().toString());
							if(fl.getCanonicalPath().equals((fileList[n]).getCanonicalPath())) {
								okToDelete=false;
								break;
							}
						  }
						}
						  
						if( okToDelete ) 
						{
							TraceMgr.trace(this, "Deleting file " + fileList[n], 6 );
							fileList[n].delete();

							try 
							{
							  // Only a parent directory with a numeric name is removed
							  Integer.parseInt( fileList[n].getParentFile().getName() );
							  // Try to delete this directory
							  File fl2 = fileList[n].getParentFile();
							  // The parent is removed only once the last file in it is gone.
							  if( fl2.isDirectory() && fl2.list().length == 0 )
								fl2.delete();
							} 
							catch (NumberFormatException ex) { }
							catch (Exception ex ) 
							{
							  TraceMgr.trace(this, "Failed to delete temporary file parent folder " + fileList[n], ex );
							}
						}
					}
				  }
				  catch(Exception x)
				  {
				    // A failure on one file is traced and the loop moves on to the next.
				    TraceMgr.trace(this, "Failed to delete temporary file " + fileList[n], x);
				  } 
				}
			}
		}
		Thread.sleep( 1000*3600 );	  
		// One hour 
      } 
      catch (InterruptedException ex ) 
      {
      } 
	  catch (Exception ex ) {
	}
    }
  }
  
  /**
   * Checks if the temporary file should be removed based on configuration. 
   * @param f the temporary file
   * @return true if the file may be deleted
   */
  public static boolean shouldDeleteTempFile( File f ) {
  	AjaxSwingProperties props = AjaxSwingPropertiesManager.getInstance().getAppProperties("default");
  	boolean result = false;
  	// Strategy "session" (the default), or any value other than "afterTime", makes every file
  	// eligible; the agent-reference check in run still applies.
  	String strategy = props.getProperty("agent.cleanupTempFiles","session");
  	if( "afterTime".equals(strategy)) {
		long smaller = props.getIntProperty("agent.cleanupTempFiles.smallerThan", 1024);
		// Example with defaults: 1024 KB gives 1,048,576 bytes, so any file under 1 MiB is deleted
		// at once.
		smaller = smaller * 1024; // kb
		if( f.length() < smaller ) {
			result = true;  // small file, dont keep
		}
		else {
			long hours = props.getIntProperty("agent.cleanupTempFiles.afterTime", 24);
			// Example with the default 24 hours: 24 * 1000 * 60 * 60 = 86,400,000 ms, so a larger
			// file is deleted once it has not been modified for a day.
			hours = hours * 1000 * 60 * 60; // hours
			Date now = new Date();
			if( now.getTime() - f.lastModified() >= hours ) {
				result = true;  
			}
		}
	}
	else{
		 result = true;  // "session" as a default
	}
   return result;	
  }
  
  
}
