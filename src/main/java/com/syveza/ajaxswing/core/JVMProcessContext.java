package com.syveza.ajaxswing.core;

/**
 * What the router knows about one agent JVM: its remote process, the locale it was started for
 * and its client counters. The counters are written only by ClientAgentFactory.
 */
public class JVMProcessContext {

	/**
	 * Stub of the agent JVM; every call on it goes over RMI and can fail remotely.
	 */
	public JVMProcessRemote jvmProcess;

	/** Locale the JVM's default was forced to; null until the first client. */
	public String locale;

	/** Clients running in the JVM now. */
	public int clientsCount;

	/** Clients ever created in the JVM; at router.retireJVMAfterClients it takes no more. */
	public int clientsExecuted;

	/** True while a client is being created in the JVM. */
	public boolean clientInitializing;

	public JVMProcessContext() {
	}
}
