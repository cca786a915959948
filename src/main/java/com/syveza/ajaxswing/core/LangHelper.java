/*
 * Reads private ThreadGroup fields by reflection to count unstarted threads and to list subgroups.
 * When a field is missing or inaccessible, the methods fall back to 0 or null instead of throwing.
 */
package com.syveza.ajaxswing.core;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

public class LangHelper {

	/**
	 * No longer sets anything; only dumps the current stack trace
	 */
	@Deprecated
	public static void setClassProtectionDomain(Class cls, ProtectionDomain x) {
		Thread.dumpStack();
	}

	public static int getThreadCount(ThreadGroup threadGroup) {
		int nUnstartedThreads = 0;

		try	{
			Field f = ThreadGroup.class.getDeclaredField("nUnstartedThreads");
			if(f != null) {
				f.setAccessible(true);
				nUnstartedThreads = ((Integer) f.get(threadGroup)).intValue();
			}
		} catch(Throwable th)
		{
			nUnstartedThreads = 0;
		}

		// activeCount plus the unstarted count read by reflection, or just activeCount if the
		// field could not be read.
		return (threadGroup.activeCount() + nUnstartedThreads) ;
	}

	public static ThreadGroup[] getThreadGroups(ThreadGroup group) {
		ThreadGroup[] groups = null;

		try	{
			Field f = ThreadGroup.class.getDeclaredField("groups");
			if(f != null) {
				f.setAccessible(true);
				groups = (ThreadGroup[]) f.get(group);
			}
		} catch(Throwable th)
		{
			groups = null;
		}

		// null when the field cannot be read.
		return (groups) ;
	}
}
