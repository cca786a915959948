package com.syveza.ajaxswing.core;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The router's JVM factory as seen from an agent JVM.
 */
public interface JVMFactoryRemote extends Remote {

	/**
	 * Called by a newly started agent JVM to offer itself for the given application.
	 */
	public void registerJVM(String appName, JVMProcessRemote jvmProcess) throws Exception;

	/**
	 * Health check of the agent JVMs; fails once the router is gone.
	 */
	public void ping() throws RemoteException;
}
