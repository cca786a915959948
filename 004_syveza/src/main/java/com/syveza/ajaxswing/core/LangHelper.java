package com.syveza.ajaxswing.core;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

public class LangHelper {
	/**
	 * No longer sets anything; only dumps the current stack trace
	 */
	
	@Deprecated
	public static void setClassProtectionDomain(Class cls, ProtectionDomain prot) {
		// Kept for callers of the old API; the arguments are ignored.
		Thread.dumpStack();		
	}

	public static int getThreadCount(ThreadGroup tg) {
		int nUnstartedThreads = 0;
		try {
			// Reads a private JDK field by reflection; on runtimes without it, only activeCount is
			// used.
			Field f = tg.getClass().getDeclaredField("nUnstartedThreads");
			if (f != null) {
				f.setAccessible(true);
				nUnstartedThreads = ((Integer) f.get(tg)).intValue();
			}
		} catch (Throwable t) {
			// fall back to the active count only
			nUnstartedThreads = 0;
		}
		return tg.activeCount() + nUnstartedThreads;
	}

	public static ThreadGroup[] getThreadGroups (ThreadGroup tg) {
		ThreadGroup[] groups = null;
		try {
			// Returns null whenever the private field is absent or unreadable; callers must handle
			// null.
			Field f = tg.getClass().getDeclaredField("groups");
			if (f != null) {
				f.setAccessible(true);
				groups =  (ThreadGroup[])(ThreadGroup[]) f.get(tg);
			}
		} catch (Throwable t) {
			groups = null;
		}
		return groups;		
	}
	
}
