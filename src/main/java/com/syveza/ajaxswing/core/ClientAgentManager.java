package com.syveza.ajaxswing.core;

import com.syveza.core.TraceMgr;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * ClientAgent manager class is used as an interface functionality 
 * provider for ClientAgent inner classes (like its inner threads) 
 * to obtain parent ClientAgent object
 *
 */
public class ClientAgentManager implements ClientAgentManagerRemote {
	
	/**
	 * The constructor only traces; getInstance swallows its exception and then returns null.
	 */
	public ClientAgentManager() throws Exception {
		TraceMgr.trace (this, "constructor");
	}
	
	public static ClientAgentManager getInstance () {
		if (instance==null) {
			try {
				instance = new ClientAgentManager();
			} catch (Exception x) {
				TraceMgr.trace ("ClientAgentManager - Failed to instantiate ClientAgentManager",x,1);
			}
		}
		return instance;
	}
	
	

	/**
	 * Gets the AjaxSwing ClientAgent object registered for the given object
	 */
	 static public synchronized ClientAgent getMyAgent (Object obj) 
	 {
		 // Synchronized like the setters, as the map is not safe for concurrent use; keys are held
		 // weakly, so an entry vanishes once its key object is collected.
		 return (ClientAgent)agentsMap.get(obj);
	 }
	 
	 /**
	  * Sets AjaxSwing ClientAgent object for the given object
	  */
	 static public synchronized void setMyAgent(Object obj, ClientAgent agent) 
	 {
		agentsMap.put(obj, agent);	 	
	 }
	 
	 /**
	  *  Clears AjaxSwing agent object for the given object
	  */
	 static public synchronized void clearMyAgent(Object obj) 
	 {
		 agentsMap.remove(obj);
	 }
	 
	 private static ClientAgentManager instance = null;

	 /**
	  * Weak keys let registered threads be collected without an explicit clearMyAgent call.
	  */
	 private  static Map agentsMap = new java.util.WeakHashMap ();


     /**
	  * Stops all clients activity
	  * Interrupts all registered threads 
	  */
	 static public synchronized void stopAllAgentsThreads () {
		 // Copies the keys first because clearMyAgent removes entries while the loop runs, which
		 // would break iteration over the live key set.
		 Set threadsSet = new HashSet(agentsMap.keySet());
		 
		 for (Object object : threadsSet) {
			 Thread thread = null;
			 if (object instanceof Thread) {
				 thread = (Thread) object;
				 try {
					 thread.interrupt ();
					 TraceMgr.trace ("Thread "+thread+" was interrupted", 3);
				 } catch (Exception e) {
					 TraceMgr.trace ("Shutting down, exception during last threads interrupting", e , 3);
				 }

				 clearMyAgent(thread);
				 
			 } else {
				 // Non-thread keys stay in the map; only Thread keys are interrupted and cleared.
				 TraceMgr.trace ("AgentsMap contains not thread object "+object+" and cannot be interrupted", 6);
			 }
		 }
	 }

}
