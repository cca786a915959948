package com.syveza.ajaxswing.core;

import com.syveza.core.TraceMgr;
import com.syveza.core.Utilities;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * <p>Title: AjaxSwingRegistryManager</p>
 * <p>Description: Handles AjaxSwing-specific functions when creating or accessing
 * RMI Registry</p>
 */
public class AjaxSwingRegistryManager {
	/** singleton instance */
	private static AjaxSwingRegistryManager instance = new AjaxSwingRegistryManager();
	/** list of RMI Registries that were created by this singleton */
	private static ArrayList createdRegistries = new ArrayList();
	/**
	 * Stays -1 until a registry is located or created, and is -1 again once the created ones are
	 * shut down.
	 */
	private static int activePort = -1;

	/**
	 * Default constructor
	 */
	public AjaxSwingRegistryManager() {
	}
	
	/**
	 * Tries to locate or create an RMI Registry
	 *
	 * @param port port number to locate or to start the registry at
	 * @param portRange how many ports starting at <code>port</code> to try to create
	 * the registry
	 * @return reference to created Registry if such could be created 
	 */
	public static Registry getRegistry(int port, int portRange) throws Exception {
		TraceMgr.trace(instance, "Trying to get the registry on port " + port);
		Registry registry = null;
		try {
			// LocateRegistry.getRegistry only builds a stub and does not connect. The remote
			// list() call is what fails when nothing answers on the port.
			registry = LocateRegistry.getRegistry("127.0.0.1", port);
			registry.list(); // this ensures that the registry exists, might not be true
							 // for some redirectors
			activePort = port;
		} catch (Exception x) {
			// With portRange of 0 or less nothing is created, and the caller gets back the stub
			// whose list() call failed.
			if (portRange > 0) {
                registry = createRegistry(port, portRange);
            }
		}

		return registry;
	}

	/**
	 * Attempts to create RMI Registry. Any registries that it creates are shut
	 * down when shutdownRegistry() is called.
	 * @param port port to start with
	 * @param portRange how many ports to check for availability
	 * @return the created registry
	 */
	private static Registry createRegistry(int port, int portRange) throws Exception {
		Exception lastException = null;
		// Tries ports port to port+portRange-1, e.g. 1099 and 3 try 1099, 1100 and 1101.
		for (int i = port; i < port + portRange; i++) {
			try {
				TraceMgr.trace(instance, "Registry was not running, trying to create one on port " + i);
				Registry registry = RestrictedRMIRegistry.createRegistry(i);
				registry.list(); // this ensures that the registry was created
				// Only registries created here are kept, so shutdownRegistry unexports just those.
				createdRegistries.add(registry);
				activePort = i;
				return registry;
			} catch (Exception x) { // usually a port binding exception
				lastException = x;
			}
		}
		// The last failure is only traced, and the thrown exception carries no cause.
		TraceMgr.trace(AjaxSwingRegistryManager.class, "Failed to create RMI registry", lastException);
		throw new Exception("Failed to create RMI registry on all specified ports. " +
			"Try a different port range");
	}
	
	/**
	 * Executes a script from the bin directory and checks that it did not fail right away
	 * @param procName process name to execute, without the .bat or .sh extension
	 * @param param addtional parameters for the process, can be null
	 */
	public static void execProcess(String procName, String param) throws Exception {
		String cmdLine = null;
		// The "indows" match covers both "Windows" and "windows" in os.name.
		if (System.getProperty("os.name").indexOf("indows") != -1) {
			cmdLine = Utilities.getFullPath("bin\\" + procName + ".bat");
		} else {
			cmdLine = Utilities.getFullPath("bin/" + procName + ".sh");
		}
		// The script path is one argument even when it holds spaces; param is split on whitespace.
		ArrayList cmdArray = new ArrayList(Collections.singletonList(cmdLine));
		if (param != null) {
            cmdArray.addAll(Collections.list(new StringTokenizer(param)));
            cmdLine += " " + param;
        }
		
		TraceMgr.trace(instance, "executing cmdLine = " + cmdLine);
		Process agentProcess = Runtime.getRuntime().exec((String[]) cmdArray.toArray(new String[0]));
        // The one-second grace lets a script that fails at once exit before its status is checked.
        Thread.currentThread().sleep(1000L);  // we wait a bit and check if the program went up
		try {
			// exitValue throws IllegalThreadStateException while the process runs. A script that
			// exits with 0 within the second also counts as started, and a failure after the
			// second goes unnoticed.
			int exitValue = agentProcess.exitValue();
			if (exitValue != 0) {
				throw new AjaxSwingException("Failed to start client agent process using command line <br>" +
					cmdLine + "<br><p>Check the installation and persmissions on files");
            }
		}
		catch (IllegalThreadStateException x) {
			// success, the process is still running
		}
	}

	/**
	 * Shuts down all registries created with this client
	 */
	public static void shutdownRegistry() {
		for (int i = 0; i < createdRegistries.size(); i++) {
			TraceMgr.trace(instance, "Shutting down RMI Registry...");
			Registry registry = (Registry)createdRegistries.get(i);
			try {
				// force=true unexports even while calls are in progress.
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (Exception x) {
				TraceMgr.trace(instance, "Failed to shutdown created registry", x);
            }
			TraceMgr.trace(instance, "RMI Registry shutdown");
		}
		// The list is cleared even for registries that failed to unexport. The port of a created
		// registry is no longer active.
		if (!createdRegistries.isEmpty()) {
			activePort = -1;
		}
		createdRegistries.clear();
	}
	
	/*
	 * Returns the port on which registry is created on 127.0.0.1
	 */
	public static int getActivePort() {
		return activePort;
    } 


}
