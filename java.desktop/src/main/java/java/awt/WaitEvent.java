package java.awt;

/**
 * An event that does nothing when dispatched. Scheduled as the last event of an emulated chain,
 * its dispatch shows that everything posted before it has been processed.
 */
public class WaitEvent extends AWTEvent implements ActiveEvent {

	/**
	 * Lies above RESERVED_ID_MAX, one below ValidateEvent's id, so the two events stay distinct.
	 */
	private static final int WAIT_EVENT = RESERVED_ID_MAX + 0x5a1;

	public WaitEvent(Component source) {
		super(source, WAIT_EVENT);
	}

	public void dispatch() {
	}
}
