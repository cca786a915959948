/*
 * Renders a file chooser as an HTML file input with approve and cancel buttons, and turns the
 * browser's upload actions back into chooser calls. renderComponent writes the markup and tags the
 * cancel button with the chooser's component name. updateComponent reads the action string and the
 * request parameters. It then either cancels the chooser or selects the uploaded file on the Swing
 * event thread.
 */
package com.syveza.ajaxswing.v4.render;

import com.syveza.ajaxswing.core.ActionData;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.core.NameUtils;
import com.syveza.ajaxswing.v4.ComponentGraphics;
import com.syveza.core.TraceMgr;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DefaultJFileChooserProcessor implements ComponentRenderer, ComponentUpdater {
	
	public void initialize() {
	}
	
	public void renderComponent(ComponentGraphics g, Component component) throws Exception {
		JFileChooser chooser = (JFileChooser)component;
		// When the chooser has no approve text set, the button falls back to the look-and-feel's
		// open-button text.
		String openButtonText = chooser.getApproveButtonText();
		if(openButtonText==null) {
			openButtonText = UIManager.getString("FileChooser.openButtonText");
		}
		String cancelButtonText = UIManager.getString("FileChooser.cancelButtonText");
		 
		g.append("<div onclick=\"return cancelBubbleEvent(event);\" style=\"height:");
		g.append(chooser.getHeight());
		g.append("px;\">");
		g.append("<input type=\"file\" id=\"upload_file\" name=\"upload_file\" size=\"60\"");
		g.append(" style=\"width:390px; margin-left:2px; height:20px;\">");
		g.append("<input type=submit id=\"upload_ok\" name=\"upload_cancel\" value=\"");
		g.appendText(openButtonText);
		g.append("\"  class=submit style=\"padding:2px 5px;\">");
		g.append("<input type=submit id=\"upload_cancel\" name=\"upload_cancel\" style=\"padding:2px 5px;\" value=\"");
		g.appendText(cancelButtonText);
		g.append("\" ajsParentWindow=\"");
		g.append(NameUtils.getComponentName(chooser));
		g.append("\" class=\"submit\">");
		g.append("</div>");
		
	}
	
	public boolean updateComponent(ActionData actionData, HttpRequestData data) throws Exception {
		TraceMgr.trace(this,"Update filechooser component...");
		Component component = actionData.getComponent();
		// Only actions under /upload/ are handled: one ending in /cancel cancels the chooser, and
		// any other selects the file named by the upload.localFile request parameter. The method
		// returns true for every action, whether it was handled or not.
		if (actionData.getActionString().startsWith("/upload/")) {
			final JFileChooser chooser = (JFileChooser) component;
			if(actionData.getActionString().endsWith("/cancel")) {
				chooser.cancelSelection();
			} else {
				final File clickedFile = new File((String) data.getParams().get("upload.localFile"));
				// Directories are rejected because an HTML file input can only send files; in
				// DIRECTORIES_ONLY mode a plain file is left unselected.
				if (clickedFile.isDirectory()) {
					throw new RuntimeException("AjaxSwing doesn't support uploading directories because of html limitations");
				}
				if (chooser.getFileSelectionMode() != JFileChooser.DIRECTORIES_ONLY) {
					// in other modes, it just sends you the file,
					// assuming you're interested only in file.
					// On the event thread, where the chooser lists the file's folder as it
					// changes to it.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							chooser.setSelectedFile(clickedFile);
							chooser.setSelectedFiles(new File[] { clickedFile });
							chooser.approveSelection();
						}
					});
				} 
			}
		}
		return true;
	}
	
}
