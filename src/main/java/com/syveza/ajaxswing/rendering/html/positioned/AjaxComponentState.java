/*
 * Records which stretches of a page body hold a component's markup, and folds them into a change
 * hash. Each write to the body is bracketed by startInterval and endInterval, so markup written in
 * several separate pieces gets several intervals, while a write that directly follows the last one
 * extends it. computeHash then adds the hash codes of the ids, each interval's text and the
 * JavaScript, so the intervals must be closed before it runs.
 */
package com.syveza.ajaxswing.rendering.html.positioned;

import com.syveza.core.TraceMgr;

import java.util.ArrayList;
import java.util.List;

public class AjaxComponentState {

  protected ComponentState state;
  public List<PageInterval> pageIntervals = new ArrayList<>();
  private int hash;

  public boolean partialUpdateAllowed;

  protected boolean ignoreThisState;
  public Object component;

  public AjaxComponentState(Object c, AjaxPage ap, String pId) {
    this.state = new ComponentState(c, ap, pId);
    this.component = c;
  }

  /**
   * The parts are joined by plain int addition, so overflow wraps and the order of the intervals
   * does not change the sum.
   */
  public void computeHash(AjaxPage page) {
    hash = 0;
    if (getState().getComponentId() != null) {
      hash += getState().getComponentId().hashCode();
    }
    if (getState().getParentId() != null) {
      hash += getState().getParentId().hashCode();
    }
    PageInterval pi;
    for (int i = 0; i < pageIntervals.size(); i++) {
      pi = pageIntervals.get(i);
      if (pi.output != null) {
        hash += pi.output.substring(pi.start, pi.end).hashCode();
      } else {
        TraceMgr.trace(this, "*** WARNING: null output for compid = " + getState().getComponentId() + " start = "+pi.start+", end= "+pi.end, 3);
      }
    }
    if (getState().getJavaScript() != null) {
      hash += getState().getJavaScript().hashCode();
    }
  }

  /**
   * On an empty list this get throws IndexOutOfBoundsException, as does getLastInterval.
   */
  public PageInterval getFirstInterval() {
    return pageIntervals.get(0);
  }

  public PageInterval getLastInterval() {
    return pageIntervals.get(pageIntervals.size() - 1);
  }

  public void startInterval(AjaxPage page) {
    // A new interval opens only when the last one does not end at the current body length; e.g.
    // with last interval 10..40 and body length 40 it is reused, and a 15-character write then
    // moves its end to 55.
    if (pageIntervals.size() <= 0 || getLastInterval().end != page.getBody().length()) {
      PageInterval current = new PageInterval();
      current.start = page.getBody().length();
      pageIntervals.add(current);
    }
  }

  public void endInterval(AjaxPage page) {
    // A reused interval always passes this test because its start lies below the body length, so
    // only a freshly opened interval that got nothing is removed.
    if (page.getBody().length() > getLastInterval().start) {
      // u interval ima nešto ušlo
      getLastInterval().end = page.getBody().length();
      getLastInterval().output = page.getBody();

    } else {
      //u interval u kojem je upravo starta ništa nije ušlo
      //pa ga ukidamo
      pageIntervals.remove(pageIntervals.size() - 1);
    }
  }

  public List<PageInterval> getPageIntervals() {
    return pageIntervals;
  }

  public void setPageIntervals(List<PageInterval> pageIntervals) {
    this.pageIntervals = pageIntervals;
  }

  public int getHash() {
    return hash;
  }

  public void setHash(int hash) {
    this.hash = hash;
  }

  public ComponentState getState() {
    return state;
  }

  public void setState(ComponentState state) {
    this.state = state;
  }

  public void setIgnoreThisState(boolean b) {
    ignoreThisState = b;
  }

  public boolean ignoreThisState() {
    return ignoreThisState;
  }

  public boolean hasIntervals() {
    return pageIntervals.size() > 0;
  }

}
