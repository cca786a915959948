/*
 * Paints Swing components and icons into in-memory images, which become an img element or a PNG
 * file in the client agent's temp directory. renderComponent builds a snapshot through
 * generateImage and asks ComponentGraphics for its URL. Icon files written with keepUntilRestart
 * false are listed in the page's props under snapshotRenderer.fileNames, and the shared instance
 * registers as the page's observer. update deletes the files ImageUtils allows and stops observing
 * once that list is empty.
 */
package com.syveza.ajaxswing.v4.render;

import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.rendering.html.HTMLPage;
import com.syveza.ajaxswing.v4.ComponentGraphics;
import com.syveza.ajaxswing.v4.utils.ImageUtils;
import com.syveza.core.TraceMgr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Special Swing component renderer. This implementation takes snapshot image of component
 * and produces &lt;img&gt; element in response, which references the snapshot image.
 * Temporary icon image files are deleted when the observed HTMLPage notifies this renderer.
 */
public class SnapshotRenderer implements Observer, ComponentRenderer {
	/**
	 * There is one shared instance, so adding it again as an observer of the same page does not
	 * register it twice.
	 */
	private static final SnapshotRenderer instance = new SnapshotRenderer();

	public static SnapshotRenderer getInstance() {
		return instance;
	}

	public void initialize() {
	}

	public void renderComponent(ComponentGraphics g, Component comp) throws Exception {
		// BufferedImage rejects a zero width or height, so an empty component produces no markup
		// at all.
		if(comp.getWidth()==0 || comp.getHeight()==0) {
			return;
		}
		BufferedImage image = generateImage(g.getPage(), comp);
		g.append("<img src=\"");
		g.append(g.getImageUrl(image));
		g.append("\" class=\"SnapshotRenderer\" />");
	}

	public BufferedImage generateIconImage(HTMLPage page, Component comp, Icon icon) throws AjaxSwingException {
		int width = icon.getIconWidth();
		String key = "component.";
		key += icon.getClass().getName();
		key += ".width";
		// A client property named component. plus the icon class name plus .width can override the
		// icon's own width, while the height always comes from the icon.
		width = page.getClientAgent().getProps().getIntProperty(key, width);
		int height = icon.getIconHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		Component ccomp = null;
		// A check box is painted on itself; any other component is replaced by a transparent
		// JPanel sized to the image and given the component's foreground colour.
		if(comp instanceof JCheckBox) {
			ccomp = comp;
		} else {
			ccomp = new JPanel();
			ccomp.setBounds(0,0,width, height);
			ccomp.setForeground(comp.getForeground());
		} 
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setClip(0, 0, width, height);
		g.setBackground(new Color(0,0,0,0));
		g.setColor(new Color(0,0,0,0));
		ccomp.setBackground(new Color(0,0,0,0));
		g.fillRect(0,0,width,height);
		try {
			// this is for checkboxes... 
			icon.paintIcon(ccomp, g, 0, 0);
		} catch (ClassCastException x) {
			// An icon that casts its component to some other type throws here, so it is painted
			// again with the real component.
			icon.paintIcon(comp, g, 0, 0);
		}
		return image;
	}

	public String generateIconImageFile(HTMLPage page, BufferedImage image, boolean keepUntilRestart) {
		try {
			// compose image file
			String imageName = generateIconImageName(page);
			String fileName = generateFileName(page, imageName);

			// write image file
			writePNGImage(page, fileName, image);
			if (!keepUntilRestart) {
				storeAndObserveFile(page, fileName);
			}
			// Returns only the file name, not the temp directory path, and rethrows any failure as
			// a RuntimeException.
			return imageName;
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	public BufferedImage generateImage(HTMLPage page, Component comp) throws AjaxSwingException {
		BufferedImage image = null;
		String format = page.getClientAgent().getWindowProperty(page.getTitle(), "snapshotRenderer.format"); 
		// Without a window setting the format is png, which builds an ARGB image; any other value
		// builds an indexed-colour image.
		if(format==null) {
			format = "png";
		}
		// compose image instance (PNG or indexed)
		if (format != null) {
			if ("png".equalsIgnoreCase(format)) {
				image = new BufferedImage(comp.getWidth(),
					comp.getHeight(), BufferedImage.TYPE_INT_ARGB);
			} else {
				image = new BufferedImage(comp.getWidth(),
					comp.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
			}
		}
		// paint component on image
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setClip(0, 0, comp.getWidth(), comp.getHeight());
		// getBackgroundColor never returns null, so the area is first cleared with the component's
		// background, the configured colour or white before the component paints itself.
		Color c = getBackgroundColor(page, comp);
		if (c != null) {
			g.setBackground(c);
			g.clearRect(0, 0, comp.getWidth(), comp.getHeight());
		}
		comp.paint(g);
		return image;
	}

	public void update(Observable observable, Object arg) {
		TraceMgr.trace(this,"Deleting temporary image files...", 6);
		HTMLPage page = (HTMLPage)observable;
		List<String> files = (List<String>)page.getProps().get("snapshotRenderer.fileNames");
		if(files!=null) {
			for(  Iterator<String> it=files.iterator(); it.hasNext(); ) {
				String fileName = it.next();
				try {
					File file = new File(fileName);
					// check if no other HTML session uses the image
					if (ImageUtils.canDelete(file.getName())) {
						TraceMgr.trace(this,"Deleting file " + fileName, 6);
						file.delete();
						// Only deleted names leave the list; names that ImageUtils refuses, or
						// that fail with an exception, stay for the next notification.
						it.remove();
					}
				} catch (Exception x) {
					TraceMgr.trace(this,"Failed to delete temp file " + fileName, x);
				}
			}
			TraceMgr.trace(this,"Deleted files", 6);
		}
		// observes until its last file is gone, so that files still in use are tried again
		if(files==null || files.isEmpty())
			page.deleteObserver(this);
	}

	public void writePNGImage(HTMLPage page, String fileName, BufferedImage image) throws Exception {
		FileOutputStream fos = null;
		try {
			TraceMgr.trace(this,"Writing component image to file " + fileName, 6);
			fos = new FileOutputStream(fileName);
			// Writes PNG whatever snapshotRenderer.format says, and the finally block closes the
			// stream even when writing fails.
			ImageIO.write(image, "PNG", fos);
			TraceMgr.trace(this,"Wrote successfully", 6);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	protected String generateFileName(HTMLPage page, String imageName) {
		// No separator is added here, so the file lands inside the temp directory only when that
		// path ends with one.
		return page.getClientAgent().getInitData().getTempDirPath() + imageName;
	}

	protected String generateIconImageName(HTMLPage page) throws Exception {
		// generate short image name from app name, timestamp and snapshot index
		String ident = String.valueOf(System.currentTimeMillis());
		// Keeps the last six digits of the millisecond clock; for app App, a clock ending in
		// 123456 and index 3, the name is iApp_123456_3.png, and the index then advances.
		ident = ident.substring(ident.length() - 6); // cut down length
		StringBuffer sb = new StringBuffer(100);
		sb.append('i');
		sb.append(page.getClientAgent().getAppName());
		sb.append('_');
		sb.append(ident);
		sb.append('_');
		sb.append(page.getSnapshotImageIndex());
		page.incSnapshotIndex();
		sb.append(".png");
		
		return sb.toString();
	}

	protected Color getBackgroundColor(HTMLPage page, Component comp) {
		Color c = comp.getBackground();
		if (c == null) {
			// use window props
			String color = page.getClientAgent().getWindowProperty(page.getTitle(), "snapshotRenderer.backgroundColor");
			if (color != null) {
				if (color.length() != 6) {
					throw new AjaxSwingException("Configuration error, color format is RRGGBB in hexdecimal form");
				}
				// Parses hex pairs, so FF8000 gives red 255, green 128 and blue 0, while non-hex
				// digits raise NumberFormatException.
				int R = Integer.parseInt(color.substring(0, 2), 16);
				int G = Integer.parseInt(color.substring(2, 4), 16);
				int B = Integer.parseInt(color.substring(4, 6), 16);
				c = new Color(R, G, B);
			}
		}
		if (c == null) {
			c = Color.WHITE;
		}
		return c;
	}

	private void storeAndObserveFile(HTMLPage page, String fileName) {
		List<String> files = (List<String>)page.getProps().get("snapshotRenderer.fileNames");
		if(files==null) {
			files = new ArrayList<String>();
			page.getProps().put("snapshotRenderer.fileNames", files);
		}
		// again after a reset that dropped this observer (an observer is added once)
		page.addObserver(this);
		files.add(fileName);
	}

}
