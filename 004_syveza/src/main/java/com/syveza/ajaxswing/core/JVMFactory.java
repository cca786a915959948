package com.syveza.ajaxswing.core;

import com.syveza.core.TraceMgr;
import com.syveza.core.Utilities;

import java.rmi.NotBoundException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Launches and tracks client agent JVM processes per application
 */
public class JVMFactory extends UnicastRemoteObject implements
		JVMFactoryRemote {

	public JVMFactory() throws Exception {
		TraceMgr.trace(this, "Creating JVM factory");
		AjaxSwingProperties defaultProps = AjaxSwingPropertiesManager
				.getInstance().getAppProperties("default");
		// The property is in seconds; the default 60 becomes 60000 ms for Object.wait.
		jvmWaitTimeout = defaultProps.getIntProperty(
				"router.agentWaitTimeout", 60) * 1000;
		
		int registryPort = defaultProps.getIntProperty(
				"router.registryPort", 8045);

		int portRange = defaultProps.getIntProperty(
				"router.registryPortRange", 10);
		
		// Binding happens in the constructor, so the factory is reachable remotely as soon as it
		// exists.
		initRegistry(registryPort, portRange);
	}

	/**
	 * @param registryPort First port number for looking for an available registry port
	 * @param portRange Number of consecutive ports to consider
	 * @throws java.lang.Exception
	 */
	public void initRegistry(int registryPort, int portRange) throws Exception {
		this.registry = AjaxSwingRegistryManager.getRegistry(registryPort, portRange);
		// The actual port may differ from registryPort when that port was taken, so agents must be
		// given this one.
		this.registryPort = AjaxSwingRegistryManager.getActivePort();
		this.registry.rebind("syveza/ajaxswing/JVMFactory", this);
	}

	/**
	 * Gets an available JVM process context Starts a new JVM if none was found
	 * 
	 * @param appName
	 * @return
	 * @throws java.lang.Exception
	 */

	public synchronized JVMProcessContext getAvailableJVM(String appName,
			String locale) throws Exception {
		// Synchronized so two callers cannot both miss a free JVM and launch two processes for one
		// slot.
		JVMProcessContext foundJVM = findFreeJVM(appName, locale);
		if (foundJVM == null) {
			foundJVM = launchJVM(appName, locale); // here we wait for JVM to
													// initilize
			List jvms = getAppJvms(appName);
			if (!jvms.contains(foundJVM)) {
				if (foundJVM != null)
					jvms.add(foundJVM);
			}
		}

		// In any case here we add new locale to JVM
		foundJVM.locale = locale;
		return foundJVM; // launchJVM throws if no JVM became available
	}

	/**
	 * Gets free JVM for provided application name
	 * 
	 * @param appName
	 * @return
	 * @throws java.lang.Exception
	 */
	public JVMProcessContext findFreeJVM(String appName,
			String locale) throws Exception {
		JVMProcessContext foundJVM = null;
		AjaxSwingProperties props = AjaxSwingPropertiesManager.getInstance()
				.getAppProperties(appName);
		// A value of 0 means no per-JVM client limit.
		int clientsPerJVM = props.getIntProperty("router.clientsPerJVM", 10);

		int retireJVMAfterClients = props.getIntProperty(
				"router.retireJVMAfterClients", 100);

		List jvms = getAppJvms(appName);
		for (int i = 0; i < jvms.size(); i++) {
			JVMProcessContext jvmContext = (JVMProcessContext) jvms.get(i);
			// A JVM with no locale yet accepts any locale; once set, only the same locale matches.
			if ((jvmContext.locale == null || jvmContext.locale
					.equals(locale))
					&& jvmContext.clientsExecuted < retireJVMAfterClients
					&& !jvmContext.clientInitializing) {
				if (clientsPerJVM == 0 || jvmContext.clientsCount < clientsPerJVM) {
					foundJVM = jvmContext;
					break;
				}
			}
		}
		return foundJVM;
	}

	/**
	 * Gets the list of JVMs for an application, creating it if needed
	 * 
	 * @param appName
	 * @return
	 */
	public List getAppJvms(String appName) {
		// The map is a plain HashMap; callers other than getAvailableJVM reach it unsynchronized.
		List jvms = (List) appToJVMListMap.get(appName);
		if (jvms == null) {
			jvms = new ArrayList();
			this.appToJVMListMap.put(appName, jvms);
		}
		return jvms;
	}

	/**
	 * Actually starts the JVM process
	 * 
	 * @param appName
	 * @return
	 * @throws java.lang.Exception
	 */
	public JVMProcessContext launchJVM(final String appName, final String locale)
			throws Exception {

		String clientAgentId = execJVMProcess(appName);
		JVMProcessContext jvm = waitForJVM(appName, clientAgentId, locale);
		return jvm;
	}

	/**
	 * Executes JVM process
	 * 
	 * @return
	 */
	public String execJVMProcess(String appName) throws Exception {
		String cmdLine = null;
		// The argument array avoids shell parsing, so spaces in the path need no quoting there;
		// the quoted cmdLine is only for the trace and error text.
		final String[] cmdParams = new String[4]; 
		
		if (System.getProperty("os.name").indexOf("indows") != -1) {
			cmdLine = Utilities.getFullPath("bin\\clientAgent.bat");
																		  
			cmdParams[0] = cmdLine;
			cmdLine = "\"" + cmdLine + "\"";
		} else {
			cmdLine = Utilities.getFullPath("bin/clientAgent.sh");
			cmdParams[0] = cmdLine;
		}
		
		// Combine with application name
		cmdLine = cmdLine + " " + appName;
		cmdParams[1]=appName;
			
	
		// Now add parameters like registryPort	
		cmdLine = cmdLine + " " + registryPort;
		cmdParams[2]=String.valueOf(registryPort);

		// Add a unique id derived from the current time
		final String curTime=String.valueOf(System.currentTimeMillis());
		// Keeps the last 8 digits of the millisecond clock, e.g. 1700000123456 gives 00123456; two
		// launches in the same millisecond get the same id.
		final int idLength = Math.min (8, curTime.length());
		final String uniqId = curTime.substring(curTime.length()-idLength);
		cmdLine = cmdLine + " " + uniqId;
		cmdParams[3]=uniqId;
		
		TraceMgr.trace(this, "cmdLine ["+uniqId+"] = " + cmdLine);
		// Now start the process
		final Process agentProcess =  Runtime.getRuntime().exec(cmdParams);
		Thread.currentThread();
		// Gives the process a brief moment so an immediate startup failure can show up in
		// exitValue.
		Thread.sleep(1);
		try {
			int exitValue = agentProcess.exitValue(); // throws while the process is still running
			TraceMgr.trace(this, "Process exit value ["+uniqId+"] = "+exitValue, 6);
			if (exitValue != 0) {
				throw new AjaxSwingException(
						"Failed to start client agent process using command line <br>"
								+ cmdLine
								+ "<br>(process exited with value "
								+ exitValue
								+ ")<p>Check the installation and persmissions on files and make sure AJAXSWING_HOME is set."
								+ "<br>You can also turn on the tracing and examine the log file for details.");
			}
		} catch (IllegalThreadStateException ise) {
			// IGNORE - this is what we expect
		} 
		// The id also names the agent's log files, as the timeout message shows.
		return uniqId;
	}

	/**
	 * Waits for the JVM to register itself usually after the execution of JVM
	 * we wait
	 */
	public JVMProcessContext waitForJVM(String appName, String clientAgentId, String locale)
			throws Exception {
		TraceMgr.trace(this, "waiting for JVM agent to become available for app "+appName + " ["+clientAgentId+"]");
		JVMProcessContext jvm = null;

		try {
			List appJvms = getAppJvms(appName);
			synchronized (appJvms) {
				// Wakes on registerJVM's notifyAll or after the timeout; a registration that lands
				// before this wait starts is missed and the full timeout elapses.
				appJvms.wait(jvmWaitTimeout);
			}
		} catch (Exception x) {
			// This is an exception thrown when INTERRUPTED
			// We simply ignore it
			TraceMgr.trace(this, "waitForJVM interrupted");
		}

		// Searches all JVMs of the app, so it may pick a JVM other than the one just launched.
		jvm = findFreeJVM(appName, locale);

		if (jvm == null) {
			TraceMgr
					.trace(
							this,
							"Timed out while waiting for a new JVM process for application " + appName + " ["+clientAgentId+"]",
							3);
			
			final String errorMessage = "Timed out while waiting for a new JVM process. Possible reasons are:"
				+ 	"<ul>" 
				+ 	"<li> Application classes are not not found"
				+ 	"<li> JAVA_HOME environment variable is not set correctly (see AjaxSwing/bin/setEnv.bat)"
				+ 	"<li> AJAXSWING_HOME environment variable is not set correctly (see AjaxSwing/bin/setEnv.bat)"
				+ 	"<li> System configuration prevents AjaxSwing Router from launching agent process"
				+ 	"<li> The timeout value for router.agentWaitTimeout in default.properties is too low"
				+   "</ul>"
				+ "Check AjaxSwing log files for application errors."
				+ "<br>Double check that you have made your classes available to AjaxSwing and that you can run AjaxSwing/bin/clientagent[.bat] with correct parameters manually"
				+ "<br>"
				+ String.format("Check out both %s_%s.log and %s_%s.out for more details.", appName, clientAgentId, appName, clientAgentId);
			
			// The detailed HTML message is only logged; the thrown exception carries the short
			// text.
			TraceMgr.trace(this, "WARN: Timed out while waiting for a new JVM process", new AjaxSwingException(errorMessage), TraceMgr.DEFAULT_WARNING_LEVEL);
			throw new RuntimeException(
					"Timed out while waiting for a new JVM process for ["
							+ appName + "] clienId #"
							+ clientAgentId);
		}
		TraceMgr.trace(this, "found available JVM");
		return jvm;
	}

	/**
	 * Implements essential functionality of JVMFactoryRemote
	 */
	@Override
	public void registerJVM(String appName, JVMProcessRemote jvmProcess)
			throws Exception {
		TraceMgr.trace(this, "Registering a new JVM for application "
				+ appName);
		List jvms = getAppJvms(appName);
		synchronized (jvms) {
			JVMProcessContext jvmContext = new JVMProcessContext();
			jvmContext.jvmProcess = jvmProcess;
			// Added without a locale, so the first client to take it fixes its locale.
			jvms.add(jvmContext);
			jvms.notifyAll();
		}
	}

	/**
	 * Shuts down one JVM process
	 * @param jvmContext
	 * @param appName
	 */
	public void shutdownJVM(JVMProcessContext jvmContext, String appName) {
		TraceMgr.trace(this, "Shutting down JVM, agents = "
				+ jvmContext.clientsCount);
		List jvms = getAppJvms(appName);
		// Removed from the list before shutdown so a failing remote call still drops it.
		jvms.remove(jvmContext);
		try {
			jvmContext.jvmProcess.shutdown();
		} catch (Exception x) {
			// IGNORE
		}
	}

	/**
	 * Simply unregisters JVM process without it shutting down
	 * 
	 * @param jvmContext
	 * @param appName
	 */
	public void unregisterJVM(JVMProcessContext jvmContext, String appName) {
		TraceMgr.trace(this, "Unregistering JVM for app "
				+ appName);
		List jvms = getAppJvms(appName);
		jvms.remove(jvmContext);
	}

	/**
	 * Performs shutdown of the factory and all JVM processes associated with it
	 */
	public void shutdown() {
		Iterator appNames = appToJVMListMap.keySet().iterator();
		while (appNames.hasNext()) {
			String appName = (String) appNames.next();
			List jvms = getAppJvms(appName);
			TraceMgr
					.trace(this, "Shutting down application " + appName);
			// Loops on size because shutdownJVM removes the head each time; a JVM whose removal
			// failed would loop forever.
			while (jvms.size() > 0) {
				JVMProcessContext jvmContext = (JVMProcessContext) jvms.get(0);
				shutdownJVM(jvmContext, appName);
			}
		}
		TraceMgr.trace(this, "All JVMs shutdown", 3);
		try {
            this.registry.unbind("syveza/ajaxswing/JVMFactory");
            // Forced unexport drops any calls still in progress.
            UnicastRemoteObject.unexportObject(this, true);
        }
        catch (NotBoundException nbe) {
            TraceMgr.trace(this, "WARN: Failed to unbind JVMFactory",nbe, TraceMgr.DEFAULT_WARNING_LEVEL);
        }
        catch (Exception x) {
			TraceMgr
					.trace(this, "Failed to unbind JVMFactory",x);
        }
        
		// Runs even when unbinding failed.
		AjaxSwingRegistryManager.shutdownRegistry();
	}

	protected Registry registry;

	protected Map appToJVMListMap = new HashMap();

	protected int jvmWaitTimeout;

	protected int registryPort;
	
	/**
	 * Remote ping
	 */
	@Override
	public void ping () {
		// intentionally blank
	}
}
