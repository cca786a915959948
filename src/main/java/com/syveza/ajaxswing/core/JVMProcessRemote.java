package com.syveza.ajaxswing.core;

import java.rmi.Remote;

/**
 * An agent JVM as seen from the router.
 */
public interface JVMProcessRemote extends Remote {

	/**
	 * Creates a client agent in this JVM.
	 */
	public ClientAgentRemote createClientAgent(String name) throws Exception;

	/**
	 * Ends the JVM.
	 */
	public void shutdown() throws Exception;

	/**
	 * Unlike shutdown, which ends the whole JVM, this targets one client agent.
	 */
	public void shutdownClientAgent(ClientAgentRemote agent) throws Exception;
}
