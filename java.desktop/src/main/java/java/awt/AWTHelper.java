/*
 * Lets code outside java.awt reach package-private state and methods of AWT components, layouts,
 * event queues and the focus manager. Most methods are static and either read one field or forward
 * one call. The only shared state is the static instance, which each constructor call overwrites.
 * The dispatch-thread methods only act on a queue's current thread, and stopping it interrupts
 * that thread at most once.
 */
package java.awt;

import java.awt.event.MouseListener;
import java.awt.peer.PanelPeer;

public class AWTHelper {

	/**
	 * Holds the most recently constructed helper and stays null until a constructor runs.
	 */
	protected static AWTHelper instance = null;
	
	public AWTHelper() {
		instance = this;
	}


	public static AWTHelper getInstance() {
		return instance;
	}

	/**
	 * Does nothing here, so a caller may invoke it at any point; subclasses can override it.
	 */
	public void assertEventQueueInitialized( EventQueue eQueue ) {
	}

	/**
	 * Matching is exact and case-sensitive, so "north" returns null, as does any unknown name; a
	 * null parameter throws NullPointerException.
	 */
	public static Component getBorderLayoutComponent( BorderLayout manager, String parameter ) {

		if ( parameter.equals("North") ) {
			return manager.north;
		} else if ( parameter.equals("South")  ) {
			return manager.south;
		} else if ( parameter.equals("Center")  ) {
			return manager.center;
		} else if ( parameter.equals("West")  ) {
			return manager.west;
		} else if ( parameter.equals("East")  ) {
			return manager.east;
		}
		return null;
	}
	
	public static Dimension getGridBagLayoutSize(GridBagLayout manager, Container target){

		// Uses the preferred-size pass, so the width and height are the grid's preferred totals.
		GridBagLayoutInfo info =  manager.GetLayoutInfo(target, GridBagLayout.PREFERREDSIZE);
		return new Dimension( info.width, info.height );
	}	

	public static EventDispatchThread getDispatchThread( EventQueue eQueue ) {
		return eQueue.getDispatchThread();
	}
	
	public static boolean isDispatchThread( Thread thread ) {
		return thread instanceof EventDispatchThread ;
	}
      
	/**
	 * Stops the dispatch thread by interrupting it, if it is
	 * alive and not already interrupted.
	 */
	public static void stopDispatching( EventQueue eQueue ) {
		
		// Each check reads the queue's current dispatch thread again; interrupting only a live,
		// uninterrupted thread sends one shutdown request.
		if ( eQueue.getDispatchThread() == null )
			return;
		
		if ( !eQueue.getDispatchThread().isAlive() )
			return;
		
		if ( eQueue.getDispatchThread().isInterrupted() )
			return;
		else {
			// issue shutdown request
			eQueue.getDispatchThread().interrupt();
		}
	}


	public static int getItemListenersCount( Checkbox comp ) {
		// Reports only whether the listener field is set, so the result is 1 or 0.
		return comp.itemListener != null ? 1 : 0;
	}	
	

	public static int getItemListenersCount( Choice comp ) {
		return comp.itemListener != null ? 1 : 0;
	}	
	
	
	public static int getItemListenersCount( List comp ) {
		return comp.itemListener != null ? 1 : 0;
	}	

	
	public static void invalidateTree( Container cont ){
		cont.invalidateTree();
	}
	
	
	public static void validateTree( Container cont ) {
		cont.validateTree();
	}


	public static MouseListener getMouseListener( Component comp ) {
		return comp.mouseListener;
	}
 
	public static EventQueue getEventQueue( Thread thread ) {
     	// Only a dispatch thread knows its queue; any other thread, including null, yields null.
     	if ( thread instanceof EventDispatchThread ) {
    		EventDispatchThread eventThread = (EventDispatchThread)thread;
    		return eventThread.getEventQueue();
    	} else {
    		return null;
    	}
	}

	
	public static void initDispatchThread( EventQueue eQueue ) {
		eQueue.initDispatchThread();
	}

	
	public static boolean isRecursivelyVisible(Component component){
		return component.isRecursivelyVisible();
	}
	
	
	public static Color getForeground( Component component ) {
		return component.foreground;
   	}

    
    public static Color getBackground( Component component ) {
		return component.background;
   	}

    
    public static Font getFont( Component component ) {
		return component.font;
   	}

    public static Component getGlobalFocusOwner() {
    	return (KeyboardFocusManager.getCurrentKeyboardFocusManager()).getGlobalFocusOwner();
    }

    public static void setGlobalFocusOwner( Component component ) {
    	(KeyboardFocusManager.getCurrentKeyboardFocusManager()).setGlobalFocusOwner(component);
    }

    
    public static Component getMouseEventTarget( Component source, Point startPoint ) {
   		// The source must be a Container or the cast throws ClassCastException.
   		return ((Container)source).getMouseEventTarget( startPoint.x, startPoint.y, true );
    }
    
    public static boolean isHeavyPanel(Component comp){
    	// A panel counts as heavy only if it is not lightweight, its peer is a PanelPeer, and it
    	// is a Container.
    	return ! comp.isLightweight() && comp.peer instanceof PanelPeer && comp instanceof Container;
    }
    
}
