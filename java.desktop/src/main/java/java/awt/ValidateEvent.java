package java.awt;

/**
 * An event that validates its component when it is dispatched, so layouts pending after an
 * emulated action are done before the next event of the chain.
 */
public class ValidateEvent extends AWTEvent implements ActiveEvent {

	/**
	 * Lies above RESERVED_ID_MAX, outside AWT's own ids, and differs from WaitEvent's id.
	 */
	private static final int VALIDATE_EVENT = RESERVED_ID_MAX + 0x5a2;

	public ValidateEvent(Component source) {
		super(source, VALIDATE_EVENT);
	}

	/**
	 * Called when the queue dispatches the event. The source must be a Component.
	 */
	public void dispatch() {
		((Component) getSource()).validate();
	}
}
