package com.syveza.ajaxswing.core;

import java.awt.AWTHelper;
import java.awt.EventQueue;

/**
 * Access to event queue internals through AWTHelper
 */
public class SafeAWTHelper {

  /**
   * Sets the prime thread of the thread group of the event queue's dispatch thread
   * @param eq the event queue
   * @param t the thread to associate
   */
  public static void setPrimeThread(EventQueue eq, AjaxSwingThread t) {
    // Runs before the dispatch thread is read.
    if (AWTHelper.getInstance()!=null) AWTHelper.getInstance().assertEventQueueInitialized(eq);
    Thread dt = getDispatchThread(eq);
    // If there is no dispatch thread or no group, nothing is set. The group must be an
    // AjaxSwingThreadGroup, otherwise the cast throws ClassCastException.
    if (dt != null && dt.getThreadGroup() != null) {
      ThreadGroup tg = dt.getThreadGroup();
      ((AjaxSwingThreadGroup) tg).setPrimeThread(t);
    }
  }

  /**
   * Gets the dispatch thread of an event queue
   * @param eq
   * @return the Thread
   */
  public static Thread getDispatchThread(EventQueue eq) {
    return AWTHelper.getDispatchThread(eq);
  }
  
  /**
   * Gets the Event Queue of a thread
   * @param t
   * @return the Event Queue
   */  
  public static EventQueue getEventQueue(Thread t){
    return AWTHelper.getEventQueue(t);
  }
  
}
