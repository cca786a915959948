package com.syveza.ajaxswing.rendering.html;

import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.core.AjaxSwingSecurityManager;
import com.syveza.ajaxswing.core.NameUtils;
import com.syveza.ajaxswing.gui.AjaxSwingToolkit;
import com.syveza.ajaxswing.rendering.AbstractDocument;
import com.syveza.ajaxswing.rendering.RenderContext;
import com.syveza.ajaxswing.rendering.TemplateEngine;
import com.syveza.ajaxswing.v4.render.SnapshotRenderer;
import com.syveza.core.TraceMgr;

import freemarker.template.Template;

import java.awt.Component;
import java.awt.Image;
import java.awt.MenuBar;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * HTMLPage represents jsp page for AjaxSwing. It consists of <code>body</code>(holds html code for components),
 * <code>header</code>(css and javascript holders) and <code>windowFooter</code>
 * that can be used by using control components like ComponentGroup
 *
 * body is filled by images renderers and set global positioning
 * header and WindowFooter is filled by component renderers and holders
 * 
 */
public class HTMLPage extends AbstractDocument {
    // two major parts
    private StringBuilder body;
    private StringBuilder header;

    // compound (used like a container) will set this value
    private StringBuilder windowFooter;

    private StringBuilder headerScript;
    private StringBuilder tooltipHtml;

    private String onLoadFunctionBody = "";
    private boolean useOnLoad = true;

    protected int previousPageLength = 10 * 1000;
    protected Hashtable themeDocsStampURLTable = new Hashtable();

    private int snapshotIndex = 0;

    // AjaxSwing V4 fields
    private Component v4RootComponent;

    public HTMLPage() {
        super();
        TraceMgr.trace(this, "constructor");

        body = new StringBuilder(600);
        windowFooter = new StringBuilder(100);
        header = new StringBuilder(400);
        headerScript = new StringBuilder(400);
    }

    /**
     * The copy takes only the client agent; buffers stay unset here, unlike the no-argument
     * constructor.
     */
    public HTMLPage(HTMLPage page) {
        super();

        if (page.getClientAgent() != null) {
            setClientAgent(page.getClientAgent());
        }
    }

    public HTMLPageRenderer getPageRenderer() {
        return (HTMLPageRenderer) getDocumentRenderer();
    }

    public void setRenderContext(RenderContext context) {
        this.context = context;
    }

    public StringBuilder getBody() {
        return body;
    }

    public StringBuilder getWindowFooter() {
        return windowFooter;
    }

    /**
     * Replaces the buffer rather than emptying it, so a reference obtained earlier from
     * getWindowFooter keeps the old content.
     */
    public void clearWindowFooter() {
        windowFooter = new StringBuilder();
    }

    public StringBuilder getHeader() {
        return header;
    }

    public StringBuilder getHeaderScript() {
        return headerScript;
    }

    public String toString() {
            
        final Map<String, Object> root = new HashMap();
        root.put("page", this);
        root.put("agent", getClientAgent());

        try {
            String templateName = getClientAgent().getProps().getProperty("html.template.page", "default-page/page.html");
            final Template template = TemplateEngine.getInstance().getConfiguration().getTemplate(templateName);
            // Sized from the three main buffers plus 100 so the template output rarely needs to
            // grow the writer.
            final StringWriter writer = new StringWriter(body.length() + header.length() + headerScript.length() + 100);
            template.process(root, writer);

            final String output = writer.toString();
            // The finished output is checked before being returned; any failure in lookup,
            // processing or this check is rethrown as AjaxSwingException.
            AjaxSwingSecurityManager.assertUnbrokenEdition(output);
            return output;
        } catch (Exception e) {
            throw new AjaxSwingException("Failed to process page template", e);
        }
    }

    public String getCssClass() {
        return "";
    }

    public String getSubmitURL() {
        return getClientAgent().getInitData().submitURL;
    }

    public static String generateName(Object obj) {
        return NameUtils.getComponentName(obj);
    }

    /**
     * Resets the page; a complete reset also clears the render context and properties
     */
    public void reset(boolean complete) {
        TraceMgr.trace(this, "Reset, complete = " + complete, 6);

        super.reset(complete);
        // Observers are notified before the buffers are cleared and before the document is
        // re-initialized.
        setChanged();
        notifyObservers(this);

        clear();
        if (complete) {
            // A complete reset also drops the render context state and page properties; a partial
            // one keeps them.
            getRenderContext().reset();
            getProps().clear();
        }

        // re-initialize
        getClientAgent().getPageRenderer().initializeDocument(this);
    }

    protected void clear() {
        body = new StringBuilder();
        windowFooter = new StringBuilder();
        header = new StringBuilder();
        headerScript = new StringBuilder();

        onLoadFunctionBody = "";
        useOnLoad = true;
    }

    /**
     * getting Component name
     *
     * @param comp
     *            MenuBar
     * @return String
     */
    public static String getComponentName(MenuBar comp) {
        return generateName(comp);
    }

    /**
     * getting Component name
     * 
     * @param comp
     *            Component
     * @return String
     */
    public String getComponentName(Component comp) {
        return generateName(comp);
    }

    /**
     * Get all needed information about icon and return image URL
     *
     * @param icon Icon
     * @param component Component
     * @return String
     */
    public String getImageUrl(Icon icon, Component component) {

        // ImageIcon prioritized
        String url = null;
        if (icon instanceof ImageIcon) {
            Image image = ((ImageIcon) icon).getImage();
            url = AjaxSwingToolkit.getImageUrl(image);
            if (url == null) // file
            url = AjaxSwingToolkit.getImageFileName(image);
        }
        if (url == null) { // non ImageIcon
        url = AjaxSwingToolkit.getIconFileName(icon, component);
    }

    // No URL or file was found for the icon, so the icon is painted into a temporary image file
    // and served from the temp folder.
    if (url == null) { // unable to find image file or URL, let's make an
                       // image
        if (TraceMgr.getCutoffLevel() >= 6)
            TraceMgr.trace(this, "Failed to find source for icon " + icon, 6);

        // 1. initialize image if need
        if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {

            final SnapshotRenderer snapshotRenderer = SnapshotRenderer.getInstance();
            final BufferedImage iconImage = snapshotRenderer.generateIconImage(this, component, icon);

            String imageName = snapshotRenderer.generateIconImageFile(this, iconImage, false);

            StringBuffer iconUrl = new StringBuffer(50);
            iconUrl.append(getDocsURL());
            iconUrl.append("/temp/");
            iconUrl.append(imageName);
            iconUrl.append("?a=");
            iconUrl.append((int) (Math.random() * 10000));
            url = iconUrl.toString();

        } else {
            TraceMgr.trace(this, "*** WARNING: unable to generate icon image due to invalid size: "
                            + icon.getIconWidth() + "x" + icon.getIconHeight(), 3);
            url = "invalidIconSize";
        }

        // Generated and marker URLs are returned here and never pass through the theme prefix or
        // cleanupImageUrl.
        return url;
    }

    if (url.startsWith("http://") || url.startsWith("https://")) // external resource
        return url;

    return getThemeDocsURL() + cleanupImageUrl(url);
}

    /**
     * Get all needed information about image and return image URL
     *
     * @param image Image
     * @return String
     */
    public String getImageUrl(Image image) {

        String url = null;
        url = AjaxSwingToolkit.getImageUrl(image);

        if (url == null) // file
        url = AjaxSwingToolkit.getImageFileName(image);

        // Images with no known source fall back to a fixed placeholder image under the theme.
        if (url == null) {// unable to find image file or URL
            TraceMgr.trace(this, "*** WARNING: failed to find source for image " + image.getClass().getName(), 3);
            url = "java/Inform.gif";
        }

        if (url.startsWith("http://") || url.startsWith("https://")) // external resource
            return url;

        return getThemeDocsURL() + cleanupImageUrl(url);
    }

    /**
     * Gets clean image URL for external use
     *
     * @param url
     *            String
     * @return String
     */
    public String cleanupImageUrl(String url) {
        if (TraceMgr.getCutoffLevel() >= 10)
            TraceMgr.trace(this, "CleanupImageUrl " + url, 10);

        // Null or empty input is returned as is, not prefixed with "/images".
        if (url == null || url.length() == 0) {
            TraceMgr.trace(this, "*** WARNING - empty URL", 3);
            return url;
        }

        if (url.startsWith("jar:")) {
            // For "jar:...!/path" only the part after '!' is kept, which keeps its leading slash;
            // without a '!' the whole jar URL falls through unchanged.
            int i = url.indexOf('!');
            if (i != -1) {
                ++i;
                url = url.substring(i);
            } else {
                TraceMgr.trace(this, "***WARNING - unexpected URL " + url, 1);
            }
        } else if (url.startsWith(".")) { // few dots or slashes
            int n = 0;
            // Skips every leading '.', '/' and '\' so "../img/a.gif" becomes "img/a.gif"; if the
            // string is only dots and slashes the result is empty and the method returns
            // "/images".
            while (n < url.length() && (url.charAt(n) == '.' || url.charAt(n) == '/' || url.charAt(n) == '\\'))
                n++;
            url = url.substring(n);
        } else if (url.charAt(0) == '/' || url.charAt(0) == '\\' || url.indexOf(':') != -1) { // absolute
            // Absolute paths and anything with a ':' keep only the last segment from its separator
            // on, so "C:\icons\a.gif" becomes "\a.gif" and then "/a.gif" after the slash swap.
            int n = url.length() - 1;
            while (n > 0 && url.charAt(n) != '/' && url.charAt(n) != '\\')
                n--;
            url = url.substring(n);
        }

        if (url.indexOf('\\') != -1) { // bad slash
        url = url.replace('\\', '/');
    }

    // The result always starts with "/images/": a missing leading slash is added, an existing one
    // is not doubled.
    if (url.length() > 0 && url.charAt(0) != '/') 
        return "/images/" + url;
    else 
        return "/images" + url;

    }

    /**
     * Builds the URL of a file in the temp docs folder
     *
     * @param fileName
     *            String
     * @return String
     */
    public String getTempFileURL(String fileName) {
        // Appends a random number from 0 to 9999 as a "?a=" query so the browser refetches a file
        // that may have been rewritten under the same name, e.g. "docs/temp/x.png?a=4821".
        StringBuffer buffer = new StringBuffer(100);
        buffer.append(getDocsURL());
        buffer.append("/temp/");
        buffer.append(fileName);

        // cache buster
        buffer.append("?a=");
        buffer.append((int) (Math.random() * 10000));

        return buffer.toString();
    }

    public void appendOnLoadScriptBody(String onLoadFunctionBody) {
        // Script bodies accumulate in call order until clear() resets them.
        this.onLoadFunctionBody += onLoadFunctionBody;
    }

    public String getOnLoadScriptBody() {
        return onLoadFunctionBody;
    }

    public void setUseOnLoad(boolean useOnLoad) {
        this.useOnLoad = useOnLoad;
    }

    public void beforeRender() {
        super.beforeRender();
        // Pre-sizes the body to the length of the previous render to avoid repeated growth while
        // appending.
        body.ensureCapacity(previousPageLength);
    }

    public void afterRender() {
        super.afterRender();

        // adjusted reserved spaces by diffs
        previousPageLength = body.length();
        this.clear();
    }

    public void appendWindowFooter() {
        // The footer is moved into the body and then dropped, so calling this twice does not
        // append it twice.
        body.append(getWindowFooter().toString());
        clearWindowFooter();
    }

    /**
     * reads DocsStampURL for theme.docs resource creation
     *
     * @param name
     *            String
     * @return String
     */
    public String getThemeDocsStampURL(String name) {
        // Resources are looked up under "/<themeName>_docs" followed by the name, e.g.
        // "/blue_docs/style.css".
        return getDocsStampURL("/" + this.getThemeName() + "_docs" + name);
    }

    /**
     * get the DOCs stamp URL for specified doc resource
     *
     * @param name
     *            the resource file to stamp
     * @return String
     */
    public String getDocsStampURL(String name) {
        // Results are cached per name for the life of the page, so a later change to the file's
        // modification time is not reflected in the "?v=" stamp.
        Object result = themeDocsStampURLTable.get(name);
        if (result != null)
            return (String) result;

        result = getDocsURL() + name;

        // The "?v=" stamp is the file's last-modified time, so the URL changes only when the file
        // changes; a missing file yields the bare docs URL.
        final File file = new File(getClientAgent().getInitData().getWebappRealPath() + name);
        if (file.exists()) {
            result = getDocsURL() + name + "?v=" + file.lastModified();
        }

        themeDocsStampURLTable.put(name, result);
        return (String) result;
    }

    public void appendHeaderScript(String script) {
        headerScript.append(script);
    }

    public int getSnapshotImageIndex() {
        return snapshotIndex;
    }

    public void incSnapshotIndex() {
        ++snapshotIndex;
    }

    /**
     * Always returns 0 here.
     */
    public int getNextComponentNameIndex(Object obj) {
        return 0;
    }

    public void setV4RootComponent(Component v4RootComponent) {
        this.v4RootComponent = v4RootComponent;
    }

    public Component getV4RootComponent() {
        return v4RootComponent;
    }

}
