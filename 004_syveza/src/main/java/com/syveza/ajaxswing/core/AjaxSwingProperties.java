package com.syveza.ajaxswing.core;

import com.syveza.core.AppProperties;
import com.syveza.core.TraceMgr;

import java.awt.Component;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * <p>Title: AjaxSwingProperties</p>
 * <p>Description: Properties structure used to configure AjaxSwing-enabled applications</p>
 */
public class AjaxSwingProperties extends AppProperties {
	/**
	 * The no-argument and Properties constructors pass null to init, so they never read the global
	 * settings.
	 */
	public AjaxSwingProperties() {
		super();
		init(null);
	}

	/**
	 * @param defaults default properties
	 * @throws Exception
	 */
	public AjaxSwingProperties(Properties defaults) throws Exception {
		super(defaults);
		init(null);
	}
	
	/**
	 * @param string name of the properties file
	 * @throws Exception
	 */
	AjaxSwingProperties(String string) throws Exception {
		super(string);
		// Only a file named "default", in any case, makes init read the global settings.
		init(string);
	}
	
	/**
	 * Reads global settings when these are the default properties
	 * 
	 * @param appName name of the application the properties are for
	 */
	public void init(String appName) {
		
		// The constant is the receiver, so a null appName is simply not matched.
		if ("default".equalsIgnoreCase(appName)) { // only do it for default properties
			TraceMgr.trace(this, "Reading global properties from default.properties");
			// The value goes into a static field, so it applies to every AjaxSwingProperties
			// instance.
			humanComponentNames = getBooleanProperty(HTML_HUMAN_COMPONENT_NAMES, false);
			TraceMgr.trace(this, "humanComponentNames = " + humanComponentNames, 6);
		}
		
	}
	
	/**
	 * @return name of the parent properties file
	 */
	public String getParentName() {
		return getProperty(PARENT_PROPERTIES_FILE);
	}
	
	/**
	 * @return whether tables are paginated by default
	 */
	public boolean isDefaultTablePagination() {
		return defaultTablePagination;
	}
	
	/**
	 * Keyed by Class.toString() + "#" + property, e.g. "class javax.swing.JButton#cssClass". A
	 * lookup that found nothing is stored as EMPTY, so misses are cached too.
	 */
	public HashMap<String, String> classPropertyCache = new HashMap<String, String>(); 
	private static final String EMPTY = "empty";
	private static final String CLASS_PROPERTY_SEPARATOR = "#";
	
	/**
	 * Gets the property, per class of specified component
	 * 
	 * @param component component object for which the property is needed
	 * @param property property name
	 * @return property valud or <code>null</code> if property not found for these component and property names
	 */
	public String getComponentProperty(Object component, String property) {
		// A value set on the component itself takes precedence over the cache and the configured
		// values.
		String value = getClientProperty(component, property);

		boolean iteratedInterfaces = false;
		int iteratedInterfaceNum = 0; // interface being iterated
		Class originalClass = component.getClass(); 

		String classPropertyValue = null;
		String classPropertyName = null;

		if (value == null) { // not overridden in the code
			// The key is per class, not per instance, so all components of one class share the
			// cached result.
			classPropertyName = originalClass + CLASS_PROPERTY_SEPARATOR + property;
			// This may return the EMPTY marker, which skips the hierarchy walk below and becomes
			// null at the return.
			classPropertyValue = (String) classPropertyCache.get(classPropertyName);
			value = classPropertyValue;
		}
		
		if (value == null) { // not cached

			// Lookup order: the component's own class, then each interface it declares directly,
			// in declared order, then its superclasses up to Object. Interfaces declared only on
			// superclasses are not checked.
			StringBuilder buffer = new StringBuilder(100);
			Class cls = component.getClass();

			while (cls != null) {
				String className = cls.getName();
				// The key has the form "component.<fully qualified name>.<property>", e.g.
				// "component.javax.swing.JButton.cssClass". A property that already starts with
				// "." gets no second dot.
				buffer.append("component.");
				buffer.append(className);
				if (!property.startsWith(".")) {
					buffer.append(".");
				}
				buffer.append(property);
				value = getProperty(buffer.toString());
				if (value != null) {
					break;
				}

				if (!iteratedInterfaces) {
					// The interfaces of the original class are used here, never those of the
					// current cls.
					if (originalClass.getInterfaces().length > iteratedInterfaceNum) {
						cls = originalClass.getInterfaces()[iteratedInterfaceNum];
						iteratedInterfaceNum++;
					} else {
						iteratedInterfaces = true;
						cls = originalClass.getSuperclass();
					}
				} else {
					cls = cls.getSuperclass();
				}

				// The buffer is cleared so the next key starts empty.
				buffer.setLength(0);
			}

			// After the whole hierarchy misses, the wildcard key "component.*.<property>" is the
			// last fallback.
			if (value == null) {
				buffer.setLength(0);
				buffer.append("component.*");
				if (!property.startsWith(".")) {
					buffer.append(".");
				}
				buffer.append(property);
				value = getProperty(buffer.toString());
			}

			if (classPropertyValue == null) {
				synchronized(classPropertyCache) {
					// A miss is stored as EMPTY, so later calls for the same class and property
					// return null without repeating the property lookups.
					classPropertyCache.put(classPropertyName, (value == null ? EMPTY : value));
                }
			}

			// A found value is also written to the component's "ajaxswing." client property. Later
			// calls for that component return it at the first step, so later changes to the
			// configured values do not reach it. Non-Swing objects are not written to.
			if (value != null && (component instanceof Component)) {
				setClientProperty((Component)component, property, value); // caching for next time
			}
        }
		// The check compares references, so only the cached EMPTY marker object becomes null.
		return (value == EMPTY ? null : value);
    }

	/**
	 * Gets the per-component property as an integer
	 * 
	 * @param component component instance
	 * @param key property key
	 * @param defaultValue default value if there is no value for the key
	 * @return property value as int, or a default if the property was not found
	 */
	public int getComponentProperty(Object component, String key, int defaultValue) {
		String value = getComponentProperty(component, key);
		// Integer.parseInt throws NumberFormatException for a non-numeric value. That exception is
		// not caught here.
		return value != null ? Integer.parseInt(value) : defaultValue;
    }
	
	/**
	 * Gets the per-component property as boolean
	 * 
	 * @param component component instance
	 * @param key property key
	 * @param defaultValue default value if none is specified
	 * @return property value as boolean, or a default is not found
	 */
	public boolean getComponentProperty(Object component, String key, boolean defaultValue) {
		String value = getComponentProperty(component, key);
		// Boolean.parseBoolean gives true only for "true", ignoring case. Any other present value
		// gives false, not defaultValue.
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}
	
	/**
	 * Gets the JComponent if the object is a frame, dialog or a component
	 * @param component component instance or a window
	 * @return the JComponent representing the root of the object
	 */
	public static JComponent getJComponent(Object component) {
		JComponent jComp = null;
		// Windows are mapped to their root pane, so client properties for a JDialog or JFrame live
		// there. Any other type, such as a JWindow or a plain AWT component, gives null.
		if (component instanceof JComponent) {
			jComp = (JComponent) component;
		} else if (component instanceof JDialog) {
			jComp = ((JDialog)component).getRootPane(); 
		} else if (component instanceof JFrame) {
			jComp = ((JFrame)component).getRootPane(); 
		}
		return jComp;
	}		
	
	/**
	 * Gets the property on an Ajax/Swing component client side
	 * 
	 * @param component component object
	 * @param property property key
	 * @param defaultValue what should be returned if property not set
	 * @return value of the property that we set before with setClientProperty
	 */
	public static String getClientProperty(Object component, String property, String defaultValue) {
		String value = getClientProperty(component, property);
		if (value != null) {
			return value;
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Gets generic Ajax/Swing property on the component
	 * @param component reference to component, only Swing components are supported
	 * @param property component property
	 * @return value of the property that we set before with setClientProperty
	 */
	public static String getClientProperty(Object component, String property) {
		String value = null;
		
		JComponent jComp = getJComponent(component);
		if (jComp != null) {
			// The bare property name is checked first. Only if it is absent is the "ajaxswing."
			// key checked, which is the key setClientProperty writes.
			Object clientValue = jComp.getClientProperty(property);
			if (clientValue == null) {
				clientValue = jComp.getClientProperty("ajaxswing." + property);				
            }
			if (clientValue != null) {
				// Either key holding the NULL_VALUE marker reads as null, so a string value "NULL"
				// is indistinguishable from a cleared one.
				if (NULL_VALUE.equals(clientValue)) {   // in case we assigned actual null to clear it
					value = null;
				} else {
	                // Values that are not strings are returned through toString().
	                value = clientValue.toString();
                }					
			}
        }
		return value;
	}	
	
	/**
	 * Sets generic Ajax/Swing property on the component
	 * @param component reference to component, only Swing components are supported
	 * @param property component property
	 * @param value value to set
	 */
	public static void setClientProperty(Component component, String property, Object value) {
		JComponent jComp = getJComponent(component);
		
		if (jComp != null) {
			// A null value is stored as the NULL_VALUE marker rather than passed on, and
			// getClientProperty reports that marker as null.
			if (value == null) {
				jComp.putClientProperty("ajaxswing." + property, NULL_VALUE);
			} else {
				jComp.putClientProperty("ajaxswing." + property, value);
			}
        }
	}		
	
	
	/**
	 * Returns number of seconds between session timer updates. For session to be held up,
	 * there should be "window.*.session.keepAlive=true" or "window.*.session.notifyBeforeExpiration=true"
	 * in the configuration file. If "window.*.session.keepAliveInterval" is set, it is used instead of
	 * (timeout - 30)
	 */
	public int getSessionPingSeconds() {
		// -1 means not computed yet. The first result is kept for the life of this object, so
		// later property changes are not seen.
		if (sessionPingSeconds == -1) {
			boolean keepAlive = getBooleanProperty("window.*.session.keepAlive", false);
			boolean notify = getBooleanProperty("window.*.session.notifyBeforeExpiration", false);
			if (!keepAlive && !notify) {
				// 0 means no session pings when neither keepAlive nor notifyBeforeExpiration is
				// set.
				sessionPingSeconds = 0;
	        } else {
	        	// Pings run 30 s before the timeout, e.g. a timeout of 300 gives 270. A timeout of
	        	// 30 or less is used unchanged.
	        	sessionPingSeconds = getIntProperty(ROUTER_SESSION_TIMEOUT, 300); 
	        	if (sessionPingSeconds - 30 > 0) { 
	        		sessionPingSeconds -= 30;
	        	}
	        	// keep alive is enabled, look for custom value
				int keepAliveInterval = getIntProperty("window.*.session.keepAliveInterval", -1); 
				if (keepAliveInterval != -1) {
					// Any configured keepAliveInterval other than -1, including 0, replaces the
					// derived value.
					sessionPingSeconds = keepAliveInterval;
                }
	        }
			
			if (TraceMgr.getCutoffLevel() >= 6) {
				TraceMgr.trace(this, "sessionPingSeconds = " + sessionPingSeconds);
			}
        }
			
		return sessionPingSeconds;
    }
		
	/**
	 * The -1 sentinel marks a value not computed yet; see getSessionPingSeconds.
	 */
	private int sessionPingSeconds = -1;
	private boolean defaultTablePagination;
	
	/**
	 * This field is static, so whichever instance is built from "default" sets it for all
	 * instances.
	 */
	public static boolean humanComponentNames = false; // is initialized with a default value and then set in init by reading default.properties
	
	/** location of AjaxSwing home directory */
	public final static String AJAXSWING_HOME = "ajaxswing.home";
	/** Common classpath that is added to all agents */
	public final static String COMMON_CLASSPATH = "common.classPath";
	/** fully-qualified name of the standalone (console-less) app */
	public final static String AGENT_START_CLASS_NAME = "agent.appStartClass";
	/** application-specific arguments to be passed to the application */
	public final static String AGENT_APP_PARAMS = "agent.appParams";
	/** if true, agent will not revert back after it changes L&F to specified */
	public final static String AGENT_ALLOW_LF_CHANGE = "agent.allowLFChange";
	/** classpath of the application being executed. Allows using a different classpath than specified in this
	* properties file */
	public final static String AGENT_CLASSPATH = "agent.classPath";
	/** milliseconds to wait for the return from a request before considering it to be blocked */
	public final static String AGENT_REQUEST_TIMEOUT = "agent.requestTimeout";
	/** if true, the agent uses the server-side FontManager config file to set up the fonts */
	public final static String AGENT_USE_AJAXSWING_FONTS_CONFIG_FILE = "agent.useAjaxSwingFontsConfigFile";
	/** if true, the agent is forced to run as an applet. Otherwise, if the client browser does not have the
	 * applet's code in cache, it will be run as a frame. Running as an applet may cause dependencies on such
	 * things as JRE version and security settings in the browser.
	*/
	public final static String AGENT_RUN_AS_APPLET = "agent.runAsApplet";
	/** production mode indicator */
	public final static String AGENT_PRODUCTION_MODE = "agent.productionMode";
	/** allows or prevents text selection on client browser */
	public final static String AGENT_ALLOW_TEXT_SELECTION = "agent.allowTextSelection";
	/** Application locale if none is set by default */
	public final static String AGENT_DEFAULT_LOCALE = "agent.defaultLocale";
	/** Applet-only property, if true, uses the JVM's locale as java locale 
	 * instead of locale sent from the browser. When true, causes flickering especially when 
	 * a swing application is loaded via HTML. */
	public final static String AGENT_FORCE_JVM_LOCALE = "agent.forceJvmLocale";
	/** Use browser's value for locale instead of JVM */
	public final static String AGENT_USE_BROWSER_LOCALE = "agent.useBrowserLocale";
	/**
	 * Indicates whether or not scrolling should be limited to dynamic events such as mousewheel.
	 * DO NOT SET UNLESS YOU KNOW WHAT YOU ARE DOING!!!
	 */
	public final static String AGENT_SCROLL_DYNAMIC_EVENTS = "agent.scrollDynamicEvents";
	/**
	 * Indicates whether to emulate events of typing (ascii keys) on server side
	 */
	public final static String AGENT_EMULATE_KEY_TYPE_EVENTS = "agent.emulateKeyType";
	/**
	 * If true, undecorates first frame window
	 */
	public final static String AGENT_UNDECORATE_FIRST_FRAME = "agent.undecorateFirstFrame";

	/** Whether or not to append Autocomplete="off"/"on" on JEditboxes */
	public final static String BROWSER_ENABLE_AUTO_COMPLETE = "browser.enableAutoComplete";
	/** title to display for the browser instance */
	public final static String APPLET_TITLE = "applet.title";
	/** URL of document to which applet belongs (see &lt;APPLET&gt; html tag doc) */
	public final static String APPLET_DOCUMENT_BASE = "applet.documentBase";
	/** JAR file or other executable part from which the applet is loaded (see &lt;APPLET&gt; html tag doc) */
	public final static String APPLET_CODE_BASE = "applet.codeBase";
	/** width of the applet */
	public final static String APPLET_WIDTH = "applet.width";
	/** height of the applet */
	public final static String APPLET_HEIGHT = "applet.height";
	/** shortcut to get applet parameters */
	public final static String APPLET_PARAM = "applet.param."; 
	/** whether or not agents should be run inside same JVM as router */
	public final static String ROUTER_IN_PROCESS = "router.inProcess";
	/** whether or not to preload application as agent if ROUTER_IN_PROCESS */
	public final static String ROUTER_PRELOAD_APP = "router.preloadApp";
	/** Whether we should wait for full preload of the default application before giving flag to go to client */
	public final static String ROUTER_PRELOAD_WAIT_FOR_APP = "router.preloadWaitForApp";
	/** milliseconds to wait for agent to send broadcast */
	public final static String ROUTER_AGENT_WAIT_TIMEOUT = "router.agentWaitTimeout";
	/** timeout value in seconds for JVM agent wrappers */
	public final static String ROUTER_SESSION_TIMEOUT = "router.sessionTimeout";
	/** Directs AjaxSwing how to fill the action event when submitting with HTML form */
	public final static String ROUTER_AUTO_SUBMIT = "router.autoSubmit";
	/** port number of rmi Registry if application is run inside same JVM */
	public final static String ROUTER_REGISTRY_PORT = "router.registryPort";
	/** Number of ports above specified to try when establishing the registry */
	public final static String ROUTER_REGISTRY_PORT_RANGE = "router.registryPortRange";
	/** character encoding to be used for request */
	public final static String ROUTER_CHARACTER_ENCODING = "router.characterEncoding";
	/** if 0 (default), single-clients per JVM, if more, the number of multiple clients per JVM. Single client mode uses
	 * multiple JVM's and is more robust.*/
	public final static String ROUTER_CLIENTS_PER_JVM = "router.clientsPerJVM";
	/** divisor of clientsPerJVM */
	public final static String ROUTER_RETIRE_JVM_AFTER_CLIENTS = "router.retireJVMAfterClients";
	/** 'none', 'info' or 'debug' used to set level of tracing of request data on the reception of each HTTP
	 * request  */
	public final static String ROUTER_HTTP_REQUEST_DATA_LEVEL = "router.httpRequestDataLevel";
	/** page to submit data to after HTML page is opened. Is either given by AjaxSwingServlet
	 * or is set to init page when Router is running in the same JVM */
	public final static String HTML_SUBMIT_URL = "html.submitURL";
	/** page to bring docs from when "Help" button is clicked */
	public final static String HTML_DOCS_URL = "html.docsURL";
	/** real path to html docs */
	public final static String HTML_DOCS_REAL_PATH = "html.docsRealPath";
	/** HTML theme for deployment */
	public final static String HTML_THEME = "html.theme";
	/** Page to bring up when exiting application */
	public final static String HTML_EXIT_PAGE_URL = "html.exitPageURL";
	/** Page to bring up when errors are encountered in application */
	public final static String HTML_ERROR_PAGE_URL = "html.errorPageURL";
	/** Page to bring up before applets or apps get loaded */
	public final static String HTML_INITIALIZATION_PAGE_URL = "html.initializationPageURL";
	/** if true, AjaxSwing will attempt to make component names human-readable (some internal labels/id's are okay,
	 * but harder to determine) */
	public final static String HTML_HUMAN_COMPONENT_NAMES = "html.humanComponentNames";
	/** The URL string indicating Locale on request */
	public final static String HTTP_URL_LOCALE = "http.url.locale";
	/** component property to undecorate window of a window instance */
	public final static String COMPONENT_UNDECORATE_WINDOW = "undecorateWindow";
	/** component property to browse for file on client */
	public final static String COMPONENT_BROWSE_CLIENT = "browseClient";
	/** component property to open file */
	public final static String COMPONENT_OPEN_CLIENT = "openOnClient";
	/** component property to keep cached file local to browser and save changes to it to server */
	public final static String COMPONENT_SAVE_CLIENT = "saveOnClient";
	/** sets the cssStyle for the component! */
	public final static String COMPONENT_CSS_STYLE = "cssStyle";
	/** sets the css for the component inside HTML */
	public final static String COMPONENT_CSS_CLASS = "cssClass";
	/** component property to use this value as component ID, should be unique anywhere! */
	public final static String COMPONENT_CUSTOM_ID = "ajsId";
	/** component property to specify that there is a AjaxTable/Table Object in it */
	public final static String COMPONENT_TABLE_OBJECT = "tableObject";
	/** For debugging purposes, this will make the component always dirty. Do not use on static components */
	public final static String COMPONENT_ALWAYS_DIRTY = "alwaysDirty";
	/** Simple flag included to emulate key type events on the component */
	public final static String COMPONENT_EMULATE_KEY_TYPE_EVENTS = "emulateKeyType";
	/** causes the guard against setText call to be relaxed for this text component */
	public final static String COMPONENT_PREVENT_SET_TEXT_FOR_TYPE = "preventSetTextForType";
	/** Property to specify use of Rich Text Editor */
	public final static String COMPONENT_RICH_TEXT_EDITOR = "richTextEditor";
	/** To use custom parent id */
	public final static String COMPONENT_PARENT_ID = "componentParentId";
	/** Whether mouse enter events are sent for the component */
	public final static String COMPONENT_MOUSE_ENTER_EVENTS = "mouseEnterEvents";
	/**If JMenuItem want to send mouse enter events*/
	public final static String ENABLE_JMENU_ITEM_MOUSE_ENTER_EVENTS = "enable.jmenuitem.mouseenter.events";
	/** Limited emulation of key type events on the component */
	public final static String COMPONENT_EMULATE_KEY_TYPE_EVENTS_LIMITED = "emulateKeyTypeLimited";
	/** Duration of monitoring for asynchronous updates */
	public static final String AGENT_MONITOR_ASYNCHRONOUS_UPDATES_DURATION = "agent.monitorAsynchronousUpdates.duration";
	/** Interval of monitoring for asynchronous updates */
	public static final String AGENT_MONITOR_ASYNCHRONOUS_UPDATES_INTERVAL = "agent.monitorAsynchronousUpdates.interval";
	/** Whether asynchronous updates are detected on repaint */
	public static final String AGENT_MONITOR_ASYNCHRONOUS_UPDATES_UPDATE_ON_REPAINT = "agent.monitorAsynchronousUpdates.updateOnRepaint";
	/** If true, this property would avoid horizontal scrollbar in those components, which can not have width greater than viewport width.*/
	public static final String AGENT_SCROLLING_IGNORE_OVERSIZED_ELEMENTS = "agent.scrolling.ignoreOversizedElements";
	
	/** properties file to inherit defaults from */
	public final static String PARENT_PROPERTIES_FILE = "parent";

	/**
	 * These are the allowed values of ROUTER_HTTP_REQUEST_DATA_LEVEL.
	 */
	public final static String REQUEST_DATA_NONE = "none";
	public final static String REQUEST_DATA_INFO = "info";
	public final static String REQUEST_DATA_DEBUG = "debug";
	
	/**
	 * This marker in client properties stands for an explicitly cleared value.
	 */
	public final static String NULL_VALUE= "NULL";
	
	public final static String ENABLE_AUTO_COMPLETE = "enableAutoComplete";
}
