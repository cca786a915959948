package com.syveza.ajaxswing.core;

import com.syveza.ajaxswing.rendering.html.HTMLClientAgent;
import com.syveza.ajaxswing.servlet.AjaxSwingServlet;
import com.syveza.core.TraceMgr;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates and shuts down the client agents of the router. With router.inProcess=true an agent is
 * an HTMLClientAgent in the router's JVM; otherwise it is created in an agent JVM that the
 * JVMFactory finds or launches, and the JVM's client counters are kept here.
 */
public class ClientAgentFactory {

	/**
	 * Replaced by init; if getInstance runs first, it builds one with a null servlet that init
	 * later replaces.
	 */
	protected static ClientAgentFactory instance;

	protected AjaxSwingServlet servlet;

	/** Created with the first agent out of process. */
	protected JVMFactory jvmFactory;

	protected final Object lock = new Object();

	/** The agent JVM of each agent out of process. */
	protected final Map<ClientAgentRemote, JVMProcessContext> agentJVMs = new HashMap<ClientAgentRemote, JVMProcessContext>();

	protected ClientAgentFactory(AjaxSwingServlet servlet) {
		this.servlet = servlet;
	}

	public static synchronized void init(AjaxSwingServlet servlet) {
		instance = new ClientAgentFactory(servlet);
	}

	public static synchronized ClientAgentFactory getInstance() {
		if (instance == null)
			instance = new ClientAgentFactory(null);
		return instance;
	}

	/**
	 * The lock the router holds while it shuts an agent down.
	 */
	public Object getLock() {
		return lock;
	}

	/**
	 * Creates a client agent for the application.
	 *
	 * @param locale the locale the agent JVM's default is forced to (agent.forceJvmLocale), or null;
	 *               agents in the router's JVM share its default locale, so there it is not used
	 */
	public ClientAgentRemote createNewAgent(String appName, String locale) throws Exception {
		AjaxSwingProperties props = AjaxSwingPropertiesManager.getInstance().getAppProperties(appName);
		// Defaults to in process. Such agents never enter agentJVMs, so shutdownAgent finds no
		// context for them and touches no counters.
		if (props.getBooleanProperty(AjaxSwingProperties.ROUTER_IN_PROCESS, true)) {
			TraceMgr.trace(this, "Creating an agent in process for app " + appName, 4);
			return new HTMLClientAgent(null, appName);
		}

		JVMFactory factory = getJVMFactory();
		JVMProcessContext context;
		// findFreeJVM reads the counters under the factory's monitor, so they are written under it
		synchronized (factory) {
			context = factory.getAvailableJVM(appName, locale);
			// While this flag is set, findFreeJVM skips the JVM, so a concurrent request finds or
			// launches another JVM instead of sharing one whose agent is still being created.
			context.clientInitializing = true;
		}
		ClientAgentRemote agent = null;
		try {
			// The name carries the number of clients this JVM will have served, e.g. "app_4" when
			// clientsExecuted is 3.
			agent = context.jvmProcess.createClientAgent(appName + "_" + (context.clientsExecuted + 1));
		} catch (ConnectException | ConnectIOException x) {
			// the JVM is gone: the next client gets another one
			synchronized (factory) {
				factory.unregisterJVM(context, appName);
			}
			throw x;
		} finally {
			// Runs on every outcome so a failed creation still frees the JVM for findFreeJVM; the
			// counters grow only when an agent was created.
			synchronized (factory) {
				context.clientInitializing = false;
				if (agent != null) {
					context.clientsCount++;
					context.clientsExecuted++;
					synchronized (agentJVMs) {
						agentJVMs.put(agent, context);
					}
				}
			}
		}
		TraceMgr.trace(this, "Created an agent out of process for app " + appName + ", clients in JVM = " + context.clientsCount, 4);
		return agent;
	}

	/**
	 * Shuts the agent down. For an agent out of process, its JVM is shut down once it has served
	 * router.retireJVMAfterClients clients and has none left, and forgotten if it cannot be
	 * reached.
	 */
	public void shutdownAgent(ClientAgentRemote agent, String appName) {
		if (agent == null)
			return;
		JVMProcessContext context;
		synchronized (agentJVMs) {
			// Removed before shutdown, so a second call for the same agent finds no context and
			// does not decrement clientsCount again.
			context = agentJVMs.remove(agent);
		}
		boolean unreachable = false;
		try {
			agent.shutdown();
		} catch (ConnectException x) {
			unreachable = true;
			TraceMgr.trace(this, "Agent JVM cannot be reached", x, TraceMgr.DEFAULT_WARNING_LEVEL);
		} catch (ConnectIOException x) {
			unreachable = true;
			TraceMgr.trace(this, "Agent JVM cannot be reached", x, TraceMgr.DEFAULT_WARNING_LEVEL);
		} catch (Throwable x) {
			TraceMgr.trace(this, "Failed to shut down the agent", x);
		}
		// A local copy, since shutdown may clear the field meanwhile; null means no agent JVM was
		// made or the factory is already shut down.
		JVMFactory factory = jvmFactory;
		if (context == null || factory == null)
			return;

		int retireAfter = AjaxSwingPropertiesManager.getInstance().getAppProperties(appName)
				.getIntProperty(AjaxSwingProperties.ROUTER_RETIRE_JVM_AFTER_CLIENTS, 100);
		synchronized (factory) {
			// An unreachable JVM is only forgotten. A reachable one is retired only when it has no
			// clients and has served at least retireAfter (default 100).
			context.clientsCount--;
			if (unreachable)
				factory.unregisterJVM(context, appName);
			else if (context.clientsCount <= 0 && context.clientsExecuted >= retireAfter)
				factory.shutdownJVM(context, appName);
		}
	}

	/**
	 * Shuts down the agent JVMs.
	 */
	public void shutdown() {
		JVMFactory factory;
		// Same monitor as getJVMFactory, so the next agent out of process after shutdown gets a
		// new factory.
		synchronized (this) {
			factory = jvmFactory;
			jvmFactory = null;
		}
		if (factory != null)
			factory.shutdown();
	}

	protected synchronized JVMFactory getJVMFactory() throws Exception {
		if (jvmFactory == null)
			jvmFactory = new JVMFactory();
		return jvmFactory;
	}
}
