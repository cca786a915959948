package com.syveza.ajaxswing.rendering;

/**
 * A document rendered for the client: made by a document renderer, filled while the windows are
 * rendered, and sent as its toString().
 */
public interface Document {
}
