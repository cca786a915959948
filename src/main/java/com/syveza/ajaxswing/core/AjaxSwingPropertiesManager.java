package com.syveza.ajaxswing.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads and caches the properties of each application: one AjaxSwingProperties per application
 * name, compared in lower case. "default" gives conf/default.properties alone.
 */
public class AjaxSwingPropertiesManager {
	private static final AjaxSwingPropertiesManager instance = new AjaxSwingPropertiesManager();

	/**
	 * Read and written only inside the synchronized getAppProperties, so one lock guards the map
	 * and each load.
	 */
	private final Map<String, AjaxSwingProperties> appProperties = new HashMap<String, AjaxSwingProperties>();

	public static AjaxSwingPropertiesManager getInstance() {
		return instance;
	}

	/**
	 * The cached properties of the application, loaded on first use.
	 * A missing or unreadable file throws AjaxSwingException, and nothing is cached for it.
	 */
	public synchronized AjaxSwingProperties getAppProperties(String appName) {
		// Names that differ only in case share one entry. A null appName throws
		// NullPointerException here.
		String name = appName.toLowerCase();
		AjaxSwingProperties props = appProperties.get(name);
		if (props == null) {
			// default.properties first: loading it sets the global switches (AjaxSwingProperties.init).
			if (!"default".equals(name))
				getAppProperties("default");
			try {
				props = new AjaxSwingProperties(name);
			} catch (Exception x) {
				throw new AjaxSwingException("Failed to load properties of application " + name, x);
			}
			// Only a successful load is cached, so a failed one is tried again on the next call.
			appProperties.put(name, props);
		}
		return props;
	}
}
