/*
 * Starts agent JVM processes for each application and hands out JVMs that still have room for
 * another client. A caller asks getAvailableJVM, which first scans the per-application list via
 * findFreeJVM and otherwise runs the agent start script and waits until the new JVM calls
 * registerJVM over RMI. The map of application name to JVM list is the state shared by the caller
 * threads and the RMI registration threads. Each list's monitor is also the wait/notify channel
 * between waitForJVM and registerJVM. shutdown stops every listed JVM, then removes the factory
 * from the registry.
 */
package com.syveza.ajaxswing.core;

import com.syveza.core.TraceMgr;
import com.syveza.core.Utilities;

import java.rmi.NotBoundException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Launches and tracks client agent JVM processes per application
 */
public class JVMFactory extends UnicastRemoteObject implements JVMFactoryRemote {

	/**
	 * Application name to a synchronized list of JVMProcessContext, created on demand by
	 * getAppJvms.
	 */
	protected Map appToJVMListMap;
	/**
	 * Milliseconds, the configured seconds times 1000, so the default of 60 gives 60000.
	 */
	protected int jvmWaitTimeout;
	
	protected Registry registry;

	/**
	 * Port actually used by the registry, which may be above the requested one; it is passed to
	 * every launched agent so it registers with this factory.
	 */
	protected int registryPort;

	public JVMFactory() throws Exception
	{
		appToJVMListMap = new HashMap();
		
		TraceMgr.trace(this,"Creating JVM factory");
		AjaxSwingProperties defaultProps = AjaxSwingPropertiesManager.getInstance().getAppProperties("default");
		// Read from the "default" properties, so one timeout applies to every application.
		jvmWaitTimeout = defaultProps.getIntProperty(AjaxSwingProperties.ROUTER_AGENT_WAIT_TIMEOUT,60) * 1000;
		int registryPort = defaultProps.getIntProperty(AjaxSwingProperties.ROUTER_REGISTRY_PORT,8045);
		int portRange = defaultProps.getIntProperty(AjaxSwingProperties.ROUTER_REGISTRY_PORT_RANGE,10);

		initRegistry(registryPort,portRange);
	}
	
	/**
	 * @param registryPort First port number for looking for an available registry port
	 * @param portRange Number of consecutive ports to consider
	 * @throws java.lang.Exception
	 */
	public void initRegistry(int registryPort,int portRange) throws Exception
	{
		// The manager may pick any port from registryPort upward within portRange, so the active
		// port is read back afterwards rather than taking the requested value.
		registry = AjaxSwingRegistryManager.getRegistry(registryPort, portRange);
		this.registryPort = AjaxSwingRegistryManager.getActivePort();
		
		// Agents look the factory up by this name; shutdown unbinds the same name.
		registry.rebind("syveza/ajaxswing/JVMFactory",this);
	}

	/**
	 * Synchronized so concurrent requests do not each launch a JVM for the same shortage;
	 * registration does not need this lock, so waiting here does not block agents from
	 * registering.
	 */
	public synchronized JVMProcessContext getAvailableJVM(String appName, String locale) throws Exception 
	{
		// look for available JVM
		JVMProcessContext foundJVM = findFreeJVM(appName,locale);
		if(foundJVM == null) {
			// waitForJVM throws if no free JVM appears, so foundJVM is not null past this point.
			foundJVM = launchJVM(appName, locale);
			List jvms = getAppJvms(appName);
			// registerJVM has normally added the context already, so the contains check avoids
			// listing it twice.
			if(!jvms.contains(foundJVM) && foundJVM != null)
				jvms.add(foundJVM);
		}

		// Tagging the JVM with the locale makes later findFreeJVM calls for a different locale
		// skip it.
		foundJVM.locale = locale;

		return foundJVM;
	}

	/**
	 * Gets free JVM for provided application name
	 * 
	 * @param appName
	 * @return
	 * @throws java.lang.Exception
	 */
	public JVMProcessContext findFreeJVM(String appName,String locale) throws Exception
	{
		JVMProcessContext foundJVM = null;
		AjaxSwingProperties props = AjaxSwingPropertiesManager.getInstance().getAppProperties(appName);
		int clientsPerJVM = props.getIntProperty(AjaxSwingProperties.ROUTER_CLIENTS_PER_JVM,10);
		int retireJVMAfterClients = props.getIntProperty(AjaxSwingProperties.ROUTER_RETIRE_JVM_AFTER_CLIENTS,100);

		List jvms = getAppJvms(appName);
		for(int i = 0; i < jvms.size(); i++) {
			JVMProcessContext jvmContext = (JVMProcessContext) jvms.get(i);
			// A JVM qualifies when its locale is unset or equal, it has run fewer clients than the
			// retirement limit, no client is initializing, and it has room; clientsPerJVM 0 means
			// no per-JVM limit. With the defaults, a JVM holding 10 clients is skipped. The first
			// match in list order wins.
			if(( jvmContext.locale == null || jvmContext.locale.equals(locale) )  &&
					jvmContext.clientsExecuted < retireJVMAfterClients && 
					!jvmContext.clientInitializing && 
					(clientsPerJVM == 0 || jvmContext.clientsCount < clientsPerJVM) ) {
				foundJVM = jvmContext;
				break;
			}
		}

		return foundJVM;
	}

	/**
	 * Gets the list of JVMs for an application, creating it if needed. Agent JVMs register over
	 * RMI without the factory's lock, so the map and each list are synchronized on their own.
	 * 
	 * @param appName
	 * @return
	 */
	public List getAppJvms(String appName)
	{
		synchronized(appToJVMListMap) {
			List jvms = (List) appToJVMListMap.get(appName);
			if(jvms == null) {
				// Synchronized list so registerJVM, shutdownJVM and findFreeJVM can touch it from
				// different threads.
				jvms = Collections.synchronizedList(new ArrayList());
				appToJVMListMap.put(appName, jvms);
			}
			return jvms;
		}
	}

	/**
	 * Actually starts the JVM process
	 * 
	 * @param appName
	 * @return
	 * @throws java.lang.Exception
	 */
	public JVMProcessContext launchJVM(String appName, String locale) throws Exception
	{
		return waitForJVM(appName,execJVMProcess(appName),locale);
	}

	/**
	 * Executes JVM process
	 * 
	 * @return
	 */
	public String execJVMProcess(String appName) throws Exception
	{
		Process agentProcess;

		String cmdLine=null;
		// Arguments passed to the script are the script path, the application name, the registry
		// port and the agent id.
		String[] cmdParams = new String[4];
		if(System.getProperty("os.name").indexOf("indows") != -1)
		{
			cmdLine = Utilities.getFullPath("bin\\clientAgent.bat");
			cmdParams[0] = cmdLine;
			// The quoted form is only used in the traced command line and the error message; exec
			// receives the unquoted path in cmdParams.
			cmdLine = "\"" + cmdLine + "\"";
		}
		else
		{
			cmdLine = Utilities.getFullPath("bin/clientAgent.sh");
			cmdParams[0] = cmdLine;
		}
		cmdLine += " " + appName;
		cmdParams[1] = appName; 
		cmdLine += " " + registryPort;
		cmdParams[2] = String.valueOf(registryPort); 

		final String curTime = String.valueOf(System.currentTimeMillis());
		//Use the last 8 characters of the current time as the agent id
		final int idLength = Math.min(8,curTime.length());
		// A 13-digit millisecond value keeps its last 8 digits; the same id names the agent's log
		// and output files.
		final String uniqId = curTime.substring(curTime.length()-idLength);
		cmdLine += " " + uniqId;
		cmdParams[3] = uniqId;

		TraceMgr.trace(this,"cmdLine ["+uniqId+"] = " + cmdLine);

		agentProcess = Runtime.getRuntime().exec(cmdParams);

		// exitValue throws IllegalThreadStateException while the process is still running, which
		// is treated as a successful start; only a process that has already exited with a nonzero
		// code raises an error.
		Thread.sleep(1);
		try 
		{
			int exitValue = agentProcess.exitValue();
			TraceMgr.trace(this,"Process exit value ["+uniqId+"] = " + exitValue,6);
			if(exitValue != 0)
			{
				throw new AjaxSwingException("Failed to start client agent process using command line <br>" + 
						cmdLine + "<br>(process exited with value " + exitValue +
				")<p>Check the installation and persmissions on files and make sure AJAXSWING_HOME is set.<br>You can also turn on the tracing and examine the log file for details.");
			}
		} 
		catch (IllegalThreadStateException e) 
		{
		}		

		return uniqId;
	}

	/**
	 * Waits for the JVM to register itself usually after the execution of JVM
	 * we wait
	 */
	public JVMProcessContext waitForJVM(String appName,String clientAgentId,String locale) throws Exception
	{
		TraceMgr.trace(this,"waiting for JVM agent to become available for app " + appName+" ["+ clientAgentId +"]");

		JVMProcessContext jvm = null;
		try 
		{
			List appJvms = getAppJvms(appName);
			synchronized(appJvms) 
			{
				// Returns when any JVM for this application registers (registerJVM calls
				// notifyAll), when the timeout passes, or spuriously; a timeout of 0 makes
				// Object.wait wait with no limit.
				appJvms.wait(jvmWaitTimeout);
			}
		} 
		catch (Exception x) 
		{
			TraceMgr.trace(this,"waitForJVM interrupted");
		}

		// Ensure we have a free JVM
		jvm = findFreeJVM(appName,locale);
		if(jvm == null) 
		{
			TraceMgr.trace(this,"Timed out while waiting for a new JVM process for application "+appName+" ["+clientAgentId+"]",3);
			String errorMessage = "Timed out while waiting for a new JVM process. Possible reasons are:"+
			"<ul>"+
			"<li> Application classes are not not found" + 
			"<li> JAVA_HOME environment variable is not set correctly (see AjaxSwing/bin/setEnv.bat)" + 
			"<li> AJAXSWING_HOME environment variable is not set correctly (see AjaxSwing/bin/setEnv.bat)" + 
			"<li> System configuration prevents AjaxSwing Router from launching agent process" + 
			"<li> The timeout value for router.agentWaitTimeout in default.properties is too low" + 
			"</ul>" +
			"Check AjaxSwing log files for application errors.<br>"+
			"Double check that you have made your classes available to AjaxSwing and that you can run AjaxSwing/bin/clientagent[.bat] with correct parameters manually<br>"+
			String.format("Check out both %s_%s.log and %s_%s.out for more details.",appName,clientAgentId,appName,clientAgentId)
			;
			TraceMgr.trace(this,"WARN: Timed out while waiting for a new JVM process",new AjaxSwingException(errorMessage),TraceMgr.DEFAULT_WARNING_LEVEL);
			throw new RuntimeException("Timed out while waiting for a new JVM process for ["+appName+"] clienId #" +clientAgentId);
		}

		TraceMgr.trace(this,"found available JVM");
		return jvm;
	}

	/**
	 * Implements essential functionality of JVMFactoryRemote
	 */
	@Override
	public void registerJVM(String appName,JVMProcessRemote jvmProcess) throws Exception
	{
		TraceMgr.trace(this,"Registering a new JVM for application "+appName);
		List jvms = getAppJvms(appName);
		synchronized(jvms) 
		{
			JVMProcessContext jvmContext = new JVMProcessContext();
			jvmContext.jvmProcess = jvmProcess;
			jvms.add(jvmContext);
			// Wakes every waitForJVM call blocked on this application's list.
			jvms.notifyAll();
		}
	}

	/**
	 * Shuts down one JVM process
	 * @param jvmContext
	 * @param appName
	 */
	public void shutdownJVM(JVMProcessContext jvmContext, String appName)
	{
		TraceMgr.trace(this,"Shutting down JVM, agents = " + jvmContext.clientsCount);
		List jvms = getAppJvms(appName);
		// Removed before the remote call so the JVM is never handed out again, even if shutdown
		// fails.
		jvms.remove(jvmContext);
		try 
		{
			jvmContext.jvmProcess.shutdown();
		} 
		catch (Exception e) 
		{
			/* ignore */
		}
	}

	/**
	 * Simply unregisters JVM process without it shutting down
	 * 
	 * @param jvmContext
	 * @param appName
	 */
	public void unregisterJVM(JVMProcessContext jvmContext, String appName)
	{
		TraceMgr.trace(this,"Unregistering JVM for app " + appName);
		List jvms = getAppJvms(appName);
		jvms.remove(jvmContext);
	}

	/**
	 * Performs shutdown of the factory and all JVM processes associated with it
	 */
	public void shutdown() 
	{
		Iterator appNames = appToJVMListMap.keySet().iterator();
		while(appNames.hasNext()) 
		{
			String appName = (String) appNames.next();
			List jvms = getAppJvms(appName);
			TraceMgr.trace(this,"Shutting down application " + appName);
			// Each shutdownJVM call removes element 0, so the list shrinks until the loop ends.
			while(jvms.size() > 0) 
			{
				JVMProcessContext jvmContext = (JVMProcessContext) jvms.get(0);
				shutdownJVM(jvmContext,appName);
			}
		}
		TraceMgr.trace(this,"All JVMs shutdown",3);
		try 
		{
			registry.unbind("syveza/ajaxswing/JVMFactory");
			// true forces unexport even if remote calls are still in progress.
			UnicastRemoteObject.unexportObject(this,true);
		} 
		catch (NotBoundException nbe)
		{
			TraceMgr.trace(this,"WARN: Failed to unbind JVMFactory",nbe,TraceMgr.DEFAULT_WARNING_LEVEL);
		}
		catch (Exception x) 
		{
			TraceMgr.trace(this,"Failed to unbind JVMFactory",x);
		}

		AjaxSwingRegistryManager.shutdownRegistry();
	}

	/**
	 * Remote ping
	 */
	@Override
	public void ping() {
		// No-op
	}
}
