package com.syveza.ajaxswing.core;

import java.awt.Component;

/**
 * One browser action of the v4 protocol, parsed from its action string
 * <code>/&lt;event&gt;/&lt;componentId&gt;/&lt;params&gt;[/&lt;modifiers&gt;]</code>, for example
 * <code>/click/c12/10_20/s</code> or <code>/type/c3/any text</code>.
 */
public class ActionData {

	protected String actionString;
	protected Component component;
	protected ClientAgent agent;

	protected String eventType;
	protected String paramsStr;
	protected String[] params;
	protected String modifiers;

	/**
	 * The string must hold at least three '/': the event is the first field, the component id the
	 * second, and everything after the third '/' belongs to the parameters.
	 */
	public ActionData(String action, Component component, ClientAgent agent) {
		this.actionString = action;
		this.component = component;
		this.agent = agent;

		// The search starts at index 1 because the string must start with '/'. Example: for
		// "/click/c12/10_20/s", eventEnd is 6 and idEnd is 10, giving event "click", params
		// ["10_20", "s"] and modifiers "s".
		int eventEnd = action.indexOf('/', 1);
		int idEnd = eventEnd == -1 ? -1 : action.indexOf('/', eventEnd + 1);
		if (eventEnd == -1 || idEnd == -1)
			throw new AjaxSwingException("Invalid action string " + action);

		eventType = action.substring(1, eventEnd);
		paramsStr = action.substring(idEnd + 1);
		// -1 keeps empty fields, so "10_20/" still gives an empty last field
		params = paramsStr.split("/", -1);
		// With no modifiers field this is the last parameter, e.g. "any text" for "/type/c3/any
		// text".
		modifiers = action.substring(action.lastIndexOf('/') + 1);
	}

	public Component getComponent() {
		return component;
	}

	public ClientAgent getAgent() {
		return agent;
	}

	public String getEventType() {
		return eventType;
	}

	/**
	 * The '/'-separated fields after the component id; the first one is the event's main value,
	 * e.g. "10_20" for a click.
	 */
	public String[] getParams() {
		return params;
	}

	/**
	 * Everything after "/&lt;event&gt;/&lt;componentId&gt;/", slashes included (the whole text of a
	 * type action).
	 */
	public String getParamsStr() {
		return paramsStr;
	}

	/**
	 * The last field of the action string, e.g. "s" or "c", for wheel events "&lt;mods&gt;~&lt;delta&gt;".
	 */
	public String getModifiers() {
		return modifiers;
	}

	public String getActionString() {
		return actionString;
	}
}
