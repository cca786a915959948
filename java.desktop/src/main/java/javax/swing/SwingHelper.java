/*
 * Offers static access to package-private Swing state, such as a button's group, listener lists
 * and popup internals, and works out box-layout sizes and axes. getBoxLayoutAxis builds on
 * getBoxLayoutDim. getBoxLayoutDim first runs ensureSizeValidity over the target's tree, so asking
 * for a size can change the minimum sizes of JComponents in that tree. Two methods use reflection
 * to read fields the class cannot name directly, and fall back to a fixed value when the read
 * fails.
 */
package javax.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.event.EventListenerList;

public class SwingHelper {
    
	private SwingHelper() {}

	public static ButtonGroup getButtonGroup( AbstractButton btn ) {
    	
    	// Only a DefaultButtonModel carries a group; other models give null.
    	if ( btn.getModel() instanceof DefaultButtonModel ) {
    		return ( (DefaultButtonModel)btn.getModel() ).group;
    	}
    	
    	return null;
    }
	
    /**
     * Works out a tiled minimum width plus insets, as an X_AXIS layout would report it, and
     * compares it with the manager's own minimum width. Example: children with minimum widths 10
     * and 20 and insets 2 and 2 give 34; if the manager also reports 34 the axis is X_AXIS, and
     * any other width means Y_AXIS.
     */
    public static int getBoxLayoutAxis( Container cont, BoxLayout manager ) {

    	Dimension d = getBoxLayoutDim(cont);
    	Insets i = cont.getInsets();
    	// The sum is done in long and then clamped, so a width of Integer.MAX_VALUE plus insets
    	// stays at Integer.MAX_VALUE instead of wrapping negative.
    	d.width = (int)Math.min((long)d.width + (long)i.left + (long)i.right, Integer.MAX_VALUE);
    	d.height = (int)Math.min((long)d.height + (long)i.top + (long)i.bottom, Integer.MAX_VALUE);
    	Dimension min = manager.minimumLayoutSize( cont );
    	if (d.width == min.width) {
    		return BoxLayout.X_AXIS;
    	} else {
    		// assume we are Y_AXIS
    		return BoxLayout.Y_AXIS;
    	}
    }

    public static Dimension getBoxLayoutDim( Container target ) {

        // Ensure minimum size of target is valid.
        Dimension minimumSize = target.getMinimumSize();
        // This may raise minimum sizes in the target's tree before the children's sizes are read
        // below.
        ensureSizeValidity(target, minimumSize);
        
        Dimension d = new Dimension();
        int i, n = target.getComponentCount();

        SizeRequirements[] xChildren = new SizeRequirements[n];
        SizeRequirements[] yChildren = new SizeRequirements[n];

        for (i = 0; i < n; i++) {

            Component c = target.getComponent(i);
            Dimension min = c.getMinimumSize();
            Dimension typ = c.getPreferredSize();
            Dimension max = c.getMaximumSize();

            xChildren[i] = new SizeRequirements(min.width, typ.width,
                                                max.width, c.getAlignmentX());
            yChildren[i] = new SizeRequirements(min.height, typ.height,
                                                max.height, c.getAlignmentY());
        }

        // The width is the tiled total of the children's minimum widths. The height is the minimum
        // of their heights aligned along one line.
        d.width = SizeRequirements.getTiledSizeRequirements
            (xChildren).minimum;
        d.height = SizeRequirements.getAlignedSizeRequirements
            (yChildren).minimum;

        return d;
    }

    /**
     * A minimum counts as invalid when either side is zero or both sides are equal. For a
     * JComponent the passed Dimension is changed in place: 0x0 becomes 4x2, 3x3 becomes 5x3, and
     * 0x4 becomes 4x4 and then 6x4. A valid minimum returns early, so children are visited only
     * under an invalid parent.
     */
    public static void ensureSizeValidity(Component comp, Dimension minimum) {

        // A valid minimum size needs no adjustment, nor do its subcomponents.
        if (!(minimum.width == 0 || minimum.height == 0
            || minimum.width == minimum.height)) {
            return;
        }

        if (comp instanceof JComponent) {
            // Make sure that no zero dimension is present.
            if (minimum.width == 0) {
                minimum.width = 4;
            }
            if (minimum.height == 0) {
                minimum.height = 2;
            }
            if (minimum.width == minimum.height) {
                minimum.width += 2;
            }
            ((JComponent) comp).setMinimumSize(new Dimension(minimum.width, minimum.height));
            // Invalidating makes the next layout pass read the new minimum.
            comp.invalidate();
        }

        // Recurse into subcomponents.
        if (comp instanceof Container) {
            Container cont = (Container) comp;
            for (int i = 0; i < cont.getComponentCount(); i++) {
                Component c = cont.getComponent(i);
                // Each child is checked against its own minimum, not the parent's.
                minimum = c.getMinimumSize();
                ensureSizeValidity(c, minimum);
            }
        }
    }
    
    public static void clearTreeExpansionState( JTree tree ) {

    	tree.clearToggledPaths();
    }

    
     public static EventListenerList getEventListeners( JComponent component ) {
    	 return component.listenerList;
    }
    
    public static EventListenerList getEventListeners( DefaultListSelectionModel selectionModel ) {
    	 return selectionModel.listenerList;
    }
    
    public static Frame getSharedOwnerFrame() {
    	return SwingUtilities.getSharedOwnerFrame();
    }
    
    public static boolean isJEditorPaneLoading(JEditorPane editor){
    	try{
			// getDeclaredField looks only at the runtime class itself, so the field is found only
			// when that exact class declares it. A non-null value means loading.
			Field f = editor.getClass().getDeclaredField("loading");
			f.setAccessible(true);
			return f.get(editor) != null;    		
    	}catch( NoSuchFieldException e){
    		// L'attribut n'existe pas: on peut retourner false sans le moindre souci
    	}catch( Exception ex ){
			// Any other failure is printed and also ends in false.
			ex.printStackTrace();
    	}
    	return false;
    }
    
    public static boolean isRecursivelyVisible(Component component){
    	Component c = component.getParent();
    	
    	// True only when this component and every ancestor up to the parentless root are visible.
    	return component.isVisible() && (c == null || isRecursivelyVisible(c)) ;
    }
    
    public static Point getPopupMenuLocation(Component comp){
    	if(comp instanceof JPopupMenu){
        	// Gives the screen-side location of the component that holds the popup. A JMenu goes
        	// through its popup menu, and other types give null.
        	return ((JPopupMenu)comp).popup.getComponent().getLocation();
    	}else if(comp instanceof JMenu){
        	return ((JMenu)comp).getPopupMenu().popup.getComponent().getLocation();
    	}
    	return null;
    }
    
    public static Component getPopupMenuPanel(Component comp){
    	if(comp instanceof JPopupMenu){
        	return ((JPopupMenu)comp).popup.getComponent();
    	}else if(comp instanceof JMenu){
        	return ((JMenu)comp).getPopupMenu().popup.getComponent();
    	}
    	return null;
    }
    
    public static boolean isAPopupHeavyWeightWindow(Window window){
    	String windowClassName = window.getClass().getName();
    	
    	// The name comparison ignores case and matches only the nested heavy-weight window class.
    	return windowClassName.equalsIgnoreCase("javax.swing.Popup$HeavyWeightWindow");
    	
    }
    
    /**
     * Searches depth-first in child order and returns the first JPopupMenu, which can be comp
     * itself. It returns null if none is found.
     */
    public static Component findPopupMenuInWindow(Component comp){
    	Component result = null;
    	
    	if(comp instanceof JPopupMenu){
    		result = comp;
    	}else if(comp instanceof Container){
    		Container container = (Container) comp;

	    	for(int i=0; i< container.getComponentCount(); i++){
	        	result = findPopupMenuInWindow(container.getComponent(i));
	        	if(result != null){
	        		return result;
	        	}
	    	}
    	}
    	
    	return result;
    }
    
	public static Object getPopupForceHeavyWeightPopupKey(){
		try{
			Class classObj =  Class.forName("javax.swing.PopupFactory");
			Field field = classObj.getDeclaredField("forceHeavyWeightPopupKey");
			field.setAccessible(true);
			// Reading a static field passes a null receiver.
			return field.get(null);
		}catch(Exception e){
		}
		// Any reflection failure falls back to this fixed string key.
		return "__force_heavy_weight_popup__";
	}
}
