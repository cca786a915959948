/*
 * Turns Swing painting into absolutely positioned HTML: a component rendering hint carrying a
 * component opens that component's div through beginRender, and a null component hint closes it
 * through endRender. Between those two calls, text, image and line painting pass through the
 * overrides here to the parent graphics, except for enabled, editable text components, which get a
 * single HTML input or textarea in place of their painted text. The shared fields comp,
 * tableObject, ignoreClipOnText and the output-enabled state carry context from beginRender to the
 * drawing calls and to endRender. Graphics made by create copy that context through cloneFrom, so
 * painting of child components keeps the current table and component context.
 */
package com.syveza.ajaxswing.v4;

import com.syveza.ajaxswing.core.AjaxSwingAppendHtmlHint;
import com.syveza.ajaxswing.core.AjaxSwingComponentHint;
import com.syveza.ajaxswing.core.AjaxSwingCssClassHint;
import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.NameUtils;
import com.syveza.ajaxswing.gui.AjaxSwingUIManager;
import com.syveza.ajaxswing.laf.ui.FrameIcon;
import com.syveza.ajaxswing.rendering.html.HTMLPage;
import com.syveza.ajaxswing.rendering.html.positioned.AjaxPage;
import com.syveza.ajaxswing.support.validation.AjaxSwingDocumentValidator;
import com.syveza.ajaxswing.v4.render.ComponentRenderer;
import com.syveza.ajaxswing.v4.render.ComponentUpdater;
import com.syveza.ajaxswing.v4.render.DefaultComponentProcessor;
import com.syveza.ajaxswing.v4.utils.ComponentUtils;
import com.syveza.ajaxswing.v4.utils.ReflectionUtils;
import com.syveza.core.TraceMgr;

import java.awt.AWTHelper;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.ImageObserver;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.basic.BasicPasswordFieldUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.metal.MetalComboBoxButton;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.lang.StringEscapeUtils;

import sun.swing.FilePane;

/**
 * Graphics handed to Swing painting so that the resulting HTML and client scripts go to one page
 * and updatable components go to one handler.
 */
public class ComponentGraphics extends RenderingGraphics {

    /**
     * Target of all markup; it also supplies the client agent, component names, the v4 root and
     * the page renderer.
     */
    private final HTMLPage page;
    /**
     * Table-like component (table, header, tree, list, combo button, or one whose tableObject
     * property is "true") whose subtree is being painted. beginRender sets it only while it is
     * null, and endRender clears it when that same component ends. While it is set, inputs carry
     * their value inline instead of through a script, and intervals are skipped for every owner
     * other than a table or table header.
     */
    private Object tableObject = null;
    /**
     * Last string given with an AjaxSwingCssClassHint; a null hint of that kind resets it to null.
     */
    private String cssClassHint = null;

    /**
     * Receives registerUpdatable for each component whose state is followed after rendering.
     */
    private AjaxSwingV4Handler handler;
    /**
     * True while a "thumb" div opened by a class hint is still open, so that the next null class
     * hint closes exactly that div.
     */
    private boolean inCssClass = false;
    /*package*/ boolean componentRendered = false;
    /**
     * Starts true only for an AjaxPage. This keeps the casts to AjaxPage in beginRender and
     * endRender on pages of that type.
     */
    private boolean intervalsEnabled = true;
    /**
     * Set through setV4Root; while true, components get no id attribute and no intervals.
     */
    private boolean v4root = false;
    /**
     * Enables the label clip widening in drawString; beginRender sets it for wide combo buttons
     * and sliders, and cloneFrom copies it.
     */
    private boolean ignoreClipOnText = false;
    /**
     * Records that beginRender hid a focused caret, so that endRender makes it visible again.
     */
    private boolean caretIsHidden = false;


    /**
     * Output starts unclipped (clip is null) until a caller sets a clip.
     */
    public ComponentGraphics(final HTMLPage page, AjaxSwingV4Handler handler) {
        super(page);
        this.page = page;
        intervalsEnabled = page instanceof AjaxPage;
        clip = null;
        this.handler = handler;
    }

    /**
     * Gives each child graphics the same page and handler, then copies the drawing and component
     * context. Any failure during copying becomes an unchecked exception.
     */
    @Override
    public Graphics create() {
        try {
            ComponentGraphics g = new ComponentGraphics(page, handler);
            g.cloneFrom(this);
            return g;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to create graphics", ex);
        }
    }

    /**
     * Component whose div is currently open. The drawing methods use it to pick input, label, link
     * or password handling.
     */
    private Component comp;
    /**
     * Marks that a component hint actually started a render, so a later null hint calls endRender.
     * Null hints with no render started, including those for components outside the v4 root, are
     * ignored.
     */
    private boolean isRenderingInProcess = false;

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        // ignore lines initiated from TitledBorder
        if (x1 == x2 && y1 == y2 && comp != null) {
            // Only point-sized lines are dropped here; lines of real length in a titled pane still
            // pass on to the parent graphics.
            if (ComponentUtils.isTitledPane(comp)) {
                return;
            }
        }
        super.drawLine(x1, y1, x2, y2);
    }



    /*
     * Methods for rendering Swing text/numeric fields
     */

    private Dimension getScrollBarsSize(JComponent scrollComp) {
        // Returns the width of a visible vertical bar and the height of a visible horizontal bar
        // among the direct children; an absent or hidden bar leaves 0. For example, a visible
        // vertical bar 17 px wide with a hidden horizontal bar gives (17, 0). Stand-alone bars are
        // not counted.
        Dimension scrollSize = new Dimension();
        for (int i=0; i<scrollComp.getComponentCount(); i++) {
            if (scrollComp.getComponent(i) instanceof JScrollBar) {
                JScrollBar bar = (JScrollBar)scrollComp.getComponent(i);
                if (bar.isVisible() && !isStandAloneScrollBar(bar)) {
                    if (bar.getOrientation() == JScrollBar.VERTICAL) {
                        scrollSize.width = bar.getBounds().width;
                    }
                    if (bar.getOrientation() == JScrollBar.HORIZONTAL) {
                        scrollSize.height = bar.getBounds().height;
                    }
                }
            }
        }
        return scrollSize;
    }

    /**
     * Has two paths: editable text components get one input or textarea per render, and every
     * other component's text goes to the parent graphics, with clip adjustments for small or
     * parentless labels.
     */
    @Override
    public void drawString(String text, int x, int y) {
        if (shouldRenderInput(comp)) {
            // beginRender resets this flag to FALSE, so the input is written at most once for each
            // render of the component, even when Swing paints several strings for it.
            if (!Boolean.TRUE.equals(((JTextComponent)comp).getClientProperty("ajaxswing.textComponentInputRendered"))) {
                ((JTextComponent)comp).putClientProperty("ajaxswing.textComponentInputRendered", Boolean.TRUE);

                // The input sits 2 px from the left with 4 px less width and 3 px less height; a
                // 120x24 field gives x=2, width 116, height 21.
                Rectangle bounds = new Rectangle();
                bounds.x = 2;
                bounds.y = 0;
                bounds.width   = comp.getWidth() - 4;
                bounds.height  = comp.getHeight() - 3;
                // It is expected that we are inside JViewport automatically
                if (comp.getParent() instanceof JViewport) {
                    // The parent's parent is taken to be the scroll pane. A pane 300 wide around a
                    // viewport 200 tall gives width 292 and height 194.
                    bounds.width  = comp.getParent().getParent().getWidth() - 5 - 3; // -5 - left, -3 other side
                    bounds.height = comp.getParent().getHeight() - 6; // -3 above, -3 below
                }

                // Multi-line components become a textarea. The fixed cols and rows sit next to the
                // pixel width and height written into the style below.
                if ((comp instanceof JTextArea) || (comp instanceof JEditorPane)) {
                    append("<textarea ");
                    append("cols=\"20\" rows=\"5\"");
                    // If wrap is off, browser wrapping on the textarea is disabled as well
                    if (comp instanceof JTextArea && !((JTextArea)comp).getLineWrap()) {
                        append(" wrap='off'");
                    }
                } else {
                    append("<input ");
                    // Password handling also covers any text component whose UI is a
                    // BasicPasswordFieldUI, not only JPasswordField.
                    if (comp instanceof JPasswordField || ((JTextComponent)comp).getUI() instanceof BasicPasswordFieldUI) {
                        append(" type=\"password\" ");
                        append(" autocomplete=\"");
                        append(getAutoCompleteStatusForPassword());
                        append("\" ");

                        try {
                            // When a single echo character is drawn, it is repeated to the length
                            // of the field's text: "*" for a text of "abc" becomes "***".
                            if (text.length() == 1) {
                                for (int i = 1; i < ((JTextComponent) comp).getText().length(); i++) {
                                    text += text.charAt(0);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    } else {
                        append(" type=\"text\" ");
                    }
                }

                // The id gets an "Input" suffix so it differs from the component's div id written
                // by beginRender; the name attribute is the bare component name.
                append("id=\"");
                append(page.getComponentName(comp));
                append("Input\" ");
                append("name=\"");
                append(page.getComponentName(comp));
                append("\" ");
                // The noupdate attribute appears only when agent.emulateKeyChange is configured
                // false; that setting defaults to true.
                if (!page.getClientAgent().getProps().getBooleanProperty("agent.emulateKeyChange", true)) {
                    append("noupdate=\"true\" ");
                }
                append("onfocus=\"return onInputFocus(event, this);\" ");
                append("onclick='return onInputMouseClick(event, this);' ");
                // The transparent, borderless input is placed absolutely so that it lies over the
                // component's painted background and border.
                append("class=\"htmlInput\" style=\"background-color:transparent;outline:none;border-width:0px;position:absolute;left:");
                // X/Y are offset for input text
                if ((comp instanceof JTextArea) || (comp instanceof JEditorPane)) {
                    // Areas inside a viewport are placed by their local bounds plus 1 (x 2 gives
                    // left 3). Other areas use their own bounds, and single-line fields use the
                    // current translation, so a translation of 40 gives left 42.
                    if (comp.getParent() instanceof JViewport) {
                        append(1 + bounds.x);
                    } else {
                        append(1 + comp.getBounds().x);
                    }
                } else {
                    append(getTranslateX() + bounds.x);
                }
                append("px;top:");
                // X/Y are offset for input text
                if ((comp instanceof JTextArea) || (comp instanceof JEditorPane)) {
                    if (comp.getParent() instanceof JViewport) {
                        append(1 + bounds.y);
                    } else {
                        append(1 + comp.getBounds().y);
                    }
                } else {
                    append(getTranslateY() + bounds.y);
                }
                append("px;width:");
                append(bounds.width);

                // Stays (0,0) unless the area is editable inside a scroll pane, in which case it
                // holds the scroll bar sizes used for height and overflow.
                Dimension sizes = new Dimension();

                // A height is written for every multi-line component. A single-line field gets one
                // only when its inset height is 7 to 13 px; a 21 px inset height gets no height.
                if ((comp instanceof JTextArea) || (comp instanceof JEditorPane) ||
                        ((bounds.height > 6) && (bounds.height < 14))) {

                    if (isEditableAreaInScrollPane(comp)) {
                        sizes = getScrollBarsSize((JComponent)comp.getParent().getParent());
                    }

                    append("px;height:");
                    // The horizontal scroll bar height is added so that the textarea also covers
                    // the strip the bar occupies.
                    append(bounds.height + (int)sizes.getHeight());
                }
                append("px;");

                // nowrap only for single line input
                if (!((comp instanceof JTextArea) || (comp instanceof JEditorPane))) {
                    append("white-space:nowrap;");
                }

                // Only editor panes get overflow rules here, chosen by which bars are present;
                // text areas get none.
                if (comp instanceof JEditorPane) {
                    if (sizes.width > 0 && sizes.height > 0) {
                        append("overflow:scroll;");
                    } else {
                        if (sizes.width > 0) {
                            append("overflow-x:hidden;");
                            append("overflow-y:scroll;");
                        } else if (sizes.height > 0) {
                            append("overflow-x:scroll;");
                            append("overflow-y:hidden;");
                        }
                    }
                }

                // append text align
                append("text-align:left;");

                // append font style
                Font font = getFont();
                appendFontStyle(font);

                append(";color:#");
                appendHexColor(getColor());
                append("\"");
                // Marks inputs written while a table-like component is being rendered.
                if (tableObject != null) {
                    append(" isTableCellEditor=\"true\" ");
                }
                // A component whose disableLiveSubmit property is "true" carries the same
                // attribute to the client.
                String disableLiveSubmit = page.getClientAgent().getComponentProperty(comp, "disableLiveSubmit");
                if ("true".equals(disableLiveSubmit)) {
                    append(" disableLiveSubmit=\"true\" ");
                }
                append(" submittedValue=\"");
                // The submitted value is filled only inside table-like components; elsewhere it
                // stays empty and the value arrives through the onInputSetValue script below.
                if (tableObject != null) { //TODO refactore that!!!!
                    String valStr = StringEscapeUtils.escapeHtml(text);
                    append(valStr);
                }
                append("\" ");

                // Both calls add attributes inside the still-open tag, so they must run before the
                // tag is closed by ">" or by the value attribute.
                appendValidationAttributes(page, (JTextComponent)comp);
                appendDocumentValidator(page, (JTextComponent) comp);

                // Later assignments replace this one: document text for password UIs, then
                // getPassword for JPasswordField, then the full text of an area. The last one that
                // applies supplies the value.
                String jsText = StringEscapeUtils.escapeJavaScript(text);

                // password fields take the real text from the document
                if ((((JTextComponent) comp).getUI() instanceof BasicPasswordFieldUI)) {
                    try {
                        Document doc =  ((JTextComponent) comp).getDocument();
                        if (doc != null) {
                            // Reads the whole document from its start position, so the real
                            // password goes to the client instead of the echo characters.
                            jsText = StringEscapeUtils.escapeJavaScript(doc.getText(doc.getStartPosition().getOffset(), doc.getLength()));
                        }
                    } catch (Exception ex) {
                        TraceMgr.trace("Failed to get real text", ex);
                    }
                }

                if ((comp instanceof JPasswordField)) {
                    jsText = StringEscapeUtils.escapeJavaScript(new String(((JPasswordField)comp).getPassword()));
                }
                
                
                // For areas the value is the element content, written inline only inside
                // table-like components.
                if ((comp instanceof JTextArea) || (comp instanceof JEditorPane)) {
                    // value is provided as value of textarea
                    append(">");
                    String rawString = new String(((JTextComponent)comp).getText());
                    jsText = StringEscapeUtils.escapeJavaScript(rawString);
                    if (tableObject != null) { //TODO refactore that!!!!
                        append(StringEscapeUtils.escapeHtml(rawString));
                    }
                    append("</textarea>");

                } else {

                    // value is provided as value of input
                    append(" value=\"");
                    if (tableObject != null) { //TODO refactore that!!!!
                        // The script-escaped text is turned back into plain text and then escaped
                        // for HTML, so the attribute holds the same characters as the script value
                        // would.
                        String valStr = StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeJavaScript(jsText));
                        append(valStr);
                    }
                    append("\" />");
                }

                if (tableObject == null) { //TODO refactore that!!!!
                    // Outside table-like components, the value is set on the client by
                    // onInputSetValue, using the component name and the script-escaped text.
                    page.getClientAgent().appendJavaScript(
                            "onInputSetValue('" + page.getComponentName(comp) + "', '" + jsText + "');"
                            );
                }

                // Registered so that the handler follows the component after its input has been
                // written.
                handler.registerUpdatable(comp);
            }
        } else {

            if (ignoreClipOnText) {
                Rectangle oldClip = clip;
                // Labels under 15 px in width or height get a clip of 1000x1000 during the draw,
                // and their old size is restored afterwards; a 12 px tall label with a 12 px clip
                // is not cut off.
                if ((clip != null) && (comp instanceof JLabel) &&     // reset clip & restore
                        ((comp.getWidth() < 15) || (comp.getHeight() < 15))) {
                    oldClip = (Rectangle)clip.clone();
                    clip.width = 1000;
                    clip.height = 1000;
                }
                super.drawString(text, x, y);
                // The restore is done only when the clip still holds the widened width of 1000.
                if ((clip != null) && (clip.width == 1000)) { // restore old clip
                    clip.width  = oldClip.width;
                    clip.height = oldClip.height;
                }
            } else {
                // in case text area does not have any text, we render it empty but not &nbsp;
                if (((comp instanceof JTextArea) || (comp instanceof JEditorPane)) && "<html></html>".equals(text)) {
                    text = "";
                }

                // Labels without a parent may have a slightly negative clip; it is reset temporarily
                int oldClipLeft = 0;
                // Applies only when -15 < clip.x < 0. A clip.x of -4 becomes 0 for the draw and is
                // set back to -4; a value of 0 means there is nothing to restore.
                if ((comp instanceof JLabel) && (comp.getParent() == null) && (clip != null) && (clip.x < 0) && (clip.x > -15)) {
                    oldClipLeft = clip.x;
                    clip.x = 0;
                }

                if (comp instanceof JLabel) {
                    // Labels pass their horizontal alignment so the text is aligned the same way
                    // in HTML.
                    super.drawString(text, x, y, ((JLabel)comp).getHorizontalAlignment());
                } else {
                    if ((comp instanceof JEditorPane) && (((JEditorPane)comp).getEditorKit() instanceof HTMLEditorKit)) {
                        // Text in HTML editor panes gets link classes when its position falls
                        // inside an anchor.
                        String additionalClass = getAdditionalClassForComponentByCoordinates(x, y);
                        super.drawString(text, x, y, additionalClass);
                    } else {
                        super.drawString(text, x, y);
                    }
                }

                if (oldClipLeft != 0) {
                    clip.x = oldClipLeft;
                }
            }
        }
    }

    /**
     * This method checks autocomplete status for password
     * If the configured value is not a boolean, it returns "current-password"
     * @return autocomplete value for password
     */
    public String getAutoCompleteStatusForPassword(){
        // The global browser.enableAutoComplete value, default true, becomes the default for the
        // per-component enableAutoComplete property, so a component without its own setting
        // inherits "true" or "false".
        Boolean defaultValueForEnable = ClientAgent.getCurrentInstance().getProps().getBooleanProperty("browser.enableAutoComplete", true);
        String enableAutoCompleteLocally = AjaxSwingProperties.getClientProperty(comp, "enableAutoComplete", defaultValueForEnable.toString());
        String autoCompleteValue = ""; // default value for browsers
        if ("true".equals(enableAutoCompleteLocally)) {
            // A value of "true" gives current-password, "false" gives new-password, and anything
            // else gives current-password plus a trace entry.
            autoCompleteValue = "current-password"; // autocomplete="current-password" for passwords in login forms
        } else if ("false".equals(enableAutoCompleteLocally)) {
            autoCompleteValue = "new-password"; // autocomplete="new-password" for passwords while change
        } else { // we shouldn't get here in valid case, so if we get here we should set default value and write it to log
            autoCompleteValue = "current-password"; // autocomplete="current-password" for passwords in login forms
            TraceMgr.trace("We don't recieve boolean value of enableAutoComplete from component " + comp + " and receive " + enableAutoCompleteLocally + " so we used default value current-password for AutoComplete", 8);
        }

        return autoCompleteValue;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        // Images inside HTML editor panes get the same anchor classes as text, based on their
        // top-left point.
        if ((comp instanceof JEditorPane) && (((JEditorPane)comp).getEditorKit() instanceof HTMLEditorKit)) {
            String additionalClass = getAdditionalClassForComponentByCoordinates(x, y);
            return super.drawImage(img, x, y, width, height, observer, additionalClass);
        }
        return super.drawImage(img, x, y, width, height, observer);
    }

    /**
     * Callers first check that comp is a JEditorPane with an HTMLEditorKit, because the document
     * is cast to HTMLDocument.
     */
    private String getAdditionalClassForComponentByCoordinates(int x, int y) {
        String additionalClass = null;
        Point pt = new Point(x, y);
        // Maps the drawing point to a model offset, then to the character element there, and reads
        // that element's A-tag attributes. The result is null when the point is not inside a link.
        int pos = ((JEditorPane)comp).viewToModel(pt);
        HTMLDocument htmlDocument = (HTMLDocument)((JEditorPane)comp).getDocument();
        Element e = htmlDocument.getCharacterElement(pos);
        AttributeSet attributes = e.getAttributes();
        AttributeSet anchor = (AttributeSet)attributes.getAttribute(HTML.Tag.A);
        if (anchor != null && anchor.getAttributeCount() > 0) {
            additionalClass = "AjaxSwingTagA";
            // Links get "AjaxSwingTagA"; " AjaxSwingHover" is added unless the anchor has noHover
            // or nohover set to "true".
            if (!(anchor.containsAttribute("noHover", "true")) && !(anchor.containsAttribute("nohover", "true"))) additionalClass+=" AjaxSwingHover";
        }
        return additionalClass;

    }

    /**
     * Enables or disables the startInterval and endInterval calls on the page; a true value still
     * relies on the page being an AjaxPage.
     */
    public void setIntervalsEnabled(boolean enabled) {
        intervalsEnabled = enabled;
    }

    /**
     * Hints are the control channel from painting code. Component hints start and end renders,
     * HTML hints append raw markup, and CSS class hints trigger input creation or open a thumb
     * div.
     */
    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        if (hintKey instanceof AjaxSwingComponentHint) {
            if (hintValue instanceof Component) {
                Component component = (Component) hintValue;
                // Components not under the v4 root produce no div; their hint passes straight to
                // the parent graphics.
                if (isComponentAttached(component)) {
                    isRenderingInProcess = true;
                    beginRender(component);
                }
            }
            // A null component hint ends the render only if one was begun, and the flag is then
            // cleared.
            if ((hintValue == null) && isRenderingInProcess) {
                endRender();
                isRenderingInProcess = false;
            }
        }
        if (hintKey instanceof AjaxSwingAppendHtmlHint) {
            if (hintValue instanceof String) {
                // The hint string is appended as-is, with no escaping.
                append((String)hintValue);
            }
        }
        if (hintKey instanceof AjaxSwingCssClassHint) {
            if (hintValue instanceof String) {
                cssClassHint = (String)hintValue;
                if ("border".equals(cssClassHint)) {
                    // The border is painted after the text. If the input has not been rendered
                    // yet (the flag set to FALSE in beginRender), an empty drawString forces it,
                    // so empty fields still get an input.
                    if (shouldRenderInput(comp)) {
                        if (Boolean.FALSE.equals(((JTextComponent)comp).getClientProperty("ajaxswing.textComponentInputRendered"))) {
                            // For an ascent of 12 the empty string is drawn at y=14, 2 px below
                            // the baseline offset, at x=2.
                            FontMetrics metrics = getFontMetrics(getFont());
                            drawString("", 2, metrics.getAscent()+2);
                        }
                    }
                }
                // A thumb hint opens a div that stays open until the next null CSS class hint.
                if ("thumb".equals(cssClassHint)) {
                    inCssClass = true;
                    append("<div class=\"thumb\">");
                }
            }
            if (hintValue == null) {
                if (inCssClass) {
                    inCssClass = false;
                    append("</div>");
                }
                cssClassHint = null;
            }
        }
        // Every hint, handled here or not, is also passed to the parent graphics.
        super.setRenderingHint(hintKey, hintValue);
    }

    /**
     * Sets the flag that isV4Root reports for every component rendered by this graphics.
     */
    public void setV4Root(boolean root) {
        this.v4root = root;
    }
    
    /**
     * Writes a documentValidator attribute from the validator document's parameters. Entries with
     * a null key or value are skipped, and each value is HTML-escaped before the whole object is
     * escaped again. Parameters {max=5} give documentValidator='{&quot;max&quot;:&quot;5&quot;}'.
     */
    protected void appendDocumentValidator(HTMLPage page, JTextComponent field) {
        Document doc = ((JTextComponent)comp).getDocument();
        TraceMgr.trace("appendDocumentValidator -- document = " + doc);
        if (doc == null) return;
        // Only documents that implement AjaxSwingDocumentValidator carry parameters; others add
        // nothing.
        if (doc != null && !(doc instanceof AjaxSwingDocumentValidator)) return;

        Map<String, Object> validationParams = ((AjaxSwingDocumentValidator)doc).getParams();
        StringBuilder sb = new StringBuilder();

        for (String key : validationParams.keySet()) {
            if (key!= null && validationParams.get(key) != null) {
                if (sb.length() != 0) sb.append(",");

                sb.append("\"").append(key).append("\"").append(":")
                        .append("\"").append(StringEscapeUtils.escapeHtml(validationParams.get(key).toString())).append("\"");
            }
        }

        // No parameters gives no attribute.
        if (sb.length() != 0) {
            append(" documentValidator='{");
            append(StringEscapeUtils.escapeHtml(sb.toString()));
            append("}'");
        }
    }

    /**
     * For custom field classes only, reads length and character limits by reflection and turns
     * them into client attributes. Fields that are absent leave the matching attribute out.
     */
    protected void appendValidationAttributes(HTMLPage page, JTextComponent field) {
        // Only maxLength and allowed/excluded characters of custom field classes are passed to the client

        if (AjaxSwingUIManager.isCustomClass(field.getClass().getName())) {
            // Lookup order for the length limit is _maximumNumberOfCharacters, then maxLength,
            // then the validator object's maxLength.
            Object _maximumNumberOfCharacters = ReflectionUtils.getField(field, "_maximumNumberOfCharacters");
            if (_maximumNumberOfCharacters == null)
                _maximumNumberOfCharacters = ReflectionUtils.getField(field, "maxLength");

            Object _allowedExcludedCharacters = ReflectionUtils.getField(field, "_allowedExcludedCharacters");

            // Normalised to a string, which is empty when the field is absent, so the checks below
            // need no null test.
            _allowedExcludedCharacters = _allowedExcludedCharacters==null?"":_allowedExcludedCharacters.toString();

            Object validator = ReflectionUtils.getField(field, "validator");
            if (validator != null && _maximumNumberOfCharacters == null)
                _maximumNumberOfCharacters = ReflectionUtils.getField(validator, "maxLength");

            // A limit whose text is empty is not written.
            if (_maximumNumberOfCharacters != null && _maximumNumberOfCharacters.toString().length() > 0) {
                append(" maxlength='");
                append(_maximumNumberOfCharacters.toString());
                append("' ");
            }
            // A space in the character string also blocks key code 32 on keydown.
            if (_allowedExcludedCharacters.toString().contains(" ")) {
                append(" onkeydown=\"");
                append("if(event.keyCode == 32) return false;");
                append(" return true;\"");
            }
            if (_allowedExcludedCharacters.toString().length() > 0) {
                // On keypress, any character contained in the string is rejected: with "abc",
                // typing b returns false and typing d is accepted.
                append(" onkeypress=\"var char = event.charCode || event.keyCode;if(\'");
                appendText(_allowedExcludedCharacters.toString());
                append("\'.indexOf(String.fromCharCode(char)) ");
                append("!=");
                append("-1) return false;");
                append(" return true;\"");
            }
        }
    }

    @Override
    protected void cloneFrom(HtmlGraphics source) {
        // The copy takes comp, the clip flag and tableObject. intervalsEnabled is only ever copied
        // as false, so a child can turn intervals off but never back on. caretIsHidden,
        // componentRendered, v4root and the hint state start fresh in the copy.
        super.cloneFrom(source);
        if (source instanceof ComponentGraphics) {
            ComponentGraphics graphics = (ComponentGraphics) source;
            if (!graphics.intervalsEnabled) {
                intervalsEnabled = false;
            }
            this.comp = graphics.comp;
            this.ignoreClipOnText = graphics.ignoreClipOnText;
            this.tableObject = graphics.tableObject;
        }
    }

    /**
     * Adds a title attribute only when the shared ToolTipManager is enabled and the text is
     * non-empty. An exception while getting the text is traced and treated as no tooltip.
     */
    private void appendTooltip(JComponent jcomp) {
        String tooltip = "";
        try {
            if (ToolTipManager.sharedInstance().isEnabled()) {
                tooltip = jcomp.getToolTipText();
            }
        } catch (Exception ex) {
            TraceMgr.trace("WARN: Unable to get tooltip text", ex);
        }
        if (tooltip != null && tooltip.length() > 0) {
            append("title=\"");
            appendText(tooltip);
            append("\" ");
        }
    }

    /**
     * Walks up the parent chain. It returns true at the first Window ancestor that is the v4 root,
     * or when the topmost ancestor or the component itself is the root. Ancestors that are not
     * Windows are compared only when they are at the top.
     */
    private boolean isComponentAttached(Component comp) {
        if (isV4RootComponent(comp)) {
            return true;
        }
        if (comp.getParent() != null) {
            Component topParent = comp.getParent();
            while (topParent.getParent() != null) {
                topParent = topParent.getParent();
                if (topParent instanceof Window && isV4RootComponent(topParent)) {
                    return true;
                }
            }
            return isV4RootComponent(topParent);
        } else {
            return isV4RootComponent(comp);
        }
    }


    /**
     * Opens the component's div and fills its attributes, then either hands off to a custom
     * renderer and disables output, or closes the tag so that Swing's own painting follows inside
     * it. The tableObject assignments at the end come after the interval check, so the component
     * that sets tableObject still gets its own interval.
     */
    private void beginRender(Component comp) {
        this.comp = comp;
        
        // The table's cell postfix property is read and then cleared, so it applies only to the
        // first component rendered after it was set. A property "X" on a table named "tbl" gives
        // "_tblX"; a missing property gives an empty postfix.
        String tableCellPostfix = "";
        if (this.tableObject != null) {
            tableCellPostfix = (String)((JComponent)this.tableObject).getClientProperty("ajaxswing.table.cellPostfix");
            tableCellPostfix = tableCellPostfix == null ? "" : ("_" + NameUtils.getComponentName(this.tableObject, "") + tableCellPostfix);
            ((JComponent)this.tableObject).putClientProperty("ajaxswing.table.cellPostfix", null);
        }

        // endRender checks the same condition after clearing tableObject, so start and end stay
        // paired. Children of a tree, list or combo button get no intervals.
        if (intervalsEnabled && !isV4Root(comp) && (comp.getParent() != null) &&
                (tableObject == null || (tableObject instanceof JTableHeader) || (tableObject instanceof JTable))
           ) {
            ((AjaxPage)page).startInterval(comp, tableCellPostfix);
        }

        // Get stored/calculated data of component
        Rectangle clipRect = getClipBounds();
        // Clip and translation are captured before this method changes them through setClip and
        // translateNoClip.
        Point translate = getTranslate();

        // Append CSS class
        append("<div class=\"");
        append(ComponentUtils.getCssClasses(comp));
        String cssClass = AjaxSwingProperties.getClientProperty(comp, "cssClass");
        if (cssClass != null) {
            append(" ");
            append(cssClass);
        }
        append("\" ");

        StringBuilder additionalStyle = new StringBuilder();

        // Append ID (a table cell's with its postfix, as its interval and scroll scripts name it)
        if (!isV4Root(comp)) {
            append("id=\"");
            append(page.getComponentName(comp));
            append(tableCellPostfix);
            append("\" ");
        }
        
        // A non-empty ajsId client property is written out as the ajs_id attribute.
        String customID = AjaxSwingProperties.getClientProperty(comp, "ajsId");
        if(customID != null && customID.length() > 0) {
            append("ajs_id=\"");
            append(customID);
            append("\" ");
        }

        // Windows and heavy panels carry their translation and size as attributes; a null bounds
        // counts as 0x0.
        if (ComponentUtils.isWindow(comp) || AWTHelper.isHeavyPanel(comp)) {
            Rectangle bounds = comp.getBounds();
            if (bounds == null) {
                bounds = new Rectangle();
            }
            append(" left=\"");
            append(translate.x);
            append("\" top=\""); 
            append(translate.y);
            append("\" width=\""); 
            append(bounds.width);
            append("\" height=\""); 
            append(bounds.height);
            append("\" ");            
            // Only frames get a windowtitle, taken from the page renderer and HTML-escaped.
            if (ComponentUtils.isWindow(comp) && comp instanceof Frame) {
                Frame window = (Frame)comp;
                append(" windowtitle=\""); 
                append(StringEscapeUtils.escapeHtml(page.getPageRenderer().getWindowTitle(window)));
                append("\" ");
            }
        }

        // Both helpers add attributes to the still-open tag, so they must run before it is closed.
        addHeavyComponentMarkerConditionally(comp);
        addMouseEnterHandlingConditionally(comp);

        // Custom Handlers
        if ((comp instanceof JViewport) && (comp.getParent() instanceof JScrollPane)) {
            JScrollPane pane = (JScrollPane) comp.getParent();
            if (pane.getViewport() == comp) {
                // The onscroll attribute is opened only when a header exists, and the column and
                // row header scripts share it, so both follow one scroll.
                if (pane.getColumnHeader() != null || pane.getRowHeader() != null) {
                    append(" onscroll=\"");
                }
                if (pane.getColumnHeader() != null) {
                    append("scrollTableHeaderLeft('#");
                    append(NameUtils.getComponentName(pane.getColumnHeader(), tableCellPostfix));
                    append("', $(this).scrollLeft());");
                }
                if (pane.getRowHeader() != null) {
                    append("scrollTableHeaderTop('#");
                    append(NameUtils.getComponentName(pane.getRowHeader(), tableCellPostfix));
                    append("', $(this).scrollTop());");
                }
                if (pane.getColumnHeader() != null || pane.getRowHeader() != null) {
                    append("\"");
                }
            }
        }

        if (comp instanceof JInternalFrame) {
            JInternalFrame frame = (JInternalFrame) comp;
            Icon frameIcon = frame.getFrameIcon();
            // Icons are wrapped once: already wrapped icons and the built-in empty icon are left
            // alone, so repeated renders do not wrap them again.
            if (frameIcon != null && !(frameIcon instanceof FrameIcon) && !frameIcon.toString().contains("syveza/ajaxswing/laf/icons/empty.gif")) {
                frame.setFrameIcon(new FrameIcon(frameIcon));
            }
            handler.registerUpdatable(frame);
        }

        if (comp instanceof MetalComboBoxButton) {
            // Combo buttons wider than 25 px turn on clip widening for labels. The button becomes
            // tableObject only when none is set, and endRender clears it when the button finishes.
            if (comp.getWidth() > 25) {
                ignoreClipOnText = true;
            }
            if (tableObject == null) {
                tableObject = comp;
            }
        }

        if (comp instanceof JSlider) {
            ignoreClipOnText = true;
        }

        if (comp instanceof JTextComponent) {
            JTextComponent textComponent = (JTextComponent) comp;

            // Collapse selection and hide caret
            try {
                // Moving the selection start to the end collapses the selection, so no highlight
                // is painted; exceptions are ignored.
                int selEnd = textComponent.getSelectionEnd();
                textComponent.setSelectionStart(selEnd);
            } catch (Exception ex) {
            }
            // The caret is hidden only when the component owns focus and the caret is visible;
            // endRender shows it again.
            if (textComponent.isFocusOwner() && textComponent.getCaret().isVisible()) {
                textComponent.getCaret().setVisible(false);
                caretIsHidden = true;
            }
        }

        if (comp instanceof JComponent) {
            JComponent jcomp = (JComponent) comp;
            appendTooltip(jcomp);
            // Starts true only for scroll panes, panels, cell renderers and layered panes; the
            // checks below can only set it to true.
            boolean paint = isPaintable(comp);

            // Calculates scroll bars
            int scrollVerticalWidth = 0;
            int scrollHorizontalHeight = 0;
            boolean includesScrollSize = true;
            JComponent scrollComp = jcomp;
            if (jcomp instanceof JScrollPane) {
                // A scroll pane measures no bars itself. Its viewport and headers are set to
                // simple scroll mode, and its viewport's div will hold the bars.
                scrollComp = null;
                fixJViewport(((JScrollPane)jcomp).getViewport());
                fixJViewport(((JScrollPane)jcomp).getColumnHeader());
                fixJViewport(((JScrollPane)jcomp).getRowHeader());
            }
            if (jcomp instanceof JViewport) {
                fixJViewport((JViewport)jcomp);
            }

            // Special handler for viewport to cope with scroll bars paints issue
            if ((jcomp instanceof JViewport) && (jcomp.getParent() instanceof JScrollPane)
                    && (((JScrollPane)jcomp.getParent()).getViewport() == jcomp)) {
                // The pane's viewport measures the pane's bars. includesScrollSize=false makes the
                // bar sizes get added to the div size later.
                scrollComp = (JComponent) jcomp.getParent();
                includesScrollSize = false;
            }

            // Viewports of editable text areas get no scroll handling here
            if ((jcomp instanceof JViewport) &&						// viewport of scroll pane
                    ( (((JViewport)jcomp).getView() instanceof JTextArea)  ||		// inside text area
                      (((JViewport)jcomp).getView() instanceof JEditorPane)
                    ) && shouldRenderInput(((JViewport)jcomp).getView())
               ){
                // Editable areas get their scrolling from the textarea, so their viewport gets no
                // scroll style.
                scrollComp = null;
            }

            if (scrollComp != null && isClientSideScrolling(scrollComp)) {
                // Any bar size above zero forces a div, so the browser has a box to scroll.
                Dimension scrollDim = getScrollBarsSize(scrollComp);
                scrollVerticalWidth    = (int)scrollDim.getWidth();
                scrollHorizontalHeight = (int)scrollDim.getHeight();

                if (scrollVerticalWidth > 0 || scrollHorizontalHeight > 0) {
                    paint = true;
                }
            }

            // Non-editable text components (TextAreas, EditPanes, etc.)
            boolean isNonEditArea = ((comp instanceof JTextArea) || (comp instanceof JEditorPane)) &&
                    !shouldRenderInput(comp);

            // Scroll bars get a div unless they belong to an editable area's scroll pane.
            if (comp instanceof JScrollBar) {
                if (!isEditableAreaInScrollPane(comp)) {
                    paint = true;
                }
            }

            if (isNonEditArea) {
                paint = true;
            }

            // A hand cursor forces a div and adds a pointer cursor style.
            if (comp.getCursor().getType() == Cursor.HAND_CURSOR) {	// hyperlinks, for example
                paint = true;
                additionalStyle.append(";cursor: pointer;");
            }

            // When client-side scrolling is disabled, viewport gets active part of surface only
            if (comp instanceof JViewport) {
                // Viewports scrolled on the server get a div sized to their visible part.
                if (!isClientSideScrolling(comp)) {
                    paint = true;
                }
            }

            // With the global menu mouse-enter flag on, menus and menu items get a div.
            if (comp instanceof JMenu || isJMenuItem(comp)) {
                if (isEnabledMouseEnterFunctionality()) {
                    paint = true;
                }
            }

            // Column and row headers have own viewports; they are painted as simple div's
            if (comp instanceof JViewport &&
                    (comp.getParent() instanceof JScrollPane) &&
                    isClientSideScrolling(comp.getParent())) {
                // Header viewports get a div and lose their clip, so header content outside the
                // visible area is still written.
                JScrollPane pane = (JScrollPane) comp.getParent();
                if (pane.getColumnHeader() == comp || pane.getRowHeader() == comp) {
                    paint = true;
                    // Even if viewport is outside of area, we need to process it in the changed form
                    setClip(null);
                }
            }

            // Components without usable clip bounds are rendered with their own bounds
            if (paint && (isPaintable(comp) || isNonEditArea)) {
                // A missing clip, or one 10000 px or larger, is replaced by the component's size.
                // A null clip takes the full bounds, including x and y, while an oversized clip
                // keeps its own x and y.
                if ((clipRect == null) || (clipRect.width >= 10000) || (clipRect.height >= 10000)) {
                    if (clipRect == null) {
                        clipRect = comp.getBounds();
                    } else {
                        clipRect.width  = comp.getBounds().width;
                        clipRect.height = comp.getBounds().height;
                    }

                }
            }

            // Render simple div's with a proper sizes
            if (paint && (clipRect != null) && (clipRect.width < 10000) && (clipRect.height < 10000)) {
                // Viewport divs grow by the bar sizes: a 17 px vertical bar turns a clip width of
                // 200 into 217.
                if (!includesScrollSize) {
                    clipRect.width += scrollVerticalWidth;
                    clipRect.height += scrollHorizontalHeight;
                }

                int top = translate.y;
                int left = translate.x;
                // Width and height run from the translation to the clip's far edge: a clip at x=5
                // with width 100 gives width 105.
                int width = clipRect.x + clipRect.width;
                int height = clipRect.y + clipRect.height;

                // Border adjustments move the box up and left and enlarge it, or shift nested
                // content inside a bordered viewport.
                Rectangle positionAdjustments = calculatePositionAdjustmentsIfJViewportHasBorder(comp);
                if(positionAdjustments != null) {
                    top -= positionAdjustments.y;
                    left -= positionAdjustments.x;
                    width += positionAdjustments.width;
                    height += positionAdjustments.height;
                }

                append("style=\"position:absolute;top:");
                append(top);
                append("px;left:");
                append(left);
                append("px;");

                    append("width:");
                    append(width);
                    append("px;height:");
                    append(height);
                    append("px;");
                    // Add scrolls
                    if ((scrollVerticalWidth > 0) && (scrollHorizontalHeight > 0)) {
                        // With bars present the clip is removed, so content beyond the visible
                        // area is written for the browser to scroll.
                        append("overflow:scroll;");
                        setClip(null);
                    } else if (scrollVerticalWidth > 0) {
                        append("overflow-x:hidden;");
                        append("overflow-y:scroll;");
                        setClip(null);
                    } else if (scrollHorizontalHeight > 0) {
                        append("overflow-x:scroll;");
                        append("overflow-y:hidden;");
                        setClip(null);
                    } else {
                        append("overflow:hidden;");
                        // !!! Do not do clip(x,y,width,height) call - it will affect scrolled regions!
                    }
                    // Already aligned
                    translateNoClip(-translate.x, -translate.y);


                // Extra style, such as the pointer cursor, is appended to the same style
                // attribute.
                if (additionalStyle.length()>0) {
                    append(additionalStyle.toString());
                }

                append("\" ");


                // onScroll events are sent only when both bars are present. The per-component
                // agent.scrollDynamicEvents value decides, and the global value, default false,
                // applies otherwise.
                if ((scrollVerticalWidth > 0) && (scrollHorizontalHeight > 0))
                    {
                        // per component, else the global key
                        if (page.getClientAgent().getProps().getComponentProperty(scrollComp, "agent.scrollDynamicEvents",
                                page.getClientAgent().getProps().getBooleanProperty("agent.scrollDynamicEvents", false)))
                        {
                            append(" onScroll=\"onAjaxSwingScroll(this, '"+NameUtils.getComponentName(scrollComp, tableCellPostfix)+"');\" ");
                        }
                    }

                if (((scrollVerticalWidth > 0) || (scrollHorizontalHeight > 0)) &&
                        (scrollComp instanceof JScrollPane)) {
                    // Each bar's current value is saved in a client property and set to 0, so
                    // content paints unscrolled, and a script scrolls the div back on the client.
                    // A vertical value of 120 paints at 0 and emits scrollTop('#name', 120);
                    // endRender restores the bar.
                    JScrollPane pane = (JScrollPane) scrollComp;
                    if (pane.getHorizontalScrollBar() != null) {
                        int scrollLeft = pane.getHorizontalScrollBar().getValue();
                        pane.putClientProperty("ajaxswing.scrollLeft", scrollLeft);
                        pane.getHorizontalScrollBar().setValue(0);
                        page.getClientAgent().appendJavaScript("scrollLeft('#"+NameUtils.getComponentName(comp, tableCellPostfix)+"', "+scrollLeft+");");
                    }
                    if (pane.getVerticalScrollBar() != null) {
                        int scrollTop = pane.getVerticalScrollBar().getValue();
                        pane.putClientProperty("ajaxswing.scrollTop", scrollTop);
                        pane.getVerticalScrollBar().setValue(0);
                        page.getClientAgent().appendJavaScript("scrollTop('#"+NameUtils.getComponentName(comp, tableCellPostfix)+"', "+scrollTop+");");
                    }
                    handler.registerUpdatable(scrollComp);
                }
            }
        }

        // Scroll bars of client-side scrolled panes produce no own output
        if ((comp instanceof JScrollBar)  &&
            isOutputEnabled() && // only for non-disabled
            isClientSideScrolling(comp.getParent())) {

            // Scroll bars of client-scrolled panes get no Swing output. The tag is closed straight
            // on the page body because output has just been disabled, and componentRendered lets
            // endRender turn output back on.
            JScrollBar scrollBar = (JScrollBar)comp;
            
            if (!isStandAloneScrollBar(scrollBar)) {
                setOutputEnabled(false);
                componentRendered = true;
                page.getBody().append(">"); // expected that nothing is drawn in side
            }
        }

        // generic rendering
        ComponentRenderer renderer = page.getPageRenderer().getComponentRenderer(comp);
        // The renderer and updater are looked up by the component's class.
        ClientAgent agent = page.getClientAgent();
        ComponentUpdater updater = agent.getWindowUpdater().getComponentUpdater(comp.getClass());

        // A file chooser with server-side browsing enabled uses the generic JComponent renderer
        // and updater.
        if ((comp instanceof JFileChooser) &&
                AjaxSwingUIManager.isServerSideBrowsingEnabled(page.getClientAgent(), (Container)comp)) {
            renderer = page.getPageRenderer().getComponentRenderer(JComponent.class);
            updater = agent.getWindowUpdater().getComponentUpdater(JComponent.class);
        }

        boolean defaultUpdaterInUse = (updater instanceof DefaultComponentProcessor);
        boolean defaultRendererInUse = (renderer instanceof DefaultComponentProcessor);

        // Only a custom, non-default updater causes registration.
        if ((updater != null) && (!defaultUpdaterInUse)) {
            handler.registerUpdatable(comp);
        }
        // A custom renderer closes the tag with its own position and writes the content, and
        // output stays off until endRender. The method returns early, so the input flag and the
        // tableObject assignments below are skipped, even when rendering fails and is only traced.
        if ((renderer != null) && (!defaultRendererInUse)) {
            try {
                append(" style=\"position:absolute;left:");
                append(translate.x);
                append("px;top:");
                append(translate.y);
                append("px;\">");
                renderer.renderComponent(this, comp);
                setOutputEnabled(false);
                componentRendered = true;
            } catch (Exception ex) {
                TraceMgr.trace("WARN: Failed to render component with "+renderer, ex);
            }
            return;
        }

        // The flag is reset to FALSE so the next drawString, or the border hint, writes this
        // component's input.
        if (shouldRenderInput(comp)) {
            ((JTextComponent)comp).putClientProperty("ajaxswing.textComponentInputRendered", Boolean.FALSE);
        }

        append(">");

        // Native tables, headers, trees and lists become tableObject unless an outer one is
        // already set.
        if (tableObject == null) {
            if ((comp instanceof JTableHeader) || (comp instanceof JTable) ||   // native Swing tables are supported
                (comp instanceof JTree) || (comp instanceof JList)) {
                tableObject = comp;
            }
        }

        Object tableObjectProp = agent.getComponentProperty(comp, "tableObject");
        if ("true".equals(tableObjectProp)) {
            if (tableObject == null) {
                tableObject = comp;
            }
        }
    }

    /**
     * The component kinds that get their own sized div by default.
     */
    private boolean isPaintable(Component comp) {
        return (comp instanceof JScrollPane) || (comp instanceof JPanel) ||
                (comp instanceof TableCellRenderer) || (comp instanceof JLayeredPane);
    }

    /**
     * Returns null when no adjustment is positive. Otherwise it returns x=left, y=top,
     * width=left+right and height=top+bottom. A plain viewport border of 2 on each side gives
     * (2,2,4,4), so the caller moves the div 2 up and 2 left and makes it 4 larger.
     */
    private Rectangle calculatePositionAdjustmentsIfJViewportHasBorder(Component comp) {
        // If viewport has a border, take this border into account!
        int top = 0, left = 0, right = 0, bottom = 0;

        if((comp instanceof JViewport) && (comp.getParent() != null) && (comp.getParent() instanceof JScrollPane)) {
            JScrollPane parent = (JScrollPane) comp.getParent();
            Border border = parent.getViewportBorder();
            if(border != null) {
                if(border instanceof CompoundBorder) {
                    CompoundBorder compoundBorder = (CompoundBorder) border;
                    // For compound borders, the inside insets add and the outside insets subtract.
                    top += compoundBorder.getInsideBorder().getBorderInsets(comp).top;
                    left += compoundBorder.getInsideBorder().getBorderInsets(comp).left;
                    right += compoundBorder.getInsideBorder().getBorderInsets(comp).right;
                    bottom += compoundBorder.getInsideBorder().getBorderInsets(comp).bottom;

                    top -= compoundBorder.getOutsideBorder().getBorderInsets(comp).top;
                    left -= compoundBorder.getOutsideBorder().getBorderInsets(comp).left;
                    right -= compoundBorder.getOutsideBorder().getBorderInsets(comp).right;
                    bottom -= compoundBorder.getOutsideBorder().getBorderInsets(comp).bottom;
                } else {
                    top = border.getBorderInsets(comp).top;
                    left = border.getBorderInsets(comp).left;
                    right = border.getBorderInsets(comp).right;
                    bottom = border.getBorderInsets(comp).bottom;
                }
            }
        }

        // If parent of viewport has a border, we need shift viewport by this border
        if((comp.getParent() != null) && (comp.getParent() instanceof JViewport) &&
                (comp.getParent().getParent() != null) && (comp.getParent().getParent() instanceof JScrollPane)) {
            JViewport viewport = (JViewport) comp.getParent();
            Border viewportBorder = ((JScrollPane) viewport.getParent()).getViewportBorder();
            if(viewportBorder != null) {
                // A view inside a bordered viewport overrides the values above. With insets of 2
                // this gives top=left=-2 and right=bottom=2, so the rectangle is (-2,-2,0,0),
                // which moves the content 2 down and 2 right with the same size.
                top = -viewportBorder.getBorderInsets(comp).top;
                left = -viewportBorder.getBorderInsets(comp).left;
                right = viewportBorder.getBorderInsets(comp).right;
                bottom = viewportBorder.getBorderInsets(comp).bottom;
            }
        }

        if(top > 0 || left > 0 || bottom > 0 || right > 0) {
            Rectangle rectangle = new Rectangle();
            rectangle.setBounds(left, top, left + right, top + bottom);
            return rectangle;
        }

        return null;
    }

    /*
     *  Checks whether mouseenter events are enabled for JMenuItem objects
     * */
    private boolean isEnabledMouseEnterFunctionality() {
        // Global flag, default false; it controls both the menu div decision and the
        // data-mouse-enter attribute.
        return page.getClientAgent().getProps().getBooleanProperty("enable.jmenuitem.mouseenter.events", false);
    }

    /**
     * Marks heavy-weight panels and registers them as updatable
     */
    private void addHeavyComponentMarkerConditionally(Component comp) {
        // The marker goes into the still-open div tag, which is why beginRender calls this before
        // closing it.
        if (AWTHelper.isHeavyPanel(comp)) {
            append(" heavy-panel ");
            handler.registerUpdatable(comp);
        }
    }

    private void addMouseEnterHandlingConditionally(Component comp) {
        // Menu items get the attribute when the global flag is on; any component gets it when its
        // mouseEnterEvents property is true.
        if (isMouseOverForJMenuItemEnabled(comp) || isMouseOverEnabled(comp)) {
           append(" data-mouse-enter ");
           handler.registerUpdatable(comp);
        }
    }

    private boolean isMouseOverEnabled(Component comp) {
        return page.getClientAgent().getProps().getComponentProperty(comp,"mouseEnterEvents",false);
    }

    private boolean isMouseOverForJMenuItemEnabled(Component comp) {
        return isJMenuItem(comp) && isEnabledMouseEnterFunctionality();
    }

    private boolean isJMenuItem(Component comp) {
        return comp instanceof JMenuItem;
    }

    /**
     * Undoes what beginRender set up in order: it turns output back on, releases tableObject,
     * closes the div, restores scroll values and the caret, and then closes the interval.
     */
    private void endRender() {
        if (componentRendered) {
            setOutputEnabled(true);
        }

        // tableObject is released here, before the interval check, so the component that set it
        // still gets its endInterval.
        if (tableObject == comp) {
            tableObject = null;
        }

        // FIX for separator
        if (comp instanceof BasicSplitPaneDivider) {
            BasicSplitPaneDivider divider = (BasicSplitPaneDivider)comp;
            // Only dividers with exactly two children get a 10x25 default-cursor overlay at the
            // divider's position.
            if (divider.getComponentCount() == 2) {
                Point translate = getTranslate();
                append("<div style=\"position:absolute;top:");
                append(translate.y);
                append("px;left:");
                append(translate.x);
                append("px;width:10px;height:25px;cursor:default;\"></div>");
            }
        }

        // Closes the div that beginRender opened for this component.
        append("</div>");

        if (comp instanceof JScrollPane) {
            if (isClientSideScrolling(comp)) {
                JScrollPane pane = (JScrollPane) comp;
                if (pane.getHorizontalScrollBar() != null) {
                    Object scrollLeft = pane.getClientProperty("ajaxswing.scrollLeft");
                    // The saved value is put back only while the bar is still at 0. The property
                    // is then set to "", so a stale Integer is not reused.
                    if (scrollLeft instanceof Integer && pane.getHorizontalScrollBar().getValue() == 0) {
                        pane.getHorizontalScrollBar().setValue((Integer)scrollLeft);
                    }
                    pane.putClientProperty("ajaxswing.scrollLeft", "");
                }
                if (pane.getVerticalScrollBar() != null) {
                    Object scrollTop = pane.getClientProperty("ajaxswing.scrollTop");
                    if (scrollTop instanceof Integer && pane.getVerticalScrollBar().getValue() == 0) {
                        pane.getVerticalScrollBar().setValue((Integer)scrollTop);
                    }
                    pane.putClientProperty("ajaxswing.scrollTop", "");
                }
            }
        }


        // Shows the caret again after beginRender hid it.
        if (comp instanceof JTextComponent && caretIsHidden) {
            JTextComponent textComponent = (JTextComponent)comp;
            textComponent.getCaret().setVisible(true);
        }

        ClientAgent agent = this.page.getClientAgent();
        // Components whose alwaysDirty property is "true" are marked dirty again after each
        // render.
        Object alwaysDirty = agent.getComponentProperty(comp, "alwaysDirty");
        if ("true".equals(alwaysDirty))
            agent.getHTMLPage().setComponentDirty(comp, true);

        // The same condition as in beginRender; at this point tableObject has already been cleared
        // for the component that set it.
        if (intervalsEnabled && !isV4Root(comp) && (comp.getParent() != null) &&
                (tableObject == null || (tableObject instanceof JTableHeader) || (tableObject instanceof JTable))
           ) {
            ((AjaxPage)page).endInterval(comp);
        }
    }

    private void fixJViewport(JViewport jcomp) {
        // Null is accepted because a scroll pane may have no column or row header.
        if (jcomp != null) {
            jcomp.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        }
    }

    private boolean isEditableAreaInScrollPane(Component comp) {
        // Reduces a bar to its pane, a pane to its viewport and a viewport to its view. The result
        // is true only for an enabled, editable text area or editor pane inside a viewport inside
        // a scroll pane.
        if (comp instanceof JScrollBar) {
            comp = comp.getParent();
        }
        if (comp instanceof JScrollPane) {
            comp = ((JScrollPane) comp).getViewport();
        }
        if (comp instanceof JViewport) {
            comp = ((JViewport) comp).getView();
        }

        if (((comp instanceof JTextArea) || (comp instanceof JEditorPane)) &&
            (comp.getParent() instanceof JViewport) &&
            (comp.getParent().getParent() instanceof JScrollPane)) {
            JTextComponent area = (JTextComponent) comp;
            if (area.isEditable() && area.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    private boolean isClientSideScrolling(Component comp) {

        // The checks run in order, and the first match decides: editable areas return true, then
        // custom listeners and oversized views return false, then the properties decide, and the
        // default is true.
        if (isEditableAreaInScrollPane(comp)) {
            return true;
        }

        if (comp instanceof JScrollPane) {
            comp = ((JScrollPane)comp).getViewport();
        }

        if (comp instanceof JViewport) {
            JViewport view = (JViewport) comp;
            Dimension size = view.getViewSize();

            // Disable client side scrolling when custom change listeners exist
            if (AjaxSwingUIManager.hasCustomClasses(view.getChangeListeners())) {
                return false;
            }

            // Disable client-side scrolling when custom adjustment listeners exist
            if (view.getParent() instanceof JScrollPane) {
                JScrollBar bar1 = ((JScrollPane)view.getParent()).getHorizontalScrollBar();
                if (bar1 != null && AjaxSwingUIManager.hasCustomClasses(bar1.getAdjustmentListeners())) {
                    return false;
                }
                JScrollBar bar2 = ((JScrollPane)view.getParent()).getVerticalScrollBar();
                if (bar2 != null && AjaxSwingUIManager.hasCustomClasses(bar2.getAdjustmentListeners())) {
                    return false;
                }
            }
            
            // Oversized views are scrolled on the server unless configured otherwise
            if (!page.getClientAgent().getProps().getBooleanProperty("agent.scrolling.ignoreOversizedElements", false)) {
                // Unless agent.scrolling.ignoreOversizedElements is true, a view larger than 2200
                // in either direction scrolls on the server; a view 3000 tall returns false.
                if ((size.height > 2200) || (size.width > 2200)) {
                    return false;
                }
            }
            
            // Per component
            String prop = page.getClientAgent().getComponentProperty(view, "isClientSideScrolling");
            // A non-empty property on the container holding the scroll pane overrides the
            // viewport's own property. Values other than "true" or "false" fall through to the
            // default of true.
            if (view.getParent() instanceof JScrollPane) {
                Container deepParent = view.getParent().getParent();
                if (deepParent != null) {
                    String deepProp = page.getClientAgent().getComponentProperty(deepParent, "isClientSideScrolling");
                    if (deepProp != null && deepProp.length() > 0) {
                        prop = deepProp;
                    }
                }
            }
            if ("false".equals(prop)) {
                return false;
            }
            if ("true".equals(prop)) {
                return true;
            }
        }

        return true;
    }

    private boolean isV4RootComponent(Component comp) {
        // Compares by equals on the page's root, which must not be null.
        return page.getV4RootComponent().equals(comp);
    }

    private boolean isStandAloneScrollBar(JScrollBar bar) {
        // A bar counts as stand-alone unless its parent is a scroll pane or a viewport.
        return !(bar.getParent() instanceof JScrollPane) && !(bar.getParent() instanceof JViewport);
    }

    private boolean isV4Root(Component comp) {
        // Reports the flag set by setV4Root; the argument does not change the result.
        return v4root;
    }

    private boolean shouldRenderInput(Component comp) {
        // True only for enabled, editable text components. Editors inside a JList are excluded
        // unless a FilePane ancestor is also present, and components without a parent are
        // excluded.
        boolean ret = (comp instanceof JTextComponent) && ((JTextComponent)comp).isEnabled() && ((JTextComponent)comp).isEditable();

        // Not needed for editors inside lists, except inside a FilePane (which contains a JList)
        if (ret) {
            if (SwingUtilities.getAncestorOfClass(FilePane.class, comp) == null) {
                ret = !(SwingUtilities.getAncestorOfClass(JList.class, comp) != null);
            }
        }

        if (ret) {
            if (comp.getParent() == null) {
                ret = false;
            }
        }

        return ret;
    }

    public enum LinePlace {
        NONE,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }
}
