/*
 * Puts an applet alone in the centre of a frame and packs the frame around it.
 */
package com.syveza.ajaxswing.gui;

import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.ClientAgent;

import java.applet.Applet;
import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * The frame an applet runs in: titled applet.title and sized applet.width x applet.height.
 */
public class AjaxSwingAppletFrame extends JFrame {

	protected Applet applet;

	public AjaxSwingAppletFrame(ClientAgent agent, Applet applet) {
		// Without applet.title, the frame is titled with the application's name.
		super(agent.getProps().getProperty(AjaxSwingProperties.APPLET_TITLE, agent.getAppName()));
		this.applet = applet;

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(applet, BorderLayout.CENTER);

		int width = agent.getProps().getIntProperty(AjaxSwingProperties.APPLET_WIDTH, 0);
		int height = agent.getProps().getIntProperty(AjaxSwingProperties.APPLET_HEIGHT, 0);
		// A missing or zero width or height leaves the applet at its own preferred size.
		if (width > 0 && height > 0) {
			applet.setSize(width, height);
			// pack() works from preferred sizes, so the content pane takes on the applet's set
			// size (for example 400 x 300).
			getContentPane().setPreferredSize(applet.getSize());
		}
		pack();
	}
}
