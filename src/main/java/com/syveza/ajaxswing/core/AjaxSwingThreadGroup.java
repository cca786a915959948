package com.syveza.ajaxswing.core;

import com.syveza.core.TraceMgr;

import java.util.Stack;

/**
 * Contains the pool of threads that execute operations for a ClientAgent
 * and keeps track of the prime thread currently executing an operation.
 * Class is used to allocate and free threads as well as to set and 
 * release the prime thread.
 */
public class AjaxSwingThreadGroup extends ThreadGroup {

    /** instances of AjaxSwingThreadGroup */
    private static int instances = 0;
    
    /** ClientAgent holding this thread group */
    private ClientAgent clientAgent;
    
    /**
     * Constructs the thread group and assoicates it with a ClientAgent
     * @param agent ClientAgent object that holds this threadgroup
     */
    public AjaxSwingThreadGroup(ClientAgent agent) {
        // Groups are named AjaxSwingThreadGroup1, AjaxSwingThreadGroup2 and so on, counted across
        // all instances.
        super("AjaxSwingThreadGroup" + ++instances);
        this.setClientAgent(agent);
    }
    
    /**
     * Returns parent ClientAgent
     * @return ClientAgent object
     */
    public ClientAgent getClientAgent() {
        return clientAgent;
    }

    /**
     * Sets parent ClientAgent
     * @param agent client agent holding this thread group
     */
    public void setClientAgent(ClientAgent agent) {
        clientAgent= agent;
    }

    /**
     * Returns prime thread for this ThreadGroup
     * @return the thread currently executing an operation for the agent
     */
    public AjaxSwingThread getPrimeThread() {
        return primeThread;
    }

    /**
     * Sets prime thread for this ThreadGroup
     * @param thread the thread executing an operation for the agent
     */
    public void setPrimeThread(AjaxSwingThread thread) {
        if (TraceMgr.getCutoffLevel() >= 6) {
            TraceMgr.trace(this, "setPrimeThread to " + thread);
        }
        primeThread= thread;
    }

    /** 
     * Takes a free thread from the pool or creates a new one if the pool is empty
     * @return thread to execute an operation on
     * @see #releaseThread
     */
    public synchronized AjaxSwingThread allocateThread() {
        AjaxSwingThread thread = null;
        // Pooled threads are reused last-in, first-out. When the pool is empty, a new thread bound
        // to this group is made, and it is started on its first execute().
        if (!threads.empty()) {
            thread= (AjaxSwingThread)threads.pop();
        }
        else {
            thread= new AjaxSwingThread(this);
        }
                
        return thread;
    }

    /**
     * Returns the thread to the pool for reuse
     * @param thread
     */
    public synchronized void releaseThread(Thread thread) {
        // run() calls this after each operation, so the stack holds only idle threads.
        threads.push(thread);
    }


    private AjaxSwingThread primeThread;
    private Stack threads= new Stack();
    
    public void shutdown() {
        TraceMgr.trace(this, "Shutting down, threads in stack = " + threads.size());
        // Only idle threads in the pool are shut down here. A thread busy with an operation is not
        // in the stack. The pool is emptied under the lock that allocateThread takes.
        synchronized (this) {
            while (!threads.empty()) {
                AjaxSwingThread thread = (AjaxSwingThread)threads.pop();
                ClientAgentManager.clearMyAgent(thread);
                thread.resetData();
                thread.shutdown();
            }
        }
        
        try {
            // The one-second pause gives the shut-down threads time to leave their loops before
            // stop().
            Thread.currentThread().sleep(1000L);
        } catch (Exception x) {
            TraceMgr.trace(this, "Unexpected interrupt", x);
        }
        
        clientAgent = null;
        primeThread = null;
        // ThreadGroup.stop ends any threads still in the group. AjaxSwingThread.run raises its
        // flag on the resulting ThreadDeath.
        stop();
	}
}
