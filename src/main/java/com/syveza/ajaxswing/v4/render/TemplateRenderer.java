package com.syveza.ajaxswing.v4.render;

import com.syveza.ajaxswing.v4.ComponentGraphics;

import java.awt.Component;

/**
 * Template renderer.
 */
public interface TemplateRenderer extends ComponentRenderer {

    /**
     * Rendering may throw any checked exception, so callers of a template renderer must be
     * prepared to handle Exception.
     */
    public abstract void renderComponent(ComponentGraphics cg, Component comp) throws Exception;

    /**
     * Sets the name of the corresponding template file.
     * 
     * @param templateName
     *            the name of the template file
     * @throws Exception
     *             if the template cannot be set
     */
    public void setTemplateName(String templateName) throws Exception;

    public abstract void initialize();

}
