package sun.awt.motif;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.Robot;
import java.awt.im.InputMethodHighlight;
import java.awt.im.spi.InputMethodDescriptor;
import java.awt.peer.RobotPeer;
import java.util.Map;

import sun.awt.GlobalCursorManager;

/**
 * The Motif-toolkit members a toolkit of this project offers beside SunToolkit's. The name is kept
 * for the code that still refers to "sun.awt.motif.MToolkit"; JDK 17 has no such package, so it is
 * patched into java.desktop and needs --add-exports java.desktop/sun.awt.motif=ALL-UNNAMED.
 */
public interface MToolkit {

	GlobalCursorManager getGlobalCursorManager();

	String getDefaultUnicodeEncoding();

	String getDefaultCharacterEncoding();

	InputMethodDescriptor getInputMethodAdapterDescriptor() throws AWTException;

	RobotPeer createRobot(Robot target, GraphicsDevice screen) throws AWTException;

	/**
	 * The raw Map type, as this interface declares it; implementations may return a more specific
	 * map.
	 */
	Map mapInputMethodHighlight(InputMethodHighlight highlight);
}
