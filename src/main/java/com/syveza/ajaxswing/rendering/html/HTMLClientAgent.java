/*
 * Handles one browser request for a client agent and turns it into response data rather than
 * writing to a servlet response. processHttpRequest runs under requestLock and sorts each request
 * by kind: ping, upload, fast submit, full refresh, stale page, or ordinary submit. Every path
 * except ping, fast submit and a filter-supplied response ends in renderWindowsOrRedirect.
 * renderWindows lays out the windows on the Swing event thread and passes the markup back through
 * a RenderData holder. addDirtyComponentStates builds partial Ajax updates by swapping in a
 * scratch page and then restoring the original.
 */
package com.syveza.ajaxswing.rendering.html;

import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.core.AjaxSwingSecurityManager;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.ClientAgentManager;
import com.syveza.ajaxswing.core.FastSubmitHandler;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.core.HttpResponseData;
import com.syveza.ajaxswing.core.KeepAliveEvent;
import com.syveza.ajaxswing.core.KeepAliveEventHandler;
import com.syveza.ajaxswing.core.URLParameterHandler;
import com.syveza.ajaxswing.rendering.Document;
import com.syveza.ajaxswing.rendering.html.positioned.AjaxComponentState;
import com.syveza.ajaxswing.rendering.html.positioned.AjaxPage;
import com.syveza.ajaxswing.rendering.html.positioned.AjaxResponse;
import com.syveza.ajaxswing.rendering.html.positioned.ComponentState;
import com.syveza.core.TraceMgr;
import com.syveza.core.Utilities;

import java.awt.Component;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * This class is responsible for handling the user requests. It takes the user
 * request, dispatches it to the registered handlers and then renders the
 * windows by calling the method renderWindows that returns the HTML page to be
 * displayed.
 */
public class HTMLClientAgent extends ClientAgent {

	/**
	 * True until the first request enters the lock. It forces that first request down the
	 * full-page render path.
	 */
	protected boolean firstRequest = true;
	/**
	 * Counts down once per processed request, and a request is rejected only when the count is
	 * exactly 0. Starting from -1 it only moves further below zero, so the limit applies only if a
	 * positive count is set.
	 */
	protected int evalRequests = -1;

	public HTMLClientAgent(String agentName, String appName) throws Exception {
        super(agentName, appName);
	}

	/**
	 * Process an HTML Http Request. Note that it takes the request data and
	 * returns the response data instead of rendering the result as
	 * HttpServletResponse.
	 */
	@Override
	public HttpResponseData processHttpRequest(HttpRequestData requestData2)
			throws RemoteException, Exception {
		// The cutoff check skips building the trace string when level 4 is not being traced.
		if (TraceMgr.getCutoffLevel() >= 4)
			TraceMgr.trace(this,
					"processHtmlRequest, action = " + requestData2.getAction(),
					4);
		// A non-fast-submit request that arrives while another is in progress is downgraded to a
		// refresh. It also does not advance requestId (see below).
		boolean wasAnotherRequestActive = false;
		if (requestActive && !requestData2.isFastSubmit()) {
			TraceMgr.trace(this,
					"Request processing is active, setting action to refresh",
					4);
			requestData2.setAction("refresh");
			wasAnotherRequestActive = true;
		}

		// An auto-submit is treated as an update, so the keep-alive event below counts it as a
		// non-user action.
		if ("router.autoSubmit".equals(requestData2
				.getAction())) {
			requestData2.setAction("update");
		}

		synchronized (this.requestLock) {
			try {
				requestActive = true;
				markThreadCount();
				setRequestData(requestData2);
				setResponseData(new HttpResponseData());
				setException(null);
				ClientAgentManager.setMyAgent(Thread.currentThread(), this);
				// Counts down a temporary interval override. With 2 checks left, the first request
				// leaves 1 and the second reaches 0 and restores savedUpdateBrowserInterval.
				if (this.updateBrowserChecks > 0) {
					if (--this.updateBrowserChecks == 0) {
						setUpdateBrowserInterval(savedUpdateBrowserInterval);
					}
				}
				// Pings, refreshes and updates (including auto-submits and concurrency-downgraded
				// requests) are not user activity. The KeepAliveEvent is created with the negation
				// of this flag and is chained to the previous event.
				boolean nonUserAction = requestData2.isActionPing()
						|| requestData2.isActionRefresh()
						|| "update".equals(requestData2
								.getAction());
				KeepAliveEvent keepAliveEvent = new KeepAliveEvent(new Date(),
						lastKeepAliveEvent, !nonUserAction);
				lastKeepAliveEvent = keepAliveEvent;
				handleKeepAliveEvent(requestData2, keepAliveEvent);

				// Pings return a small JSON status with no rendering. After exit, a ping redirects
				// with standard page code 2, the same code used for exit exceptions.
				if (requestData2.isActionPing()) {
					if (exited) {
						this.getPageRenderer().redirectToStandardPage(this,
								2, null);
					} else {
						ping();
					}
					return getResponseData();
				}

				// An upload is rerouted to the "v4" action so the fast-submit handlers registered
				// under that key run. The page is then fully re-rendered with partial update
				// disabled.
				if (requestData2.getParams().get(
						"upload.localFile") != null) {
					requestData2.setAction("v4");
					handleFastSubmit(requestData2);

					getHTMLPageWait().setPartialUpdateAllowed(false);
					handleURLParams(requestData2);
					this.renderWindowsOrRedirect(requestData2);
					return this.responseData;
				}

				// A fast submit returns before initClient, before the evaluation count and before
				// requestId is incremented.
				if (requestData2.isFastSubmit()) {
					handleFastSubmit(requestData2);
					// the fast-submit path should not render anything (not
					// update on the client side either)
					return getResponseData();
				}

				if (requestData2.getErrorMessage() != null) {
					getHTMLPageWait()
							.getRenderContext().errorMessage = requestData2
							.getErrorMessage();
				}

				String appParams = (String) requestData2.getParams().get(
						"appParams");
				initClient(true, appParams);

				// The local copy keeps the old value for this request while the field is cleared,
				// so only the first request sees true.
				boolean firstRequest = this.firstRequest;
				this.firstRequest = false;

				if (evalRequests == 0) {
					throw new AjaxSwingException(
							"Evaluation version is limited to the number of requests it can process. "
									+ "Please register to obtain the full-featured version. "
									+ "Visit us at http://vendor.example to obtain more information. "
									+ "Thank you for using AjaxSwing!");
				}
				evalRequests--;

				// requestId advances once per accepted request. The stale-page check below expects
				// the submitted page to carry the id before this increment.
				if (!wasAnotherRequestActive)
					this.requestId++;

				// A non-null filter response replaces the normal rendering and ends the request;
				// postProcessRequest still runs in finally.
				HttpResponseData filterResponse = getRequestFilter()
						.preProcessRequest(this);
				if (filterResponse != null) {
					this.setResponseData(filterResponse);
					return getResponseData();
				}

				// force a redirect when the page has to be reloaded
				if (requestData2.isReloadPage()) {
					((HTMLPage) page).setRedirectURL(((HTMLPage) page)
							.getSubmitURL());
				}

				// The first request, an empty request with no action and no parameters, and any
				// refresh get a full page render instead of a partial update.
				if (firstRequest
						|| (requestData2.getAction().length() == 0 && requestData2
								.getParams().size() == 0)
						|| requestData2.getAction().equals(
								"refresh")) {
					getHTMLPageWait().setPartialUpdateAllowed(false);

					handleURLParams(requestData2);
					this.renderWindowsOrRedirect(requestData2);
					return this.responseData;
				}

				// a stale page was submitted: refresh the whole page
				if (!requestData2.isNewSession() && requestData2.getParams().size() != 0
						&& getRequestId() - 1 != requestData2.getRequestId()
						&& !requestData2.isFastSubmit()) {
					TraceMgr.trace(this,
							"The page submitted is not the current page (current request id = "
									+ getRequestId() + ". Refreshing...",
							3);

					getHTMLPage().setPartialUpdateAllowed(false);
					handleURLParams(requestData2);
					this.renderWindowsOrRedirect(requestData2);
					return this.responseData;
				}
				this.renderWindowsOrRedirect(requestData2);
			} catch (Throwable x) {
				// Any Throwable, including exit exceptions, is turned into a standard error page
				// rather than propagated.
				this.handleRequestException(x);
			} finally {
				// finally also runs after the early returns above. The agent binding and
				// requestActive are cleared on every path, and the filter sees whatever response
				// is current, including an error response.
				ClientAgentManager.clearMyAgent(Thread.currentThread());
				requestActive = false;

				getRequestFilter().postProcessRequest(this, this.responseData);

				setException(null);
				// The browser is told to poll for an update only while the Ajax page still holds
				// dirty component states.
				if (getHTMLPage() instanceof AjaxPage) {
					TraceMgr.trace(this,
							"setUpdateBrowser set according to DirtyStates", 8);
					setUpdateBrowser(!((AjaxPage) getHTMLPage())
							.getComponentDirtyStates().isEmpty());
				} else {
					setUpdateBrowser(false);
				}
			}
			return getResponseData();
		}

	}

	/**
	 * Calls each registered keep-alive handler in list order; when no handler list exists, the
	 * call does nothing.
	 */
	private void handleKeepAliveEvent(HttpRequestData requestData2,
			KeepAliveEvent keepAliveEvent) {
		if (keepAliveEventHandlers != null) {
			for (int i = 0; i < keepAliveEventHandlers.size(); i++) {
				KeepAliveEventHandler keepAliveEventHandler = (KeepAliveEventHandler) keepAliveEventHandlers
						.get(i);
				keepAliveEventHandler.handle(this, requestData2, keepAliveEvent);
			}
		}
	}

	/**
	 * Walks the registered parameter names, not the request's own parameters. For each name whose
	 * value is present in the request, every handler registered for that name runs in list order.
	 */
	private void handleURLParams(HttpRequestData request) {

		Enumeration paramNames = paramsHandlers.keys();
		while (paramNames.hasMoreElements()) {
			String name = String.valueOf(paramNames.nextElement());
			Object value = request.getParams().get(name);
			if (value != null) {
				Object o = paramsHandlers.get(name);
				if (o != null) {
					ArrayList al = (ArrayList) o;
					for (int i = 0; i < al.size(); i++) {
						URLParameterHandler h = (URLParameterHandler) al
								.get(i);
						h.handle(this, request, name, value);
					}
				}
			}
		}

	}

	/**
	 * Handlers are looked up by the current action string. Actions with no registered handlers do
	 * nothing.
	 */
	private void handleFastSubmit(HttpRequestData request) {
		Object o = fastSubmitHandlers.get(request.getAction());
		if (o != null) {
			ArrayList al = (ArrayList) o;
			for (int i = 0; i < al.size(); i++) {
				FastSubmitHandler h = (FastSubmitHandler) al.get(i);
				h.handle(this, request, request.getAction());
			}
		}
	}

    
	/**
	 * A pending redirect takes precedence over an exited agent, which in turn takes precedence
	 * over normal rendering. With a redirect, the page text is still returned alongside the URL.
	 */
	public void renderWindowsOrRedirect(HttpRequestData requestData2) throws Exception, RemoteException {
		if (getHTMLPage().getRedirectURL() != null) {
			// a redirect was requested: only the post-processing is needed
			if (!"asyncUpdate".equals(requestData2.getAction()))
			    checkAndMonitorAsynchronousUpdates();				
				
			getResponseData().setRedirectURL(getHTMLPage().getRedirectURL());
			getResponseData().setHtmlPage(getHTMLPage().toString());
		} else if (exited) {
			getPageRenderer().redirectToStandardPage(this,
					2, null);
		} else {
			this.renderWindows(requestData2);
		}
	}

	/**
	 * The response is replaced with a fresh object, so any partly built output is dropped. Exit
	 * exceptions use code 2 and are not traced as failures; all others use code 1.
	 */
	protected void handleRequestException(Throwable _x) throws Exception {
		setException(_x);
		setResponseData(new HttpResponseData());
		int errorCode = 1;
		if (AjaxSwingSecurityManager.isExitException(_x)) {
			errorCode = 2;
		} else {
			TraceMgr.trace(this, "Failed with exception", _x);
		}
		if (this.getPageRenderer() != null) {
			this.getPageRenderer().redirectToStandardPage(this, errorCode, _x);
		} else {
			TraceMgr.trace(this, "Exception getPageRenderer() == null", _x);
		}
	}

	/**
	 * Assumes the current page is an AjaxPage, because its JSON serializer produces the reply. The
	 * update flag is set only when shouldUpdateBrowser is true; the client size and polling
	 * interval are always included.
	 */
	public void ping() throws RemoteException, Exception {
		
		AjaxResponse response = new AjaxResponse();
		if (this.shouldUpdateBrowser()) {
			response.setUpdate(true);
			TraceMgr.trace(this, "Updating the browser", 6);
		}
		
		response.setClientHeigth(getInitData().clientHeight);
		response.setClientWidth(getInitData().clientWidth);
		response.setUpdateInterval(this.getUpdateBrowserInterval());
		
		String s = ((AjaxPage) page).getJsonSerializer().writeValueAsString(response);

		getResponseData().setHtmlPage(s);

	}

	private boolean shouldChangeSessionId;

	@Override
	public boolean shouldChangeSessionId() {
		return shouldChangeSessionId;
	}

	@Override
	public void setShouldChangeSessionId(boolean shouldChangeSessionId) {
		this.shouldChangeSessionId = shouldChangeSessionId;
	}

	/**
	 * Always sets an array on the response, even an empty one when no component is dirty. Level 9
	 * tracing lists each state's component id and action.
	 */
	public void addDirtyComponentStates(AjaxResponse response) throws Exception {
		AjaxPage saveOldPage = (AjaxPage) this.page;
		List<ComponentState> list = new ArrayList<ComponentState>();

		if (saveOldPage.getComponentDirtyStates().size() > 0) {
			addDirtyComponentStates(response, saveOldPage, list);
		}

		ComponentState stateArray[] = new ComponentState[list.size()];
		list.toArray(stateArray);

		response.setActionableComponentStates(stateArray);

		if (TraceMgr.getCutoffLevel() >= 6) {
			TraceMgr.trace(this, "Actionable component states count = "
					+ stateArray.length, 6);
			if (TraceMgr.getCutoffLevel() >= 9) {
				for (int i = 0; i < stateArray.length; i++) {
					ComponentState state = stateArray[i];
					TraceMgr
							.trace(this, state.getComponentId()
									+ " = "
									+ ComponentState.getActionDescription(state
											.getAction()), 9);
					;
				}
			}
		}

	}

	/**
	 * Temporarily makes a freshly created page the current page so beforeRender and afterRender
	 * run against it. The new page starts from a copy of the old page's component hashes and,
	 * during the loop, shares the old page's dirty-state map. this.page is set back to the old
	 * page at the end.
	 */
	protected void addDirtyComponentStates(AjaxResponse response,
			AjaxPage saveOldPage, List<ComponentState> list) throws Exception {
		AjaxPage newPage = (AjaxPage) this.getPageRenderer().createDocument();
		newPage.setPreviousComponentHashes((HashMap) saveOldPage
				.getPreviousComponentHashes().clone());

		this.setHTMLPage(newPage);

		getHTMLPage().beforeRender();

		HashMap newDirtyStates = newPage.getComponentDirtyStates();
		newPage.setComponentDirtyStates(saveOldPage.getComponentDirtyStates());
		HashMap oldDirtyStates = (HashMap) saveOldPage.getComponentDirtyStates()
				.clone();
		// Iterates over a copy of the map, so clearing dirty flags inside the loop does not
		// disturb the iteration.
		Iterator i = oldDirtyStates.keySet().iterator();
		while (i.hasNext()) {
			Component c = (Component) i.next();
			// Only components dirty for both pages are sent, with action UPDATE. A component whose
			// Ajax state is missing is logged, and its dirty flag is still cleared so it is not
			// retried.
			if (saveOldPage.isComponentDirty(c) && newPage.isComponentDirty(c)) {
				ComponentState cs = new ComponentState(c, newPage);
				AjaxComponentState a = newPage
						.getComponentStates().get(cs.getComponentId());
				if (a != null) {
					a.getState().setAction(ComponentState.UPDATE);
					list.add(a.getState());
				} else {
					TraceMgr.trace(this,
							"*** WARNING: unable to get ajax state of component "
									+ c + ", id = " + cs.getComponentId()
									+ ", states.size = "
									+ newPage.getComponentStates(),
							2);
				}
				saveOldPage.setComponentDirty(c, false);
			}
		}
		// Restores the new page's own dirty map before its header script is appended to the
		// response.
		newPage.setComponentDirtyStates(newDirtyStates);
		response.appendScript(newPage.getHeaderScript().toString());

		getHTMLPage().afterRender();

		this.page = saveOldPage;
	}
	
	/**
	 * A mutable holder lets the anonymous Runnable on the event thread hand back its markup or
	 * failure, which a local variable could not do.
	 */
	class RenderData {
		Exception exception;
		String htmlCode;
	}
	
	@Override
	public HttpResponseData renderWindows(final HttpRequestData requestData) throws Exception, RemoteException {

		TraceMgr.trace(this, "renderWindows, action = " + requestData.getAction());
		
		// Waits for pending events to finish so that rendering sees their effects.
		waitTillEventQueueIsEmpty();

		final RenderData renderData = new RenderData();
				
		if (getEventQueue() != null) {

			try {
				// Invocation-event trapping stays on only while the render task runs; finally
				// turns it off even if invokeAndWait fails.
				getEventQueue().setTrapInvocationEvent(true);
				// rendering has to be done on the Swing event thread
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						List windows = null;
						try {
							TraceMgr.trace(this, "renderWindows, rendering...", 6);

							if (!isRunning()) {
								throw new AjaxSwingException(
										"renderWindows is called on an unitialized client");
							}
								
							if (!"asyncUpdate".equals(HTMLClientAgent.this.requestData.getAction()))
							    checkAndMonitorAsynchronousUpdates();				
							RepaintManager.setCurrentManager(getRepaintManager());

							getUIManager().preRenderWindows();

							windows = getWindowsForRendering();

							getRequestFilter().preRenderWindows(
									HTMLClientAgent.this, windows);

							getHTMLPage().beforeRender();

							Document document = getPageRenderer().renderDocument(HTMLClientAgent.this, windows);
							renderData.htmlCode = document.toString();

							getHTMLPage().afterRender();

						} catch (Throwable x) {
							TraceMgr
									.trace(this, "processHtmlRequest, error", x,
											1);
							// A failure is stored rather than thrown so it can cross back from the
							// event thread. postRenderWindows still runs afterwards, possibly with
							// null windows and null markup.
							renderData.exception = Utilities.wrapThrowable(x);
						}
						renderData.htmlCode = getRequestFilter().postRenderWindows(
								HTMLClientAgent.this, windows,
								renderData.htmlCode);
					}
				}); // end SwingUtilities
			} catch (Exception x) {
				// Errors from invokeAndWait itself, such as an interrupted wait, become an
				// internal-error exception.
				throw new AjaxSwingException(
						(TraceMgr
								.getExceptionText(
										"ClientAgent.renderWindows internal error",
										x)), x);
			} finally {
				if (getEventQueue() != null) {
					getEventQueue().setTrapInvocationEvent(false);
				}
			}
		} else {
			TraceMgr.trace(this,
					"EventQueue doesn't initialized in HTMLClientAgent",
					2);
		}

		// An exception recorded on the agent replaces any rendering failure and is cleared so that
		// it is thrown only once.
		if (getException() != null) {
			renderData.exception = Utilities.wrapThrowable(getException());
			setException(null);
		}

		if (renderData.exception != null)
			throw renderData.exception;
		
		if (renderData.htmlCode != null) {
			getResponseData().setHtmlPage(renderData.htmlCode);
			renderData.htmlCode = null;
		}
		
		TraceMgr.trace(this, "renderWindows finished");

		return getResponseData();
	}

}
