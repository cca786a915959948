/*
 * Light Metal colour theme built on the Ocean theme through AjaxSwingTheme. Its colour getters map
 * control, focus and title roles onto palette getters, some overridden here and some inherited
 * from Ocean. addCustomEntriesToTable removes Ocean's gradients from the table it is given.
 * installDefaults writes colours, icons and window borders straight into the global UIManager
 * defaults, with icons and borders registered as lazy values built only when a component first
 * looks the key up.
 */
package com.syveza.ajaxswing.laf;

import com.syveza.ajaxswing.laf.ui.FrameBorder;

import javax.swing.ImageIcon;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

@SuppressWarnings({"nls","serial"})
public class AjaxSwingLightTheme extends AjaxSwingTheme
{
    // The int constructor takes one packed 0xRRGGBB value, while the three-int constructor takes
    // separate red, green and blue components.
    private static final ColorUIResource activeCaption       = new ColorUIResource(193, 214, 254);
    private static final ColorUIResource desktopColor        = new ColorUIResource(16317439);
    private static final ColorUIResource frameBorder         = new ColorUIResource(182, 198, 216);
    private static final ColorUIResource inactiveCaption     = new ColorUIResource(237, 243, 250);
    private static final ColorUIResource primary1            = new ColorUIResource(7770025);
    private static final ColorUIResource secondary1          = new ColorUIResource(143, 170, 196);
    private static final ColorUIResource secondary2          = new ColorUIResource(153, 153, 153);
    private static final ColorUIResource secondary3          = new ColorUIResource(204, 204, 204);
    private static final ColorUIResource unselected          = new ColorUIResource(208, 224, 238);
    private static final ColorUIResource white               = new ColorUIResource(248, 251, 255);

    public AjaxSwingLightTheme()
    {
    }

    // The parent's table setup runs first, so the nulls written afterwards replace the gradient
    // entries it adds; putting them before the super call would let those entries come back. With
    // a null gradient, the Metal delegates that read these keys have no gradient to paint.
    public void addCustomEntriesToTable(UIDefaults uidefaults)
    {
        super.addCustomEntriesToTable(uidefaults);

        uidefaults.put("InternalFrame.activeTitleGradient", null);
        uidefaults.put("InternalFrame.inactiveTitleGradient", null);
        uidefaults.put("MenuBar.gradient", null);
        uidefaults.put("ScrollBar.gradient", null);
        uidefaults.put("ToggleButton.gradient", null);
        uidefaults.put("CheckBox.gradient", null);
        uidefaults.put("CheckBoxMenuItem.gradient", null);
        uidefaults.put("RadioButton.gradient", null);
        uidefaults.put("RadioButtonMenuItem.gradient", null);
    }

    // getSecondary3 and getSecondary2 are overridden neither here nor in AjaxSwingTheme, so the
    // control, disabled and shadow colours follow Ocean's secondary palette.
    public ColorUIResource getControl()
    {
        return getSecondary3();
    }

    // Builds a new ColorUIResource on every call instead of returning a shared static constant as
    // the other getters do.
    public ColorUIResource getControlDarkShadow()
    {
        return new ColorUIResource(9342863);
    }

    public ColorUIResource getControlDisabled()
    {
        return getSecondary2();
    }

    // Resolves through getWhite below to the white constant.
    public ColorUIResource getControlHighlight()
    {
        return getWhite();
    }

    public ColorUIResource getControlShadow()
    {
        return getSecondary2();
    }

    public ColorUIResource getDesktopColor()
    {
        return desktopColor;
    }

    // The focus and primary-control roles delegate to getPrimary1, getPrimary2 and getPrimary3,
    // which this class does not override, so they follow Ocean's primary palette.
    public ColorUIResource getFocusColor()
    {
        return getPrimary2();
    }

    public ColorUIResource getPrimaryControl()
    {
        return getPrimary3();
    }

    public ColorUIResource getPrimaryControlDarkShadow()
    {
        return getPrimary1();
    }

    public ColorUIResource getPrimaryControlShadow()
    {
        return getPrimary2();
    }

    // installDefaults also registers this same colour under the "activeCaption" key.
    public ColorUIResource getWindowTitleBackground()
    {
        return activeCaption;
    }

    // Values put into UIManager take precedence over the look and feel's own defaults for every
    // later lookup, unlike the table passed to addCustomEntriesToTable.
    public void installDefaults()
    {
    	
        // Captured once into a final local so that every lazy value below loads its image through
        // this loader when first requested, even if that happens later on another thread. Each gif
        // must be reachable from this loader.
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        UIManager.put("TabbedPane.selected", white);
        UIManager.put("TabbedPane.contentAreaColor", white);
        UIManager.put("TabbedPane.unselectedBackground", unselected);
        UIManager.put("activeCaption", activeCaption);
        UIManager.put("inactiveCaption", inactiveCaption);
        UIManager.put("FrameBorder.color", frameBorder);
        UIManager.put("InternalFrame.activeTitleGradient", null);
        UIManager.put("InternalFrame.inactiveTitleGradient", null);
        // A JTree row height of zero or less makes the tree ask its cell renderer for the height
        // of each row instead of using a fixed height.
        UIManager.put("Tree.rowHeight", new Integer(0));
        
        // JButtons background   
    	UIManager.put("JButton.buttonBackground", new UIDefaults.LazyValue() {
    		public Object createValue(UIDefaults table) {
    			return new ImageIcon(classLoader
    	                .getResource("com/syveza/ajaxswing/laf/icons/button.gif"));
    		}
    	});
    	    	
    	
        // On the first lookup of its key, UIDefaults runs createValue and keeps the result in
        // place of the lazy value, so each image is read once per key.
        UIManager.put("InternalFrame.closeIcon", new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
                return new ImageIcon(classLoader.getResource("com/syveza/ajaxswing/laf/icons/close.gif"));
            }
        });
        // Maximize and minimize share resize.gif, so both buttons show the same image.
        UIManager.put("InternalFrame.maximizeIcon", new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
                return new ImageIcon(classLoader.getResource("com/syveza/ajaxswing/laf/icons/resize.gif"));
            }
        });
        UIManager.put("InternalFrame.minimizeIcon", new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
                return new ImageIcon(classLoader.getResource("com/syveza/ajaxswing/laf/icons/resize.gif"));
            }
        });
        UIManager.put("InternalFrame.iconifyIcon", new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
                return new ImageIcon(classLoader.getResource("com/syveza/ajaxswing/laf/icons/iconify.gif"));
            }
        });
        UIManager.put("InternalFrame.icon", new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
                return new ImageIcon(classLoader.getResource("com/syveza/ajaxswing/laf/icons/empty.gif"));
            }
        });
        UIManager.put("Tree.openIcon", new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
                return new ImageIcon(classLoader.getResource("com/syveza/ajaxswing/laf/icons/TreeOpen.gif"));
            }
        });
        UIManager.put("Tree.closedIcon", new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
                return new ImageIcon(classLoader.getResource("com/syveza/ajaxswing/laf/icons/TreeClosed.gif"));
            }
        });
        UIManager.put("Tree.leafIcon", new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
                return new ImageIcon(classLoader.getResource("com/syveza/ajaxswing/laf/icons/TreeLeaf.gif"));
            }
        });
        
        // The checkbox and radio icons come from AjaxSwingIconFactory on first request, not from a
        // gif file.
        UIManager.put("CheckBox.icon", new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
            	return AjaxSwingIconFactory.getCheckBoxIcon();
            }
        });
        UIManager.put("RadioButton.icon", new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
            	return AjaxSwingIconFactory.getRadioButtonIcon();
            }
        });
        
        // One lazy value is registered under every border key below. Because each key's lazy value
        // is replaced by its own result on first lookup, each key ends up with a separate
        // FrameBorder instance.
        UIDefaults.LazyValue windowBorder = new UIDefaults.LazyValue()
        {
            public Object createValue(UIDefaults uidefaults)
            {
                return new FrameBorder();
            }

        };
        UIManager.put("InternalFrame.border", windowBorder);
        UIManager.put("RootPane.frameBorder", windowBorder);
        UIManager.put("InternalFrame.optionDialogBorder", windowBorder);
        UIManager.put("InternalFrame.paletteBorder", windowBorder);
        UIManager.put("RootPane.plainDialogBorder", windowBorder);
        UIManager.put("RootPane.informationDialogBorder", windowBorder);
        UIManager.put("RootPane.errorDialogBorder", windowBorder);
        UIManager.put("javax.swing.plaf.metal.MetalBorders$ErrorDialogBorder", windowBorder);
        UIManager.put("RootPane.colorChooserDialogBorder", windowBorder);
        UIManager.put("RootPane.fileChooserDialogBorder", windowBorder);
        UIManager.put("RootPane.questionDialogBorder", windowBorder);
        UIManager.put("RootPane.warningDialogBorder", windowBorder);
        
    }

    protected ColorUIResource getSecondary1()
    {
        return secondary1;
    }
    
    protected ColorUIResource getWhite()
    {
        return white;
    }

}
