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
    // Action 1 sorts before every other action.
    if (o1.getAction() == 1 &&
      o2.getAction() != 1) {
      return -1;
    } else if (o1.getAction() != 1 &&
      o2.getAction() == 1) {
      return 1;
    } else if (o1.getAction() == 2 && o2.getAction() == 2) {
      // ako su oba add onda pregodi Window i nadi ga prvog

      if (a1.component instanceof Window && !(a2.component instanceof Window)) {
        return -1;
      } else if (!(a1.component instanceof Window) && a2.component instanceof Window) {
        return 1;
      }

    }

    return 0;
  }
}
