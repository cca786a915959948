/*
 * Provides one lazily created FreeMarker Configuration for the process. It loads templates from
 * the "templates" directory resolved through Utilities.getConfFullPath. Callers reach it through
 * getInstance().getConfiguration(), and all of them share and may modify the same object.
 */
package com.syveza.ajaxswing.rendering;

import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.core.Utilities;

import freemarker.log.Logger;
import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class TemplateEngine{
	private static TemplateEngine instance = null;
    protected Configuration cfg;
    
    private TemplateEngine(){
    	String templatesPath = Utilities.getConfFullPath("templates");
		
		//disable FreeMarker logging
        try {
			// A failure here is only printed, and construction continues with FreeMarker's default
			// logging.
			Logger.selectLoggerLibrary(Logger.LIBRARY_NONE);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

        //Create the FreeMarker configuration
        this.cfg = new Configuration();
        try {
        	this.cfg.setDirectoryForTemplateLoading(new File(templatesPath));
        } catch (IOException ioe2) {
            // The exception escapes before instance is assigned, so the next getInstance call
            // tries to build the engine again.
            throw new AjaxSwingException("Failed to create Freemarker configuration", ioe2);
        }

		// Options
        // Templates are reloaded on every request
        this.cfg.setTemplateUpdateDelay(0);
        // Template errors are written into the generated page as HTML instead of failing silently.
        this.cfg.setTemplateExceptionHandler(TemplateExceptionHandler.HTML_DEBUG_HANDLER);
        this.cfg.setObjectWrapper(ObjectWrapper.BEANS_WRAPPER);
        
        // Templates without their own encoding declaration are read as ISO-8859-1, while the
        // output encoding is set to UTF-8.
        this.cfg.setDefaultEncoding("ISO-8859-1");
        this.cfg.setOutputEncoding("UTF-8");
        this.cfg.setLocale(Locale.US);
    }
    
    public Configuration getConfiguration(){
        return this.cfg;
    }

    /**
     * Synchronized so concurrent first calls cannot each build a separate Configuration.
     */
    public static synchronized TemplateEngine getInstance(){
		if(TemplateEngine.instance==null){
    		TemplateEngine.instance = new TemplateEngine();
    	}
    	return TemplateEngine.instance;
    }
}
