package com.syveza.ajaxswing.gui;

import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.gui.peer.AjaxSwingButtonPeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingCheckboxPeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingChoicePeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingDialogPeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingFramePeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingGenericPeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingLabelPeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingListPeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingPanelPeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingTextAreaPeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingTextFieldPeer;
import com.syveza.ajaxswing.gui.peer.AjaxSwingWindowPeer;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.dnd.AjaxSwingDragListener;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.peer.ButtonPeer;
import java.awt.peer.CanvasPeer;
import java.awt.peer.CheckboxPeer;
import java.awt.peer.ChoicePeer;
import java.awt.peer.DialogPeer;
import java.awt.peer.FramePeer;
import java.awt.peer.LabelPeer;
import java.awt.peer.ListPeer;
import java.awt.peer.MouseInfoPeer;
import java.awt.peer.PanelPeer;
import java.awt.peer.TextAreaPeer;
import java.awt.peer.TextFieldPeer;
import java.awt.peer.WindowPeer;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import sun.awt.AjaxSwingMouseInfoPeer;
import sun.awt.SunToolkit;

/**
 * <p>Description:
 * The AWT toolkit of the agents: peers that paint nothing on the server, each agent's own event
 * queue and clipboard, and a record of where each image came from so pages can link to it.
 * </p>
 */
public abstract class AjaxSwingToolkit extends SunToolkit {

	/**
	 * Toolkit configured before ClientAgent installed this one; kept only, nothing delegates to it.
	 */
	private static String delegateToolkitClassName;

	/** Source URLs of images loaded from anything but files and jars. */
	private static final Map<Image, String> imageUrls = Collections.synchronizedMap(new WeakHashMap<Image, String>());

	/** Source files of images, as paths or jar:file: URLs. */
	private static final Map<Image, String> imageFileNames = Collections.synchronizedMap(new WeakHashMap<Image, String>());

	/**
	 * One mouse info peer per toolkit instance, shared by every agent.
	 */
	private final MouseInfoPeer mouseInfoPeer = new AjaxSwingMouseInfoPeer();

	/** Clipboard of code running outside any agent. */
	private Clipboard clipboard;

	public static void setDelegateToolkitClassName(String className) {
		delegateToolkitClassName = className;
	}

	/**
	 * The URL an image was loaded from when that was neither a file nor a jar entry, else null.
	 */
	public static String getImageUrl(Image image) {
		// Both maps hold weak keys, so an entry disappears once its image is garbage collected.
		return image == null ? null : imageUrls.get(image);
	}

	/**
	 * The file an image was loaded from: a path, or a jar:file: URL for a jar entry; else null.
	 */
	public static String getImageFileName(Image image) {
		return image == null ? null : imageFileNames.get(image);
	}

	/**
	 * The source of an icon's image, its URL first, then its file; null for icons that are
	 * painted rather than loaded.
	 */
	public static String getIconFileName(Icon icon, Component component) {
		// Only an ImageIcon has an image to trace; any other icon gives null.
		if (!(icon instanceof ImageIcon))
			return null;
		Image image = ((ImageIcon) icon).getImage();
		String name = getImageUrl(image);
		// The URL map is checked first, then the file map.
		return name != null ? name : getImageFileName(image);
	}

	/**
	 * Plain file names are stored exactly as given; they are not made absolute.
	 */
	private static Image record(Image image, String fileName) {
		if (image != null && fileName != null)
			imageFileNames.put(image, fileName);
		return image;
	}

	private static Image record(Image image, URL url) {
		if (image == null || url == null)
			return image;
		// A file: URL becomes a platform path, for example file:/tmp/a%20b.png gives /tmp/a b.png
		// on Unix. A URL that File cannot take falls back to its raw, still percent-encoded path.
		if ("file".equals(url.getProtocol())) {
			try {
				imageFileNames.put(image, new File(url.toURI()).getPath());
			} catch (Exception e) {
				imageFileNames.put(image, url.getPath());
			}
		} else if ("jar".equals(url.getProtocol())) {
			// A jar entry keeps the full jar:file:...!/entry form, which names both the archive
			// and the entry.
			imageFileNames.put(image, url.toExternalForm());
		} else {
			// Any other protocol, http for example, is stored as a URL that a page can link to.
			imageUrls.put(image, url.toExternalForm());
		}
		return image;
	}

	public Image getImage(String filename) {
		// Recording happens after the superclass call; a null image records nothing.
		return record(super.getImage(filename), filename);
	}

	public Image getImage(URL url) {
		return record(super.getImage(url), url);
	}

	public Image createImage(String filename) {
		return record(super.createImage(filename), filename);
	}

	public Image createImage(URL url) {
		return record(super.createImage(url), url);
	}

	/*
	 * Peers
	 */

	public FramePeer createFrame(Frame target) {
		// Each create method returns a new AjaxSwing peer bound to its target.
		return new AjaxSwingFramePeer(target);
	}

	public DialogPeer createDialog(Dialog target) {
		return new AjaxSwingDialogPeer(target);
	}

	public WindowPeer createWindow(Window target) {
		return new AjaxSwingWindowPeer(target);
	}

	public PanelPeer createPanel(Panel target) {
		return new AjaxSwingPanelPeer(target);
	}

	public CanvasPeer createCanvas(Canvas target) {
		return new AjaxSwingGenericPeer(target);
	}

	public ButtonPeer createButton(Button target) {
		return new AjaxSwingButtonPeer(target);
	}

	public CheckboxPeer createCheckbox(Checkbox target) {
		return new AjaxSwingCheckboxPeer(target);
	}

	public ChoicePeer createChoice(Choice target) {
		return new AjaxSwingChoicePeer(target);
	}

	public LabelPeer createLabel(Label target) {
		return new AjaxSwingLabelPeer(target);
	}

	public ListPeer createList(List target) {
		return new AjaxSwingListPeer(target);
	}

	public TextAreaPeer createTextArea(TextArea target) {
		return new AjaxSwingTextAreaPeer(target);
	}

	public TextFieldPeer createTextField(TextField target) {
		return new AjaxSwingTextFieldPeer(target);
	}

	public MouseInfoPeer getMouseInfoPeer() {
		return mouseInfoPeer;
	}

	/**
	 * Mouse drags come as AjaxSwingDragListener, which AjaxSwingDndSupport plays drops with.
	 */
	@SuppressWarnings("unchecked")
	public <T extends DragGestureRecognizer> T createDragGestureRecognizer(Class<T> recognizerClass,
			DragSource dragSource, Component c, int srcActions, DragGestureListener dgl) {
		// Only mouse drag recognizers are supported; any other recognizer class gives null.
		if (MouseDragGestureRecognizer.class.equals(recognizerClass))
			return (T) new AjaxSwingDragListener(dragSource, c, srcActions, dgl);
		return null;
	}

	/**
	 * The peer of drags started by AjaxSwingDragListener (the return type names it because
	 * java.awt.dnd.peer is not exported); other drags fail.
	 */
	public AjaxSwingDragListener.DragSourcePeer createDragSourceContextPeer(DragGestureEvent dge)
			throws InvalidDnDOperationException {
		if (dge.getSourceAsDragGestureRecognizer() instanceof AjaxSwingDragListener)
			return ((AjaxSwingDragListener) dge.getSourceAsDragGestureRecognizer()).createDragSourceContextPeer();
		throw new InvalidDnDOperationException("only drags of AjaxSwingDragListener are supported");
	}

	/**
	 * Frames may be maximized to the browser window (AjaxSwingFramePeer.setState); no iconifying.
	 */
	public boolean isFrameStateSupported(int state) {
		// Iconified states, and a frame maximized in only one direction, report false.
		return state == Frame.NORMAL || state == Frame.MAXIMIZED_BOTH;
	}

	/*
	 * Per agent
	 */

	/**
	 * The event queue of the agent whose thread asks, so each application runs on its own queue;
	 * the toolkit's own queue for threads outside any agent or before the agent made its queue.
	 */
	protected EventQueue getSystemEventQueueImpl() {
		// The agent is found from the calling thread on every call, so one toolkit serves every
		// agent.
		ClientAgent agent = ClientAgent.findCurrentInstance();
		if (agent != null) {
			EventQueue queue = agent.getEventQueue();
			if (queue != null)
				return queue;
		}
		return super.getSystemEventQueueImpl();
	}

	/**
	 * The clipboard of the agent whose thread asks; one toolkit-wide clipboard outside agents.
	 */
	public Clipboard getSystemClipboard() {
		ClientAgent agent = ClientAgent.findCurrentInstance();
		// An agent's clipboard is never the toolkit-wide one.
		if (agent != null)
			return agent.getClipboard();
		// Made lazily under the toolkit's lock, so concurrent callers outside agents share one
		// clipboard.
		synchronized (this) {
			if (clipboard == null)
				clipboard = new Clipboard("System");
			return clipboard;
		}
	}

	/*
	 * Nothing native to reach
	 */

	public void beep() {
	}

	/**
	 * There is no display to flush.
	 */
	public void sync() {
	}

	/**
	 * Browser pixels: 96 per inch.
	 */
	public int getScreenResolution() {
		return 96;
	}

	/**
	 * No printing through AWT; applications print through ClientAgent.print.
	 */
	public PrintJob getPrintJob(Frame frame, String jobtitle, Properties props) {
		return null;
	}
}
