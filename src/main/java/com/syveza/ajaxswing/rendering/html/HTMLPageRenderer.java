/*
 * Builds the HTML page the browser sees for the agent's visible windows. renderDocument drives it:
 * it adds the localization and configuration scripts, picks the title, then calls appendHeader
 * (timers, refresh meta tag, error dialog) and appendBody (form, CSRF token, root container, each
 * window, a placeholder when there are none). The handler and renderer fields are set by
 * initializeDocument, and renderWindow uses them, so initializeDocument must run before any window
 * is rendered. In the standard edition a branding suffix goes on the title and a watermark overlay
 * goes in the body.
 */
package com.syveza.ajaxswing.rendering.html;

import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.AjaxSwingSecurityManager;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.ClientAgentManager;
import com.syveza.ajaxswing.i18n.I18NKeys;
import com.syveza.ajaxswing.i18n.I18NRenderUtils;
import com.syveza.ajaxswing.i18n.I18NUtils;
import com.syveza.ajaxswing.rendering.AbstractDocumentRenderer;
import com.syveza.ajaxswing.rendering.Document;
import com.syveza.ajaxswing.rendering.html.positioned.AjaxPage;
import com.syveza.ajaxswing.v4.AjaxSwingV4Handler;
import com.syveza.ajaxswing.v4.AjaxSwingV4Renderer;
import com.syveza.ajaxswing.v4.render.DefaultComponentProcessor;
import com.syveza.ajaxswing.v4.utils.ComponentUtils;
import com.syveza.core.TraceMgr;

import java.awt.Frame;
import java.awt.Window;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base renderer that builds HTML pages for the visible windows
 * 
 */
public abstract class HTMLPageRenderer extends AbstractDocumentRenderer {

    // Store the handler for the comps
    protected AjaxSwingV4Handler handler = null;
    /**
     * Created in initializeDocument; renderWindow dereferences it without a check.
     */
    private AjaxSwingV4Renderer renderer = null;

    /**
     * appends a complete html header to page.
     * 
     * @param page 
     * @param windows
     */
    public void appendHeader(HTMLPage page, List<Window> windows) {
        StringBuilder header = page.getHeader();

        // Auto commit config
        int routerAutoSubmit = page.getClientAgent().getProps().getIntProperty("router.autoSubmit", 0);
        // The property is in minutes and 0 turns it off; for example 5 gives 5*1000*60 = 300000 ms
        // before the page posts to /update/global/.
        if (routerAutoSubmit != 0) {
            StringBuilder timeoutString = new StringBuilder(100);
            timeoutString.append("setTimeout('v4Submit(\"/");
            timeoutString.append("update");
            timeoutString.append("/global/\");',");
            timeoutString.append(routerAutoSubmit * 1000 * 60); // minutes
            timeoutString.append(");\n");
            page.appendOnLoadScriptBody(timeoutString.toString());
        }

        // auto submit
        String submitTag = page.getClientAgent().getWindowProperty(page.getTitle(), "autoSubmit");
        // Looked up by page title, so the title must already be set. The raw value is pasted into
        // the script as an expression and multiplied there: "2" becomes 2*1000*60 = 120000 ms.
        // This timer can be added alongside the router one.
        if (submitTag != null) {
            StringBuffer timeoutString = new StringBuffer();
            timeoutString.append("setTimeout('v4Submit(\"/update/global/\");',");
            timeoutString.append(submitTag);
            timeoutString.append("*1000*60);\n");
            page.appendOnLoadScriptBody(timeoutString.toString());
        }

        // auto refresh
        String refreshTag = page.getClientAgent().getWindowProperty(page.getTitle(), "autoRefresh");
        // The value is copied verbatim into the meta tag's content attribute.
        if (refreshTag != null) {
            header.append("<meta http-equiv=\"Refresh\" content=\"");
            header.append(refreshTag);
            header.append("\">\n");
        }

        // Reads window properties by page title as well, which is why renderDocument sets the
        // title before calling appendHeader.
        appendTimers(page);

        // show error message if it was thrown
        if (page.getRenderContext().errorMessage != null) {
            // The dialog opens on document ready. Each text is escaped first, so a quote inside
            // the message cannot end the single-quoted script literal.
            final StringBuilder script = new StringBuilder();
            script.append("$(function() {\n");
            script.append("data = new Object();");
            script.append("data.errorMessageAutoRefreshText = '");
            script.append(toJavaScriptText(page.getRenderContext().errorMessageAutoRefreshText));
            script.append("';data.errorRefreshTime = ");
            script.append(page.getRenderContext().errorRefreshTime);
            script.append(";showErrorMessageUI('");
            script.append(toJavaScriptText(page.getRenderContext().errorMessage));
            script.append("',0,null,'");
            script.append(toJavaScriptText(page.getRenderContext().errorMessageTitle));
            script.append("',data");
            script.append(");");
            script.append("});\n");
            page.appendHeaderScript(script.toString());
        }
    }

    /**
     * String.valueOf turns null into the text "null" before escaping, so a missing value shows up
     * literally in the script.
     */
    private static String toJavaScriptText(Object value) {
        return StringEscapeUtils.escapeEcmaScript(String.valueOf(value));
    }

    /**
     * Create a page, that is suitable for this renderer
     * 
     * @return new Page
     * @throws Exception 
     */
    public Document createDocument() throws Exception {
        return new HTMLPage();
    }

    /**
     * init the properties of the page needed by this renderer: the V4 handler
     * of the current agent and the component renderers
     * 
     * @param page 
     */
    public void initializeDocument(Document page) {
        super.initializeDocument(page);

        // Null here leaves handler holding whatever earlier value it had, and the handler is not
        // registered for this page.
        final ClientAgent agent = ClientAgent.getCurrentInstance();
        if (agent != null) {
            // Cached in the session under "v4handler", so each session reuses a single handler
            // across page resets.
            handler = (AjaxSwingV4Handler) agent.getSession().get("v4handler");
            if (handler == null) {
                handler = new AjaxSwingV4Handler(agent);
                agent.getSession().put("v4handler", handler);
            }
            // register - to be used
            agent.addFastSubmitHandler(handler, "v4");
        } else {
            TraceMgr.trace("ClientAgent is null while we render html page, the most reason of it asynchronous closing of threads", 5);
        }

        // A fresh renderer and default component processor are made on every initialization,
        // replacing earlier ones.
        this.renderer = new AjaxSwingV4Renderer();

        this.defaultComponentRenderer = new DefaultComponentProcessor();

    }

    /**
     * renders the page with header and body for the given windows
     * 
     * @param agent 
     * @param windows 
     * @return the rendered page
     * @throws Exception 
     */
    public Document renderDocument(ClientAgent agent, List<Window> windows) throws Exception {

        // Renders into the agent's existing page rather than one made by createDocument.
        final HTMLPage page = (HTMLPage) agent.getHTMLPage();

        //Generate localization header 
        page.appendHeaderScript(I18NRenderUtils.generateJavascriptHeader(agent.getUserLocale()));

        // Configuration header
        page.appendHeaderScript(generateConfigurationHeader(agent.getProps()));

        page.setDocumentRenderer(this);

        String title = agent.getProps().getProperty("html.pageTitle");
        Locale locale = null;
        // The browser locale wins over the user locale for the title and the no-window message,
        // while the localization script above always uses the user locale.
        if (StringUtils.isNotEmpty(agent.getBrowserLocale())) {
            locale = I18NUtils.createLocale(agent.getBrowserLocale());
        } else {
            locale = agent.getUserLocale();
        }

        if (title == null) {
            // Title order: the html.pageTitle property, then the first window's title, then the
            // localized no-window message.
            title = (windows.size() == 0 ? I18NUtils.getMessage(I18NKeys.MESSAGE_NO_VISIBLE_WINDOW_TEXT, locale) : ComponentUtils.getWindowTitle(windows.get(0)));
        }

        page.setTitle(title);

        appendHeader(page, windows);

        appendBody(page, windows, locale);

        // Window keys are looked up by the plain title above; the shown title carries the branding.
        if(AjaxSwingSecurityManager.EDITION_TYPE==AjaxSwingSecurityManager.EDITION_STD) {
            page.setTitle(title + " - Powered by AjaxSwing");
        }

        return page;
    }

    protected void appendBody(HTMLPage page, List<Window> windows, Locale locale) throws Exception {
        // getBody returns the page's own builder, so appends here land directly in the page.
        StringBuilder body = page.getBody();

        // make the form of the layer's content
        body.append("\n<form id=\"AjaxSwingForm\" name=\"AjaxSwingForm\" method=\"POST\" onkeypress=\"return onFormKeyDown(event)\" action=\"");
        // The form posts as multipart to the agent's submit URL, and key presses go through
        // onFormKeyDown first.
        body.append(page.getClientAgent().getInitData().submitURL);
        body.append("\" enctype=\"multipart/form-data\"");
        body.append(">\n");

        // add @csrf - token that is created at client agent
        body.append("<input type=\"hidden\" name=\"__csrfToken\" value=\"");
        // The agent's token is sent as a hidden field with every form post.
        body.append(page.getClientAgent().getCsrfToken());
        body.append("\"/>");

        body.append("<div id=\"rootContainer\" style=\"position:relative;left:0px;top:0px;width:100%;height:100%;z-index:1;overflow:visible\" class=\"" + "desktop" + "\">\n");

        for (Window window : windows) {
            try {
                // Binds the agent to this thread before each window so code reached during
                // rendering can find it. A failing window is traced and the loop moves on, so the
                // remaining windows still render.
                ClientAgentManager.setMyAgent(Thread.currentThread(), page.getClientAgent());
                renderWindow(page, window);
            } catch (Exception ex) { // even if an exception - not completely bad
            TraceMgr.trace("FATAL: Rendering failed for window", ex);
        }
    }

    // With no windows the placeholder calls setUpdateInterval(4), so the browser keeps polling
    // until a window appears.
    if (windows.size() == 0) {
        body.append("<div id=\"NoWindowsVisible\">");
        body.append("<script type=\"text/javascript\">setUpdateInterval(4)</script>");
        body.append("<div class='dialog border' style='font-size:20px;font-family:arial,helvetica;padding:30px;margin:200px;white-space:nowrap;border:1px dashed gray;text-align:center;'>");
        body.append(I18NUtils.getMessage(I18NKeys.MESSAGE_NO_VISIBLE_WINDOW_TEXT, locale));
        body.append("</div>");
        body.append("</div>");
    }

    // add watermark if need
    if(AjaxSwingSecurityManager.EDITION_TYPE==AjaxSwingSecurityManager.EDITION_STD) {
        addWatermark(body,page);
    }

    // Closes rootContainer and then the form; the watermark has to be added before these so it
    // stays inside both.
    body.append("</div>\n");

    body.append("</form>\n\n");
    }

    /**
     * Appends a link fixed at the bottom-right corner with shadowed text. IE gets extra filter
     * styles and a second blurred copy of the text as a reflection.
     */
    private void addWatermark(StringBuilder body, HTMLPage page) {
        // Using css3 shadow text
        String text = "Powered by AjaxSwing";

        String normalShadow = "text-shadow: -1px -1px 1px #fff, 1px 1px 1px #000  !important;";

        String title = "AjaxSwing is a web deployment platform for Java Swing applications.";

        body.append("<div ");

        // Normal version
        body.append("style='");
        body.append("position: fixed !important; bottom: 0px !important; right: 0px !important; z-index: 1000 !important; ");
        body.append("overflow:hidden;");
        body.append("padding: 1em !important;");
        body.append(normalShadow);
        body.append("'>");

        body.append("<a href=\"http://vendor.example/products/ajaxswing\"");
        body.append(" style='");
        body.append("color: #E9E9E9 !important; ");
        body.append("font-weight: bold; text-decoration: none !important; font-size:150%  !important'");
        body.append("title=\"");
        body.append(title);
        body.append("\">");

        body.append("<div style='  opacity: 0.6 !important;");
        if (page.getClientAgent().isBrowserIE()) {
            // IE below version 7 takes the -ms-filter form and later versions take filter.
            // Absolute positioning lets the reflection div sit under the text.
            if(page.getClientAgent().getBrowserVersion()<7.0f)
                body.append("-ms-filter:alpha(opacity=60) !important;");
            else
                body.append("filter:alpha(opacity=60) !important;");

            body.append("position: absolute !important;");
        }
        body.append("'>");
        body.append(text);
        body.append("</div>");

        // IE reflection
        if (page.getClientAgent().isBrowserIE()) {
            // Only IE gets this blurred copy; other browsers rely on the CSS text-shadow set
            // above.
            body.append("<div style='color: #333 !important; display: inline-block !important; zoom: 1 !important;");
            if(page.getClientAgent().getBrowserVersion()<7.0f)
                body.append("-ms-filter:\"progid:DXImageTransform.Microsoft.Blur(makeShadow=true, pixelRadius=2, shadowOpacity=0.3)\" !important;");
            else
                body.append("filter:progid:DXImageTransform.Microsoft.Blur(makeShadow=true, pixelRadius=2, shadowOpacity=0.3) !important;");

            body.append("'>");
            body.append(text);
            body.append("</div>");
        }

        body.append("</a>");
        body.append("</div>\n");

    }

    protected void renderWindow(Document page, Window window) throws Exception {

        // Validation runs after the base step so layout is current before rendering. A validation
        // failure is only traced and rendering goes on.
        super.renderWindow(page, window);

        try {
            window.validate();
        } catch (Exception ex) {
            TraceMgr.trace(this, "Fail during window.validate(): ", ex);

        }

        // mark the window's render interval on positioned pages
        if (page instanceof AjaxPage) {
            // On positioned pages, startInterval and endInterval bracket everything the V4
            // renderer writes for this window.
            AjaxPage ajaxPage = (AjaxPage) page;
            ajaxPage.startInterval(window);
        }

        renderer.renderComponent((HTMLPage) page, window, handler);

        if (page instanceof AjaxPage) {
            AjaxPage ajaxPage = (AjaxPage) page;
            ajaxPage.endInterval(window);
        }

    }

    private void appendTimers(HTMLPage page) {
        // Keep-alive is on only when the window property equals exactly "true".
        final boolean keepAlive = "true".equals(page.getClientAgent().getWindowProperty(page.getTitle(), "session.keepAlive"));
        int updateInterval = page.getClientAgent().getUpdateBrowserInterval();

        // Emitted only if either setting is active. For example keepAlive true with interval 0
        // gives "ajaxSwingKeepSessionAlive = true;" followed by setUpdateInterval(0) on ready.
        if (keepAlive || updateInterval != 0) {
            StringBuffer jsString = new StringBuffer();
            jsString.append("ajaxSwingKeepSessionAlive = ");
            jsString.append((keepAlive) ? "true" : "false");
            jsString.append(";\n");

            jsString.append("$(function(){setUpdateInterval(");
            jsString.append(updateInterval);
            jsString.append(")});\n");

            page.appendHeaderScript(jsString.toString());
        }
    }

    /**
     * Generate configuration - it is done to reuse browser.* configuration properties
     * 
     * @param props
     * @return 
     */
    private String generateConfigurationHeader(AjaxSwingProperties props) {

        // Each property whose key starts with this prefix is copied into a browser-side object.
        // For example browser.theme=dark becomes configurationBundle['browser.theme']='dark'.
        final String CONFIGURATION_PREFIX = "browser.";

        StringBuilder sb = new StringBuilder();
        sb.append("var configurationBundle = new Object();\n");
        Map.Entry<String, String> entry = null;
        for (Iterator iterator = props.entrySet().iterator(); iterator.hasNext();) {
            entry = (Map.Entry<String, String>) iterator.next();

            if (entry.getKey().startsWith(CONFIGURATION_PREFIX)) {
                sb.append(String.format("configurationBundle['%s']='%s';\n", entry.getKey(), entry.getValue()));
            }
        }
        
        // These two agent flags are always written, defaulting to true and false when unset, so
        // the script can rely on them being present.
        sb.append(String.format("configurationBundle['%s']='%s';\n", "agent.productionMode",
                props.getBooleanProperty("agent.productionMode", true)));

        sb.append(String.format("configurationBundle['%s']='%s';\n", "agent.allowTextSelection",
                props.getBooleanProperty("agent.allowTextSelection", false)));


        return sb.toString();

    }
    public String getWindowTitle(Frame window) {
            
        
         // A null window gives a fixed English text, not the localized message renderDocument
         // uses. The standard edition appends the same branding suffix.
         String title = (window == null ? "No windows visible" : window.getTitle());
         if(AjaxSwingSecurityManager.EDITION_TYPE==AjaxSwingSecurityManager.EDITION_STD) {
            title += " - Powered by AjaxSwing";
        }
        return title;
         
    }
        
        

}
