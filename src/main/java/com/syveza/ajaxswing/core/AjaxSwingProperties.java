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
@SuppressWarnings("rawtypes")
public class AjaxSwingProperties extends AppProperties 
{

	/**
	 * Keyed by Class.toString() + "#" + property, e.g. "class javax.swing.JButton#cssClass". A
	 * lookup that found nothing is stored as EMPTY, so misses are cached too.
	 */
	public HashMap<String,String> classPropertyCache = new HashMap<String,String>();

	private final static String EMPTY = "empty";
    private final static String CLASS_PROPERTY_SEPARATOR = "#";
	
	/**
	 * The no-argument and Properties constructors pass null to init, so they never read the global
	 * settings.
	 */
	public AjaxSwingProperties()
	{
		init(null);		
	}

	/**
	 * @param properties default properties
	 * @throws Exception
	 */
	public AjaxSwingProperties(Properties properties) throws Exception 
	{
		super(properties);
		init(null);		
	}

	/**
	 * @param propertyFileName name of the properties file
	 * @throws Exception
	 */
	AjaxSwingProperties(String propertyFileName) throws Exception 
	{
		super(propertyFileName);		
		init(propertyFileName);		
	}

	/**
	 * Reads global settings when these are the default properties
	 * 
	 * @param propertyFileName name of the application the properties are for
	 */
	public void init(String propertyFileName)
	{
		// Only the properties loaded under the name "default" set the static humanComponentNames
		// flag, which is shared by all instances.
		if("default".equalsIgnoreCase(propertyFileName))
		{
			TraceMgr.trace(this,"Reading global properties from default.properties");
			humanComponentNames = getBooleanProperty(HTML_HUMAN_COMPONENT_NAMES,false);
			
			TraceMgr.trace(this,"humanComponentNames = " + humanComponentNames,6);
			
		}
	}

	/**
	 * @return name of the parent properties file
	 */
	public String getParentName()
	{
		return getProperty(PARENT_PROPERTIES_FILE);
	}

	/**
	 * @return whether tables are paginated by default
	 */
	public boolean isDefaultTablePagination()
	{
		return defaultTablePagination;
	}

	/**
	 * Looks up a property for the given object, first in its client properties,
	 * then in the per-class cache, then in the configured properties for its
	 * class, interfaces and superclasses.
	 *
	 * @param target - can be Component or LookAndFeel
	 */
	public String getComponentProperty(Object target,String propertyName)
	{
		String value = getClientProperty(target,propertyName);
		boolean iteratedInterfaces = false;
		int iteratedInterfaceNum = 0;
		Class originalClass = target.getClass();
		String classPropertyValue = null;
		String classPropertyName = null;

		if(value == null)
		{
			// Cache key uses Class.toString, e.g. "class javax.swing.JButton#cssClass", so the
			// same property name is cached separately per concrete class.
			classPropertyName = originalClass + CLASS_PROPERTY_SEPARATOR + propertyName;
			synchronized(classPropertyCache)
			{
				classPropertyValue = classPropertyCache.get(classPropertyName);
			}
			value = classPropertyValue;
		}

		if(value == null)
		{

			StringBuilder sBuf = new StringBuilder(100);
			Class cls = target.getClass();
			while(cls != null)
			{
				String componentClassName = cls.getName();

				sBuf.append("component.");
				sBuf.append(componentClassName);
				// A property name already starting with "." is appended without an extra dot, so
				// ".x" and "x" build the same key.
				if(!propertyName.startsWith("."))
					sBuf.append(".");
				sBuf.append(propertyName);

				value = getProperty(sBuf.toString());
				if(value != null)
					break;

				// Lookup order is the class itself, then each interface the concrete class
				// declares directly, then the superclass chain; interfaces of superclasses are
				// never consulted.
				if(!iteratedInterfaces)
				{
					if(originalClass.getInterfaces().length > iteratedInterfaceNum)
					{
						cls = originalClass.getInterfaces()[iteratedInterfaceNum];
						iteratedInterfaceNum++;
					}
					else
					{
						iteratedInterfaces = true;
						cls = originalClass.getSuperclass();
					}
				}
				else
					cls = cls.getSuperclass();

				sBuf.setLength(0);
			}

			// The wildcard key "component.*.<name>" is the fallback when no class, interface or
			// superclass entry matches.
			if(value == null)
			{
				sBuf.setLength(0);
				sBuf.append("component.*");
				if(!propertyName.startsWith("."))
					sBuf.append(".");
				sBuf.append(propertyName);

				value = getProperty(sBuf.toString());
			}

			// Only written when the cache had no entry; a cached EMPTY counts as a hit, so the
			// search is not repeated for a known miss.
			if(classPropertyValue == null)
			{
				// Writes are synchronized but the earlier get is not, so concurrent lookups may
				// both search and both store the same result.
				synchronized(classPropertyCache)	
				{
					classPropertyCache.put(classPropertyName, value == null ? EMPTY : value);
				}
			}

			// Copying the found value into the component's client properties makes later lookups
			// for this component hit the first step.
			if(value != null && target instanceof Component)
				setClientProperty((Component) target, propertyName, value);

		}

		// Misses are cached as the EMPTY marker, and the identity check maps that cached marker
		// back to null; a configured value that merely equals "empty" as text is a different
		// instance and is returned as is.
		return value == EMPTY ? null : value;
	}

	/**
	 * Gets the per-component property as an integer
	 * 
	 * @param target component instance
	 * @param propertyName property key
	 * @param defaultValue default value if there is no value for the key
	 * @return property value as int, or a default if the property was not found
	 */
	public int getComponentProperty(Object target,String propertyName,int defaultValue)
	{
		String value = getComponentProperty(target, propertyName);
		// Throws NumberFormatException if the configured text is not an integer; the default
		// applies only when the property is absent.
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	/**
	 * Gets the per-component property as boolean
	 * 
	 * @param target component instance
	 * @param propertyName property key
	 * @param defaultValue default value if none is specified
	 * @return property value as boolean, or a default is not found
	 */
	public boolean getComponentProperty(Object target,String propertyName,boolean defaultValue)
	{
		String value = getComponentProperty(target, propertyName);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	/**
	 * Dialogs and frames map to their root pane; other objects, including look-and-feel instances,
	 * give null and so have no client properties.
	 */
	public static JComponent getJComponent(Object objectOrLF) 
	{
		JComponent jComp = null;
		if(objectOrLF instanceof JComponent)
			jComp = (JComponent) objectOrLF;
		else if(objectOrLF instanceof JDialog)
			jComp = ((JDialog) objectOrLF).getRootPane();
		else if(objectOrLF instanceof JFrame)
			jComp = ((JFrame) objectOrLF).getRootPane();

		return jComp;
	}

	/**
	 * Gets the property on an Ajax/Swing component client side
	 * 
	 * @param object component object
	 * @param propertyName property key
	 * @param defaultValue what should be returned if property not set
	 * @return value of the property that we set before with setClientProperty
	 */
	public static String getClientProperty(Object object, String propertyName, String defaultValue)
	{
		String value = getClientProperty(object,propertyName);
		if(value != null)
		    return value;
		
		return defaultValue;
	}

	/**
	 * Gets generic Ajax/Swing property on the component
	 * @param object reference to component, only Swing components are supported
	 * @param propertyName component property
	 * @return value of the property that we set before with setClientProperty
	 */
	public static String getClientProperty(Object object, String propertyName)
	{
		String value = null;
		JComponent jComp = getJComponent(object);

		if(jComp != null)
		{
			// The plain name is checked before the "ajaxswing."-prefixed one, so a value set
			// directly by the application wins over one cached by setClientProperty.
			Object propVal = jComp.getClientProperty(propertyName);
			if(propVal == null)
				propVal = jComp.getClientProperty("ajaxswing." + propertyName);
			if(propVal != null)
			{
				// A stored NULL_VALUE marker reads as null, letting a component record an explicit
				// "no value".
				if(NULL_VALUE.equals(propVal))
					value = null;
				else
					value = propVal.toString();
			}
		}

		return value;
	}

	/**
	 * Sets generic Ajax/Swing property on the component
	 * @param component reference to component, only Swing components are supported
	 * @param propertyName component property
	 * @param propertyValue value to set
	 */
	public static void setClientProperty(Component component,String propertyName,Object propertyValue)
	{
		JComponent jComp = getJComponent(component);
		if(jComp != null)
		{
			// Null is stored as NULL_VALUE because putClientProperty with null removes the key.
			if(propertyValue == null)
				jComp.putClientProperty("ajaxswing." + propertyName,NULL_VALUE);
			else
				jComp.putClientProperty("ajaxswing." + propertyName,propertyValue);
		}
	}

	/**
	 * Returns number of seconds between session timer updates. For session to be held up,
	 * there should be "window.*.session.keepAlive=true" or "window.*.session.notifyBeforeExpiration=true"
	 * in the configuration file. If "window.*.session.keepAliveInterval" is set, it is used instead of
	 * (timeout - 30)
	 */
	public int getSessionPingSeconds() 
	{
		// -1 marks "not computed yet"; the result is computed once and kept for this instance.
		if(sessionPingSeconds == -1)
		{
			boolean windowKeepAliveSession = getBooleanProperty("window.*.session.keepAlive",false);
			boolean notifyBeforeExpiration = getBooleanProperty("window.*.session.notifyBeforeExpiration",false);

			if(windowKeepAliveSession || notifyBeforeExpiration)
			{
				sessionPingSeconds = getIntProperty("router.sessionTimeout", 300);

				int notificationLead = 30;
				// Example: a timeout of 300 gives a ping every 270 seconds; a timeout of 30 or
				// less is used unchanged.
				if(sessionPingSeconds - notificationLead > 0)
					sessionPingSeconds = sessionPingSeconds - notificationLead;

				//OVERRIDE WITH VALUE FROM PROPERTY IF PRESENT
				int keepAliveInterval = getIntProperty("window.*.session.keepAliveInterval", -1);
				if(keepAliveInterval != -1)
					sessionPingSeconds = keepAliveInterval;
			}
			else
				sessionPingSeconds = 0;

			if(TraceMgr.getCutoffLevel() >= 6)
				TraceMgr.trace(this,"sessionPingSeconds = " + sessionPingSeconds);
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
	public static boolean humanComponentNames = false;

	/** location of AjaxSwing home directory */
	public static final String AJAXSWING_HOME = "ajaxswing.home";
	/** Common classpath that is added to all agents */
	public static final String COMMON_CLASSPATH = "common.classPath";
	/** fully-qualified name of the standalone (console-less) app */
	public static final String AGENT_START_CLASS_NAME = "agent.appStartClass";
	/** application-specific arguments to be passed to the application */
	public static final String AGENT_APP_PARAMS = "agent.appParams";
	/** if true, agent will not revert back after it changes L&F to specified */
	public static final String AGENT_ALLOW_LF_CHANGE = "agent.allowLFChange";
	/** classpath of the application being executed. Allows using a different classpath than specified in this
	* properties file */
	public static final String AGENT_CLASSPATH = "agent.classPath";
	/** seconds to wait for the return from a request before considering it to be blocked */
	public static final String AGENT_REQUEST_TIMEOUT = "agent.requestTimeout";
	/** if true, the agent uses the server-side FontManager config file to set up the fonts */
	public static final String AGENT_USE_AJAXSWING_FONTS_CONFIG_FILE = "agent.useAjaxSwingFontsConfigFile";
	/** if true, and the start class is an applet, the agent runs it as an applet. Otherwise
	 * the main method of the start class is run.
	*/
	public static final String AGENT_RUN_AS_APPLET = "agent.runAsApplet";
	/** production mode indicator */
	public static final String AGENT_PRODUCTION_MODE = "agent.productionMode";
	/** allows or prevents text selection on client browser */
	public static final String AGENT_ALLOW_TEXT_SELECTION = "agent.allowTextSelection";
	/** Application locale if none is set by default */
	public static final String AGENT_DEFAULT_LOCALE = "agent.defaultLocale";
	/** if true, sets the JVM's locale to the user's locale (agents out of process only),
	 * so that it is used as java locale. When true, causes flickering especially when 
	 * a swing application is loaded via HTML. */
	public static final String AGENT_FORCE_JVM_LOCALE = "agent.forceJvmLocale";
	/** Use browser's value for locale instead of JVM */
	public static final String AGENT_USE_BROWSER_LOCALE = "agent.useBrowserLocale";
	/**
	 * Indicates whether or not scrolling should be limited to dynamic events such as mousewheel.
	 * DO NOT SET UNLESS YOU KNOW WHAT YOU ARE DOING!!!
	 */
	public static final String AGENT_SCROLL_DYNAMIC_EVENTS = "agent.scrollDynamicEvents";
	/**
	 * Indicates whether to emulate events of typing (ascii keys) on server side
	 */
	public static final String AGENT_EMULATE_KEY_TYPE_EVENTS = "agent.emulateKeyType";
	/**
	 * If true, undecorates first frame window
	 */
	public static final String AGENT_UNDECORATE_FIRST_FRAME = "agent.undecorateFirstFrame";

	/** Whether or not to append Autocomplete="off"/"on" on JEditboxes */
	public static final String BROWSER_ENABLE_AUTO_COMPLETE = "browser.enableAutoComplete";

	/** title to display for the browser instance */
	public static final String APPLET_TITLE = "applet.title";
	/** URL of document to which applet belongs (see &lt;APPLET&gt; html tag doc) */
	public static final String APPLET_DOCUMENT_BASE = "applet.documentBase";
	/** JAR file or other executable part from which the applet is loaded (see &lt;APPLET&gt; html tag doc) */
	public static final String APPLET_CODE_BASE = "applet.codeBase";
	/** width of the applet */
	public static final String APPLET_WIDTH = "applet.width";
	/** height of the applet */
	public static final String APPLET_HEIGHT = "applet.height";
	/** shortcut to get applet parameters */
	public static final String APPLET_PARAM = "applet.param.";

	/** whether or not agents should be run inside same JVM as router */
	public static final String ROUTER_IN_PROCESS = "router.inProcess";
	/** whether or not to preload application as agent if ROUTER_IN_PROCESS */
	public static final String ROUTER_PRELOAD_APP = "router.preloadApp";
	/** Whether we should wait for full preload of the default application before giving flag to go to client */
	public static final String ROUTER_PRELOAD_WAIT_FOR_APP = "router.preloadWaitForApp";
	/** seconds to wait for an agent JVM to register */
	public static final String ROUTER_AGENT_WAIT_TIMEOUT = "router.agentWaitTimeout";
	/** timeout value in seconds for JVM agent wrappers */
	public static final String ROUTER_SESSION_TIMEOUT = "router.sessionTimeout";
	/** Directs AjaxSwing how to fill the action event when submitting with HTML form */
	public static final String ROUTER_AUTO_SUBMIT = "router.autoSubmit";
	/** port number of rmi Registry that agent JVMs register with */
	public static final String ROUTER_REGISTRY_PORT = "router.registryPort";
	/** Number of ports above specified to try when establishing the registry */
	public static final String ROUTER_REGISTRY_PORT_RANGE = "router.registryPortRange";
	/** character encoding to be used for request */
	public static final String ROUTER_CHARACTER_ENCODING = "router.characterEncoding";
	public static final String ROUTER_CLIENTS_PER_JVM = "router.clientsPerJVM";
	/** number of clients a JVM runs in all; after that it gets no new clients */
	public static final String ROUTER_RETIRE_JVM_AFTER_CLIENTS = "router.retireJVMAfterClients";
	/** 'none', 'info' or 'debug' used to set level of tracing of request data on the reception of each HTTP
	 * request  */
	public static final String ROUTER_HTTP_REQUEST_DATA_LEVEL = "router.httpRequestDataLevel";

	/** page to submit data to after HTML page is opened. If not set, the URL of the
	 * request is used */
	public static final String HTML_SUBMIT_URL = "html.submitURL";
	/** page to bring docs from when "Help" button is clicked */
	public static final String HTML_DOCS_URL = "html.docsURL";
	/** real path to html docs */
	public static final String HTML_DOCS_REAL_PATH = "html.docsRealPath";
	/** HTML theme for deployment */
	public static final String HTML_THEME = "html.theme";
	/** Page to bring up when exiting application */
	public static final String HTML_EXIT_PAGE_URL = "html.exitPageURL";
	/** Page to bring up when errors are encountered in application */
	public static final String HTML_ERROR_PAGE_URL = "html.errorPageURL";
	/** Page to bring up before applets or apps get loaded */
	public static final String HTML_INITIALIZATION_PAGE_URL = "html.initializationPageURL";

	/** if true, AjaxSwing will attempt to make component names human-readable (some internal labels/id's are okay,
	 * but harder to determine) */
	public static final String HTML_HUMAN_COMPONENT_NAMES = "html.humanComponentNames";

	/** The URL string indicating Locale on request */
	public static final String HTTP_URL_LOCALE = "http.url.locale";

	/** component property to undecorate window of a window instance */
	public static final String COMPONENT_UNDECORATE_WINDOW = "undecorateWindow";

	/** component property to browse for file on client */
	public static final String COMPONENT_BROWSE_CLIENT = "browseClient";
	/** component property to open file */
	public static final String COMPONENT_OPEN_CLIENT = "openOnClient";
	/** component property to keep cached file local to browser and save changes to it to server */
	public static final String COMPONENT_SAVE_CLIENT = "saveOnClient";

	/** sets the cssStyle for the component! */
	public static final String COMPONENT_CSS_STYLE = "cssStyle";
	/** sets the css for the component inside HTML */
	public static final String COMPONENT_CSS_CLASS = "cssClass";

	/** component property to use this value as component ID, should be unique anywhere! */
	public static final String COMPONENT_CUSTOM_ID = "ajsId";

	/** component property to specify that there is a AjaxTable/Table Object in it */
	public static final String COMPONENT_TABLE_OBJECT = "tableObject";

	/** For debugging purposes, this will make the component always dirty. Do not use on static components */
	public static final String COMPONENT_ALWAYS_DIRTY = "alwaysDirty";
	/** Simple flag included to emulate key type events on the component */
	public static final String COMPONENT_EMULATE_KEY_TYPE_EVENTS 		= "emulateKeyType";
	/** unless "false", keeps setText from being called when typing emulation does not reach the browser text */
	public static final String COMPONENT_PREVENT_SET_TEXT_FOR_TYPE 		= "preventSetTextForType";

	/** Property to specify use of Rich Text Editor */
	public static final String COMPONENT_RICH_TEXT_EDITOR 				= "richTextEditor";

	/** To use custom parent id */
	public static final String COMPONENT_PARENT_ID = "componentParentId";

	/** Whether mouse enter events are sent for the component */
	public static final String COMPONENT_MOUSE_ENTER_EVENTS = "mouseEnterEvents";

	/**If JMenuItem want to send mouse enter events*/
	public static final String ENABLE_JMENU_ITEM_MOUSE_ENTER_EVENTS = "enable.jmenuitem.mouseenter.events";
	
	/** Limited emulation of key type events on the component */
	public static final String COMPONENT_EMULATE_KEY_TYPE_EVENTS_LIMITED = "emulateKeyTypeLimited";

	/** Duration of monitoring for asynchronous updates */
	public static final String AGENT_MONITOR_ASYNCHRONOUS_UPDATES_DURATION = "agent.monitorAsynchronousUpdates.duration";
	/** Interval of monitoring for asynchronous updates */
	public static final String AGENT_MONITOR_ASYNCHRONOUS_UPDATES_INTERVAL = "agent.monitorAsynchronousUpdates.interval";
	/** Whether asynchronous updates are detected on repaint */
	public static final String AGENT_MONITOR_ASYNCHRONOUS_UPDATES_UPDATE_ON_REPAINT = "agent.monitorAsynchronousUpdates.updateOnRepaint";
	
	/** If true, this property would avoid horizontal scrollbar in those components, which can not have width greater than viewport width.*/
	public static final String AGENT_SCROLLING_IGNORE_OVERSIZED_ELEMENTS = "agent.scrolling.ignoreOversizedElements";

	/** properties file to inherit defaults from */
	public static final String PARENT_PROPERTIES_FILE = "parent";

	/**
	 * These are the allowed values of ROUTER_HTTP_REQUEST_DATA_LEVEL.
	 */
	public static final String REQUEST_DATA_NONE = "none";
	public static final String REQUEST_DATA_INFO = "info";
	public static final String REQUEST_DATA_DEBUG = "debug";

	/**
	 * This marker in client properties stands for an explicitly cleared value.
	 */
	public static final String NULL_VALUE = "NULL";

	public static final String ENABLE_AUTO_COMPLETE = "enableAutoComplete";

}
