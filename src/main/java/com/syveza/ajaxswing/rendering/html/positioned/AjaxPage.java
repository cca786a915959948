package com.syveza.ajaxswing.rendering.html.positioned;

import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.NameUtils;
import com.syveza.ajaxswing.rendering.html.HTMLPage;
import com.syveza.ajaxswing.v4.utils.ComponentUtils;
import com.syveza.core.TraceMgr;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.SwingHelper;
import javax.swing.SwingUtilities;

/**
 * This class is responsible for rendering HTML
 */
public class AjaxPage extends HTMLPage {
	/**
	 * Maximum wait, in milliseconds, for a requested download file to appear before the request is
	 * denied. 600000 ms is 10 minutes.
	 */
	public final static int MAX_TIME_FOR_WRITE_FILE = 600000; // 10 minutes
	/**
	 * Hashes from the previous rendering
	 */
	protected HashMap<String, ComponentHash> previousComponentHashes = new HashMap<String, ComponentHash>();

	/**
	 * Hashes from the current rendering
	 */
	protected HashMap<String, ComponentHash> componentHashes = new HashMap<String, ComponentHash>();
	protected HashMap<String, AjaxComponentState> componentStates = new HashMap<String, AjaxComponentState>(); // keeps
																												// info
																												// about
																												// components

	protected HashMap<Component, Boolean> componentDirtyStates = new HashMap<Component, Boolean>(); // keeps info about
																									// dirty components

	protected Stack<AjaxComponentState> componentStatesStack = new Stack<AjaxComponentState>(); // used to keep stack of
																								// nested AjaxComponent
	/**
	 * This flag tells us if partial update from component is available
	 */
	protected boolean partialUpdateAvailable;
	/**
	 * Use this to serialize components to Json
	 */
	protected ObjectMapper jsonSerializer = new ObjectMapper();

	/**
	 * Response sent to the client in case of partial update
	 */
	protected AjaxResponse ajaxResponse;

	public AjaxPage() throws Exception {
		super();
	}

	public HashMap<String, ComponentHash> getPreviousComponentHashes() {
		return previousComponentHashes;
	}

	public void setPreviousComponentHashes(HashMap<String, ComponentHash> previousComponentHashes) {
		this.previousComponentHashes = previousComponentHashes;
	}

	public void setAjaxResponse(AjaxResponse ajaxResponse) {
		this.ajaxResponse = ajaxResponse;
	}

	/**
	 * This basically provides the magic of partial updates. At startInterval we remember cursor of our byte buffer
	 * will see why later.
	 * @param component
	 */
	public void startInterval(Object component) {
		startInterval(component, "");
	}

	/**
	 * Special function to start interval with special id postfix, necessary in case when we have same ids of components
	 * because of nesting of JScrollPane.createVerticalScrollBar() and JScrollPane.createHorizontalScrollBar() into
	 * components
	 * @param component
	 * @param namePostfix
	 */
	public void startInterval(Object component, String namePostfix) {
		// first we need to inform parent interval what was the its ending symbol
		// before current interval started
		if (!componentStatesStack.isEmpty()) {
			// Close the parent's current interval at the present length of its output, so the
			// parent's captured HTML stops where this child's begins.
			AjaxComponentState parentState = componentStatesStack.peek();
			PageInterval lastInterval = parentState.getLastInterval();
			// An interval with no output yet is taken to write into the page body.
			if (lastInterval.output == null) {
				lastInterval.output = getBody();
			}
			lastInterval.end = lastInterval.output.length();

		}
		AjaxComponentState ajaxState = new AjaxComponentState(component, this, namePostfix);
		ajaxState.startInterval(this);
		componentStatesStack.push(ajaxState);
		// A component with no hash from the previous render is new to the client, so partial
		// update is switched off for it and for everything rendered inside it. endInterval
		// restores the flag.
		ComponentHash oldHash = getPreviousComponentHashes().get(ajaxState.getState().getComponentId());

		// Save the flag before it can be cleared below. This way one new component does not turn
		// off partial updates for its siblings.
		ajaxState.partialUpdateAllowed = isPartialUpdateAllowed();
		// we need to remember if partial update was allowed before page changed
		if (oldHash == null) {
			// page changed, no partial update allowed
			setPartialUpdateAllowed(false);
		}

		if (component instanceof JDialog) {
			// A dialog's layered pane is tagged with the dialog's id under componentParentId.
			AjaxSwingProperties.setClientProperty(
					((JDialog) component).getLayeredPane(), "componentParentId",
					ajaxState.getState().getComponentId());
		}

	}

	/**
	 * Another magic of partial update. Here we determine if component changed and call determineAction and after that
	 * we reset partial updates flag to what it was before changing state
	 * @param component
	 */
	public void endInterval(Object component) {
		// Must pair with startInterval. Intervals close in reverse order of opening, and popping
		// an empty stack throws EmptyStackException.
		AjaxComponentState ajaxState = componentStatesStack.pop(); // pop up
		ajaxState.endInterval(this);

		// here, we need to change parent state last interval so it knows
		// everything about its nested state
		AjaxComponentState parentState = null;
		if (!componentStatesStack.isEmpty()) {
			parentState = componentStatesStack.peek();
			// Start a fresh interval in the parent, so output written after this child is tracked
			// apart from the child's.
			parentState.startInterval(this);
		}

		if (!ajaxState.ignoreThisState()) {

			ComponentHash oldHash = getPreviousComponentHashes().get(ajaxState.getState().getComponentId());

			ajaxState.computeHash(this);
			
			// A missing window gives hash 0. The window hash lets blocked windows keep their
			// components' hashes across renders.
			Integer windowHash = new Integer(getRenderContext().getWindow() != null ? getRenderContext().getWindow().hashCode() : 0);
			
			ComponentHash componentHash = new ComponentHash(ajaxState.getState().getParentId(), ajaxState.getHash(), windowHash);

			// Every state that isn't ignored is hashed, even when nothing is sent for it.
			// afterRender carries these hashes into the next render's comparison.
			getComponentHashes().put(ajaxState.getState().getComponentId(), componentHash);

			// Needs the flag saved at startInterval and at least one captured interval. With no
			// intervals there is no HTML to cut out.
			boolean partialUpdateAllowed = ajaxState.partialUpdateAllowed
					&& ajaxState.getPageIntervals().size() > 0;

			if (!partialUpdateAllowed && parentState != null && parentState.hasIntervals() && ajaxState.hasIntervals()
					&& parentState.getLastInterval().output != ajaxState.getLastInterval().output) {
				// child rendered into a different output than its parent, so it can still be updated on its own
				partialUpdateAllowed = true;
			}

			if (partialUpdateAllowed) {
				determineAjaxAction(component, ajaxState, oldHash);
			}
		}
		// Restore the flag saved at startInterval. This runs even for ignored states.
		setPartialUpdateAllowed(ajaxState.partialUpdateAllowed);

	}

	/**
	 * Here we remember components which can be updated with partial update, also remember html of such components, also
	 * we get dirty flag sent from user code through renderer
	 * @param component
	 * @param ajaxState
	 * @param oldHash
	 */
	protected void determineAjaxAction(Object component, AjaxComponentState ajaxState, ComponentHash oldHash) {
		AjaxComponentState actionableState = null;

		// A known component gets action 3 only when its hash differs or it is marked dirty. Its
		// HTML is kept only while the current flag still allows partial update. An unknown
		// component gets action 2 and its HTML is always kept.
		if (oldHash != null) {
			if (shouldUpdateComponent(ajaxState.getHash(), oldHash.hash, component)) {
				ajaxState.getState().setAction(ComponentState.UPDATE);
				if (isPartialUpdateAllowed()) {
					actionableState = ajaxState;
				}
			}
		} else {
			ajaxState.getState().setAction(ComponentState.INSERT);
			actionableState = ajaxState;
		}
		if (actionableState != null) {
			setComponentHtml(actionableState);
			getComponentStates().put(ajaxState.getState().getComponentId(), actionableState);
		}
		// Checking the level first avoids building the message when it would not be traced.
		if (TraceMgr.getCutoffLevel() > 9) {
			TraceMgr.trace(this, "Component state for " + ajaxState.getState().getComponentId() + " is " + ComponentState.getActionDescription(ajaxState.getState().getAction()), 10);
		}
	}

	/**
	 * Here we just compare hashes to see if component really changed
	 * @param newHash
	 * @param oldHash
	 * @param component
	 * @return
	 */
	protected boolean shouldUpdateComponent(final int newHash, final int oldHash, final Object component) {
		boolean shouldUpdateComponent = newHash != oldHash;
		Boolean dirtyState = getComponentDirtyStates().get(component);
		// An explicit dirty flag overrides the hash comparison either way. False suppresses an
		// update even when the hash changed, and true forces one when it didn't.
		return dirtyState != null ? dirtyState.booleanValue() : shouldUpdateComponent;
	}

	/**
	 * Here we set html from last interval
	 * @param actionableState
	 */
	protected void setComponentHtml(AjaxComponentState actionableState) {
		// The HTML runs from the first interval's start to the last interval's end, cut from the
		// last interval's buffer. Example: start 120 and end 480 give the 360 characters in
		// between.
		int start = actionableState.getFirstInterval().start;
		int end = actionableState.getLastInterval().end;
		StringBuilder output = actionableState.getLastInterval().output;
		actionableState.getState().setHtml(output.substring(start, end));
	}

	/**
	 * Returned array of ComponentState objects which we then use to send from server to client as response to ajax ajaxPoll
	 * @return
	 */
	public ComponentState[] getActionableComponentStates() {
		// we use Linked Hash map
		// preserve order in which components were added
		
		Map<String, ComponentState> deletedStates = new LinkedHashMap<String, ComponentState>();
		
		TraceMgr.trace(this, "Previous components size = " + getPreviousComponentHashes().size(), 9);
		
		// A component hashed in the last render but absent now is reported with action 1. The
		// exception is a component whose window was blocked, because afterRender keeps those
		// hashes for later renders.
		for (Iterator<String> i = getPreviousComponentHashes().keySet().iterator(); i.hasNext();) {
			String key = i.next();
			ComponentHash previousValue = getPreviousComponentHashes().get(key);
			// If owning window is blocked, do not register its content as deleted
			if(getRenderContext().wasWindowBlocked(previousValue.windowHash)) {
				continue;
			}
			ComponentHash value = getComponentHashes().get(key);
			if (value == null) {
				ComponentState state = new ComponentState(key);
				state.setAction(ComponentState.DELETE);
				deletedStates.put(key, state);
			}
		}

		List<AjaxComponentState> actionableAjaxStates = new ArrayList<AjaxComponentState>();
		// Windows are always sent. Other components are dropped when an ancestor is already being
		// sent, since the ancestor's interval spans theirs. States whose component is neither a
		// Window nor a Component are skipped.
		for (AjaxComponentState ajaxState : getComponentStates().values()) {
			if(ajaxState.component instanceof Window) {
				actionableAjaxStates.add(ajaxState);
			} else if(ajaxState.component instanceof Component) {
				if (!parentStateChanged(ajaxState, getComponentStates())) {
					actionableAjaxStates.add(ajaxState);
				}				
			}
		}
		
		List<ComponentState> actionableStates = new ArrayList<ComponentState>(actionableAjaxStates.size());
		// Deletions come first in the result. A deletion is skipped when a parent is itself
		// deleted or being sent.
		for (ComponentState state : deletedStates.values()) {
			if(!deletedParentStateChanged(state.getComponentId(), deletedStates)) {
				actionableStates.add(state);				
			}
		}
		appendActionableAjaxStates(actionableStates, actionableAjaxStates);
		TraceMgr.trace(this, "Actionable components size = " + actionableStates.size(), 5);
		ComponentState[] array = new ComponentState[actionableStates.size()];
		actionableStates.toArray(array);
		return array;
	}
	
	/**
	 * Favor adding shallow (close to root) components to list first to ajax render all shallower first
	 * @param actionableStates
	 * @param actionableAjaxStates
	 */
	protected void appendActionableAjaxStates(List<ComponentState> actionableStates, List<AjaxComponentState> actionableAjaxStates) {
		// Order comes from AjaxComponentStateComparator. The appended states follow the deletions
		// already in the list.
		Collections.sort(actionableAjaxStates, new AjaxComponentStateComparator());
		// Non-deleted states go after the deleted ones
		List<ComponentState> moreActionableStates = new ArrayList<ComponentState>(actionableAjaxStates.size());
		for (int i = 0; i < actionableAjaxStates.size(); i++) {
			AjaxComponentState ajaxState = actionableAjaxStates.get(i);
			moreActionableStates.add(ajaxState.getState());
		}
		actionableStates.addAll(moreActionableStates);
	}

	/**
	 * This tells if one of parent components of this state present in updated hashes collection
	 * @param ajaxState
	 * @param componentStates
	 * @return
	 */
	protected boolean parentStateChanged(AjaxComponentState ajaxState, Map<String, AjaxComponentState> componentStates) {
		// Checks both the AWT parent chain, matched by component name, and the parent id recorded
		// in the state. The cast requires the state's component to be a Component.
		Component component = (Component) ajaxState.component;
		while (component.getParent() != null) {
			component = component.getParent();
			String parentId = NameUtils.getComponentName(component);
			if (componentStates.containsKey(parentId)) {
				return true;
			}
		}

		if(ajaxState.state.getParentId() != null && componentStates.containsKey(ajaxState.state.getParentId())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Tells if a parent of a deleted component was itself deleted or updated, so the child deletion need not be sent
	 * @param id
	 * @param deletedStates
	 * @return
	 */
	protected boolean deletedParentStateChanged(String id, Map<String, ComponentState> deletedStates) {
		// Follows parent ids through the previous render's hashes. It returns false at a root with
		// a null parent, or when a parent has no previous hash.
		ComponentHash previousValue = getPreviousComponentHashes().get(id);
		while (previousValue != null) {
			if(previousValue.parentId == null) {
				return false;
			}
			if(deletedStates.containsKey(previousValue.parentId)) {
				return true;
			}			
			if (getComponentStates().containsKey(previousValue.parentId)) {
				return true;
			}
			previousValue = getPreviousComponentHashes().get(previousValue.parentId);
		}
		
		return false;
	}


	@Override
	public void beforeRender() {
		super.beforeRender();
		// partial update is only possible when hashes from a previous render exist
		if (isPartialUpdateAllowed()) {
			partialUpdateAvailable = getPreviousComponentHashes().size() != 0;
		} else {
			partialUpdateAvailable = false;
		}
	}

	@Override
	public void afterRender() {
		super.afterRender();
		// Hashes of components in blocked windows are carried over so the next render neither
		// reports them deleted nor loses their baseline. The current render's hashes then
		// overwrite any matching key.
		if(getRenderContext().blockedWindows.size() > 0) {
			HashMap<String, ComponentHash> map = new HashMap<String, ComponentHash>();
			for (String key : getPreviousComponentHashes().keySet()) {
				ComponentHash hash = getPreviousComponentHashes().get(key);
				if(getRenderContext().blockedWindows.containsKey(hash.windowHash)) {
					map.put(key, hash);
				}
			}
			// A shallow copy, so reset clearing componentHashes leaves the saved map intact.
			map.putAll((HashMap<String, ComponentHash>) getComponentHashes().clone());
			setPreviousComponentHashes(map);
		} else {
			// Same copy as above, with nothing carried over when no window is blocked.
			setPreviousComponentHashes((HashMap<String, ComponentHash>) getComponentHashes().clone());
		}
		
		// Dirty flags apply to one render only.
		getComponentDirtyStates().clear();
		if (TraceMgr.getCutoffLevel() >= 5) {
			TraceMgr.trace(this, "Saved hashes for future comparison size = " + getPreviousComponentHashes().size());
		}
	}

	public HashMap<String, ComponentHash> getComponentHashes() {
		return componentHashes;
	}

	public void setComponentHashes(HashMap<String, ComponentHash> componentHashes) {
		this.componentHashes = componentHashes;
	}

	public HashMap<String, AjaxComponentState> getComponentStates() {
		return componentStates;
	}

	public AjaxComponentState peekComponentState() {
		return componentStatesStack.peek();
	}

	public void setComponentStates(HashMap<String, AjaxComponentState> componentStates) {
		this.componentStates = componentStates;
	}

	/**
	 * This method decides whether to return full page or just minimal update in JSON format
	 */
	@Override
	public String toString() {
		// Set in beforeRender, or by setRedirectURL while partial update is allowed.
		if (partialUpdateAvailable) {
			try {				
				TraceMgr.trace(this, "Returning partial update", 6);
				ajaxResponse.setActionableComponentStates(getActionableComponentStates());
				ajaxResponse.setClientHeigth(getClientAgent().getInitData().clientHeight);
				ajaxResponse.setClientWidth(getClientAgent().getInitData().clientWidth);
				ajaxResponse.setUpdateInterval(getClientAgent().getUpdateBrowserInterval());
				ajaxResponse.setRedirectURL(getRedirectURL());

				// Extras queued on the agent are read and then cleared, so each goes out in one
				// response only.
				ClientAgent agent = ClientAgent.getCurrentInstance();
				if (agent.getAppendJavaScript() != null) {
					ajaxResponse.setScript(ajaxResponse.getScript() + agent.getAppendJavaScript());
					agent.clearAppendJavaScript();
				}
				if(agent.getUrlForOpenInNewTab() != null) {
					ajaxResponse.setUrlForOpenInNewTab(agent.getUrlForOpenInNewTab());
					agent.clearUrlForOpenInNewTab();
				}
				
				responseProcessActiveWindow(ajaxResponse);
				
				responseProcessDownload(ajaxResponse);
				
				// Failures are wrapped unchecked because toString cannot declare checked
				// exceptions.
				String jsonResponse = jsonSerializer.writeValueAsString(ajaxResponse);
				return jsonResponse;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			// get full page
			TraceMgr.trace(this, "Returning full HTML page", 6);
			ClientAgent agent = ClientAgent.getCurrentInstance();		
			if(agent.getUrlForOpenInNewTab() != null) {
				agent.appendJavaScript("\nopen(\"" + agent.getUrlForOpenInNewTab() + "\");\n");
				agent.clearUrlForOpenInNewTab();
			}
			if(agent.getAppendJavaScript() != null) {
				// Pending script is written inline at the end of the body, then cleared from the
				// agent.
				getBody().append("<script type=\"text/javascript\">");
				getBody().append(agent.getAppendJavaScript());
				getBody().append("</script>");
				agent.clearAppendJavaScript();
			}
			return super.toString();
		}
	}

	protected void responseProcessActiveWindow(AjaxResponse ajaxResponse) {
		Container activeWindow = ComponentUtils.getActiveWindow();
		if (activeWindow != null) {
			ajaxResponse.setActiveWindowId(activeWindow == null ? null : NameUtils.getComponentName(activeWindow));
			
			if (TraceMgr.getCutoffLevel() >= 9) {
				TraceMgr.trace(this, "Active window id = " + NameUtils.getComponentName(activeWindow));
			}
			
		} 
		
		// Focus is reported only for a visible component inside the active window.
		Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focusedComponent != null &&
                SwingUtilities.isDescendingFrom(focusedComponent, activeWindow) && focusedComponent.isVisible()) {
			ajaxResponse.setFocusedComponentId(NameUtils.getComponentName(focusedComponent));
			
			if (TraceMgr.getCutoffLevel() >= 9) {
				TraceMgr.trace(this, "Focused component id = " + NameUtils.getComponentName(focusedComponent));
			}
		}
		

	}
	
	private String getFileTitle(String name) {
		// The forward slash is searched first, and the backslash only when there is no forward
		// slash. Example: "dir/report.pdf" gives "report", and "notes" gives "notes".
		int iLastSlash = name.lastIndexOf('/');
		if(iLastSlash < 0) {
			iLastSlash = name.lastIndexOf('\\');
		}
		int iLastDot = name.lastIndexOf('.');
		if(iLastDot < 0) {
			iLastDot = name.length();
		}
		return name.substring(iLastSlash + 1, iLastDot);
	}

	/**
	 * Here we add URLs for files users requested to download to response, so that ajax client can call them all to download them
	 * @param ajaxResponse
	 */
	protected void responseProcessDownload(AjaxResponse ajaxResponse) {
		// Keys are file paths and values are request times in milliseconds, compared with
		// System.currentTimeMillis.
		Map downloadFileNames = getClientAgent().getDownloadFileNames();
		
		if(downloadFileNames != null && !downloadFileNames.isEmpty()) {
			for (Iterator iterator = downloadFileNames.keySet().iterator(); iterator.hasNext();) {
				String downloadFileName = (String) iterator.next();
				
				File downloadFile = new File(downloadFileName);
				// A directory is replaced by a single file or a zip. Its map entry moves to the
				// new path and keeps the original time.
				if(downloadFile.isDirectory()) {
					String zippedContentFileName = zipDirectoryForDownload(downloadFile);
					if(zippedContentFileName == null) {
						TraceMgr.trace("Directory download unsuccessful - no content", 2);
						getClientAgent().removeDownloadFileName(downloadFileName);
						getClientAgent().denyDownload(downloadFile);
						continue;
					}
					Long folderTimeCreation = (Long) downloadFileNames.get(downloadFileName);
					downloadFileNames.remove(downloadFileName);
					downloadFileNames.put(zippedContentFileName, folderTimeCreation);
					downloadFileName = zippedContentFileName;
					downloadFile = new File(zippedContentFileName);
				} 
				// A file not yet present is retried on later responses. Once 600000 ms have passed
				// since its entry time, it is denied.
				if(!downloadFile.exists()) {
					TraceMgr.trace("File doesn't ready for download " + downloadFileName, 5);
					if(System.currentTimeMillis() - ((Long) getClientAgent().getDownloadFileNames().get(downloadFileName)) > MAX_TIME_FOR_WRITE_FILE) {
						TraceMgr.trace("File doesn't ready for download more then 10 minutes, deny it " + downloadFileName, 2);
						getClientAgent().removeDownloadFileName(downloadFileName);
						getClientAgent().denyDownload(downloadFile);						
					}
					continue;
				}
				
				String shortFileName = getClientAgent().getShortFileName(downloadFileName);
				String downloadFileURL;
				try {
					// URLEncoder writes a space as "+", which is swapped for %20. Example: "my
					// file.txt" becomes "my%20file.txt".
					downloadFileURL = getSubmitURL() + "?downloadFileName=" + 
						URLEncoder.encode(shortFileName, "UTF-8").replaceAll("\\+", "%20");
				} catch (UnsupportedEncodingException ex) {
					downloadFileURL = getSubmitURL() + "?downloadFileName=" + shortFileName;
					TraceMgr.trace("Failed to encode url", ex);
				}
				

				if (TraceMgr.getCutoffLevel() >= 5) {
					TraceMgr.trace(this, "Added file to downloadFileURLs in response " + downloadFileURL, 5);
				}
				ajaxResponse.addDownloadFileURL(downloadFileURL);
				// The short name is allowed and the entry removed, so each file is offered once.
				getClientAgent().allowDownload(shortFileName);
				getClientAgent().removeDownloadFileName(downloadFileName);
			}
		}
	}
	
	private String zipDirectoryForDownload(File downloadFile) {
		String fileToDownload = null;
		ZipOutputStream zo = null;
		try {
			File dir = downloadFile;
			File[] content = dir.listFiles();
			// One file is moved up beside the directory under its own name. Several files are
			// zipped into "<dir>_<title>.zip" beside the directory. An empty directory leaves the
			// result null.
			if(content.length == 1) {
				File outFile = new File(downloadFile.getParentFile(), content[0].getName());
				fileToDownload = outFile.getPath();
				content[0].renameTo(outFile);
			} else if(content.length > 1) {
				// The title is shared only if every file has the same one, otherwise the directory
				// name is used. Example: "out" holding "a.csv" and "a.txt" gives "out_a.zip".
				String zipName = getFileTitle(content[0].getName());
				boolean sameTitle = true;
				for (int i = 1; i < content.length; i++) {
					if(!zipName.equals(getFileTitle(content[i].getName()))) {
						sameTitle = false;
						break;
					}
				}
				if(!sameTitle) {
					zipName = downloadFile.getName();
				}
				fileToDownload = new File(downloadFile.getParentFile(), downloadFile.getName() + "_" 
						+ zipName + ".zip").getPath();
				OutputStream os = new FileOutputStream(fileToDownload);
				zo = new ZipOutputStream(new BufferedOutputStream(os));
				// A 64 KiB buffer, shared by all entries.
				int BUFFER = 65536;
				byte data[] = new byte[BUFFER];
				for (File file : content) {
					ZipEntry zipEntry = new ZipEntry(file.getName());
					BufferedInputStream origin = null;
					try {
						zo.putNextEntry(zipEntry);
						FileInputStream fi = new FileInputStream(file);
						origin = new BufferedInputStream(fi, BUFFER);
						int count;
						while((count = origin.read(data, 0, BUFFER)) != -1) {
							zo.write(data, 0, count);
						}
					}
					finally {
						if(origin != null) {
							try {origin.close();} catch(IOException ex) {}
						}
					}
					zo.closeEntry();
				}
				zo.close();
			}
			// Source files are deleted once moved or zipped.
			for (File file : content) {
				file.delete();
			}
			downloadFile.delete();
		} catch(Exception e) {
			TraceMgr.trace("Zipping to download failed", e);
		} finally {
			// closed here too when reading or writing failed
			if(zo != null) {
				try {zo.close();} catch(IOException ex) {}
			}
		}
		return fileToDownload;
	}
	
	@Override
	public void reset(boolean complete) {
		super.reset(complete);
		// Only this render's state is cleared. previousComponentHashes is kept for the next
		// comparison, partial update is re-enabled and a fresh response is created.
		componentHashes.clear();  		// hashes of this render
		componentStates.clear();
		componentStatesStack.clear();
		componentDirtyStates.clear();
		setPartialUpdateAllowed(true);
		setAjaxResponse(new AjaxResponse());
	}

	@Override
	public void setClientAgent(ClientAgent agent) {
		super.setClientAgent(agent);
	}
	
	public ObjectMapper getJsonSerializer() {
		return jsonSerializer;
	}
	public void setJsonSerializer(ObjectMapper jsonSerializer) {
		this.jsonSerializer = jsonSerializer;
	}

	public HashMap<Component, Boolean> getComponentDirtyStates() {
		return componentDirtyStates;
	}

	public void setComponentDirtyStates(HashMap<Component, Boolean> componentDirtyStates) {
		this.componentDirtyStates = componentDirtyStates;
	}

	@Override
	public void setComponentDirty(Component component, boolean dirty) {
		if (TraceMgr.getCutoffLevel() > 5) {
			TraceMgr.trace(this, "Setting component " + NameUtils.getComponentName(component) + " dirty = " + dirty, 6);
		}
		if(dirty) {
			// A true flag is recorded only for components visible up their whole parent chain. A
			// false flag is always recorded, so it can suppress an update.
			if (SwingHelper.isRecursivelyVisible(component)) {
				getComponentDirtyStates().put(component, dirty);
			}
		} else {
			getComponentDirtyStates().put(component, dirty);
		}
	}
	public boolean isComponentDirty(Component component) {
		return Boolean.TRUE.equals(getComponentDirtyStates().get(component));
	}
	
	@Override
	public void setRedirectURL(String url) {
		super.setRedirectURL(url);
		// A redirect makes a render answer with a JSON response carrying the URL, as long as
		// partial update is allowed.
		if(this.isPartialUpdateAllowed()) {
			this.partialUpdateAvailable = true;
		}
	}
}
