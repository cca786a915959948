/*
 * Orders component states so that deletions come before everything else, then inserted Window
 * components, then all remaining states.
 */
package com.syveza.ajaxswing.rendering.html.positioned;

import java.awt.Window;
import java.util.Comparator;

public class AjaxComponentStateComparator implements Comparator<AjaxComponentState> {

  public AjaxComponentStateComparator() {
  }

  @Override
  public int compare(AjaxComponentState a1, AjaxComponentState a2) {
    ComponentState o1 = a1.getState();
    ComponentState o2 = a2.getState();
    if (o1.getAction() == ComponentState.DELETE &&
      o2.getAction() != ComponentState.DELETE) {
      return -1;
    } else if (o1.getAction() != ComponentState.DELETE &&
      o2.getAction() == ComponentState.DELETE) {
      return 1;
    } else {
      // after them an added Window goes first, before the other states

      boolean window1 = o1.getAction() == ComponentState.INSERT && a1.component instanceof Window;
      boolean window2 = o2.getAction() == ComponentState.INSERT && a2.component instanceof Window;
      if (window1 && !window2) {
        return -1;
      } else if (!window1 && window2) {
        return 1;
      }

    }

    return 0;
  }
}
