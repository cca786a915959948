package com.syveza.ajaxswing.v4.utils;

import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.support.FileOpener;
import com.syveza.core.TraceMgr;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.text.JTextComponent;

/**
 * Utility methods for components.
 */
public class ComponentUtils {

    /**
     * Depth-first, pre-order search: each child is tested and then searched before its next
     * sibling, so a deep match in an early child wins over a later direct child. The parent itself
     * is never tested, and the result is null when nothing matches.
     */
    public static Component findChildOfClass(Container parent, Class cls) {
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component comp = parent.getComponent(i);
            if (cls.isInstance(comp)) {
                return comp;
            }
            if (comp instanceof Container) {
                comp = findChildOfClass((Container) comp, cls);
                if (comp != null) {
                    return comp;
                }
            }
        }
        return null;
    }

    /**
     * Returns the current active window or <code>null</code> if the active
     * window could not be determined.
     * 
     * @return the current active window or <code>null</code>
     */
    public static Container getActiveWindow() {
        try {
            Container w = ClientAgent.getCurrentInstance().getUIManager().getWindowInFocus();
            if (w != null) {
                // Only the first desktop pane in depth-first order is consulted. Its selected
                // internal frame then stands in for the focused window, so callers may receive a
                // JInternalFrame rather than a Window.
                JDesktopPane pane = (JDesktopPane) findChildOfClass(w, JDesktopPane.class);
                if (pane != null && pane.getSelectedFrame() != null) {
                    w = pane.getSelectedFrame();
                }
            }
            return w;
        } catch (final Exception e) {
            TraceMgr.trace("WARN: Failed to get active window", e);
            return null;
        }
    }

    /**
     * Evaluates the CSS classes a web component must have based on the Swing
     * component's specific properties that may affect their rendering, behavior
     * or that the developer may want to style differently (eg. disabled
     * buttons).
     * 
     * @param component
     *            the component which CSS classes is to be resolved
     * @return the css classes to apply to the specified component
     */
    public static String getCssClasses(Component component) {
        // The class name without its package is used as the first CSS class. For example,
        // javax.swing.JButton gives "JButton", and a nested class pkg.Outer$Inner gives
        // "Outer$Inner", which the next step turns into "Outer_Inner". Without a package (the
        // unnamed one has an empty name), the full name is used.
        String typeName = null;
        if (component.getClass().getPackage() != null && !component.getClass().getPackage().getName().isEmpty()) {
            typeName = component.getClass().getName().substring(component.getClass().getPackage().getName().length() + 1);
        } else {
            typeName = component.getClass().getName();
        }
        typeName = typeName.replace('$', '_');
        StringBuilder classes = new StringBuilder(typeName);

        if (isWindow(component)) {
            classes.append(" window");
            // Only a Dialog can add "modal". An internal frame gets "window" but never "modal".
            if (component instanceof Dialog && ((Dialog) component).isModal()) {
                classes.append(" modal");
            }
        }
        if (isTitledPane(component)) {
            classes.append(" titlePane");
        }

        if (component instanceof BasicSplitPaneDivider) {
            final BasicSplitPaneDivider divider = (BasicSplitPaneDivider) component;
            // a vertical split lays its components top to bottom, so its divider is horizontal
            if (divider.isEnabled() && divider.getBasicSplitPaneUI() != null && divider.getBasicSplitPaneUI().getOrientation() == JSplitPane.VERTICAL_SPLIT) {
                classes.append(" JDividerEnabledHorizontal");
            }
            // The horizontal split lays its components side by side, so its divider is vertical. A
            // divider without a split pane UI gets neither class.
            if (divider.isEnabled() && divider.getBasicSplitPaneUI() != null && divider.getBasicSplitPaneUI().getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                classes.append(" JDividerEnabledVertical");
            }
        }

        // JMenu and JMenuItem both extend AbstractButton, so every enabled button or menu item
        // gets "enabled".
        if ((component instanceof AbstractButton || component instanceof JMenuItem || component instanceof JMenu) && component.isEnabled()) {
            classes.append(" enabled");
        }
        // Subclasses also receive the base Swing class name, so styles written for it still apply.
        // The name check avoids a duplicate when the class is the base class itself. Because JMenu
        // extends JMenuItem, a JMenu gets both "JMenu" and "JMenuItem".
        if (component instanceof JButton && !"JButton".equals(typeName)) {
            classes.append(" JButton");
        }
        if (component instanceof JMenu && !"JMenu".equals(typeName)) {
            classes.append(" JMenu");
        }
        if (component instanceof JMenuItem && !"JMenuItem".equals(typeName)) {
            classes.append(" JMenuItem");
        }
        if (component instanceof BasicComboPopup && !"BasicComboPopup".equals(typeName)) {
            classes.append(" BasicComboPopup");
        }
        if (component instanceof JScrollBar) {
            final JScrollBar scrollBar = (JScrollBar) component;
            if (scrollBar.isEnabled()) {
                if (scrollBar.getOrientation() == JScrollBar.HORIZONTAL) {
                    classes.append(" JScrollBarEnabledHorizontal");
                }
                if (scrollBar.getOrientation() == JScrollBar.VERTICAL) {
                    classes.append(" JScrollBarEnabledVertical");
                }
            }
        }
        if (component instanceof JSlider) {
            final JSlider slider = (JSlider) component;
            if (slider.isEnabled() && slider.getOrientation() == JSlider.HORIZONTAL) {
                classes.append(" JSliderEnabledHorizontal");
            }
            if (slider.isEnabled() && slider.getOrientation() == JSlider.VERTICAL) {
                classes.append(" JSliderEnabledVertical");
            }
        }
        if (component instanceof JTextComponent) {
            classes.append(" JTextComponent");
        }

        // Only editors whose "richTextEditor" component property is "true" get their content type
        // as a class, with "/" replaced. For example, "text/html" becomes "text-html".
        if (component instanceof JEditorPane && "true".equalsIgnoreCase(ClientAgent.getCurrentInstance().getComponentProperty(component, "richTextEditor"))) {
            final String contentType = ((JEditorPane) component).getContentType();
            classes.append(" ").append(contentType == null ? "" : contentType.toLowerCase().replace('/', '-'));
        }

        return classes.toString();
    }

    public static FileOpener getFileOpener(Component comp) {
        if (comp instanceof JComponent) {
            // Reads the value stored by setFileOpener under the same key. Non-JComponents always
            // give null.
            return (FileOpener) ((JComponent) comp).getClientProperty("ajaxswing.fileOpener");
        }
        return null;
    }

    public static Map<String, String> getHtmlAttributes(JComponent component) {
        // The map is created and stored on first use, so entries a caller adds to the returned map
        // stay with the component and are seen by later calls.
        Map<String, String> htmlAttributes = (Map<String, String>) component.getClientProperty("ajaxswing.html.attributes");
        if (htmlAttributes == null) {
            htmlAttributes = new HashMap<String, String>();
            component.putClientProperty("ajaxswing.html.attributes", htmlAttributes);
        }
        return htmlAttributes;
    }

    /**
     * Returns the title of the window hosting the specified component. The
     * component may be a <code>Dialog</code>, <code>Frame</code> or any
     * component inside one.
     * 
     * @param comp
     *            the component which is a window, or has a window ancestor
     * @return the window title
     */
    public static String getWindowTitle(Component comp) {
        Window window = null;
        if (comp instanceof Window) {
            window = (Window) comp;
        } else {
            // look up to nearest Window ancestor
            window = (Window) SwingUtilities.getAncestorOfClass(Window.class, comp);
        }
        if (window instanceof Frame) {
            return ((Frame) window).getTitle();
        } else if (window instanceof Dialog) {
            return ((Dialog) window).getTitle();
        }
        // Returned when neither comp nor any ancestor is a Frame or Dialog, for example a plain
        // Window or a component not yet added to a window.
        return "UKNOWN TITLE, class = " + comp.getClass().getName();
    }

    public static boolean isTitledPane(Object component) {
        if (component == null) {
            return false;
        }
        // Matching is by simple name, so a class with either name in any package counts as a title
        // pane. Null is always false.
        final String className = component.getClass().getSimpleName();
        if ("MetalInternalFrameTitlePane".equals(className)) {
            return true;
        }
        if ("MetalTitlePane".equals(className)) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether the specified component is a window or an internal
     * frame. Note that a <code>JInternalFrame</code> does not extend
     * <code>java.awt.Window</code>.
     * 
     * @param comp
     *            the component to be tested
     * @return <code>true</code> if the component is a <code>Window</code> or a
     *         <code>JInternalFrame</code>, <code>false</code> otherwise
     */
    public static boolean isWindow(Component comp) {
        return comp instanceof Window || comp instanceof JInternalFrame;
    }

    public static void setFileOpener(JComponent comp, FileOpener fileOpener) {
        // Uses the same key that getFileOpener reads.
        comp.putClientProperty("ajaxswing.fileOpener", fileOpener);
    }
}
