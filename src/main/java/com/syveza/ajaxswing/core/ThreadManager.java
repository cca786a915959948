package com.syveza.ajaxswing.core;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Remembers which agent thread a peer belongs to, so the peer can block or find that thread
 * later. Peers are held weakly and are forgotten once collected.
 */
public class ThreadManager {

	/**
	 * Only the peer is weak; its thread stays reachable until the peer is collected. WeakHashMap
	 * is not thread-safe, so all access goes through the synchronized methods.
	 */
	private static Map<Object, AjaxSwingThread> threads = new WeakHashMap<Object, AjaxSwingThread>();

	/**
	 * Binds the peer to the thread; a null thread removes the binding.
	 */
	public static synchronized void setMyThread(Object peer, AjaxSwingThread thread) {
		if (thread == null)
			threads.remove(peer);
		else
			threads.put(peer, thread);
	}

	/**
	 * Returns the thread bound to the peer, or null.
	 */
	public static synchronized AjaxSwingThread getMyThread(Object peer) {
		return threads.get(peer);
	}
}
