/*
 * Enumerates the message keys used for localized text. Each constant carries the property name
 * that I18NUtils.getMessage looks up in the i18n.ajaxswing_messages bundle for a locale. A key
 * string must match an entry in that bundle exactly as written, or ResourceBundle.getString throws
 * MissingResourceException.
 */
package com.syveza.ajaxswing.i18n;

public enum I18NKeys {
	MESSAGE_INITIALIZING_TITLE("message.initializing.title"),
	MESSAGE_INITIALIZING_TEXT("message.initializing.text"),

	MESSAGE_NO_VISIBLE_WINDOW_TITLE("message.no_visible_window.title"),
	MESSAGE_NO_VISIBLE_WINDOW_TEXT("message.no_visible_window.text"),

	//Default message when browser is not supported.
	MESSAGE_OLD_BROWSER("message.old_browser"),

	MESSAGE_SESSION_EXPIRED("message.session_expired"),
	MESSAGE_SESSION_EXPIRED_TITLE("message.session_expired.title"),
	MESSAGE_SESSION_EXPIRED_TEXT("message.session_expired.text"),
	MESSAGE_SESSION_EXPIRED_AUTOREFRESH("message.session_expired.autoRefresh"),

	MESSAGE_SESSION_CLOSED_TITLE("message.session_closed.title"),
	MESSAGE_SESSION_CLOSED_TEXT("message.session_closed.text"),
	MESSAGE_SESSION_CLOSED_BUTTON("message.session_closed.button"),

	MESSAGE_INTERNAL_ERROR("message.internal_error"),
	MESSAGE_INTERNAL_ERROR_TITLE("message.internal_error.title"),
	MESSAGE_INTERNAL_ERROR_AUTOREFRESH("message.internal_error.autoRefresh"),

	MESSAGE_AJAXSWING_ERROR_TITLE("message.ajaxswing_error.title"),
	MESSAGE_AJAXSWING_ERROR_INTERNAL("message.ajaxswing_error.internal"),
	MESSAGE_AJAXSWING_ERROR_TEXT("message.ajaxswing_error.text"),
	MESSAGE_AJAXSWING_ERROR_BUTTON_TEXT("message.ajaxswing_error.button_text"),
	MESSAGE_AJAXSWING_ERROR_BOTTOM_TEXT("message.ajaxswing_error.bottom_text"),

	MESSAGE_WINDOW_CLICK_TO_MAXIMIZE_RESTORE("message.window.clickToMeximizeRestore"),
	MESSAGE_WINDOW_CLICK_TO_CLOSE("message.window.clickToClose"),
	MESSAGE_WINDOW_DRAG_TO_MOVE("message.window.dragToMove"),
	MESSAGE_WINDOW_DRAG_TO_RESIZE("message.window.dragToResize"),
	;

	/**
	 * Set once by the constructor and holds the bundle key, not the constant's name; for example
	 * MESSAGE_INITIALIZING_TITLE holds "message.initializing.title".
	 */
	private String key;

	private I18NKeys(String key){
		this.key = key;
	}

	/**
	 * I18NUtils.getMessage passes this value to ResourceBundle.getString.
	 */
	public String getKey() {
		return key;
	}



}
