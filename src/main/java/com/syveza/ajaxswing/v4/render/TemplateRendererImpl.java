package com.syveza.ajaxswing.v4.render;

import com.syveza.ajaxswing.rendering.AbstractDocumentRenderer;
import com.syveza.ajaxswing.rendering.TemplateEngine;
import com.syveza.ajaxswing.rendering.html.HTMLPage;
import com.syveza.ajaxswing.v4.ComponentGraphics;
import com.syveza.core.TraceMgr;

import freemarker.template.Template;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders a component through a FreeMarker template, either set at construction or resolved on the
 * first render.
 */
public class TemplateRendererImpl implements TemplateRenderer {
	protected Template template;
	
	/**
	 * Creates instance of renderer without a template. The template is then looked up
	 * at render time by the class name of the rendered component.
	 */
	public TemplateRendererImpl() {
	}
	
	/**
	 * Creates renderer for specific template by giving renderer template name. 
	 */
	public TemplateRendererImpl(String templateName) throws Exception {
		setTemplateName(templateName);
	}
	
	public void initialize() {
	}
	
	public void renderComponent(ComponentGraphics graphics, Component component) throws Exception {
		Map<String, Object> data = getTemplateData(graphics.getPage(), component);
		// The lookup runs once. The template found is kept in the field and reused for every later
		// component this instance renders.
		if(template==null) {
			// Uses the class this renderer is registered for; e.g. javax.swing.JButton gives
			// "/javax.swing.JButton.html" (File.separator varies by platform).
			String fileName = File.separator + getTargetClassName(graphics.getPage(), component) + ".html";
			try {
				// A custom template takes precedence. Only FileNotFoundException falls back to the
				// default one, and any other error propagates.
				setTemplateName("custom-component" + fileName);
			} catch (FileNotFoundException notFound) {
				setTemplateName("default-component" + fileName);
			}
		}
		StringWriter writer = new StringWriter();
		// The template is processed into a string first, so a template error appends nothing.
		template.process(data, writer);
		graphics.append(writer.toString());
	}

	/**
	 * Sets template obtaining it from the template engine configuration.
	 * @param templateName name of template (including relative path)
	 */ 
	public void setTemplateName(String templateName) throws Exception {
		template = TemplateEngine.getInstance().getConfiguration().getTemplate(templateName);
	}
	
	/**
	 * Returns data model for template as a Map of objects. Subclasses may override
	 * this method to provide other data to template. Default implementation provides page, agent,
	 * component and, for Swing components, bounds and id of component as root nodes.
	 *
	 * @param page HTMLPage instance currently processed by server renderer
	 * @param component Swing component used for rendering
	 * @return data to render template 
	 */
	protected Map<String, Object> getTemplateData(HTMLPage page, Object component) throws Exception {
		Map<String, Object> root = new HashMap<String, Object>();
		root.put("page", page);
		root.put("agent", page.getClientAgent());
		if(component instanceof Component) {
			Component comp = (Component)component;
			Rectangle bounds = comp.getBounds();
			root.put("bounds", bounds);
			root.put("id", page.getComponentName(comp));
		} 
		root.put("component", component);
		return root;
	}
	
	/**
	 * Walks up from the component's class to the first class this renderer is registered under. If
	 * there is none, it stops at Object, logs, and returns "java.lang.Object".
	 */
	private String getTargetClassName(HTMLPage page, Object component) {
		AbstractDocumentRenderer pageRenderer = page.getPageRenderer();
		Class cls = component.getClass();
		while(cls!=Object.class) {
			ComponentRenderer renderer = pageRenderer.getComponentRenderer(cls.getName());
			if(renderer==this) {
				break;
			}
			cls = cls.getSuperclass();
		}
		if(cls==Object.class) {
			TraceMgr.trace("Failed to find class name for current renderer. Component: "+component.getClass().getName());
		}
		return cls.getName();
	}
}
