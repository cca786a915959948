/*
 * Describes one component's entry in a UI update: its id, the id of the container it sits in, an
 * action code (one of the four constants) and its HTML and script. The rich constructor derives
 * the id through NameUtils and resolves the parent id in a fixed order: windows go under
 * "rootContainer", then an explicit "componentParentId" client property wins, and otherwise the
 * real AWT parent is used after skipping wrapper containers.
 */
package com.syveza.ajaxswing.rendering.html.positioned;

import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.NameUtils;
import com.syveza.ajaxswing.rendering.html.HTMLPage;
import com.syveza.core.TraceMgr;

import java.awt.Component;
import java.awt.Window;

import javax.swing.CellRendererPane;

import org.apache.commons.lang3.StringUtils;

/**
 * ComponentState represents a state of Component.
 * 
 */
public class ComponentState {
  /**
   * Maps an action code to its constant name; any value outside 0..3 gives "UNKNOWN", e.g. 7 gives
   * "UNKNOWN".
   */
  public static String getActionDescription(int state) {
    switch (state) {
      case UNCHANGED :
        return "UNCHANGED";
      case DELETE :
        return "DELETE";
      case INSERT :
        return "INSERT";
      case UPDATE :
        return "UPDATE";
    }
    return "UNKNOWN";
  }

  private String componentId;

  private String parentId;

  /**
   * Holds one of the constants below; if never set it stays 0, which is UNCHANGED.
   */
  private int action;

  private String html;

  private String javaScript;

  /**
   * Constants for component action type.
   */
  public static final int UNCHANGED = 0;

  public static final int DELETE = 1;

  public static final int INSERT = 2;

  public static final int UPDATE = 3;

  public ComponentState(String componentId) {
    this.componentId = componentId;
  }

  public ComponentState(Object component, HTMLPage page) {
    // Delegates with an empty name postfix.
    this(component, page, "");
  }

  public ComponentState(Object component, HTMLPage page, String namePostfix) {
    // A String is taken as the id itself, and parentId is left null.
    if (component instanceof String)
      this.setComponentId((String) component);
    else if (component instanceof Component) {
      this.setComponentId(NameUtils.getComponentName(component, namePostfix));

      Component comp = (Component) component;
      // Windows always get the fixed parent id "rootContainer", and no parent lookup is done.
      if (comp instanceof Window) {
        this.setParentId("rootContainer");
      } else {
        // A non-blank componentParentId client property overrides the AWT hierarchy; a blank or
        // null one falls through to the real parent.
        String parentId = (String) AjaxSwingProperties.getClientProperty(comp, "componentParentId");
        if (StringUtils.isNotBlank(parentId)) {
          this.setParentId(parentId);
        } else {
          Component parent = comp.getParent();

          // A HeaderExpandablePanel parent is skipped one level, so its own parent's name is used
          // instead, as the trace explains.
          if (parent != null && "com.jidesoft.pivot.HeaderExpandablePanel".equals(parent.getClass().getCanonicalName())) {
            parent = parent.getParent();
            TraceMgr
                .trace(
                    "We got case when parent component is com.jidesoft.pivot.HeaderExpandablePanel, that doesn't paint real div, so we take parent of parent component as parent "
                        + parent, 6);
          }

          // A CellRendererPane parent is also skipped to its own parent. This check runs after the
          // one above, so both kinds can be skipped in turn.
          if (parent != null && parent instanceof CellRendererPane) {
            parent = parent.getParent();
          }
          // A component with no parent keeps a null parentId.
          if (parent != null) {
            this.setParentId(NameUtils.getComponentName(parent));
          }
        }
      }
    } else
      throw new AjaxSwingException("Unexpected component type " + component.getClass() + ", component = " + component);
  }

  public String getComponentId() {
    return componentId;
  }

  public void setComponentId(String id) {
    this.componentId = id;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public int getAction() {
    return action;
  }

  public void setAction(int action) {
    this.action = action;
  }

  public String getHtml() {
    return html;
  }

  public void setHtml(String html) {
    this.html = html;
  }

  public String getJavaScript() {
    return javaScript;
  }

  public void setJavaScript(String javaScript) {
    this.javaScript = javaScript;
  }
}
