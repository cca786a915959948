package com.syveza.ajaxswing.core;

import com.syveza.core.AppProperties;
import com.syveza.core.TraceMgr;

import java.net.InetAddress;
import java.security.AccessControlException;
import java.security.Permission;

/**
 * Holds the edition the product runs as, and traps System.exit calls of the applications:
 * installed as the JVM's security manager by ClientAgent.installExitTrap, it turns an exit made
 * inside a client agent into ClientAgent.exit(). Every other permission is granted.
 */
public class AjaxSwingSecurityManager extends SecurityManager {

	/**
	 * Only EDITION_STD is tested directly here (assertUnbrokenEdition); the other values are used
	 * elsewhere.
	 */
	public static final int EDITION_STD = 0;
	public static final int EDITION_PRO = 1;
	public static final int EDITION_ENT = 2;
	public static final int EDITION_UNL = 3;

	/** The edition running; set by LicenseManager. */
	public static int EDITION_TYPE = EDITION_STD;

	/** True in the standard edition. */
	public static boolean LIMIT_MODE = true;

	/** Concurrent clients allowed per application. */
	public static int CONNECTIONS_LIMIT = 5;

	/** Usage is submitted also outside the standard edition (see LicenseHelper). */
	public static boolean MONITOR = false;

	/** Text the standard edition adds to every page title. */
	protected static final String STD_EDITION_MARK = "Powered by AjaxSwing";

	/**
	 * Static, so setCheckExit applies to every instance and every thread in the JVM.
	 */
	protected static boolean checkExit = true;

	public AjaxSwingSecurityManager() {
	}

	/**
	 * Collects the licence data for LicenseManager from the default properties: licID, licensee
	 * and the local host's name and address. No licence key format is supported, so a lic value is
	 * not passed on and the product runs as the standard edition.
	 *
	 * @param agentSide true when called from a client agent, false from the router
	 */
	public static AppProperties initLicense(boolean agentSide) {
		// Always returned, even when a step below fails; a failed step just leaves its keys out.
		AppProperties licenseProps = new AppProperties();
		try {
			AppProperties defaultProps = AjaxSwingPropertiesManager.getInstance().getAppProperties("default");
			copy(defaultProps, licenseProps, "licID");
			copy(defaultProps, licenseProps, "licensee");
			if (defaultProps.getProperty("lic") != null)
				TraceMgr.trace(AjaxSwingSecurityManager.class, "A licence key (lic) is set, but no licence key format is supported: running the standard edition", 1);
		} catch (Throwable x) {
			TraceMgr.trace(AjaxSwingSecurityManager.class, "Failed to read the default properties", x);
		}
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			licenseProps.put("localhost.name", localHost.getHostName());
			licenseProps.put("localhost.address", localHost.getHostAddress());
		} catch (Throwable x) {
			TraceMgr.trace(AjaxSwingSecurityManager.class, "Failed to get the local host", x, TraceMgr.DEFAULT_WARNING_LEVEL);
		}
		TraceMgr.trace(AjaxSwingSecurityManager.class, "License initialized, agent side = " + agentSide, 4);
		return licenseProps;
	}

	private static void copy(AppProperties from, AppProperties to, String key) {
		String value = from.getProperty(key);
		if (value != null)
			to.put(key, value);
	}

	/**
	 * Checks that a page the standard edition renders still carries its branding.
	 */
	public static void assertUnbrokenEdition(String page) {
		// In the standard edition a null page fails too. The other editions are never checked.
		if (EDITION_TYPE == EDITION_STD && (page == null || page.indexOf(STD_EDITION_MARK) == -1))
			throw new AjaxSwingException("The page lacks the standard edition branding (\"" + STD_EDITION_MARK + "\" in the title)");
	}

	/**
	 * false lets System.exit end the JVM (set when the router or an agent JVM shuts down).
	 */
	public static void setCheckExit(boolean check) {
		checkExit = check;
	}

	/**
	 * Whether the throwable, or one of its causes, is the exception a trapped System.exit throws.
	 */
	public static boolean isExitException(Throwable x) {
		// The walk stops after 20 causes, so a cause chain that loops back on itself still ends.
		for (int depth = 0; x != null && depth < 20; depth++) {
			if (x instanceof AccessControlException) {
				Permission permission = ((AccessControlException) x).getPermission();
				// The name is "exitVM." followed by the exit status, so startsWith matches any
				// status.
				if (permission instanceof RuntimePermission && permission.getName().startsWith("exitVM"))
					return true;
			}
			x = x.getCause();
		}
		return false;
	}

	/**
	 * An exit made by a thread of a client agent goes to ClientAgent.exit(), which throws unless
	 * the agent allows exits. Other threads, and all after setCheckExit(false), may end the JVM.
	 * A permission check alone (JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE)) passes.
	 */
	@Override
	public void checkExit(int status) {
		// The check continues only when the direct caller is Runtime, which System.exit reaches
		// through Runtime.exit.
		if (!checkExit || StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass() != Runtime.class)
			return;
		Thread thread = Thread.currentThread();
		// The thread's registered agent is preferred; the thread groups are searched only when
		// there is none.
		ClientAgent agent = ClientAgentManager.getMyAgent(thread);
		for (ThreadGroup group = thread.getThreadGroup(); agent == null && group != null; group = group.getParent())
			if (group instanceof AjaxSwingThreadGroup)
				agent = ((AjaxSwingThreadGroup) group).getClientAgent();
		// With no agent found the method returns and the exit goes ahead.
		if (agent != null)
			agent.exit();
	}

	/**
	 * The empty overrides grant every permission. Without them SecurityManager would check each
	 * one against the access control policy.
	 */
	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
	}
}
