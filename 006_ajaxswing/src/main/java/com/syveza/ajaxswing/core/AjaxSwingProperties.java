package com.syveza.ajaxswing.core;

import com.syveza.core.AppProperties;
import com.syveza.core.TraceMgr;

import java.awt.Component;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

@SuppressWarnings("rawtypes")
public class AjaxSwingProperties extends AppProperties 
{

	public HashMap<String,String> classPropertyCache = new HashMap<String,String>();

	private final static String EMPTY = "empty";
    private final static String CLASS_PROPERTY_SEPARATOR = "#";
	
	public AjaxSwingProperties()
	{
		init(null);		
	}

	public AjaxSwingProperties(Properties properties) throws Exception 
	{
		super(properties);
		init(null);		
	}

	AjaxSwingProperties(String propertyFileName) throws Exception 
	{
		super(propertyFileName);		
		init(propertyFileName);		
	}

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

	public String getParentName()
	{
		return getProperty(PARENT_PROPERTIES_FILE);
	}

	public boolean isDefaultTablePagination()
	{
		return defaultTablePagination;
	}

	/**
	 * Looks up a property for the given object, first in its client properties,
	 * then in the per-class cache, then in the configured properties for its
	 * class, interfaces and superclasses.
	 *
	 * @param landObject - can be Component or LookAndFeel
	 */
	public String getComponentProperty(Object landObject,String propertyName)
	{
		String value = getClientProperty(landObject,propertyName);
		boolean iteratedInterfaces = false;
		int iteratedInterfaceNum = 0;
		Class originalClass = landObject.getClass();
		String classPropertyValue = null;
		String classPropertyName = null;

		if(value == null)
		{
			// Cache key uses Class.toString, e.g. "class javax.swing.JButton#cssClass", so the
			// same property name is cached separately per concrete class.
			classPropertyName = originalClass + CLASS_PROPERTY_SEPARATOR + propertyName;
			classPropertyValue = classPropertyCache.get(classPropertyName);
			value = classPropertyValue;
		}

		if(value == null)
		{

			StringBuilder sBuf = new StringBuilder(100);
			Class cls = landObject.getClass();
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
			if(value != null && landObject instanceof Component)
				setClientProperty((Component) landObject, propertyName, value);

		}

		// Misses are cached as the EMPTY marker, and the identity check maps that cached marker
		// back to null; a configured value that merely equals "empty" as text is a different
		// instance and is returned as is.
		return value == EMPTY ? null : value;
	}

	public int getComponentProperty(Object landObject,String propertyName,int defaultValue)
	{
		String value = getComponentProperty(landObject, propertyName);
		// Throws NumberFormatException if the configured text is not an integer; the default
		// applies only when the property is absent.
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	public boolean getComponentProperty(Object landObject,String propertyName,boolean defaultValue)
	{
		String value = getComponentProperty(landObject, propertyName);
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

	public static String getClientProperty(Object object, String propertyName, String defaultValue)
	{
		String value = getClientProperty(object,propertyName);
		if(value != null)
		    return value;
		
		return defaultValue;
	}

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

	private int sessionPingSeconds = -1; 

	private boolean defaultTablePagination;

	public static boolean humanComponentNames = false;

	public static final String AJAXSWING_HOME = "ajaxswing.home";
	public static final String COMMON_CLASSPATH = "common.classPath";
	public static final String AGENT_START_CLASS_NAME = "agent.appStartClass";
	public static final String AGENT_APP_PARAMS = "agent.appParams";
	public static final String AGENT_ALLOW_LF_CHANGE = "agent.allowLFChange";
	public static final String AGENT_CLASSPATH = "agent.classPath";
	public static final String AGENT_REQUEST_TIMEOUT = "agent.requestTimeout";
	public static final String AGENT_USE_AJAXSWING_FONTS_CONFIG_FILE = "agent.useAjaxSwingFontsConfigFile";
	public static final String AGENT_RUN_AS_APPLET = "agent.runAsApplet";
	public static final String AGENT_PRODUCTION_MODE = "agent.productionMode";
	public static final String AGENT_ALLOW_TEXT_SELECTION = "agent.allowTextSelection";
	public static final String AGENT_DEFAULT_LOCALE = "agent.defaultLocale";
	public static final String AGENT_FORCE_JVM_LOCALE = "agent.forceJvmLocale";
	public static final String AGENT_USE_BROWSER_LOCALE = "agent.useBrowserLocale";
	public static final String AGENT_SCROLL_DYNAMIC_EVENTS = "agent.scrollDynamicEvents";
	public static final String AGENT_EMULATE_KEY_TYPE_EVENTS = "agent.emulateKeyType";
	public static final String AGENT_UNDECORATE_FIRST_FRAME = "agent.undecorateFirstFrame";

	public static final String BROWSER_ENABLE_AUTO_COMPLETE = "browser.enableAutoComplete";

	public static final String APPLET_TITLE = "applet.title";
	public static final String APPLET_DOCUMENT_BASE = "applet.documentBase";
	public static final String APPLET_CODE_BASE = "applet.codeBase";
	public static final String APPLET_WIDTH = "applet.width";
	public static final String APPLET_HEIGHT = "applet.height";
	public static final String APPLET_PARAM = "applet.param.";

	public static final String ROUTER_IN_PROCESS = "router.inProcess";
	public static final String ROUTER_PRELOAD_APP = "router.preloadApp";
	public static final String ROUTER_PRELOAD_WAIT_FOR_APP = "router.preloadWaitForApp";
	public static final String ROUTER_AGENT_WAIT_TIMEOUT = "router.agentWaitTimeout";
	public static final String ROUTER_SESSION_TIMEOUT = "router.sessionTimeout";
	public static final String ROUTER_AUTO_SUBMIT = "router.autoSubmit";
	public static final String ROUTER_REGISTRY_PORT = "router.registryPort";
	public static final String ROUTER_REGISTRY_PORT_RANGE = "router.registryPortRange";
	public static final String ROUTER_CHARACTER_ENCODING = "router.characterEncoding";
	public static final String ROUTER_CLIENTS_PER_JVM = "router.clientsPerJVM";
	public static final String ROUTER_RETIRE_JVM_AFTER_CLIENTS = "router.retireJVMAfterClients";
	public static final String ROUTER_HTTP_REQUEST_DATA_LEVEL = "router.httpRequestDataLevel";

	public static final String HTML_SUBMIT_URL = "html.submitURL";
	public static final String HTML_DOCS_URL = "html.docsURL";
	public static final String HTML_DOCS_REAL_PATH = "html.docsRealPath";
	public static final String HTML_THEME = "html.theme";
	public static final String HTML_EXIT_PAGE_URL = "html.exitPageURL";
	public static final String HTML_ERROR_PAGE_URL = "html.errorPageURL";
	public static final String HTML_INITIALIZATION_PAGE_URL = "html.initializationPageURL";

	public static final String HTML_HUMAN_COMPONENT_NAMES = "html.humanComponentNames";

	public static final String HTTP_URL_LOCALE = "http.url.locale";

	public static final String COMPONENT_UNDECORATE_WINDOW = "undecorateWindow";

	public static final String COMPONENT_BROWSE_CLIENT = "browseClient";
	public static final String COMPONENT_OPEN_CLIENT = "openOnClient";
	public static final String COMPONENT_SAVE_CLIENT = "saveOnClient";

	public static final String COMPONENT_CSS_STYLE = "cssStyle";
	public static final String COMPONENT_CSS_CLASS = "cssClass";

	public static final String COMPONENT_CUSTOM_ID = "ajsId";

	public static final String COMPONENT_TABLE_OBJECT = "tableObject";

	public static final String COMPONENT_ALWAYS_DIRTY = "alwaysDirty";
	public static final String COMPONENT_EMULATE_KEY_TYPE_EVENTS 		= "emulateKeyType";
	public static final String COMPONENT_PREVENT_SET_TEXT_FOR_TYPE 		= "preventSetTextForType";

	public static final String COMPONENT_RICH_TEXT_EDITOR 				= "richTextEditor";

	public static final String COMPONENT_PARENT_ID = "componentParentId";

	public static final String COMPONENT_MOUSE_ENTER_EVENTS = "mouseEnterEvents";

	public static final String ENABLE_JMENU_ITEM_MOUSE_ENTER_EVENTS = "enable.jmenuitem.mouseenter.events";
	
	public static final String COMPONENT_EMULATE_KEY_TYPE_EVENTS_LIMITED = "emulateKeyTypeLimited";

	public static final String AGENT_MONITOR_ASYNCHRONOUS_UPDATES_DURATION = "agent.monitorAsynchronousUpdates.duration";
	public static final String AGENT_MONITOR_ASYNCHRONOUS_UPDATES_INTERVAL = "agent.monitorAsynchronousUpdates.interval";
	public static final String AGENT_MONITOR_ASYNCHRONOUS_UPDATES_UPDATE_ON_REPAINT = "agent.monitorAsynchronousUpdates.updateOnRepaint";
	
	public static final String AGENT_SCROLLING_IGNORE_OVERSIZED_ELEMENTS = "agent.scrolling.ignoreOversizedElements";

	public static final String PARENT_PROPERTIES_FILE = "parent";

	public static final String REQUEST_DATA_NONE = "none";
	public static final String REQUEST_DATA_INFO = "info";
	public static final String REQUEST_DATA_DEBUG = "debug";

	public static final String NULL_VALUE = "NULL";

	public static final String ENABLE_AUTO_COMPLETE = "enableAutoComplete";

}
