package com.syveza.ajaxswing.core;

import com.syveza.ajaxswing.gui.AjaxSwingAppletFrame;
import com.syveza.ajaxswing.gui.AjaxSwingAppletStub;
import com.syveza.ajaxswing.gui.AjaxSwingEventQueue;
import com.syveza.ajaxswing.gui.AjaxSwingGraphicsEnvironment;
import com.syveza.ajaxswing.gui.AjaxSwingHeadlessGraphicsEnvironment;
import com.syveza.ajaxswing.gui.AjaxSwingRepaintManager;
import com.syveza.ajaxswing.gui.AjaxSwingToolkit;
import com.syveza.ajaxswing.gui.AjaxSwingUIManager;
import com.syveza.ajaxswing.gui.SchedulingEventQueue;
import com.syveza.ajaxswing.gui.VersionHelper;
import com.syveza.ajaxswing.gui.WindowUpdater;
import com.syveza.ajaxswing.rendering.AbstractDocument;
import com.syveza.ajaxswing.rendering.AbstractDocumentRenderer;
import com.syveza.ajaxswing.rendering.DocumentRendererFactory;
import com.syveza.core.AppProperties;
import com.syveza.core.StringUtilities;
import com.syveza.core.TraceMgr;
import com.syveza.core.Utilities;

import java.applet.Applet;
import java.awt.AWTHelper;
import java.awt.AgentFocusManager;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.security.AccessControlException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.MenuSelectionManager;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import sun.awt.AppContext;

/**
 * <P> Controls and manages Swing application user interface.  </P>
 */
public abstract class ClientAgent implements ClientAgentRemote
{
  // startup script parameters
  protected String startClassName;
  protected String[] cmdArgs;
  protected int requestTimeout;

  protected boolean running;
  protected boolean allowExit; // prevents the application from calling System.exit and shutting down the server
  // the following may change with each request
  protected AjaxSwingUIManager uiManager;

  protected SchedulingEventQueue schedulingEventQueue;

  protected AjaxSwingRepaintManager repaintManager;
  protected AjaxSwingThreadGroup threadGroup;

  public static class RequestLock {};
  public static class OperationLock {};
  public static class InitLock {};

  protected List blockedThreads = new ArrayList();

  protected int markedThreadCount;

  // the following may change with each request
  protected AbstractDocumentRenderer pageRenderer;
  protected WindowUpdater windowUpdater;
  protected Throwable exception;

  protected AjaxSwingProperties props;
  protected AgentInitData initData;
  protected HttpRequestData requestData;
  protected HttpResponseData responseData;

  protected AbstractDocument page; // contains the page rendered to the client from the server
  protected long requestId;

  protected Object requestLock = new RequestLock(); // monitor during an http request is active
  protected Object operationLock = new OperationLock(); // monitor during an operation that takes multiple requests

  protected int operationCounter;

  protected boolean requestActive;

  protected Applet applet;
  protected String appName;
  protected AppContext appContext;
  protected AjaxSwingEventQueue eventQueue; // every app has it's own event queue that their GUI operations are posted to
  protected ClassLoader classLoader;
  protected boolean exited; //a flag to set to true if exit procedure is being called.

  protected boolean isNewWindowShown;

  protected boolean updateBrowser;
  protected int updateBrowserInterval; // how often to check for updateBrowser in browser to stay in sync.
  protected int savedUpdateBrowserInterval;
  protected int updateBrowserChecks;

  protected HashMap session = new HashMap();
  protected List tempFiles = new ArrayList();
  protected Clipboard clipboard = new Clipboard("System");

  protected boolean endOperationOnModalDialog = false;

  protected Hashtable paramsHandlers         = null;
  protected Hashtable fastSubmitHandlers     = null;
  protected List<KeepAliveEventHandler> keepAliveEventHandlers = null;

  protected String exitPage = null;

  public static boolean shuttingDown;
  protected static boolean toolkitInstalled;
  protected static boolean graphicsEnvironmentPropertiesInstalled;

  private Locale currentLocale = null;
  
  private String browserLocale = null;

  private String csrfToken = null;

  private Map <String, Long> downloadFileNames = new ConcurrentHashMap<String, Long>();
  
  protected static HashMap failedThreads = new HashMap();

  protected static Object initLock = new InitLock();

  public static ClassLoader commonClassLoader;

  protected AjaxSwingAgentRequestFilter requestFilter  = new AjaxSwingAgentRequestFilter();

  protected String scriptToAppend=null;

  /**
   * holds the URL to be opened in a new tab
   */
  private String urlForOpenInNewTab = null;
  
  protected long sessionTimeout = -1;
  protected KeepAliveEvent lastKeepAliveEvent = null;
  
  /**
   * This flag is used to limit the number of possible
   * focus changes during request processing.
   */
  private boolean focusChangeAllowed = true;
  
  private KeyboardFocusManager agentFocusManager;
  
  private MenuSelectionManager menuSelectionManager;

  private Object mouseGrabber = null;

  private Map<String, Map<String, String>> calibrationCoefs = new HashMap<String, Map<String, String>>();

  private Map<String, Map<String, String>> calibrationCoefsCapital = new HashMap<String, Map<String, String>>();

  /**
   * Main constructor of client agent responsible for managing application GUI
   * @param agentName
   * @param appName
   * @throws Exception
   */
  public ClientAgent(String agentName, String appName) throws Exception
  {
    TraceMgr.trace(this, "constructor, agent name = "+agentName+", appName = "+appName);

    // check that our special agent boot classpath is in boot classpath
    // the agent boot class path contains asboot.jar and ajsjava.jar

    List<String> arguments = ManagementFactory.getRuntimeMXBean().
    	    getInputArguments();

    String bootStr = "";
    for(String s: arguments)
    {
        // Only the first -Xbootclasspath argument is checked; the match is on the file names
        // anywhere in that argument.
        if (s.startsWith("-Xbootclasspath"))
        {
            bootStr = s;
            break;
        }
    }
    
    if (!bootStr.contains("asboot.jar") ||
        !bootStr.contains("ajsJava.jar"))
    {
        throw new AjaxSwingException("Initialization error, AjaxSwing classes are not found in boot class path. Use -bootclasspath parameter when running java");
    }

    Utilities.setRootDir(System.getProperty("ajaxswing.home"));

    // initialize the Properties object
    initProperties(appName);

    // set thread to my agent right away, because we are creating UIManager which will
    // create necessary threads.
    ClientAgentManager.setMyAgent(Thread.currentThread(), this);

    // Only the first agent in the JVM installs the toolkit, and it creates its repaint manager
    // inside installToolkit; later agents create their own repaint manager here.
    if (!isToolkitInstalled())
      installToolkit();
    else
      repaintManager = new AjaxSwingRepaintManager(this);

    menuSelectionManager = new MenuSelectionManager();
    agentFocusManager = createAndInitAgentFocusManager();

    this.appName = appName;

    // creates the application's ui manager that handles the gui windows
    this.uiManager = new AjaxSwingUIManager(this);

    threadGroup = new AjaxSwingThreadGroup(this);

    getUIManager().init();

    // create the window updater and initialize it's custom update objects
    windowUpdater = new WindowUpdater();
	windowUpdater.initCustomUpdatersAndEmulators(this);

    // uninstall thread mapping
    ClientAgentManager.clearMyAgent(Thread.currentThread());

    TraceMgr.trace(this, "Construction finished, waiting to be initialized");

    paramsHandlers     = new Hashtable();
    fastSubmitHandlers = new Hashtable();

    TraceMgr.trace("Client agent was created");
    TraceMgr.trace(this, String.format("CsrfToken %s, AgentFocusManager hashcode: %s, MenuSelectionManager hashcode %s",
			csrfToken,
			agentFocusManager.hashCode(),
			menuSelectionManager.hashCode()),
	10);
  }

   /**
    * Creates the focus manager for this agent. The post processor runs Swing key bindings, through
    * JComponent's private KeyboardState.shouldProcess, for key events whose component is not an
    * enabled JComponent. A failure in the reflective call is logged and the event is left
    * unconsumed.
    */
   private KeyboardFocusManager createAndInitAgentFocusManager() {
      KeyboardFocusManager agentFocusManager = new AgentFocusManager();
      String toolkitName = Toolkit.getDefaultToolkit().getClass().getName();
      // The layout traversal policy is set except under the X11 toolkit or when the Swing focus
      // manager is disabled.
      if(!"sun.awt.X11.XToolkit".equals(toolkitName) && FocusManager.isFocusManagerEnabled()) {
         agentFocusManager.setDefaultFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
      }
      agentFocusManager.addKeyEventPostProcessor(new KeyEventPostProcessor() {

         @Override
         public boolean postProcessKeyEvent(KeyEvent e) {
            Component c = e.getComponent();
            try {
               if((c instanceof JComponent && (c == null || ((JComponent)c).isEnabled()))) {
                  return false;
               }
               for (Class<?> declaredClass : JComponent.class.getDeclaredClasses()) {
                  if ("javax.swing.JComponent$KeyboardState".equals(declaredClass.getName())) {
                     Method shouldProcessMethod = declaredClass.getDeclaredMethod("shouldProcess", new Class[]{KeyEvent.class});
                     shouldProcessMethod.setAccessible(true);
                     Boolean shouldProcess = (Boolean) shouldProcessMethod.invoke(null, new Object[]{e});
                     shouldProcessMethod.setAccessible(false);
                     if (shouldProcess && SwingUtilities.processKeyBindings(e)) {
                        e.consume();
                        return true;
                     }
                  }
               }
               return false;
            } catch (Exception ex) {
               TraceMgr.trace(this, "Exception during javax.swing.JComponent$KeyboardState.shouldProcess invoke", 6);
               ex.printStackTrace();
               return false;
            }
         }
      });

      return agentFocusManager;
   }

  protected ClientAgent()
  {

  }

  /**
   * Without agent.classPath or common.classPath, the agent's own loader is used, falling back to
   * the system loader. common.classPath builds one URLClassLoader shared by every agent in the
   * JVM, and an agent.classPath loader is placed on top of it.
   */
  protected void initClassLoader() throws Exception
  {
    URL agentURLs[] = AjaxSwingClassLoader.getClassPathURLs(props.getProperty("agent.classPath"));
    URL commonURLs[] = AjaxSwingClassLoader.getClassPathURLs(props.getProperty("common.classPath"));
    if (agentURLs==null && commonURLs == null) {
       classLoader = getClass().getClassLoader();
       if (classLoader == null)
          classLoader = ClassLoader.getSystemClassLoader();
    } else {
       ClassLoader parent = Thread.currentThread().getContextClassLoader();
       if (parent==null)
          parent = getClass().getClassLoader();
       if (commonURLs!=null) {
          // The shared loader is created once, under the class monitor. Its parent is the context
          // loader of the first agent that creates it, and later agents reuse it even if their
          // common.classPath differs.
          synchronized( ClientAgent.class) {
           if (commonClassLoader == null)
              commonClassLoader = new URLClassLoader(commonURLs, parent);
          }
          parent = classLoader = commonClassLoader;
       }
       if (agentURLs!=null)
          classLoader = new AjaxSwingClassLoader(agentURLs, parent);
    }
  }

  /**
   * Initializes the agent after it's been deployed to a remote JVM.
   * @param data the initialization data
   * @throws RemoteException
   * @throws Exception
   */
  public void init(AgentInitData data, HttpRequestData requestData) throws RemoteException, Exception
  {
    if (TraceMgr.getCutoffLevel()>=6)
    {
      //to avoid unnecessary Strings creation
      TraceMgr.trace(this, "Initializing browser specific props...", 6);
      TraceMgr.trace(this, "Browser detected as "+AgentInitData.getBrowserName(data.browserID)+", version = "+data.browserVersion);
    }

    ClientAgentManager.setMyAgent(Thread.currentThread(), this);

    this.initData = data;
    // Place request data for initialization;
    setRequestData(requestData);
    csrfToken = (String) requestData.getParams().get("csrfToken");
 // The limit counts agents already reported in the init data, so the client that reaches the limit
 // is rejected.
 if (data.agentsCount >= AjaxSwingSecurityManager.CONNECTIONS_LIMIT)
    {
       throw new AjaxSwingException("The maximum allowed number of concurrent clients has been reached. Please contact SyveZa at <A HREF=\"http://syveza.com\">http://syveza.com</A> to upgrade your edition of AjaxSwing", false);
    }

    // create the page and ui renderers
    this.pageRenderer = DocumentRendererFactory.getInstance().createDocumentRenderer(this);

    // create the page after ui manger for the agent was initialized
    this.setHTMLPage((AbstractDocument)pageRenderer.createDocument());

    if (this.initData!=null)
    {
      if (initData.getErrorMessage()!=null)
      {
        page.getRenderContext().errorMessage = initData.getErrorMessage();
        page.getRenderContext().errorMessageTitle = initData.getErrorMessageTitle();
        page.getRenderContext().errorMessageAutoRefreshText = initData.getErrorMessageAutoRefreshText();
        page.getRenderContext().errorRefreshTime = initData.getErrorRefreshTime();
        // The error message is cleared after it is copied, so it is shown once.
        initData.setErrorMessage(null);
      }
      setClientSize(initData.clientWidth, initData.clientHeight);

      if (TraceMgr.getCutoffLevel()>9) //avoid unnecessary String creation
        TraceMgr.trace(this, "Deflated size = "+initData.clientWidth+": "+initData.clientHeight);
    }

    // get the ui manager to resize windows
    getUIManager().resizeWindows();

    TraceMgr.trace(this, "Initialization browser complete", 6);
  }

  public void setClientSize(int width, int height) {
     initData.clientWidth = width;
     initData.clientHeight = height;

  }

  /**
   * Initializes the a properties object  this agent will use for the client agent lifetime
   * @param appName
   * @throws RemoteException
   * @throws Exception
   */
  public void initProperties(String appName) throws RemoteException, Exception
  {
    // get the application specific properties
    AjaxSwingPropertiesManager propertiesManager = AjaxSwingPropertiesManager.getInstance();

    props = propertiesManager.getAppProperties(appName);

    // A marker stored in the shared properties makes the full listing appear only once per
    // properties object.
    String loggedKey = "__properties_logged__";

    if (TraceMgr.getCutoffLevel()>=6 && props.getProperty(loggedKey)==null)
    {
      TraceMgr.trace("APPLICATION PROPERTIES for "+appName+":", 6);

      props.put(loggedKey, "true");
      Enumeration keys = props.keys();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        TraceMgr.trace(key+" = "+props.getProperty(key));
      }
    }

    startClassName = props.getProperty("agent.appStartClass");
    if (startClassName==null)
      throw new AjaxSwingException("Failed to initialize client agent - application start class is not speicfied");

    String appParams = props.getProperty("agent.appParams");
    // parse command line arguments
    appParams = StringUtilities.replaceParameters(appParams, System.getProperties());
    this.cmdArgs = getCmdLineParams(appParams);

    // The property is in seconds; the field holds milliseconds. Example: the default 60 becomes
    // 60000.
    this.requestTimeout = props.getIntProperty("agent.requestTimeout", 60)*1000;

    // class loader with an optional separate classpath for the agent, needs the props initialized
    initClassLoader();

    // support incapsulated request filter
    String requestFilterClass = props.getProperty("agent.requestFilterClass");
    if (requestFilterClass != null)
    {
      TraceMgr.trace(this, "Loading request filter class "+requestFilterClass);
      Class cls = getClassLoader().loadClass(requestFilterClass);

      Object requestFilter = cls.newInstance();
      if (requestFilter instanceof AgentRequestFilter)
        this.requestFilter.setDelegate((AgentRequestFilter) requestFilter);
      else
        TraceMgr.trace(this, "ERROR: agent request filter class "+requestFilterClass+" does not implement interface AgentRequestFilter");
    }

    // update interval
    int updateInterval = getProps().getIntProperty("router.updateInterval", 0);
    setUpdateBrowserInterval(updateInterval);
  }




  /**
   * Returns at once; the shutdown runs on a new thread.
   */
  public void shutdown()
  {
    TraceMgr.trace(this, "Shutdown request received", 6);

    // shut down in a separate thread
    Thread t = new Thread(new Runnable() {
      public void run() {
        doShutdown();
      }}
    );

    t.start();

    TraceMgr.trace(this, "Shutdown request processed", 6);
  }

  /**
   * Order matters: the applet is stopped, the UI and repaint manager are shut down, pending events
   * are drained, then the event queue is shut down and the thread mappings cleared. Blocked
   * threads and the thread group are stopped last, then temp files are removed and the page reset.
   */
  protected void doShutdown()
  {
    TraceMgr.trace(this, "Shutdown started...", 4);

    ClientAgentManager.setMyAgent(Thread.currentThread(), this);

    // is an applet? stop and destroy it
    if (isApplet())
    {
      applet.stop();
      applet.destroy();
    }

    // Without init data the agent never initialized its UI, so only temp files and the page are
    // cleaned up.
    if (this.initData!=null)
    {
      getUIManager().shutdown();
      repaintManager.shutdown();

      // otherwise we will shut down the event queue with pending events
      try
      {
        // Waits briefly, then up to about 5 more seconds for the queue to empty, so that pending
        // events are dispatched before the queue is shut down.
        Thread.sleep(100);
        waitTillEventQueueIsEmpty();
      }
      catch (Exception x) {}

      TraceMgr.trace(this, "Shutdown UIManager");

      synchronized(this)
      {
        if (this.eventQueue!=null)
        {
          this.eventQueue.shutdown();
        }

        TraceMgr.trace(this, "Stopped dispatching");

        if (this.eventQueue!=null)
        {
          ClientAgentManager.clearMyAgent(SafeAWTHelper.getDispatchThread(this.eventQueue));
        }
      }

      ClientAgentManager.clearMyAgent(Thread.currentThread());

      if (Thread.currentThread().getThreadGroup() instanceof AjaxSwingThreadGroup)
        ((AjaxSwingThreadGroup)Thread.currentThread().getThreadGroup()).setClientAgent(null);

      if (blockedThreads.size()>0)
        TraceMgr.trace(this, "Shutting down blocked threads...", 6);

      // notify blocked threads to stop
      for (int i=0; i<blockedThreads.size(); i++)
      {
        AjaxSwingThread thread = (AjaxSwingThread)blockedThreads.get(i);
        {
          thread.shutdown();
        }
      }

      // shut down all threads in the group that were created for this agent
      TraceMgr.trace(this, "Shutting down thread group...", 6);
      this.threadGroup.shutdown();
    }

    // clean up all the files that were created in this session
    cleanupTempFiles();

    if (getHTMLPage()!=null)
      getHTMLPage().reset(true);


    this.blockedThreads.clear();

    TraceMgr.trace(this, "Shutdown complete", 4);
  }

  public boolean allowExit()
  {
    return allowExit;
  }

  /**
   * Called instead of a real exit. The exited flag is set either way; when exits are not allowed,
   * the call throws AccessControlException for exitVM.
   */
  public void exit()
  {
    this.exited = true;
    if (!allowExit())
    {
      TraceMgr.trace(this, "Exit attempt intercepted", 6);
      throw new AccessControlException("",  new RuntimePermission("exitVM"));
    }
  }

  public void setAllowExit(boolean allow)
  {
    allowExit = allow;
  }

  public AjaxSwingEventQueue getEventQueue()
  {
    synchronized(this)
    {
      return this.eventQueue;
    }
  }

  public int getBrowserID()
  {
    if (this.initData==null)
      throw new Error("Client has not been properly initialized (init method has not been called)");

    return initData.browserID;
  }

  public boolean isBrowserIE()
  {
    return getBrowserID()==AgentInitData.BROWSER_MSIE;
  }

  public float getBrowserVersion()
  {
    if (this.initData==null)
      throw new Error("Client has not been properly initialized (init method has not been called)");

    return initData.browserVersion;
  }

  /**
   * Polls every 100 ms, up to 50 times, about 5 seconds in all, while an event is pending. The
   * scheduling queue is checked in preference to the agent queue when it exists.
   */
  protected void waitTillEventQueueIsEmpty() throws InterruptedException
  {
    int retries = 0;

    EventQueue eventQueue = this.schedulingEventQueue!=null ? this.schedulingEventQueue : getEventQueue();
    while (eventQueue!=null && eventQueue.peekEvent()!=null && retries++<50)
      Thread.sleep(100);

    Thread.yield();
  }


  /**
   * Returns the top windows to render. When partial updates are allowed, windows below a modal
   * dialog that the dialog does not own, directly or through owned windows, are dropped from the
   * list and recorded as blocked.
   */
  public List getWindowsForRendering() throws Exception
  {
    List windows = getUIManager().getTopWindows();

    // allow correct rendering of ajax changes when a modal dialog blocks a form
    getHTMLPage().getRenderContext().blockedWindows.clear();
    if (getHTMLPage().isPartialUpdateAllowed())
    {
      boolean modalDialogOpen = false;
      Dialog modalDialog=null;

      // Walks from the end of the list so that removing an entry does not shift the entries still
      // to be visited; windows later in the list are treated as lying above earlier ones.
      for (int i=windows.size()-1; i>=0; i--)
      {
        Window window = (Window)windows.get(i);

        // Once a modal dialog is found, every earlier window it does not own is blocked, including
        // an earlier modal dialog.
        if (modalDialogOpen && !ownsWindow(modalDialog, window))
        {
          // mark the window as blocked by the modal dialog
          Integer hash = new Integer(window.hashCode());
          getHTMLPage().getRenderContext().blockedWindows.put(hash, hash );

          // remove this from rendering list
          windows.remove(i);
        }
        else if (window instanceof Dialog && ((Dialog)window).isModal())
        {
          // if a modal dialog comes up, prevent any other windows except dependant on this one.
          modalDialog = (Dialog) window;
          modalDialogOpen = true;
        }
      }
    }

    return windows;
  }

  /**
   * Recursive check of whether child appears anywhere in parent's owned window tree; false when
   * either is null.
   */
  private boolean ownsWindow(Window parent, Window child)
  {
    if (parent==null || child ==null)
      return false;

    Window[] owned = parent.getOwnedWindows();
    if (owned!=null)
    {
      for (int i=0; i<owned.length; i++)
      {
        if (owned[i]==child)
          return true;

        if (ownsWindow(owned[i], child))
          return true;
      }
    }

    return false;
  }


  /**
   * Starts the client application.
   * @throws Exception
   */
  public void runApp(boolean wait) throws AjaxSwingException, RemoteException
  {
    try
    {
      initClient(wait, null);
    }
    catch (AjaxSwingException x)
    {
       throw x;
    }
    catch (ThreadDeath x)
    {
      TraceMgr.trace(this, "***Thread death***", 1);
      throw x;
    }
    catch (Throwable x)
    {
      throw new AjaxSwingException("Failed to run application", x);
    }
  }

  /**
   * The first call starts the application on a thread from the agent's group and waits until it is
   * up; later calls only reset the page for the next render. A failure that occurs on the
   * application thread is rethrown here.
   */
  protected void initClient(boolean waitForApp, String appParams) throws Throwable
  {
    if (!running)
    {
      running=true;

      TraceMgr.trace(this, "Initializing the client, wait = "+waitForApp, 1);

      this.setException(null);

      AjaxSwingThread thread = getAjaxSwingThreadGroup().allocateThread();

      //parse command line arguments
      if (appParams!=null)
        this.cmdArgs = getCmdLineParams(appParams);

      // The JVM default locale is shared by every agent in the process, so it is forced to the
      // user's locale only when the agent does not run in process. A preloaded agent has no user
      // yet (no init data).
      if (getProps().getBooleanProperty("agent.forceJvmLocale", Boolean.FALSE) && this.initData!=null && !this.initData.inProcess)
      {
        Locale.setDefault(getUserLocale());
        JComponent.setDefaultLocale(getUserLocale());
      }

      RepaintManager.setCurrentManager(getRepaintManager());

      if (waitForApp)
      {
        String preloadWaitForComponent = getProps().getProperty("router.preloadWaitForComponent", "");

        // runMethod is called while holding the thread's flag monitor, and the waits below release
        // that monitor, so a notify from the application thread cannot be missed between starting
        // and waiting.
        synchronized (thread.getFlag())
        {
          // run the method in the new thread
          thread.runMethod(this, this, "doRun");

          // With a preload component configured, up to 20 waits of 5 seconds are made, 100 seconds
          // in all, until a component of that type appears in the window that has focus.
          if (preloadWaitForComponent.length()!=0)
          {
            Class preloadWaitForComponentType = Class.forName(preloadWaitForComponent, false, getClassLoader());

            int tryCount;

            for (tryCount=20; tryCount>0; tryCount--)
            {
              thread.getFlag().wait(5000); // to avoid stuck clients

              // check that the component type is up
              try
              {
                Window w = uiManager.getWindowInFocus();

                Component comp = getComponentFromTree(w, preloadWaitForComponentType);
                if (comp!=null)
                {
                  // yes, window in focus and component in main window
                  break;
                }
              }
              catch (AjaxSwingException x)
              {
                // no window in focus
              }
            }

            // The loop ran its 20 tries without finding the component.
            if (tryCount==0)
            {
              throw new AjaxSwingException("Critical error, initialization timed out after "+100+" seconds waiting for "+preloadWaitForComponent+". Check your application code for deadlocks and race conditions or switch to stand alone emulation mode.");
            }
          }
          else // not waiting for specific component
          {
            // Without a preload component, the first wait is 5 seconds and each further wait adds
            // 10 seconds, until a top window appears, the thread stops, or twice the request
            // timeout has passed. With the default 60 second timeout the limit is 120 seconds.
            int waitedTime = 5000;
            int waitStep     = 10000;

            try
            {
              // first count
              thread.getFlag().wait(waitedTime);
              boolean windowPresent =  !getUIManager().getTopWindows().isEmpty();

              while(thread.isRunning() && !windowPresent && (waitedTime<requestTimeout*2))
              {
                {
                  TraceMgr.trace(this, "Waiting for window... ["+(waitedTime/1000)+"] sec.", 6);
                }

                waitedTime+= waitStep;

                thread.getFlag().wait(waitStep);

                windowPresent =  !getUIManager().getTopWindows().isEmpty();
              }

              // A blocked thread, for example one waiting in a modal dialog, counts as started
              // even when no top window is present yet.
              if (!windowPresent && thread.isRunning() && !thread.isBlocked())
              throw new AjaxSwingException("Critical error, initialization timed out after "+requestTimeout*2/1000+" seconds. Check your application code for deadlocks and race conditions or switch to stand alone emulation mode.");
            }
            catch (InterruptedException exception)
            {
              if (TraceMgr.getCutoffLevel()==1)
                TraceMgr.trace(this.appName + " initialization interrupted", 1);
              else
                TraceMgr.trace(this.appName + " initialization interrupted", exception, 6);
            }
          }
        }
      }
      else
      {
        //let the application run asynchrnously
        thread.runMethod(this, this, "doRun");
      }

      // get any error that occurred in the thread
      if (this.exception!=null)
        throw this.exception;

      // if waiting for window had finished and operation is active, wait for the operation
      synchronized (getOperationLock())
      {
        if(isOperationActive())
        {
          TraceMgr.trace(this, "Waiting for client operation...", 6);

          getOperationLock().wait(requestTimeout);

          // operation is still active
          if(isOperationActive())
            throw new AjaxSwingException("Critical error, operation timed out after "+requestTimeout*2/1000+" seconds. Check your application code for deadlocks and race conditions or switch to stand alone emulation mode.");
        }
      }

      // get any error that occurred in the agent thread during operation
      if (this.exception!=null)
        throw this.exception;

      TraceMgr.trace(this, "Initialization of client complete", 1);
    }
    else // not the first request, just continue rendering the page
    {
      // The page is created in init, which may still be running on another thread; this allows one
      // more second before resetting.
      if (getHTMLPage()==null)
      {
        TraceMgr.trace(this,"WARNING: HTMLPage object not initialized", 6);

        // give some more time to finish initializing
        Thread.sleep(1000);
      }

      if (getHTMLPage()!=null)
        getHTMLPage().reset(false);
    }
  }


    private Component getComponentFromTree(Container c, Class type)
    {
      for (int i=0; i<c.getComponentCount(); i++)
      {
        Component comp = c.getComponent(i);

        if (type.isInstance(comp))
        {
          return comp;
        }

        if (comp instanceof Container)
        {
          Component comp2 = getComponentFromTree((Container)comp, type);
          if (comp2!=null)
            return comp2;
        }
      }

      return null;

    }


  public AjaxSwingRepaintManager getRepaintManager()
  {
    return this.repaintManager;
  }

  /**
   * Runs on the application thread. It installs the exit trap and creates the agent's event
   * queues, then invokes the start class. Any failure is stored with setException for initClient
   * to rethrow instead of being thrown here.
   */
  public void doRun()
  {
    try
    {
      TraceMgr.trace(this, "doRun", 6);

      // install a security manager that intercepts System.exit to prevent application from shutting down the router
      installExitTrap();

      // The event queues are created only once per agent, under the agent monitor that
      // getEventQueue and doShutdown also use.
      synchronized (this)
      {
        if (eventQueue==null)
        {
        	System.out.println("EventQueue initialized ");
            eventQueue = new AjaxSwingEventQueue(this);
            AWTHelper.initDispatchThread(eventQueue);
        }

        if (schedulingEventQueue==null)
        {
          schedulingEventQueue = new SchedulingEventQueue();
          // The scheduling queue is pushed on top of the system event queue, so system events
          // reach it first.
          Toolkit.getDefaultToolkit().getSystemEventQueue().push(schedulingEventQueue);
        }
      }

      // set the prime thread for events
      SafeAWTHelper.setPrimeThread(getEventQueue(), getAjaxSwingThreadGroup().getPrimeThread());

      ClientAgentManager.setMyAgent(SafeAWTHelper.getDispatchThread(this.eventQueue),this);

      TraceMgr.trace(this, "Loading start class "+startClassName);

      // load the user application's startup class
      Class startupClass = null;
      if (getClassLoader()!=null)
        startupClass = getClassLoader().loadClass(startClassName);
      else
        startupClass =Class.forName(startClassName);

      // install l/f trap if necessary
      if (!getProps().getBooleanProperty("agent.allowLFChange", true) && !AjaxSwingUIManager.LFInstalled)
      {
        getUIManager().installLFTrap();
      }

      // Only the first application started in the JVM runs under initLock: it sets the lock to
      // null while holding it, and later agents start without locking. An agent that read the
      // lock before it was cleared waits for the first and runs under it too.
      Object lock = initLock;
      if (lock!=null)
        synchronized (lock)
        {
          initLock = null;

          loadAndRun(startupClass);
        }
      else
        loadAndRun(startupClass);

      waitTillEventQueueIsEmpty();
    }
    catch (Throwable x)
    {
      TraceMgr.trace(this, TraceMgr.getExceptionText("Failed to load and run class "+startClassName, x), 1);

      setException(x);
    }
  }

  /**
   * Invokes main(String[]) of the start class with cmdArgs. An applet class runs as an applet when
   * agent.runAsApplet is set, or when it has no main method.
   */
  protected void loadAndRun(Class startupClass) throws Exception
  {
    try
    {
      boolean emulate = true;

      if (emulate)
      {
        // mark the number of threads
        markThreadCount();

        Class paramTypes[] = {cmdArgs.getClass()};
        Method main = startupClass.getMethod("main", paramTypes);

        RepaintManager.setCurrentManager(getRepaintManager());

        boolean runAsApplet = getProps().getBooleanProperty("agent.runAsApplet", false);

        // if the startup class is an applet, handle it here
        if (runAsApplet && Applet.class.isAssignableFrom(startupClass))
        {
          doRunApplet(startupClass);
        }
        else
        {
          // disable bold fonts in the metal l&f
          UIManager.put("swing.boldMetal", Boolean.FALSE);

          // execute main function
          TraceMgr.trace(this, "Invoking main function with parameters...");
          // The session flag is true only while main runs. It stays true if main throws, because
          // the reset is skipped.
          this.getSession().put("clientAgent.mainInvoke", Boolean.TRUE);
          main.invoke(null, new Object[]{cmdArgs});
          this.getSession().put("clientAgent.mainInvoke", Boolean.FALSE);

          TraceMgr.trace(this, "Main finished");
        }
      }
    }
    catch (IllegalAccessException x)
    {
      throw new AjaxSwingException("Application error, class "+startupClass.getName()+" is not accessible (make sure it is declared public)", x);
    }
    catch (NoSuchMethodException x)
    {
      // A class without main is accepted only if it is an applet.
      if (!Applet.class.isAssignableFrom(startupClass))
        throw new AjaxSwingException("Invalid startup class "+startClassName+", it should either have a main function or be an applet", x);

      doRunApplet(startupClass);
    }
  }

  /**
   * The applet's frame is made visible before init and start, so the applet runs inside a shown
   * frame.
   */
  protected void doRunApplet(Class startupClass) throws Exception
  {
    TraceMgr.trace(this, "doRunApplet");

    applet = (Applet)startupClass.newInstance();
    applet.setStub(AjaxSwingAppletStub.getInstance());

    // create a frame for this applet
    Frame frame = new AjaxSwingAppletFrame(this, applet);
    frame.setVisible(true);

    applet.init();
    // as an applet viewer does: what init added is laid out
    applet.validate();
    applet.start();
  }

  public AbstractDocument getHTMLPage()
  {
    return page;
  }

  /**
   * Waits up to 5 seconds, 25 tries of 200 ms, for the page to be created, and may still return
   * null.
   */
  public AbstractDocument getHTMLPageWait()
  {
    if (getHTMLPage()==null)
    {
      TraceMgr.trace(this, "WARNING: HTMLPage object not initialized", 6);
      for (int i=0; i<25; i++)
      {
        try {Thread.sleep(200); } catch (InterruptedException x) {}
        if (getHTMLPage()!=null)
          break;
      }
    }

    return page;
  }

  public void setHTMLPage(AbstractDocument page) throws Exception
  {
    this.page = page;
    this.page.setClientAgent(this);
  }

  /**
   * Splits a command line into arguments without StreamTokenizer so backslashes in paths stay
   * literal. Spaces and tabs separate arguments; a quote opens a quoted argument only at an
   * argument start, and closes it only when followed by a space or the end of the line. Example: a
   * "b c" d gives [a, b c, d]. A null line gives an empty array.
   */
  protected static String[] getCmdLineParams(String cmdLine)
  {
    if (cmdLine==null)
      return new String[0];

    List params = new ArrayList(3); // the number of parameters may not be big
    // parse the cmdLine w/o StreamTokenizer, because we need to parse *NIX files that contain backlashes and other special
    // characters.

    int mode = TRIM;
    int paramBegin = 0;
    // The mode is TRIM between arguments, PARAM inside an unquoted argument and QUOTED_PARAM
    // inside a quoted one; paramBegin marks where the current argument starts.
    for (int i=0; i<cmdLine.length(); i++)
    {
      if (cmdLine.charAt(i)==' ' || cmdLine.charAt(i)=='\t')
      {
        if (mode==TRIM) // trimming spaces?
          paramBegin = i;
        else if (mode==PARAM) // unquoted param?
        {
          params.add(cmdLine.substring(paramBegin, i));
          mode = TRIM;
        } // otherwise we are in quoted param mode, do nothing
      }
      else if (cmdLine.charAt(i)=='"')
      {
        if (mode==TRIM)
        {
           mode = QUOTED_PARAM;
           paramBegin = i+1;
        }
        else if (mode==QUOTED_PARAM &&
                 (i+1==cmdLine.length() || cmdLine.charAt(i+1)==' ') )
        {
          // closing quote followed by a space or the end of line:
          // end of parameter reached
          params.add(cmdLine.substring(paramBegin, i));
          mode = TRIM;
        }
        // ignore all quotes otherwise
      }
      else if (mode==TRIM) // parameter starts here
      {
        mode = PARAM;
        paramBegin = i;
      }
    }

    // last parameter
    if (mode!=TRIM) // we are inside the last param and reached the end of line
    {
      params.add(cmdLine.substring(paramBegin));
    }

    String[] ret = new String[params.size()];
    for (int i=0; i<params.size(); i++)
      ret[i] = (String)params.get(i);

    return ret;
  }

  /**
   * Parser modes for getCmdLineParams.
   */
  protected static int TRIM=0;
  protected static int PARAM=1;
  protected static int QUOTED_PARAM=2;

  public boolean isRunning()
  {
    return running;
  }

  public AjaxSwingUIManager getUIManager()
  {
    return uiManager;
  }

  public SchedulingEventQueue getSchedulingEventQueue()
  {
    return schedulingEventQueue;
  }

  /**
   * Returns the current instance (the agent attached to the current working thread)
   * This can/should be used for all dispatch threads too.
   * @return the reference the currently working agent instance
   */
  public static ClientAgent getCurrentInstance()
  {
    Thread thread = Thread.currentThread();

    // agent mappings must be installed before we get here
    ClientAgent agent = ClientAgentManager.getMyAgent(thread);
    if (agent!=null)
    {
      return agent;
    }

    //try to find an agent by thread reference or it's group or it's children groups
    ThreadGroup group;
    // Climbs parent groups until an AjaxSwingThreadGroup or the root is reached; the loop has no
    // body.
    for (group=thread.getThreadGroup();
         group!=null && !(group instanceof AjaxSwingThreadGroup);
         group = group.getParent());

    if (group!=null)
    {
      return ((AjaxSwingThreadGroup)group).getClientAgent();
    }

    // still no?! try AWT EventQueue
    EventQueue queue = SafeAWTHelper.getEventQueue(thread);
    if (queue instanceof AjaxSwingEventQueue)
    {
      return ((AjaxSwingEventQueue)queue).getClientAgent();
    }

    // did't work either?, means that the thread was created deep
    // in the system
    // let's recursively scroll down from the current thread group

    group = thread.getThreadGroup();
    if (group!=null)
    {
      ThreadGroup[] groups = LangHelper.getThreadGroups(group);
      if (groups!=null)
      {
        for (int i=0; i<groups.length; i++)
        {
          if (groups[i] instanceof AjaxSwingThreadGroup)
            return ((AjaxSwingThreadGroup)groups[i]).getClientAgent();
        }
      }
    }

    // failedThreads is keyed by hash code so each thread is logged once. It is shared by all
    // agents, so it is used under its own lock, and is never cleared here.
    Integer key = new Integer(thread.hashCode());
    // to avoid too many logs, trace each thread only once
    synchronized (failedThreads)
    {
      if (TraceMgr.getTraceLevel(ClientAgent.class)>=10 && !failedThreads.containsKey(key))
      {
        failedThreads.put(key, key);
        TraceMgr.trace("Failed to find current instance of client agent, Thread = "+thread, 3);
        TraceMgr.trace("  Group =  "+thread.getThreadGroup(), 3);
        TraceMgr.trace("  Thread class = "+thread.getClass().getCanonicalName(), new RuntimeException("Stack trace:"), 3);
        Thread.dumpStack();
        Thread.dumpStack();
      }
    }

    throw new Error("WARNING: unable to find the current instance of client agent. This can be due to multithreading in the GUI application. Consider using ClientAgentManager.setMyAgent()");
  }

  /**
   * The calling thread's agent, or null before the first agent and for threads of no agent (for
   * which getCurrentInstance throws a plain Error).
   */
  public static ClientAgent findCurrentInstance()
  {
    if (!isToolkitInstalled())
      return null;
    try
    {
      return getCurrentInstance();
    }
    catch (Error noAgent)
    {
      if (noAgent.getClass() != Error.class)
        throw noAgent;
      return null;
    }
  }

  /**
   * adds a thread to the list of threads that execution waits for before responding to an http request
   * @param thread
   */
   public void addBlockedThread(AjaxSwingThread thread)
  {
    synchronized(blockedThreads)
    {
      TraceMgr.trace(this, "Adding blocked thread "+thread+", size = "+blockedThreads.size(), 6);

      blockedThreads.add(thread);
      isNewWindowShown = true;
    }
  }

  public void removeBlockedThread(AjaxSwingThread thread)
  {
    synchronized(blockedThreads)
    {
      blockedThreads.remove(thread);

      TraceMgr.trace(this, "Removed blocked thread "+thread+", size = "+blockedThreads.size(), 6);
    }
  }

  /**
   * Waits up to the request timeout for each thread in the array that is still running and not
   * blocked, in turn. A timeout is only logged; an exception stored by the application thread is
   * rethrown after each thread.
   */
  public void waitForBlockedThreads(Object[] blockedThreads) throws Throwable
  {
    TraceMgr.trace(this, "waitForBlockedThreads, size = "+blockedThreads.length, 6);

    for (int i=0; i<blockedThreads.length; i++)
    {
      AjaxSwingThread thread = ((AjaxSwingThread)blockedThreads[i]);
      // The running and blocked state is checked under the flag monitor, so the thread cannot
      // signal between the check and the wait.
      synchronized (thread.getFlag())
      {
        if (thread.isRunning() && !thread.isBlocked())
        {
          TraceMgr.trace(this, "Found running blocked thread, waiting for = "+thread);
          thread.getFlag().wait(requestTimeout);
        }
      }

      if (thread.isRunning() && !thread.isBlocked())
      {
        TraceMgr.trace("WARNING: Timed out while waiting for a blocked thread. If the application is not functioning as expected, increase the agent.requestTimeout value or  simplify multi-threading in the application");
      }
      if (getException()!=null)
        throw getException();
    }
  }

  /**
   * returns true while an http request is not yet complete (the thread that will
   * send the response to the request is still running)
   * @return
   */
  public boolean isRequestActive()
  {
    return requestActive;
  }

  /**
   * returns true if at least one application operation is still running (that operation will span
   * more than one http request)
   * @return
   */
  public boolean isOperationActive()
  {
    return (operationCounter>0);
  }

  public boolean isApplet()
  {
    return applet!=null;
  }

  public Object getOperationLock()
  {
    return this.operationLock;
  }

  /**
   * Notifies the router that AjaxSwing Client Agent should wait to complete a long operation.
   */
  public void beginOperation()
  {
    TraceMgr.trace(this, "beginOperation", 4);

    synchronized(getOperationLock())
    {
      // Operations nest; the lock is notified only when the counter returns to zero.
      operationCounter++;
    }
  }

  public void endOperation()
  {
    endOperationOnModalDialog =false;

    TraceMgr.trace(this, "endOperation", 4);

    synchronized(getOperationLock())
    {
      // Extra calls never drive the counter below zero.
      if (operationCounter>0)
        operationCounter--;

      if (operationCounter==0)
      {
        TraceMgr.trace(this, "endOperation - notifying");
        getOperationLock().notify();
      }
    }
  }

  /**
   * With true, only a flag is set and the counter stays unchanged; the operation is then ended by
   * a later call to endOperation.
   */
  public void endOperation(boolean endsOnModalDialog)
  {
    if (endsOnModalDialog)
    {
      TraceMgr.trace(this, "endOperation on modal dialog", 4);
      endOperationOnModalDialog = true;

    }
    else
      endOperation();
  }

  public boolean getEndOperationOnModalDialog()
  {
    return endOperationOnModalDialog;
  }

  public AbstractDocumentRenderer getPageRenderer()
  {
    return pageRenderer;
  }

  public WindowUpdater getWindowUpdater()
  {
    return windowUpdater;
  }

  public AjaxSwingProperties getProps()
  {
    return props;
  }

  public AgentInitData getInitData()
  {
    return initData;
  }

  public List getTempFiles()
  {
    return tempFiles;
  }

  public long getRequestId()
  {
    return requestId;
  }

  /**
   * Check whether there is a special AjaxSwing AWT toolkit installed.
   * Special AWT Toolkit implementation is installed using 
   * the awt.toolkit property, which installToolkit() sets (or the -Dawt.toolkit command switch).
   */
  public static boolean isToolkitInstalled() {
      return toolkitInstalled;
  }

  public static boolean isGraphicsEnvironmentPropertiesInstalled() {
      return graphicsEnvironmentPropertiesInstalled;
  }

  /**
   * Installs graphics environment related system properties.
   */
  public static synchronized void installGraphicsEnvironmentProperties(AjaxSwingProperties props, Object traceObject) {
      if(!graphicsEnvironmentPropertiesInstalled)
      {
          TraceMgr.trace("Installing graphicsEnvironmentProperties Installing...", 5);
          // The toolkit configured before the change becomes the delegate of the AjaxSwing
          // toolkit; JDK 13+ sets no awt.toolkit, and its platform toolkit here is X11's.
          String defaultToolkit = System.getProperty("awt.toolkit", "sun.awt.X11.XToolkit");

          TraceMgr.trace("os.name = "+System.getProperty("os.name"), 3);
          TraceMgr.trace("os.version = "+System.getProperty("os.version"), 3);
          TraceMgr.trace("java.version = "+System.getProperty("java.version"), 3);
          TraceMgr.trace("ajaxswing.version = " + VersionHelper.getAjaxSwingVersion());
          VersionHelper.init(true);
          TraceMgr.trace("ajaxswing.version.jdk = " + VersionHelper.SUPPORTED_JDK_VERSION);
          TraceMgr.trace("java.awt.graphicsenv = "+System.getProperty("java.awt.graphicsenv"), 3);

          if (props.getBooleanProperty("agent.usePlatformGraphicsEnvironment", false))
          {
              if (traceObject!=null)
                  TraceMgr.trace(traceObject, "Using platform graphics environment");
              else
                  TraceMgr.trace("Using platform graphics environment");
          }
          else
              System.setProperty("java.awt.graphicsenv", AjaxSwingGraphicsEnvironment.getClassName());

          {
              // A headless JVM always gets the headless environment, overriding the choice made
              // just above.
              if (GraphicsEnvironment.isHeadless())
                // headless JVM, use the headless graphics environment instead
                System.setProperty("java.awt.graphicsenv", AjaxSwingHeadlessGraphicsEnvironment.getClassName());
          }

          System.setProperty("awt.nativeDoubleBuffering", "true");
          System.setProperty("swing.volatileImageBufferEnabled", "false");

          TraceMgr.trace("awt.toolkit = "+defaultToolkit, 3);
          AjaxSwingToolkit.setDelegateToolkitClassName(defaultToolkit);

          // handle different JDK versions & toolkit variants,
          // see VersionHelper.init(true) above
          String toolkitClassName = VersionHelper.getToolkitClassName();
          TraceMgr.trace("AjaxSwing Toolkit Class name = "+toolkitClassName, 3);

          if (toolkitClassName==null)
          {
              throw new Error("AjaxSwing initialization error, unable to determine toolkit class");
          }

          System.setProperty("awt.toolkit", toolkitClassName);

          if (!(System.getProperty("os.name").toLowerCase().contains("windows"))) {
              TraceMgr.trace("for headless unix environments ensure xvfb is running", 2);
          }

          //force headless mode if needed
          Field f = null;
          // In a headless JVM the Window flag beforeFirstWindowShown is cleared by reflection; a
          // failure is only traced.
          if (GraphicsEnvironment.isHeadless()) {
              TraceMgr.trace("Headless Environment detected", 3);
              try {
                  f = Window.class.getDeclaredField("beforeFirstWindowShown");
                  f.setAccessible(true);
                  AtomicBoolean fieldValue = (AtomicBoolean) f.get(null);
                  fieldValue.getAndSet(false);
              } catch (Exception e) {
                  TraceMgr.trace("Override beforeFirstWindowShown for Window failed", e, 5);
              }
          }

          // now check if the toolkit is the one we expect
          if (!Toolkit.getDefaultToolkit().getClass().getName().equals(toolkitClassName))
          {
              throw new Error("AjaxSwing initialization error, toolkit class already defined as "+Toolkit.getDefaultToolkit().getClass().getName()+". Add -Dawt.toolkit="+toolkitClassName+" command switch for java");
          }
          
          graphicsEnvironmentPropertiesInstalled = true;
          TraceMgr.trace("Installed graphicsEnvironmentProperties", 5);
      }

  }
  /**
   * Installs the AjaxSwing toolkit into the JVM. This must be done before any AWT classes have been loaded
   */
  public synchronized void installToolkit()
  {
    if (!toolkitInstalled)
    {
       TraceMgr.trace("Installing toolkit...", 5);

      installGraphicsEnvironmentProperties(this.getProps(),this);

      // initialize license manager
      AppProperties licenseProps = AjaxSwingSecurityManager.initLicense(true);
      LicenseManager.initInstance(licenseProps);

      // install repaint manager
      repaintManager = new  AjaxSwingRepaintManager(this);

      toolkitInstalled = true;

      TraceMgr.trace("Installed toolkit", 5);
    }
  }

  /**
   * Traps calls to System.exit by installing the ajax swing security manager in JVM
   */
  public static void installExitTrap()
  {
    try
    {
      // wait the configured time, then install the security manager
      if (!(System.getSecurityManager() instanceof AjaxSwingSecurityManager))
      {
        // The delay is read from the default application properties, not from this agent's.
        int sleepTime = AjaxSwingPropertiesManager.getInstance().getAppProperties("default").getIntProperty("router.preloadAppSleepTime", 2);

        Thread.sleep(sleepTime*1000);

        SecurityManager sm = new AjaxSwingSecurityManager();
        System.setSecurityManager(sm);
      }
    }
    catch (Throwable x)
    {
      TraceMgr.trace("*** WARNING: Failed to install a security manager. Calling System.exit() froma client code may shut down JVM. Consider using stand alone emulation mode for AjaxSwing", x);
    }
  }

  public Throwable getException()
  {
    return this.exception;
  }

  public HttpRequestData getRequestData()
  {
    return this.requestData;
  }

  public void setRequestData(HttpRequestData data)
  {
    this.requestData = data;
  }

  public HttpResponseData getResponseData()
  {
    return this.responseData;
  }

  public void setResponseData(HttpResponseData httpResponseData) {
      this.responseData = httpResponseData;
  }

  public AgentRequestFilter getRequestFilter()
  {
    return this.requestFilter;
  }

  protected void cleanupTempFiles()
  {
    for (int i=0; i<getTempFiles().size(); i++)
    {
      String fileName = (String)getTempFiles().get(i);
      File file = new File(fileName);

      if (file.exists() && shouldDeleteTempFile(file))
      {
        TraceMgr.trace(this, "Removing temporay file "+fileName, 6);
        if (!file.delete())
          TraceMgr.trace(this, "Failed to remove temporary file "+fileName );

        // remove the client directory (named by the client id) when it is empty
        if (String.valueOf(this.getClientId()).equals(file.getParentFile().getName()))
        {
          File parent = file.getParentFile();
          if (parent.isDirectory() && parent.list().length==0)
          {
            parent.delete();
          }
        }
      }
    }
  }

  public AjaxSwingThreadGroup getAjaxSwingThreadGroup()
  {
    return this.threadGroup;
  }

  public void setException(Throwable x)
  {
    if (x instanceof InvocationTargetException)
    {
      InvocationTargetException invX = (InvocationTargetException) x;
      if (invX.getTargetException()!=null)
      {
        x = invX.getTargetException();
      }
    }
    this.exception = x;
  }

  public HashMap getSession()
  {
    return this.session;
  }

  public String getAppName()
  {
    return appName;
  }

  public int getClientId()
  {
    return this.initData.clientId;
  }

  /**
   * Returns a size correponding to how much room each window actually is allotted by the user's browser
   * The value is maintained when browser window is resized by the user
   * @return a size that corresponds to the applet size
   */
  public Dimension getMaximumWindowSize(Window window)
  {
    if (this.getInitData()==null)
    {
      return Toolkit.getDefaultToolkit().getScreenSize();
    }

    int width = this.getInitData().clientWidth;
    int height= this.getInitData().clientHeight;
    boolean undecorated = false;
    JRootPane pane = SwingUtilities.getRootPane(window);

    if (window instanceof Frame && ((Frame)window).isUndecorated())
    {
      undecorated = true;
    }
    // The root pane's decoration style, when there is a root pane, overrides the frame's
    // undecorated flag.
    if (pane != null)
    {
      if (pane.getWindowDecorationStyle() == JRootPane.NONE )
      {
        undecorated = true;
      }
      else
      {
        undecorated = false;
      }
    }

    if (!undecorated)
    {

      //subtract the title bar height
      height = height - 24;
      //make room for the border around a decorated window
      width = width - 4;
      height = height - 4;
    }

    return new Dimension(width, height);
  }

  /**
   * gets window- specific properties
   * these are application properties of the format
   * window.*.[property] or [window title].[property]
   */
  public String getWindowProperty(String windowTitle, String key)
  {
    windowTitle = NameUtils.titleToKey(windowTitle);

    StringBuffer buffer = new StringBuffer(windowTitle.length()+30);
    buffer.append("window.*.");
    buffer.append(key);

    String completeKey = buffer.toString();
    String property = buffer.toString();

    if (TraceMgr.getCutoffLevel()>=9)
      TraceMgr.trace(this, "Checking configuration for property "+property, 9);

    String value = (String)getProps().get(property);
    if (value==null)
      value = null;
    else
      value = value.trim();

    // now try specific window name
    if (value==null)
    {
      buffer.delete(0, buffer.length());
      buffer.append(windowTitle);
      buffer.append(".");
      buffer.append(key);
      completeKey = buffer.toString();

      value = (String)getProps().get(completeKey);

      if (value==null)
        value = null;
      else
        value = value.trim();
    }

    return value;
  }

  public int getWindowProperty(String windowTitle, String key, int defaultValue)
  {
    String value = getWindowProperty( windowTitle,  key);
    // A non-numeric value throws NumberFormatException.
    return value!=null?Integer.parseInt(value):defaultValue;
  }

  public String getComponentProperty(Object component, String property)
  {
    return getProps().getComponentProperty(component, property);
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  public Clipboard getClipboard()
  {
    return clipboard;
  }

  public boolean shouldUpdateBrowser()
  {
    return updateBrowser;
  }

  public void setUpdateBrowser(boolean updateBrowser)
  {
    TraceMgr.trace(this, "setUpdateBrowser: "+updateBrowser);
    this.updateBrowser = updateBrowser;
  }

  public int getUpdateBrowserInterval()
  {
    return updateBrowserInterval;
  }

  /**
   * An interval of 0 is replaced by the session ping interval when that is nonzero.
   */
  public void setUpdateBrowserInterval(int newUpdateInterval)
  {
    // adjust the interval, 0 or not set in the configurteion means use ping value
    int sessionPingInterval   = getProps().getSessionPingSeconds();
    if (newUpdateInterval==0 && sessionPingInterval!=0)
      newUpdateInterval = sessionPingInterval;

    this.updateBrowserInterval = newUpdateInterval;
    TraceMgr.trace(this, "Set update interval to "+updateBrowserInterval, 6);
  }

  public boolean isDownloadAllowed(String downloadFileName) throws RemoteException
  {
    return this.getSession().get("download." + downloadFileName)!=null;
  }

  public void allowDownload(String downloadFileName)
  {
    // The check looks at session values while the entry is stored under the key download.name, so
    // the name is stored only if no session value equals it.
    if(!this.getSession().containsValue(downloadFileName))
    {
    this.getSession().put("download." + downloadFileName, downloadFileName);
  }
  }

  public void denyDownload(String downloadFileName)
  {
    if (this.getSession()!=null)
    if(this.getSession().containsKey("download." + downloadFileName))
    {
      this.getSession().remove("download." + downloadFileName);
    }

  }

  public void denyDownload(File file)
  {
    String downloadFileName = getShortFileName(file.getAbsolutePath());

    this.denyDownload(downloadFileName);
  }

  /**
   * Strips the directory. When the path contains a directory named by the client id, the result
   * keeps the part after that directory, including any subfolders. Example: for client 7,
   * /tmp/7/a/b.pdf gives a/b.pdf.
   */
  public String getShortFileName(String downloadFileName)
  {
    int lastSeparator = downloadFileName.lastIndexOf(File.separator);
    int clientId=downloadFileName.lastIndexOf(File.separator+getClientId()+File.separator);

    lastSeparator = clientId==-1? lastSeparator : clientId;

    if (lastSeparator!=-1)
     downloadFileName = downloadFileName.substring(lastSeparator+1);

    return downloadFileName;
  }

  /**
   * Writes the PDF under a random non-negative numeric name in the client temp directory,
   * registers it for cleanup, and queues a printPdf script call for the page. Errors are
   * logged.
   */
  public void print(byte[] pdfFile)
  {
    Random r = new SecureRandom();

    String name= String.valueOf(r.nextLong() & Long.MAX_VALUE)+ ".pdf";
    String fileName = this.getInitData().getTempDirPath()+ name;
    try
    {
      try (FileOutputStream fos = new FileOutputStream(fileName))
      {
        fos.write(pdfFile);
        fos.flush();
      }
      // register the file for cleanup
      this.getTempFiles().add(fileName);

      StringBuffer buffer = new StringBuffer(100);

      buffer.append("\nprintPdf(\"");
      buffer.append(name);
      buffer.append("\");\n");

      this.scriptToAppend=buffer.toString();
    }
    catch(Exception ex)
    {
      TraceMgr.trace(this, "Failed to write the PDF to print", ex);
    }

  }

  public String getAppendJavaScript()
  {
    return scriptToAppend;
  }

  public void clearAppendJavaScript()
  {
    this.scriptToAppend =null;
  }

  /**
   * Successive scripts are joined by newlines until clearAppendJavaScript is called.
   */
  public void appendJavaScript(String javaScript)
  {
    scriptToAppend = scriptToAppend==null? javaScript : scriptToAppend+"\n"+javaScript;
  }

  /**
   * Sets session Timeout for a client at run time
   * @param seconds set by server side
   */
  public void setSessionTimeout(long seconds)
  {
      this.sessionTimeout = seconds;
  }

  /**
   * Gets the Session timeout setting for a client.
   *
   */
  public long getSessionTimeout()
  {
      return this.sessionTimeout;
  }

  public void addURLParamHandler(URLParameterHandler handler, String paramKey)
  {
    Object handlers = paramsHandlers.get(paramKey);

    if(handlers==null)
      handlers = new ArrayList(); //keeps order

    ((ArrayList)handlers).add(handler);

    paramsHandlers.put(paramKey, handlers);
  }

  public void removeURLParamHandler(URLParameterHandler handler, String paramKey)
  {
    Object handlers = paramsHandlers.get(paramKey);

    if(handlers!=null)
  {
      ((ArrayList)handlers).remove(handler);

      if(handlers!=null &&  ((ArrayList)handlers).size()==0)
      {
        paramsHandlers.put(paramKey, handlers);
      }
      else
        paramsHandlers.put(paramKey, handlers);
    }

  }


  /**
   * Registers a keep-alive event handler.
   */
  public void addKeepAliveEventHandler(KeepAliveEventHandler handler) {
      if (keepAliveEventHandlers==null) keepAliveEventHandlers = new ArrayList<KeepAliveEventHandler>();
      keepAliveEventHandlers.add(handler);
  }

  /**
   * Unregisters a keep-alive event handler.
   */
  public void removeKeepAliveEventHandler(KeepAliveEventHandler handler) {
      if (keepAliveEventHandlers!=null) keepAliveEventHandlers.remove(handler);
  }
  
  public KeepAliveEvent getLastKeepAliveEvent() {
      return this.lastKeepAliveEvent;
  }
  
  /**
   * The same handler is added only once per key, and list order is call order.
   */
  public void addFastSubmitHandler(FastSubmitHandler handler, String paramKey)
  {
    Object handlers = fastSubmitHandlers.get(paramKey);

    if(handlers==null)
      handlers = new ArrayList(); //keeps order

    if(!((ArrayList)handlers).contains(handler))
      ((ArrayList)handlers).add(handler);

    fastSubmitHandlers.put(paramKey, handlers);
  }

  public void removeFastSubmitHandler(FastSubmitHandler handler, String paramKey)
  {
    Object handlers = fastSubmitHandlers.get(paramKey);

    if(handlers!=null)
  {
      ((ArrayList)handlers).remove(handler);

      if(handlers!=null &&  ((ArrayList)handlers).size()==0)
      {
        fastSubmitHandlers.put(paramKey, handlers);
      }
      else
        fastSubmitHandlers.put(paramKey, handlers);
    }

  }


  protected void markThreadCount()
  {
    this.markedThreadCount = LangHelper.getThreadCount(this.threadGroup);
    if (TraceMgr.getCutoffLevel()>=5)
      TraceMgr.trace(this, "Marked thread count = "+this.markedThreadCount);
  }

  public void monitorAsynchronousUpdates()
  {
    int duration = getProps().getIntProperty("agent.monitorAsynchronousUpdates.duration", 0);
    if (duration>0)
    {
      int interval = getProps().getIntProperty("agent.monitorAsynchronousUpdates.interval", 2);
      monitorAsynchronousUpdates(duration, interval);
    }
  }

  /**
   * Temporarily switches the browser update interval to interval seconds for duration/interval + 1
   * checks; example: 10 and 2 give 6 checks. The original interval is saved only when no
   * monitoring is already running, so overlapping calls restore the first value. An interval of 0
   * divides by zero.
   */
  public void monitorAsynchronousUpdates(int duration, int interval)
  {
    if (TraceMgr.getCutoffLevel()>=4)
    {
      TraceMgr.trace(this, "Scheduling update checks for duration "+duration+" with interval "+interval, 4);
    }

    int updateChecks = duration/interval + 1;

    if (this.updateBrowserChecks==0)
    {
      this.savedUpdateBrowserInterval = this.updateBrowserInterval;
    }

    setUpdateBrowserInterval(interval);
    this.updateBrowserChecks = updateChecks;
  }

  /**
   * A thread count different from the one recorded before main ran suggests that the application
   * started or ended threads that may update the UI asynchronously.
   */
  public void checkAndMonitorAsynchronousUpdates()
  {
    int currentThreadCount = LangHelper.getThreadCount(this.threadGroup);

    if (TraceMgr.getCutoffLevel()>=5)
      TraceMgr.trace(this, "Marked thread count = "+this.markedThreadCount+", current count = "+currentThreadCount);

    if (currentThreadCount!=this.markedThreadCount)
    {
      monitorAsynchronousUpdates();
    }
  }

  public int getTimeZoneCurrentOffset()
  {
      if(this.initData == null)
      {
        // no init data: return the default timezone offset
        return TimeZone.getDefault().getOffset((new Date()).getTime());
      }
      else
      {
        return this.initData.gmtOffest;
      }
  }

  /**
   * Offsets are returned in minutes; example: 3600000 ms gives 60.
   */
  public int getTimeZoneRawOffset()
  {
     if(this.initData == null)
     {
       return TimeZone.getDefault().getRawOffset()/1000/60;
     }
     else
     {
       return this.initData.gmtTimeZone.getRawOffset()/1000/60;
     }
  }

  public boolean getTimeZoneUseDaylight()
  {
      if(this.initData == null)
      {
        return TimeZone.getDefault().useDaylightTime();
      }
      else
      {
        return this.initData.gmtHasDaylight;
      }
  }

  public TimeZone getTimeZone()
  {
      if(this.initData == null)
      {
        return TimeZone.getDefault();
      }
      else
      {
        return this.initData.gmtTimeZone==null ? TimeZone.getDefault() : this.initData.gmtTimeZone;
      }
  }

  public String getExitPage()
  {
      return exitPage;
  }

  public void setExitPage(String pageName)
  {
      exitPage = pageName;
  }

  public Locale getUserLocale() {
    return currentLocale;
  }

  public void setUserLocale(Locale currentLocale) {
    this.currentLocale = currentLocale;
  }

  public String getBrowserLocale() {
    return browserLocale;
  }

  public void setBrowserLocale(String browserLocale) {
    this.browserLocale = browserLocale;
  }

     /**
      * With the session policy, which is the default, every file is deleted. With afterTime, files
      * smaller than smallerThan KB (default 1024) are deleted at once, and larger ones only after
      * afterTime hours (default 24) since they were last modified. A configuration error keeps the
      * file.
      */
     private static boolean shouldDeleteTempFile(File file)
     {
        try
        {
          AjaxSwingProperties props = AjaxSwingPropertiesManager.getInstance().getAppProperties("default");

          if (!"afterTime".equals(props.getProperty("agent.cleanupTempFiles", "session")))
          {
            return true;
          }
          long startFromSize = props.getIntProperty("agent.cleanupTempFiles.smallerThan", 1024);
          startFromSize = startFromSize * 1024;
          if (file.length() < startFromSize)
          {
            return true;
          }
          long timeToDelete = props.getIntProperty("agent.cleanupTempFiles.afterTime", 24);
          timeToDelete = timeToDelete * 1000 * 60 * 60; //hours
          if (new Date().getTime() - file.lastModified() < timeToDelete)
            {
              return false;
          }
          return true;
        }
        catch(Exception ex) {
          TraceMgr.trace("Error in shouldDeleteTempFile", ex);
          return false;
          }
        }

       public void setFocusChangeAllowed(boolean allowed)
       {
           this.focusChangeAllowed = allowed;
       }

       public boolean isFocusChangeAllowed(Component component)
       {
           return focusChangeAllowed;
       }

       public String getCsrfToken() {
    	   return csrfToken;
       }

       public KeyboardFocusManager getFocusManager() {
          return agentFocusManager;
       }
       
       public void setFocusManager(KeyboardFocusManager focusManager) {
          agentFocusManager = focusManager;
       }
       
       public MenuSelectionManager getMenuSelectionManager() {
          return this.menuSelectionManager;
       }

       public void addDownloadFileName(String filename) {
    	   downloadFileNames.put(filename, System.currentTimeMillis());       
       }

       public void removeDownloadFileName(String filename) {
            if (downloadFileNames!=null && downloadFileNames.containsKey(filename))
            {
            	downloadFileNames.remove(filename);
            }    	   
       }
       
       public Map getDownloadFileNames() {
    	   return downloadFileNames;
       }

       public String getUrlForOpenInNewTab() {
         return urlForOpenInNewTab;
       }

       public void openInNewTab(String urlForOpenInNewTab) {
         this.urlForOpenInNewTab = urlForOpenInNewTab;
       }

       public void clearUrlForOpenInNewTab() {
         this.urlForOpenInNewTab = null;
       }

       public Object getMouseGrabber() {
          return mouseGrabber;
       }

       public void setMouseGrabber(Object mouseGrabber) {
          this.mouseGrabber = mouseGrabber;
       }

       /**
        * The expected format is two lists separated by ::, regular then capital, each being
        * name,size,coef entries separated by semicolons; either list may be empty. Names are
        * stored lower-cased, as getFontCalibrationData looks them up. A missing :: or field throws an
        * array index exception.
        */
       public void setFontCalibrationData(String allCalibrationData) {
         String[] fontCalibrationData = allCalibrationData.split("::", -1);
         for (String font : fontCalibrationData[0].split(";")) {
             if (font.isEmpty())
               continue;
             String[] data = font.split(",");
             String fontName = data[0].toLowerCase();
             String fontSize = data[1];
             String coef = data[2];

             if (!calibrationCoefs.containsKey(fontName)) {
               calibrationCoefs.put(fontName, new HashMap<String, String>());
         }

             calibrationCoefs.get(fontName).put(fontSize, coef);
         }

         for (String font : fontCalibrationData[1].split(";")) {
           if (font.isEmpty())
             continue;
           String[] data = font.split(",");
           String fontName = data[0].toLowerCase();
           String fontSize = data[1];
           String coef = data[2];

           if (!calibrationCoefsCapital.containsKey(fontName)) {
             calibrationCoefsCapital.put(fontName, new HashMap<String, String>());
           }

           calibrationCoefsCapital.get(fontName).put(fontSize, coef);
           }
         }

       /**
        * The font name is matched in lowercase with spaces removed, so stored names are expected
        * in that form. A missing or blank coefficient gives 1.
        */
       public double getFontCalibrationData(String fontName, int fontSize, boolean isCapital) {
         fontName = fontName.toLowerCase().replace(" ", "");

         Map<String, Map<String, String>> coefs = isCapital ? calibrationCoefsCapital : calibrationCoefs;

         if (coefs.containsKey(fontName)) {
           String coef = coefs.get(fontName).get(String.valueOf(fontSize));

           if (coef != null && coef.length() > 0 && coef.trim().length() > 0) {
             return Double.valueOf(coef);
           }
         }

         return 1;
   }
}
