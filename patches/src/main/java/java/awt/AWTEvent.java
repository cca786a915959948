package java.awt;

import java.awt.peer.ComponentPeer;
import java.awt.peer.LightweightPeer;
import java.util.EventObject;

/**
 * Donor class: ClassPatcher copies its method setSource into the JDK's java.awt.AWTEvent. The code
 * gives it no change of its own, so it behaves as in the JDK. The other members stand for the
 * real class's members of the same names and descriptors; their bodies are stubs that are never
 * copied. (AWTEvent$1 is copied unchanged by ClassPatcher; JDK 17 has no AWTEvent$2.)
 */
public abstract class AWTEvent extends EventObject {

	/**
	 * Retargets the event. For a component source the native event is told the peer of the
	 * nearest heavyweight component holding it.
	 */
	public void setSource(Object newSource) {
		// Same source: nothing changes, and the native event is left untouched.
		if (newSource == source) {
			return;
		}
		Component heavyweight = null;
		if (newSource instanceof Component) {
			heavyweight = (Component) newSource;
			// Lightweight components have no native peer of their own, so the walk climbs to a
			// heavyweight one. A component with no peer ends the walk, and nothing native is set.
			while (heavyweight != null && heavyweight.peer instanceof LightweightPeer) {
				heavyweight = heavyweight.parent;
			}
		}
		// The walk runs outside the lock. The source and the native source change together under
		// it.
		synchronized (this) {
			source = newSource;
			if (heavyweight != null) {
				ComponentPeer peer = heavyweight.peer;
				if (peer != null) {
					nativeSetSource(peer);
				}
			}
		}
	}

	// Stand-ins for members of the real class.

	private AWTEvent() {
		super(null);
	}

	private native void nativeSetSource(ComponentPeer peer);
}
