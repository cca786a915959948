/*
 * Replays one browser action on a Swing component, choosing what to do by the action's event type.
 * Mouse, wheel, drag, key and typing events go through NativeEmulator, while scroll, resize and
 * caret actions set scroll bars, client size or caret directly. The event-type checks are separate
 * if statements, and the strings they compare are all different, so at most one of them matches.
 * After that step, a component-class updater from the agent's window updater can add its own
 * handling. Parameters come as underscore-separated strings read by getEventPoint, and modifier
 * letters are read by getEventModifiers.
 */
package com.syveza.ajaxswing.v4;

import com.syveza.ajaxswing.core.ActionData;
import com.syveza.ajaxswing.core.ClientAgent;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.core.NativeEmulator;
import com.syveza.ajaxswing.v4.render.ComponentUpdater;
import com.syveza.ajaxswing.v4.render.DefaultComponentProcessor;
import com.syveza.core.TraceMgr;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.net.URLDecoder;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

public class AjaxSwingV4Updater {
	
	/**
	 * Exceptions from parsing or from the emulator propagate; when the method completes it returns
	 * true.
	 */
	public boolean updateComponent(HttpRequestData data, ActionData act) throws Exception {
		Component comp = act.getComponent();
		ClientAgent agent = act.getAgent();
		if ("mouseEnter".equals(act.getEventType())){
			// The first parameter has the form "x_y", so "12.7_30" becomes the point (12,30).
			NativeEmulator.emulateMouseEnter(comp, getEventPoint(act.getParams()[0]));
		}
		if ("click".equals(act.getEventType())){
			int modifiers = this.getEventModifiers(act.getModifiers());
			Point point = getEventPoint(act.getParams()[0]);
			NativeEmulator.mouseLeftClick(comp, point, 1, modifiers);
		}
		if ("click2".equals(act.getEventType())){
			int modifiers = this.getEventModifiers(act.getModifiers());
			Point point = getEventPoint(act.getParams()[0]);
			NativeEmulator.mouseLeftClick(comp, point, 2, modifiers);
		}
		if ("context".equals(act.getEventType())){
			int modifiers = this.getEventModifiers(act.getModifiers());
			Point point = getEventPoint(act.getParams()[0]);
			NativeEmulator.mouseRightClick(comp, point, modifiers);
		}
		if ("mousewheel".equals(act.getEventType())){
			int modifiers = this.getEventModifiers(act.getModifiers());
			Point point = getEventPoint(act.getParams()[0]);
			// The wheel amount is whatever follows the last '~' in the modifiers string: "s~-3"
			// gives -3, and getEventModifiers also sees the "s" and adds shift.
			int wheelValue = Integer.parseInt(act.getModifiers().substring( act.getModifiers().lastIndexOf('~')+1 ));
			NativeEmulator.mouseWheel(comp, point, wheelValue, modifiers);
		}
		if ("dragXY".equals(act.getEventType())){
			
			// The parameter has the form "x1_y1_x2_y2". With "5_6_40_60" the drag goes from (5,6)
			// to (40,60) inside the same component, with no modifiers.
			String[] params = act.getParams()[0].split("_");
			
			Point startPoint = new Point(Integer.valueOf(params[0]), Integer.valueOf(params[1]));
			Point targetPoint = new Point(Integer.valueOf(params[2]), Integer.valueOf(params[3]));
			NativeEmulator.mouseDragAndDrop(comp, comp, startPoint, targetPoint, 0);
		} 
		if ("scroll".equals(act.getEventType())){
			// The x value becomes the horizontal scroll bar value and y the vertical one; for any
			// component that is not a JScrollPane the action has no effect here.
			Point point = getEventPoint(act.getParams()[0]);
			if ( comp instanceof JScrollPane ){
				JScrollPane pane = (JScrollPane) comp;
				if (pane.getHorizontalScrollBar()!=null){
					pane.getHorizontalScrollBar().setValue(point.x);
				}
				if (pane.getVerticalScrollBar()!=null){
					pane.getVerticalScrollBar().setValue(point.y);
				}
			}
		}
		if ("keydown".equals(act.getEventType()) && comp!=null){
		    
	        // The parameter has the form "modifiers_keyCode_location[_char]". For example,
	        // "s_65_0_A" gives shift, key code 65, location 0 and the URL-decoded char 'A'.
	        String[] params = act.getParams()[0].split("_");
			int modifiers = this.getEventModifiers(params[0]);
			int keyCode = Integer.valueOf(params[1]);
			//convert to regular key code
			keyCode = keyCode==13?KeyEvent.VK_ENTER:keyCode;
			//in multi-line text components TAB is sent with ctrl modifier
			if (comp instanceof JTextComponent){
				// Focus is emulated first so that the text component is the one receiving the key
				// press.
				NativeEmulator.emulateFocus(comp);
				if ((comp instanceof JTextArea || comp instanceof JEditorPane  ) && (keyCode == KeyEvent.VK_TAB)){
					modifiers = modifiers | KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK;
				}
			}
			int location = Integer.valueOf(params[2]);
			// Without an explicit character, the key code itself is used as the char.
			char keyChar = (char) keyCode;
			if (params.length>3){
				keyChar = (char) URLDecoder.decode(params[3], "UTF-8").charAt(0);
			}else
			if (act.getActionString().endsWith("__")){
				keyChar = '_';
			}
			NativeEmulator.keypress(comp, modifiers, keyCode, keyChar, location);
		}
		if ("type".equals(act.getEventType())){
			String text = act.getParamsStr();
			JTextComponent textComponent = (JTextComponent) comp;
			// The text from before any change is stored so that the emulator and later requests
			// can compare against it.
			String oldText = getTextSafe(textComponent);
			textComponent.putClientProperty("ajaxswing.oldText", oldText );
			// The per-component emulateKeyType overrides the agent default (true when unset).
			// Setting emulateKeyTypeLimited to true turns off full emulation in both cases.
			boolean agentPropsValue = agent.getProps().getBooleanProperty("agent.emulateKeyType", true);
			String componentProp = agent.getComponentProperty(comp, "emulateKeyType");
			boolean isCompPropSet = (componentProp!=null);
			boolean compPropVal = "true".equals(componentProp);
			boolean compEmulateLimited = "true".equalsIgnoreCase(agent.getComponentProperty(comp, "emulateKeyTypeLimited"));
			//emulate key event if component property set to true
			// or no component proeprty set and emulateKeyTypeLimited not set to true and general agent property is set to true
			if ( (isCompPropSet && compPropVal && !compEmulateLimited) ||
					(!isCompPropSet && !compEmulateLimited && agentPropsValue ) ){
				if (StringUtils.isEmpty(text)){
					setCaretToZeroPosition(textComponent);
				}
				NativeEmulator.typeText(comp, text, oldText);
			}
			String newText = getTextSafe(textComponent);
			// If emulation did not produce the requested text, limited mode types only its first
			// character, and an empty request puts the caret at 0 and presses Delete.
			if (!text.equals(newText)) {
				if (text.length()>0){
					if (compEmulateLimited){
						//emulate typing only first character
						NativeEmulator.typeText(comp, text.substring(0, 1), "");
					}
				}else{
					setCaretToZeroPosition(textComponent);
					//then press delete
					NativeEmulator.keypress(comp, 0, KeyEvent.VK_DELETE);
				}
				String componentPropPreventSetText = agent.getComponentProperty(comp, "preventSetTextForType");
				// setText is used unless preventSetTextForType is set to a value other than
				// "false".
				boolean allowToUseSetText = componentPropPreventSetText==null || "false".equals(componentPropPreventSetText);
	            if (allowToUseSetText) {
                    textComponent.setText(text);
                }
				newText = getTextSafe(textComponent);
				// If the component still does not show the requested text, the requested text
				// becomes the stored old text so the next comparison starts from it.
				if (!text.equals(newText)) {
				    textComponent.putClientProperty("ajaxswing.oldText", text );
				}
			}
		}
		if ("resize".equals(act.getEventType())){
			Point point = getEventPoint(act.getParams()[0]);
			// For resize, the point carries the client's width and height, not a position.
			agent.setClientSize(point.x, point.y);
			agent.getUIManager().resizeWindows();
		}
		if ("caret".equals(act.getEventType())){
			try {
				((JTextComponent)comp).setCaretPosition(Integer.parseInt(act.getParams()[0]));
			} catch (Exception ex) {
				// A bad number, a component that is not a text component, or a position out of
				// range is only traced and does not stop the update.
				TraceMgr.trace("Failed to set caret position", ex);
			}
		}
		
		//try to find update handler and update component 
		ComponentUpdater updater = agent.getWindowUpdater().getComponentUpdater(comp.getClass());
		// The default processor is skipped, so only class-specific updaters run here.
		if (updater!=null && !(updater instanceof DefaultComponentProcessor )){
			updater.updateComponent(act, data);
		}
		return true;
	}
	
	private void setCaretToZeroPosition(JTextComponent textComponent) {
		Caret caret = textComponent.getCaret();
		if (caret!=null){
			caret.setDot(0);
		}
	}

	/**
	 * Letters are found anywhere in the string: "s" sets shift, and "ac" sets AltGraph in place of
	 * ctrl and alt. Otherwise "c" sets ctrl and "a" sets alt, so "sc" is shift plus ctrl and "ca"
	 * is ctrl plus alt. Each flag sets both the extended and the legacy mask.
	 */
	private int getEventModifiers(String str) {
		int modifiers = 0;
		if (str.contains("s")) {
			modifiers = modifiers | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK;
		}
		if (str.contains("ac")) {
			modifiers = modifiers | KeyEvent.ALT_GRAPH_DOWN_MASK | KeyEvent.ALT_GRAPH_MASK;
		}else{
			if (str.contains("c")){
				modifiers = modifiers | KeyEvent.CTRL_DOWN_MASK | KeyEvent.CTRL_MASK;
			}
			if (str.contains("a")){
				modifiers = modifiers | KeyEvent.ALT_DOWN_MASK | KeyEvent.ALT_MASK;
			}
		}
		return modifiers;
	}

	private Point getEventPoint(String str) {
		// The string must contain '_', or substring throws. The float values are truncated toward
		// zero, so "-1.5_2.9" becomes (-1,2).
		int separatorIndex = str.indexOf('_');
		int x = (int) Float.parseFloat(str.substring(0, separatorIndex));
		int y = (int) Float.parseFloat(str.substring(separatorIndex+1));
		return new Point(x, y);
	}
	
	private String getTextSafe(JTextComponent comp) {
		try {
			// A null component, or any throwable raised by getText, yields "" so that comparisons
			// never see null.
			return comp == null ? "" : comp.getText();
		} catch (Throwable t) {
			return "";
		}
	}


}
