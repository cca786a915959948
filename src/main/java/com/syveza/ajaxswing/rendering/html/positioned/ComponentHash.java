/*
 * Holds an int hash together with a parent id and a boxed, nullable window hash in public mutable
 * fields.
 */
package com.syveza.ajaxswing.rendering.html.positioned;

public class ComponentHash {

  public int hash;
  public String parentId;
  public Integer windowHash;

  public ComponentHash(String parentId, int hash, Integer windowHash) {
    this.hash = hash;
    this.parentId = parentId;
    this.windowHash = windowHash;
  }
}
