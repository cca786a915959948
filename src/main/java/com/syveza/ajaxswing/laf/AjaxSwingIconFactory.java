/*
 * Paints 13-pixel check box and radio button icons for any component. Each static getter creates
 * its icon on the first call and returns that same instance afterwards. Both icon classes read the
 * button's model through the shared helpers, which pick the fill and mark colours. They then paint
 * in a fixed order: fill, then outline, then the mark when selected, so the outline lands over the
 * fill's edge.
 */
package com.syveza.ajaxswing.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Flat check box and radio button icons for the light theme, in the manner of MetalIconFactory:
 * a white box (or circle) outlined in the control shadow, with a dark mark when selected; grey when
 * disabled. They paint with plain rectangles, lines and ovals only.
 */
public class AjaxSwingIconFactory implements Serializable
{
    /**
     * Width and height of both icons. Outlines are drawn SIZE - 1 wide because drawRect and
     * drawOval cover one pixel more than the size given, so 12 yields the full 13 pixels.
     */
    private static final int SIZE = 13;

    private static Icon checkBoxIcon;
    private static Icon radioButtonIcon;

    public static Icon getCheckBoxIcon()
    {
        if (checkBoxIcon == null)
            checkBoxIcon = new CheckBoxIcon();
        return checkBoxIcon;
    }

    public static Icon getRadioButtonIcon()
    {
        if (radioButtonIcon == null)
            radioButtonIcon = new RadioButtonIcon();
        return radioButtonIcon;
    }

    /**
     * Model of the button painted, or null for other components.
     */
    private static ButtonModel getModel(Component c)
    {
        // A component that is not a button gets null, which paints as an enabled, unselected
        // control.
        return c instanceof AbstractButton ? ((AbstractButton) c).getModel() : null;
    }

    private static Color getMarkColor(ButtonModel model)
    {
        return model == null || model.isEnabled() ? MetalLookAndFeel.getControlInfo() : MetalLookAndFeel.getControlDisabled();
    }

    private static Color getFillColor(ButtonModel model)
    {
        // A button held down (enabled, pressed and armed) gets the shadow fill. Enabled buttons
        // and non-buttons get white, and disabled ones get the control colour.
        if (model != null && model.isEnabled() && model.isPressed() && model.isArmed())
            return MetalLookAndFeel.getControlShadow();
        return model == null || model.isEnabled() ? MetalLookAndFeel.getWhite() : MetalLookAndFeel.getControl();
    }

    private static class CheckBoxIcon implements Icon, UIResource, Serializable
    {
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            ButtonModel model = getModel(c);
            g.setColor(getFillColor(model));
            // The fill covers x to x+11, and the outline drawn next reaches x+12.
            g.fillRect(x, y, SIZE - 1, SIZE - 1);
            g.setColor(model == null || model.isEnabled() ? MetalLookAndFeel.getControlDarkShadow() : MetalLookAndFeel.getControlDisabled());
            g.drawRect(x, y, SIZE - 1, SIZE - 1);

            if (model != null && model.isSelected())
            {
                // A two pixel wide tick: down from the left, then up to the top right.
                g.setColor(getMarkColor(model));
                for (int i = 0; i < 2; i++)
                {
                    // For i = 0 the tick runs from (x+3,y+5) to (x+5,y+7) and on to (x+9,y+3); i =
                    // 1 repeats it one pixel lower to thicken it.
                    g.drawLine(x + 3, y + 5 + i, x + 5, y + 7 + i);
                    g.drawLine(x + 5, y + 7 + i, x + 9, y + 3 + i);
                }
            }
        }

        public int getIconWidth()
        {
            return SIZE;
        }

        public int getIconHeight()
        {
            return SIZE;
        }
    }

    private static class RadioButtonIcon implements Icon, UIResource, Serializable
    {
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            ButtonModel model = getModel(c);
            g.setColor(getFillColor(model));
            g.fillOval(x, y, SIZE - 1, SIZE - 1);
            g.setColor(model == null || model.isEnabled() ? MetalLookAndFeel.getControlDarkShadow() : MetalLookAndFeel.getControlDisabled());
            g.drawOval(x, y, SIZE - 1, SIZE - 1);

            if (model != null && model.isSelected())
            {
                g.setColor(getMarkColor(model));
                // With SIZE 13 this is a 7-pixel dot from x+3 to x+9, centred within the circle
                // from x to x+12.
                g.fillOval(x + 3, y + 3, SIZE - 6, SIZE - 6);
            }
        }

        public int getIconWidth()
        {
            return SIZE;
        }

        public int getIconHeight()
        {
            return SIZE;
        }
    }
}
