package com.syveza.ajaxswing.core;

import com.syveza.ajaxswing.rendering.AbstractDocument;
import com.syveza.core.TraceMgr;

import java.lang.reflect.Method;

import javax.swing.RepaintManager;

/**
 * Core thread class on which remote methods are executed.
 * Over the course of a given session, this thread can be reused 
 * and thread instance methods can be executed at different times. The 
 * thread is otherwise in the WAIT state while active allowing
 * the user to issue methods on the agent remote object. 
 * Several data members in class are used to store data 
 * associated with the operation being performed at the time. When
 * the operation is completed, a flag is raised by NOTIFYing this 
 * object's monitor. After the operation, the thread is 'freed' 
 * by resetting all operation data members and returning itself 
 * to the pool of threads of related ThreadGroup.
 **/ 
public class AjaxSwingThread extends Thread {
    
    /**
     * Sets private data members to initial values
     * @param group ThreadGroup of client threads 
     */
    public AjaxSwingThread(AjaxSwingThreadGroup group) {
        // There is no Runnable because run() is overridden. The thread is not started here;
        // execute() starts it on first use.
        super(group, (Runnable)null);
        TraceMgr.trace(this, "constructor");
    }

    /**
     * While this thread is active (keepRunning is true),
     * a simple sequence (described above) of WAIT, execute, free, NOTIFY,
     * is executed. The thread exits when keepRunning is set false, which
     * is done by the shutdown method.
     */
    @SuppressWarnings("deprecation")
	public void run() {
        while (keepRunning) {
            // The previous prime thread is saved so it can be restored after the operation. This
            // hands control back when an operation ran while another thread was prime.
            AjaxSwingThread oldPrimeThread = getAjaxSwingThreadGroup().getPrimeThread();
            ClassLoader oldContextClassLoader = null;

            try {
                
                getAjaxSwingThreadGroup().setPrimeThread(this);

                // Code invoked for the agent resolves classes through the agent's loader.
                ClassLoader agentClassLoader = getAjaxSwingThreadGroup().getClientAgent().getClassLoader();
                if (agentClassLoader != null) {
                    setContextClassLoader(agentClassLoader);
                }
                
                if (getClientAgent().getEventQueue() != null) {
                    SafeAWTHelper.setPrimeThread(getClientAgent().getEventQueue(), this);
                    
                    // The event dispatch thread gets the agent's loader too. Its old loader is
                    // restored in finally.
                    if (agentClassLoader != null) { // we need to do it with the EventQueue
                        oldContextClassLoader = SafeAWTHelper.getDispatchThread(getClientAgent().getEventQueue()).getContextClassLoader();
                        SafeAWTHelper.getDispatchThread(getClientAgent().getEventQueue()).setContextClassLoader(agentClassLoader);
                    }
                }
                
                RepaintManager.setCurrentManager(getClientAgent().getRepaintManager());
                
                switch (operation) {
                    case VOID_METHOD_VOID:
                        doVoidMethodVoid();
                        break;
                    default:
                        break;
                }
            }
            catch (Throwable x) {
                // ThreadDeath, such as from the group's stop(), first wakes the waiters so none
                // stays blocked, then ends the loop and is rethrown.
                if (x instanceof ThreadDeath) {                    
                    raiseFlag();
                    keepRunning = false;
                    throw (ThreadDeath)x;
                }

                ClientAgent agent = getClientAgent();
                if (agent != null) {
                    // Any other failure is stored on the agent instead of ending the thread, and
                    // the loop continues.
                    agent.setException(x);
                } else {
                    TraceMgr.trace("Thread chrashed", x);
                }
            }
            finally {
                if (oldContextClassLoader != null && getClientAgent() != null && getClientAgent().getEventQueue() != null) {
                    SafeAWTHelper.getDispatchThread(getClientAgent().getEventQueue()).setContextClassLoader(oldContextClassLoader);
                }
            }

            getAjaxSwingThreadGroup().setPrimeThread(oldPrimeThread);
            
            if (getClientAgent() != null && getClientAgent().getEventQueue() != null) {
                SafeAWTHelper.setPrimeThread(getClientAgent().getEventQueue(), oldPrimeThread);
            }
                        
            // running is cleared before the flag is raised, so a woken caller sees the operation
            // as finished.
            running = false;
            TraceMgr.trace(this, "running = false, raising flag...", 6);
            raiseFlag();
            // The data is reset before the thread goes back to the pool, where the next caller
            // sets it.
            resetData();
            getAjaxSwingThreadGroup().releaseThread(this);
            // After shutdown, keepRunning is false and the loop ends without waiting.
            if (keepRunning) { // we have been released
                try {
                    synchronized (this) {
                        // This waits until execute() sets running for the next operation, unless
                        // it did so already.
                        while (!running) {
                            wait();
                        }
                        TraceMgr.trace(this, "running = true", 6);
                    }
                }
                catch (Exception x) {
                    // The interrupt from shutdown() lands here and ends the loop.
                    break;
                }
            }
        } // while    
    } // method run
    
    /**
     * Turns on the active flag of this thread object thereby enabling loop 
     * shown above. Then NOTIFYs itself to restart once it is already been started.
     * @param clientAgent client agent the method is run for
     * @param object object on which the method is invoked
     * @param methodName name of the method without parameters to invoke
     */
    public void runMethod(ClientAgent clientAgent, Object object, String methodName) throws Exception {
        // A thread that is already running an operation cannot accept a second one.
        if (isRunning()) {
            TraceMgr.trace(this, "This thread = " + this.toString() + ", currentThread = " + Thread.currentThread().toString(), 1);
            Thread.currentThread().dumpStack();
            throw new AjaxSwingException("Internal error in runMethod, the thread is already running");
        }
        // The operation fields are set before execute(), because run() reads them after it is
        // woken.
        operation = VOID_METHOD_VOID;
        this.object = object;
        this.methodName = methodName;
        execute();
    }
    
    /**
     * Emulates request on the agent object
     * @param page document the request is emulated on
     * @param data request data
     */
    public void emulateRequest(AbstractDocument page, HttpRequestData data) throws Exception {
        if (isRunning()) {
            TraceMgr.trace(this, "This thread = " + this.toString() + ", currentThread = " + Thread.currentThread().toString(), 1);
            Thread.currentThread().dumpStack();
            throw new AjaxSwingException("Internal error in emulateRequest, the thread is already running");
        }
        
        TraceMgr.trace(this, "emulateRequest on " + getName());
        
        operation = EMULATE_REQUEST;
        this.page = page;
        this.requestData = data;
        execute();
    }
    
    /**
     * Turns loop of operation on, switches RUNNING flag to true and NOTIFYs itself
     */
    private synchronized void execute() {
        // The method is synchronized because notifyAll requires this monitor. The first call
        // starts the thread; later calls wake the waiting run loop.
        running=true;
        if (isAlive()) {
            notifyAll(); // see if we were waiting after being paused
        }
        else {
            start(); // fire this baby up
        }
    }
    
    /**
     * Executes method with no parameters and no return value
     */
    private final void doVoidMethodVoid() throws Exception {
        // The level check avoids building the trace string when it would not be logged.
        if (TraceMgr.getCutoffLevel() > 5) {
            TraceMgr.trace(this, "->" + this + " do void method " + methodName, 6);
        }
        // getMethod finds only public methods, inherited ones included. A null parameter list
        // means no parameters.
        Method method = object.getClass().getMethod(methodName, null);
        method.invoke(object, null);
        if (TraceMgr.getCutoffLevel() > 5) {
            TraceMgr.trace(this, "<-" + this + " do void finished", 6);
        }
    }
    
    /**
     * This is a nesting count: each setBlocked(true) must be matched by a setBlocked(false).
     */
    private int blockedCount = 0;

    /**
     * Sets blocked to true or false based on what is sent as parameter
     * @param blocked
     */
    public void setBlocked(boolean blocked) {
        if (TraceMgr.getCutoffLevel() > 4) {
            TraceMgr.trace(this, "setBlocked = " + blocked + ", this = " + this + ", count = " + blockedCount);
        }
        ClientAgent clientAgent= getClientAgent();
        
        if (blocked) {
            blockedCount++;
            // The thread is registered with the agent only on the change from 0 to 1, and removed
            // only on the return to 0.
            if (blockedCount == 1 && clientAgent != null) {
                getClientAgent().addBlockedThread(this);
            }
            // Raising the flag lets callers waiting on this thread continue while it is blocked.
            raiseFlag();
        }
        else {
            // Unblocking at zero leaves the count at zero.
            if (blockedCount > 0) {
                blockedCount--;
            }
            if (blockedCount == 0 && clientAgent != null) {
                getClientAgent().removeBlockedThread(this);
            }
        }
        if (TraceMgr.getCutoffLevel() > 4) {
            TraceMgr.trace(this, "setBlocked = " + blocked + " returned");
        }
    }
    
    /**
     * Returns true if blocked
     * @return true if blocked
     */
    public boolean isBlocked() {
        return blockedCount > 0;
    }
    
    /** 
     * Returns status of RUNNING flag
     * @return true if thread is active
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Object class on which the thread will sleep
     */
    
    public static class ThreadFlag {};
    
    /**
     * Returns flag object of this thread,
     * waiting and notifying on which synchronizes thread to caller
     * @return Object instance which the object that has invoked thread method
     * will WAIT on, and which will be NOTIFIED upon operation completion.
     */
    public Object getFlag() {
        return flag;
    }
    
    /**
     * Raise the flag to notify anyone who was waiting on us that
     * the event has been terminated. The event could terminate
     * normally or as a result of an exception thrown inside the
     * thread before or during the invocation
     */
    public void raiseFlag() {
        TraceMgr.trace(this, "raiseFlag");
        synchronized(getFlag()) {
            // notifyAll is used because several callers may be waiting on the flag.
            getFlag().notifyAll(); // these are our clients, there could be more than one
        }
        TraceMgr.trace(this, "raiseFlag returned");
    }

    /**
     * Returns ClientAgent which is parent to ThreadGroup holding this thread.
     * @return ClientAgent object
     */
    public ClientAgent getClientAgent() {
        // Thread.getThreadGroup returns null once the thread has terminated, and then this returns
        // null.
        return getThreadGroup() != null ? ((AjaxSwingThreadGroup) getThreadGroup()).getClientAgent() : null;
    }
    
    /**
     * Resets instance variables making them ready for reuse
     */
    public void resetData() {
        object= null;
        page= null;
        requestData= null;
        // This undoes only one level of blocking.
        setBlocked(false);    
    }
    
    /**
     * Returns string representation of the object
     */
    public String toString() {
        return "AjaxSwing" + super.toString();
    }
    
    /**
     * Returns reference to the thread group
     * 
     * @return the thread group of this thread
     */
    public AjaxSwingThreadGroup getAjaxSwingThreadGroup() {
        return (AjaxSwingThreadGroup) super.getThreadGroup();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Private member data
    ///////////////////////////////////////////////////////////////////////////////////

    /** flag that tells whether or not an operation is running */
    private boolean running=false;

    /** synchronizing object, threads that wait on this object are those
     * which call our methods and expect them to be executed eventually */
    private Object flag=new ThreadFlag();

    /** operation to perform, one of VOID_METHOD_VOID or EMULATE_REQUEST */
    private int operation;

    /** currently executed method */
    private String methodName;
    
    /** object on which the thread invokes the method */
    private Object object;

    /** AbstractDocument involved in the current operation if any */
    private AbstractDocument page;

    /** HTTP request data if used at the time */
    private HttpRequestData requestData;

    /** Keep the thread running after sleeps and other events */
    private boolean keepRunning = true;
    
    /** for operation variable, indicates that VoidMethodVoid operation is underway */
    final public static int VOID_METHOD_VOID= 0;
    /** A request is being emulated and is in progress */
    final public static int EMULATE_REQUEST= 1;   

	/**
	 * Shutdown will finish any pending operation on this thread and it wont allow any new 
     * operation to be given to it.
	 */
	public void shutdown() {
        TraceMgr.trace(this, "Shutting down thread " + this.toString());
        // An operation in progress runs to its end unless it reacts to the interrupt. The
        // interrupt mainly wakes wait() in run().
        keepRunning = false;
        interrupt(); // we relay on run() loop to end itself based on keepRunning flag
    }
}
