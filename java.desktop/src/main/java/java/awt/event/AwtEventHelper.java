package java.awt.event;

/**
 * Reads protected members of java.awt.event classes for callers in other packages.
 */
public class AwtEventHelper {

	/**
	 * The object notified once the event's runnable has run (that of invokeAndWait), or null.
	 */
	public static Object getInvocationEventNotifier( InvocationEvent event ) {
		// notifier is protected, and readable here because this class shares its package.
		return event.notifier;
	}
}
