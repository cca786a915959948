package com.syveza.ajaxswing.laf.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Border of frames, dialogs and internal frames, after MetalBorders.FrameBorder but flat: a
 * band of the colour "FrameBorder.color" (the light theme sets it) with a darker outer line.
 */
public class FrameBorder extends AbstractBorder implements UIResource
{
    /** Two pixels a side, as ClientAgent.getMaximumWindowSize allows for decorated windows. */
    private static final int THICKNESS = 2;

    public FrameBorder()
    {
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
    {
        Color color = UIManager.getColor("FrameBorder.color");
        // Falls back to the Metal control shadow when the theme sets no colour.
        if (color == null)
            color = MetalLookAndFeel.getControlShadow();

        g.setColor(color);
        // With THICKNESS 2 this runs once, drawing the band one pixel in. For w 100 it covers x +
        // 1 to x + 98, inside the darker outer line drawn next.
        for (int i = 1; i < THICKNESS; i++)
            g.drawRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1);

        g.setColor(color.darker());
        g.drawRect(x, y, w - 1, h - 1);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        // Fills and returns the caller's Insets instead of making a new one.
        insets.set(THICKNESS, THICKNESS, THICKNESS, THICKNESS);
        return insets;
    }
}
