package java.awt;

/**
 * The AWTHelper that VersionHelper installs: it makes sure an event queue has its dispatch thread
 * before callers ask for that thread.
 */
public class AWTHelper14 extends AWTHelper {

	public AWTHelper14() {
	}

	/**
	 * Starts the queue's dispatch thread if it has none yet; the thread joins the thread group
	 * the queue was created in.
	 */
	public void assertEventQueueInitialized( EventQueue eQueue ) {
		// A null queue is ignored. A queue that already has a dispatch thread keeps it untouched.
		if ( eQueue != null && eQueue.getDispatchThread() == null )
			eQueue.initDispatchThread();
	}
}
