/*
 * Handles a fast-submit request by replaying client action strings against registered components
 * and then re-rendering the windows. Components are registered under their page name and held only
 * by weak references, so an entry whose component was collected resolves to null and its action is
 * skipped. Within one request, stored actions run first, then the main actionString, then post
 * actions, and only after that is the page reset and the windows rendered or a redirect sent.
 */
package com.syveza.ajaxswing.v4;

import com.syveza.ajaxswing.core.ActionData;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.FastSubmitHandler;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.rendering.html.HTMLClientAgent;
import com.syveza.ajaxswing.rendering.html.HTMLPage;
import com.syveza.core.TraceMgr;

import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AjaxSwingV4Handler implements FastSubmitHandler {

  public int ActiveCount = 0;
  private ClientAgent agent = null;
  /**
   * Keyed by page component name; the same map also resolves the request's windowId to a window.
   */
  private HashMap<String, WeakReference<Component>> updatables = new HashMap<String, WeakReference<Component>>();
  private AjaxSwingV4Updater updater = new AjaxSwingV4Updater();

  public AjaxSwingV4Handler(ClientAgent agent) {
    this.agent = agent;
  }

  public void handle(ClientAgent agent, HttpRequestData requestData, String actionString) {
    try {
      try {
        // In stored and post actions the '|' arrives as "%7C", so it is decoded before dispatch;
        // the main actionString is passed as is.
        String[] storedActions = (String[]) requestData.getParams().get("storedActions[]");
        if (storedActions != null) {
          for (String action : storedActions) {
            action(requestData, action.replace("%7C", "|"));
          }
        }

        action(requestData, (String) requestData.getParams().get("actionString"));
        
        String[] postActions = (String[]) requestData.getParams().get("postActions[]");
        if (postActions != null) {
          for (String action : postActions) {
            action(requestData, action.replace("%7C", "|"));
          }
        }
        
        // If the page is not built yet, the handler waits one second and checks once more; if it
        // is still null, the reset is skipped but rendering still runs.
        if(agent.getHTMLPage()==null) {
          TraceMgr.trace(this, "WARNING: HTMLPage object not initialized", 6);
          Thread.sleep(1000);
        }
        
        if(agent.getHTMLPage() !=null) agent.getHTMLPage().reset(false);
        
        ((HTMLClientAgent)agent).renderWindowsOrRedirect(requestData);

      } catch(Exception ex) {
        // Failures that reach this point, such as rendering errors, are traced and rethrown
        // unchecked.
        TraceMgr.trace("Exception during v4 fast submit handle", ex);
        // the agent's request handling answers with the error page
        throw new RuntimeException(ex);
      }
    }finally {
    }
  }

  public void registerUpdatable(Component comp) {
    String componentName = ((HTMLPage)agent.getHTMLPage()).getComponentName(comp);

    // Registering the same name again replaces the earlier reference.
    updatables.put(componentName, new WeakReference<Component>(comp));
  }

  /**
   * Errors are traced and swallowed here, so one failing action does not stop the rest of the
   * request.
   */
  private void action(HttpRequestData requestData, String actionString) throws Exception {
    try {
      Component comp = getComponent(actionString);
      
      TraceMgr.trace("action [" + actionString + "] comp [" + comp + "]", 3);

      ActionData action = new ActionData(actionString, comp, agent);
      
      // An action is dropped only when windowId names a registered window that still exists but is
      // hidden; an unknown or collected window does not block it.
      Object windowId = requestData.getParams().get("windowId");

      if (windowId != null) {
        WeakReference<Component> windowRef = updatables.get(windowId);
        Component window = windowRef != null ? windowRef.get() : null;
        if (window != null && !window.isVisible()) {
          // We don't need to handle any actions from non visible windows
          TraceMgr.trace("Ignore action " + actionString + " because window is not visible", TraceMgr.DEFAULT_TRACE_LEVEL);
          return;
        }
      }

      if (comp != null) {
        updater.updateComponent(requestData, action);
      }
    } catch(Exception ex) {
      TraceMgr.trace("Exception during v4 fast submit handle action()", ex);
    }
  }

  /**
   * For "/x/btn1/click", indexOf('/', 1) is 2 and the next '/' is at 7, which gives "btn1". A
   * string with fewer slashes makes substring throw, and action() catches that.
   */
  private Component getComponent(String actionString) {
    // the component id is the second '/'-separated field of the action string
    int startIndex = actionString.indexOf('/', 1);
    int endIndex = actionString.indexOf('/', startIndex + 1);
    String compId = actionString.substring(startIndex + 1, endIndex);

    // "global" resolves to the window in focus; if that lookup throws, null is returned and the
    // action is not forwarded.
    if ("global".equals(compId)) {

      try {
        return agent.getUIManager().getWindowInFocus();
      } catch(Exception ex) {
        return null;
      }
    } else {
      // An unregistered name and a collected component both give null.
      WeakReference<Component> compRef = updatables.get(compId);
      Component comp = compRef != null ? compRef.get() : null;
      return comp;
    }
  }
}
