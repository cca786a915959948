/*
 * Public mutable holder for a start/end pair and a StringBuilder output.
 */
package com.syveza.ajaxswing.rendering.html.positioned;

public class PageInterval {

  public int start;

  public int end;

  public StringBuilder output;
}
