/*
 * Terminates the whole JVM a set number of seconds after the container destroys this servlet. init
 * reads the delay from the shutdownDelay init parameter, destroy starts a thread running run, and
 * run sleeps and then calls System.exit unless it is interrupted.
 */
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class ForcedShutdownServlet extends HttpServlet implements Runnable {

    protected int shutdownDelay = 5;

    public void init(ServletConfig config ) 
	throws ServletException 
        {
	    super.init( config );
	    config.getServletContext().log("Forced shutdown monitor initialized");
	    String shutdownDelayStr
		= config.getInitParameter("shutdownDelay");
	    if ( shutdownDelayStr != null ) {
		try {
		    shutdownDelay = Integer.parseInt( shutdownDelayStr );
		} catch( NumberFormatException x ) {
		    // A non-numeric value leaves the default of 5 seconds in place.
		    config.getServletContext().log("Invalid value of shutdownDelay, using default");
		}
	    }
	}

    public void run() {
	try {
	    System.out.println("Forced shutdown monitor activated, will shutdown in " + shutdownDelay + " seconds");
	    // Seconds become milliseconds, so a delay of 5 sleeps 5000 ms.
	    Thread.currentThread().sleep( shutdownDelay * 1000 );
	    System.out.println("Forcing shutdown");
	    System.exit(0);
	} catch ( InterruptedException x ) {
	    System.out.println("Forced shutdown interrupted");
	}
    }

    public void destroy() {
	// Start a background thread that terminates the JVM after the configured delay
	new Thread( this ).start();
	super.destroy();
    }	
}
