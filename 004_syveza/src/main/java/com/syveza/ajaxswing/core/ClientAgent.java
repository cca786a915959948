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
 * A user session.
 *
 */

public abstract class ClientAgent implements ClientAgentRemote {

  protected String startClassName;
  protected String[] cmdArgs;
  protected int requestTimeout;
  protected boolean running;
  protected boolean allowExit;
  protected AjaxSwingUIManager uiManager;
  protected SchedulingEventQueue schedulingEventQueue;
  protected AjaxSwingRepaintManager repaintManager;
  protected AjaxSwingThreadGroup threadGroup;
    
  // block of objects used to synchronize threads
  public static class RequestLock{}
  public static class OperationLock{}  
  public static class InitLock{}

  protected List blockedThreads = new ArrayList();
  protected int markedThreadCount;

  protected AbstractDocumentRenderer pageRenderer;
  protected WindowUpdater windowUpdater;
  protected Throwable exception;
  protected AjaxSwingProperties props;
  protected AgentInitData initData;
  
  protected HttpRequestData requestData;
  protected HttpResponseData responseData;

  protected AbstractDocument page;
  protected long requestId;
  protected Object requestLock = new RequestLock();
  // operation counter - each time a pending action is detected increment
  // counter, each time an action is complete, decrement counter
  protected Object operationLock = new OperationLock();
  protected int operationCounter;
  protected boolean requestActive;
  protected Applet applet;
  protected String appName;
  protected AppContext appContext;
  protected AjaxSwingEventQueue eventQueue;
  protected ClassLoader classLoader;
  protected boolean exited;
  protected boolean isNewWindowShown;
  protected boolean updateBrowser;
  protected int updateBrowserInterval;
  protected int savedUpdateBrowserInterval;
  protected int updateBrowserChecks;
  protected HashMap session = new HashMap();
  protected List tempFiles = new ArrayList();
  protected Clipboard clipboard = new Clipboard("System");
  protected boolean endOperationOnModalDialog = false;
  protected Hashtable paramsHandlers = null;
  protected Hashtable fastSubmitHandlers = null;
  protected List<KeepAliveEventHandler> keepAliveEventHandlers = null;
  protected String exitPage = null;

  public static boolean shuttingDown;
  protected static boolean toolkitInstalled;
  protected static boolean graphicsEnvironmentPropertiesInstalled;
  private Locale currentLocale = null;
  private String browserLocale = null;
  private String csrfToken = null;
  private Map downloadFileNames = new ConcurrentHashMap();
  protected static HashMap failedThreads = new HashMap();
  protected static Object initLock = new InitLock();
  public static ClassLoader commonClassLoader;
  protected AjaxSwingAgentRequestFilter requestFilter = new AjaxSwingAgentRequestFilter();
  protected String scriptToAppend = null;
  private String urlForOpenInNewTab = null;
  protected long sessionTimeout = -1;
  protected KeepAliveEvent lastKeepAliveEvent = null;
  private boolean focusChangeAllowed = true;
  private KeyboardFocusManager agentFocusManager;
  private MenuSelectionManager menuSelectionManager;
  private Object mouseGrabber = null;
  private Map<String, Map<String, String>> calibrationCoefs = new HashMap();
  private Map<String, Map<String, String>> calibrationCoefsCapital = new HashMap();

  public ClientAgent(String agentName, String appName) throws Exception {

    if (System.getProperty("os.name").indexOf("indows") == -1) {
    }

    TraceMgr.trace(this, "constructor, agent name = " + agentName 
      + ", appName = " + appName);

    List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
    String bootStr = "";
    for (String s: arguments) {
        if (s.startsWith("-Xbootclasspath")) {
            bootStr = s;
            break;
        }
    }
    if (!bootStr.contains("asboot.jar") || !bootStr.contains("ajsJava.jar")) {
      throw new AjaxSwingException("Initialization error, AjaxSwing classes are not found in boot class path. Use -bootclasspath parameter when running java");
    }

    Utilities.setRootDir(System.getProperty("ajaxswing.home"));
    
    initProperties(appName);
    ClientAgentManager.setMyAgent(Thread.currentThread(), this);

    if (!isToolkitInstalled()) {
      installToolkit();
    } else {
      // when agent is created the toolkit is already installed but agent 
      // repaint manager is not
      repaintManager = new AjaxSwingRepaintManager(this); 
    }
 
    menuSelectionManager = new MenuSelectionManager();
    agentFocusManager = createAndInitAgentFocusManager();

    this.appName = appName;
    uiManager = new AjaxSwingUIManager(this);

    threadGroup = new AjaxSwingThreadGroup(this);

    getUIManager().init();
    windowUpdater = new WindowUpdater();
    windowUpdater.initCustomUpdatersAndEmulators(this);
    ClientAgentManager.clearMyAgent(Thread.currentThread());
    TraceMgr.trace(this, "Construction finished, waiting to be initialized");

    paramsHandlers = new Hashtable();
    fastSubmitHandlers = new Hashtable();
    TraceMgr.trace("Client agent was created");
    TraceMgr.trace(this, String.format("CsrfToken %s, AgentFocusManager hashcode: %s, MenuSelectionManager hashcode %s", csrfToken, agentFocusManager.hashCode(), menuSelectionManager.hashCode()), 10);
  }

    private KeyboardFocusManager createAndInitAgentFocusManager() {
        KeyboardFocusManager agentFocusManager = new AgentFocusManager();
        String toolkitName = Toolkit.getDefaultToolkit().getClass().getName();
        if (!"sun.awt.X11.XToolkit".equals(toolkitName)) {
            if (FocusManager.isFocusManagerEnabled()) {
                agentFocusManager.setDefaultFocusTraversalPolicy(new LayoutFocusTraversalPolicy());
            }
        }
        agentFocusManager.addKeyEventPostProcessor(new KeyEventPostProcessor() {
            public boolean postProcessKeyEvent(KeyEvent e) {
                Component c = e.getComponent();
                try {
                    // key bindings are processed here only for disabled or non-Swing components
                    if (c instanceof JComponent 
                            && (c == null 
                            || ((JComponent)c).isEnabled())) {
                        return false;
                    }
                    for (Class<?> cls : JComponent.class.getDeclaredClasses()) {
                        if ("javax.swing.JComponent$KeyboardState".equals(cls.getName())){
                            Method shouldProcessMethod = cls.getDeclaredMethod("shouldProcess", new Class[]{KeyEvent.class});
                            shouldProcessMethod.setAccessible(true);
                            Boolean shouldProcess = (Boolean) shouldProcessMethod.invoke(null, e);
                            shouldProcessMethod.setAccessible(false);
                            if (shouldProcess && SwingUtilities.processKeyBindings(e)){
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

  protected ClientAgent() {
  }

  protected void initClassLoader() throws Exception {
    URL[] agentURLs = 
      AjaxSwingClassLoader.getClassPathURLs(
        props.getProperty("agent.classPath"));
      
    URL[] commonURLs = 
      AjaxSwingClassLoader.getClassPathURLs(
        props.getProperty("common.classPath"));

    // if no agent or common classpaths specified use application class loader
    // to load classes

    if (agentURLs == null && commonURLs == null) {
      classLoader = this.getClass().getClassLoader();
      if (classLoader == null) {
        classLoader = ClassLoader.getSystemClassLoader();
      }
    } else {
      ClassLoader parent = Thread.currentThread().getContextClassLoader();

      if (parent == null) {
        parent = this.getClass().getClassLoader();
      }

      if (commonURLs != null) {
        synchronized (ClientAgent.class) {
          if (commonClassLoader == null)  {
            commonClassLoader = new URLClassLoader(commonURLs, parent);
          }
        }
        parent = commonClassLoader;
        classLoader = parent;
      }

      if (agentURLs != null) {
        classLoader = new AjaxSwingClassLoader(agentURLs, parent);
      }
    }
  }

  /** 
   * Initializes user session.
   * Creates the page renderer for the client browser.
   */

  public void init(AgentInitData data, 
                   HttpRequestData requestData) throws RemoteException, 
                                                       Exception {
    if (TraceMgr.getCutoffLevel() >= 6) { 
      TraceMgr.trace(this, "Initializing browser specific props...", 6);
      TraceMgr.trace(this, "Browser detected as " 
        + AgentInitData.getBrowserName(data.browserID) 
        + ", version = " + data.browserVersion);      
    }

    ClientAgentManager.setMyAgent(Thread.currentThread(), this);
    initData = data;
    setRequestData(requestData);
    this.csrfToken = (String) requestData.getParams().get("csrfToken");
    
    if (data.agentsCount >= AjaxSwingSecurityManager.CONNECTIONS_LIMIT) {
      throw new AjaxSwingException("The maximum allowed number of " 
        + "concurrent clients has been reached. Please contact "
        + "ExampleSoft at <A HREF=\"http://vendor.example\">http://vendor.example</A> to upgrade your edition of AjaxSwing", false);
    }

    pageRenderer = (AbstractDocumentRenderer) DocumentRendererFactory.
      getInstance().createDocumentRenderer(this);
    setHTMLPage((AbstractDocument)pageRenderer.createDocument());
    
    if (initData != null) {
      if (initData.getErrorMessage() != null) {
        page.getRenderContext().errorMessage = initData.getErrorMessage();
        page.getRenderContext().errorMessageTitle = initData.getErrorMessageTitle();
        page.getRenderContext().errorMessageAutoRefreshText = initData.getErrorMessageAutoRefreshText();
        page.getRenderContext().errorRefreshTime = initData.getErrorRefreshTime();
        initData.setErrorMessage(null);
      }
      setClientSize(initData.clientWidth, initData.clientHeight);
      if (TraceMgr.getCutoffLevel() > 9) {
        TraceMgr.trace(this, "Deflated size = " 
          + initData.clientWidth + ": " + initData.clientHeight);
      }
    }
    getUIManager().resizeWindows();
    TraceMgr.trace(this, "Initialization browser complete", 6);
  }

  public void setClientSize(int width, int height) {
    initData.clientWidth = width;
    initData.clientHeight = height;
  }

  public void initProperties(String appName) throws RemoteException, Exception {
    AjaxSwingPropertiesManager bcm = AjaxSwingPropertiesManager.getInstance();
    props = bcm.getAppProperties(appName);
    String loggedKey = "__properties_logged__";
    if (TraceMgr.getCutoffLevel() >= 6 && 
      props.getProperty(loggedKey) == null) {
      TraceMgr.trace("APPLICATION PROPERTIES for " + appName + ":", 6);
      props.put(loggedKey, "true");
      for (Enumeration i = props.keys(); i.hasMoreElements();) {
        String key = (String)i.nextElement();
        TraceMgr.trace(key + " = " + props.getProperty(key));
      }
    }
    startClassName = props.getProperty("agent.appStartClass");
    if (startClassName == null) {
      throw new AjaxSwingException("Failed to initialize client agent "
        + "- application start class is not speicfied");    
    }
        
    String appParams = props.getProperty("agent.appParams");
    
    // replace parameters with system properties if any
    appParams = StringUtilities.replaceParameters(appParams, 
      System.getProperties());

    cmdArgs = getCmdLineParams(appParams);
    
    requestTimeout = props.getIntProperty("agent.requestTimeout", 60) * 1000;

    initClassLoader();
        
    String requestFilterClass = props.getProperty("agent.requestFilterClass");
    
    if (requestFilterClass != null) {
      TraceMgr.trace(this, "Loading request filter class " + requestFilterClass);
      Class cls = getClassLoader().loadClass(requestFilterClass);
      Object requestFilter = cls.newInstance();
      if (requestFilter instanceof AgentRequestFilter) {
        this.requestFilter.setDelegate((AgentRequestFilter)requestFilter);
      } else {
        TraceMgr.trace(this, "ERROR: agent request filter class " 
          + requestFilterClass 
          + " does not implement interface AgentRequestFilter");              
      }
    }
    
    int updateInterval = getProps().getIntProperty("router.updateInterval", 0);
    setUpdateBrowserInterval(updateInterval); 
  }

  public void shutdown() {
    TraceMgr.trace(this, "Shutdown request received", 6);
    // shut down on a separate thread
    new Thread(new Runnable() {
      public void run() {
        doShutdown();
      }
    }).start();
    TraceMgr.trace(this, "Shutdown request processed", 6);
  }

  protected void doShutdown() {
    
    TraceMgr.trace(this, "Shutdown started...", 4);
    
    ClientAgentManager.setMyAgent(Thread.currentThread(), this);
    
    if (isApplet()) {
      applet.stop();
      applet.destroy();
    }
    if (initData != null) {
      getUIManager().shutdown();

      repaintManager.shutdown();
      try {
        Thread.currentThread().sleep(100);
        waitTillEventQueueIsEmpty();
      } catch (Exception ignore) {
      }

      TraceMgr.trace(this, "Shutdown UIManager");

      synchronized (this) {
        if (eventQueue != null) {
          eventQueue.shutdown();
        }
        TraceMgr.trace(this, "Stopped dispatching");
        if (eventQueue != null) {
          ClientAgentManager.clearMyAgent(
            SafeAWTHelper.getDispatchThread(eventQueue));
        }
      }

      ClientAgentManager.clearMyAgent(Thread.currentThread());

      if (Thread.currentThread().getThreadGroup() 
        instanceof AjaxSwingThreadGroup) {
        ((AjaxSwingThreadGroup)Thread.currentThread().getThreadGroup())
          .setClientAgent(null);  
      }

      if (blockedThreads.size() > 0) {
        TraceMgr.trace(this, "Shutting down blocked threads...", 6);
      }
      for (int i = 0; i < blockedThreads.size(); i++) {
        AjaxSwingThread thread = (AjaxSwingThread)blockedThreads.get(i);
        thread.shutdown();
      }
      TraceMgr.trace(this, "Shutting down thread group...", 6);
      threadGroup.shutdown();
    }
    
    cleanupTempFiles();
    
    if (getHTMLPage() != null) {
      getHTMLPage().reset(true);
    }
    blockedThreads.clear();
    
    TraceMgr.trace(this, "Shutdown complete", 4);
  }

  public boolean allowExit() {
    return allowExit;
  }

  /**
   * Intercepts exit() method called from the application code.
   */

  public void exit() {
    exited = true;
    if (!allowExit()) {
      // throwing access control exception will give application
      // clean exit
      TraceMgr.trace(this, "Exit attempt intercepted", 6);
      throw new AccessControlException("", new RuntimePermission("exitVM"));
    }
  }

  public void setAllowExit(boolean allow) {
    allowExit = allow;
  }

  public AjaxSwingEventQueue getEventQueue() {
    synchronized (this) {
      return eventQueue;
    }
  }

  public int getBrowserID() {
    if (initData == null) {
      throw new Error("Client has not been properly initialized "
        + "(init method has not been called)");
    }
    return initData.browserID;
  }

  public boolean isBrowserIE() {
    return (getBrowserID() == 2);
  }

  public float getBrowserVersion() {
    if (initData == null) {
      throw new Error("Client has not been properly initialized "
        + "(init method has not been called)");
    }
    return initData.browserVersion;
  }

  protected void waitTillEventQueueIsEmpty() throws InterruptedException {
    int retries = 0;

    EventQueue eventQueue = (schedulingEventQueue != null ? 
      schedulingEventQueue : getEventQueue());

    while (eventQueue != null && eventQueue.peekEvent() != null 
      && retries++ < 50) {
      Thread.currentThread().sleep(100);  
    }
    Thread.currentThread().yield();
  }

  /**
   * Get the list of top windows to render. If partial update is allowed,
   * windows behind a modal dialog that the dialog does not own are removed
   * from the list and recorded as blocked.
   */

  public List getWindowsForRendering() throws Exception {
    List windows = getUIManager().getTopWindows();
    getHTMLPage().getRenderContext().blockedWindows.clear();

    if (getHTMLPage().isPartialUpdateAllowed()) {
      boolean modalDialogOpen = false;
      Dialog modalDialog = null;

      for (int i = windows.size() - 1; i >= 0; i--) {
        Window window = (Window)windows.get(i);
        if (modalDialogOpen && !ownsWindow(modalDialog, window)) {
          Integer hash = new Integer(window.hashCode());
          getHTMLPage().getRenderContext().blockedWindows.put(hash, hash);
          windows.remove(i);
        } else {
          if (window instanceof Dialog && ((Dialog)window).isModal()) {
            modalDialog = (Dialog)window;
            modalDialogOpen = true;
          }
        }
      }
    }

    return windows;
  }

  private boolean ownsWindow(Window parent, Window child) {
    if (parent != null && child != null) {
      Window[] owned = parent.getOwnedWindows();
      if (owned != null) {
        for (int i = 0; i < owned.length; i++) {
          if (owned[i] == child) {
            return true;
          }
          if (ownsWindow(owned[i], child)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** 
   * Runs the application start class, optionally waiting for the
   * application to show its first window.
   */
   
  public void runApp(boolean wait) throws AjaxSwingException, RemoteException { 
    try {
      initClient(wait, null);
    } catch (AjaxSwingException x) {
      throw x;
    } catch (ThreadDeath x) {
      TraceMgr.trace(this, "***Thread death***", 1);
      throw x;
    } catch (Throwable x) {
      throw new AjaxSwingException("Failed to run application", x);
    }
  }
  
  protected void initClient(boolean waitForApp, 
                            String appParams) throws Throwable {
    if (!running) {
      running = true;
      TraceMgr.trace(this, "Initializing the client, wait = " 
        + waitForApp, 1);
      
      setException(null);
      
      AjaxSwingThread thread = 
        getAjaxSwingThreadGroup().allocateThread();
      
      if (appParams != null) {
        cmdArgs = getCmdLineParams(appParams);
      }
      
      if (getProps().getBooleanProperty("agent.forceJvmLocale",Boolean.FALSE) && !initData.inProcess ) {
        Locale.setDefault(getUserLocale());
        JComponent.setDefaultLocale(getUserLocale());
      }

      RepaintManager.setCurrentManager(getRepaintManager());
      
      /* -------------------------------------------------------------- */
      /* run the main method                                            */
      /* -------------------------------------------------------------- */
        
      if (waitForApp) {
        String preloadWaitForComponent = getProps().getProperty(
          "router.preloadWaitForComponent", "");
        synchronized (thread.getFlag()) {
          thread.runMethod(this, this, "doRun");

          if (preloadWaitForComponent.length() != 0) {
            
            Class preloadWaitForComponentType = Class.forName(preloadWaitForComponent);

            int tryCount =  20;
            while (tryCount > 0) {
              thread.getFlag().wait(5000);
              try {
                Window w = uiManager.getWindowInFocus();
                Component comp = getComponentFromTree(w,preloadWaitForComponentType);
                if (comp != null) {
                  // found the awaited component - stop waiting
                  break;
                }
              } catch (AjaxSwingException ignore) {
              }
              tryCount--;
            }
            if (tryCount == 0) {
              throw new AjaxSwingException("Critical error, initialization "
                + "timed out after 100 seconds waiting for " 
                + preloadWaitForComponent + ". Check your application code for " 
                + "deadlocks and race conditions or switch to stand alone emulation mode.");
            }
          } else {  
            int waitingCount = 5000;
            int waitStep = 10000;
            
            try {
              thread.getFlag().wait(waitingCount);
             boolean windowPresent = !getUIManager().getTopWindows().isEmpty();
               
             while (thread.isRunning() && !windowPresent 
                && waitingCount < requestTimeout * 2) {
                TraceMgr.trace(this, "Waiting for window... [" 
                  + (waitingCount/1000) + "] sec.", 6);
                thread.getFlag().wait(waitStep);
                waitingCount += waitStep;
                windowPresent = !getUIManager().getTopWindows().isEmpty();
              }
             
              if (!windowPresent && thread.isRunning() && !thread.isBlocked()) {
                throw new AjaxSwingException("Critical error, initialization "
                  + "timed out after " + requestTimeout * 2/1000 + " seconds. "
                  + "Check your application code for deadlocks and race "
                  + "conditions or switch to stand alone emulation mode.");
              }
              
            } catch (InterruptedException waitException) {
              if (TraceMgr.getCutoffLevel() == 1) {
                TraceMgr.trace(appName + " initialization interrupted", 1);
              } else {              
                TraceMgr.trace(appName + " initialization interrupted", 
                  waitException, 6);
              }
            }
          }
        }
      } else {
        thread.runMethod(this, this, "doRun");
      }

      if (exception != null) {
        throw exception;
      }

      synchronized (getOperationLock()) {
        if (isOperationActive()) {
           TraceMgr.trace(this, "Waiting for client operation...", 6);
           getOperationLock().wait(requestTimeout);
           if (isOperationActive()) {
              throw new AjaxSwingException("Critical error, operation timed "
                + "out after " + requestTimeout * 2/1000 + " seconds. " 
                + "Check your application code for deadlocks and race "
                + "conditions or switch to stand alone emulation mode.");
           }
        } 
      }
      
      if (exception != null) {
        throw exception;
      }
      
      TraceMgr.trace(this, "Initialization of client complete", 1);
    } else {

      if (getHTMLPage() == null) {
        TraceMgr.trace(this, "WARNING: HTMLPage object not initialized", 6);
        Thread.currentThread().sleep(1000);
      }
      if (getHTMLPage() != null) {
      	getHTMLPage().reset(false);
      }
    }
  }

  private Component getComponentFromTree(Container c, Class type) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component comp = c.getComponent(i);
      if (type.isInstance(comp)) {
        return comp;
      } else {
        if (comp instanceof Container) {
          Component comp2 = getComponentFromTree((Container)comp,type);
          if (comp2 != null) {
            return comp2;
          }
        }
      }
    }
    return null;
  }
  public AjaxSwingRepaintManager getRepaintManager() {
    return repaintManager;
  }
  
  /* Ingnore the method name. This method executes the actual application code
     and is called on the new prime thread */

  public void doRun() {
    Class startupClass;
    
    try {

      TraceMgr.trace(this, "doRun", 6);

      installExitTrap();

      // initialize event queue

      synchronized (this) {
        if (eventQueue == null) {
          System.out.println("EventQueue initialized ");
          eventQueue = new AjaxSwingEventQueue(this);
          AWTHelper.initDispatchThread(eventQueue);
        }
        
        if (schedulingEventQueue == null) {
          schedulingEventQueue = new SchedulingEventQueue();
          Toolkit.getDefaultToolkit().getSystemEventQueue().push(
            schedulingEventQueue);
        }
      }


      // bind the prime thread and the dispatch thread to this agent
      SafeAWTHelper.setPrimeThread(getEventQueue(), 
        getAjaxSwingThreadGroup().getPrimeThread());
      ClientAgentManager.setMyAgent(
        SafeAWTHelper.getDispatchThread(eventQueue), this);
      
      TraceMgr.trace(this, "Loading start class " + startClassName);

      startupClass = null;

      if (getClassLoader() != null) {
        startupClass = getClassLoader().loadClass(startClassName);
      } else {
        startupClass = Class.forName(startClassName);
      }

      if (!getProps().getBooleanProperty("agent.allowLFChange", true)) {
        if (!AjaxSwingUIManager.LFInstalled) { // Only if LF installing is not already started
            ((AjaxSwingUIManager)getUIManager()).installLFTrap();
        }
      }
      
      if (initLock != null) {
        synchronized (initLock) {
          initLock = null;
          loadAndRun(startupClass);
        }
      } else {
        loadAndRun(startupClass);
      }
      
      waitTillEventQueueIsEmpty();

    } catch (Throwable x) {
      TraceMgr.trace(this, TraceMgr.getExceptionText(
        "Failed to load and run class " + startClassName, x), 1);
      setException(x);
    }
  }
    
  /* 
   * Just try to load the class specified in the property file and 
   * invoke its main method. This method must be static with 
   * String [] argument. Applets require different handling
   */
  
  protected void loadAndRun(Class startupClass) throws Exception {
    
    try {
      boolean emulate = true;
      if (emulate) {
        markThreadCount();
        Class[] paramTypes = {cmdArgs.getClass()};
        Method main = startupClass.getMethod("main", paramTypes);

        RepaintManager.setCurrentManager(getRepaintManager());
          
        boolean runAsApplet = getProps().getBooleanProperty(
          "agent.runAsApplet", false);
              
        if (runAsApplet && Applet.class.isAssignableFrom(startupClass)) {
          doRunApplet(startupClass);
        } else {
          UIManager.put("swing.boldMetal", Boolean.FALSE);
          TraceMgr.trace(this, "Invoking main function with parameters...");
          getSession().put("clientAgent.mainInvoke", Boolean.TRUE);
          main.invoke(null, new Object[] {cmdArgs});
          getSession().put("clientAgent.mainInvoke", Boolean.FALSE);
          TraceMgr.trace(this, "Main finished");
        }
      }
    } catch (IllegalAccessException e) {
      throw new AjaxSwingException("Application error, class "
        + startupClass.getName() 
        + " is not accessible (make sure it is declared public)", e);      
    } catch (NoSuchMethodException e) {
      if (!Applet.class.isAssignableFrom(startupClass)) {
        throw new AjaxSwingException("Invalid startup class "
          + startClassName + ", it should either "
          + "have a main function or be an applet", e);
      }
      doRunApplet(startupClass);
    }
  }

  /* Run the specified applet */
  
  protected void doRunApplet(Class startupClass) throws Exception {
      TraceMgr.trace(this, "doRunApplet");
      applet = (Applet)startupClass.newInstance();
      applet.setStub(AjaxSwingAppletStub.getInstance());
      Frame frame = new AjaxSwingAppletFrame(this, applet);
      frame.setVisible(true);
      applet.init();
      applet.start();
  }

  public AbstractDocument getHTMLPage() {
    return page;
  }

  public AbstractDocument getHTMLPageWait() {

    if (getHTMLPage() == null) {
      TraceMgr.trace(this, "WARNING: HTMLPage object not initialized", 6);
      for (int i = 0; i < 25; i++) {
        try { 
          Thread.currentThread().sleep(200);
        } catch (InterruptedException ignore) {
        }
        if (getHTMLPage() != null) {
          break;
        }
      }
    }
    return page;
  }

  public void setHTMLPage(AbstractDocument page) throws Exception {
    this.page = page;
    page.setClientAgent(this);
  }

  /**
   * Split the string into an array of string separated by space character.
   * Allow dobule-quoted substrings with spaces.
   */

  protected static String[] getCmdLineParams(String cmdLine) {
    if (cmdLine == null) {
      return new String[]{};
    } else {
      List params = new java.util.ArrayList(3);
      int mode = TRIM;
      int paramBegin = 0;

      for (int i = 0; i < cmdLine.length(); i++) {
        if (cmdLine.charAt(i) == ' ' || cmdLine.charAt(i) == '\t') {
          if (mode == TRIM) {
            paramBegin = i;
          } else if (mode == PARAM) {
            params.add(cmdLine.substring(paramBegin, i));
            mode = TRIM;
          }
        } else if (cmdLine.charAt(i) == '"') {
          if (mode == TRIM) {
            mode = QUOTED_PARAM;
            paramBegin = i + 1;
          } else if (mode == QUOTED_PARAM) {
            if (i + 1 == cmdLine.length() 
              || cmdLine.charAt(i+1) == ' ') {
              params.add(cmdLine.substring(paramBegin, i));
              mode = TRIM;
            }
          }
        } else {
          if (mode == TRIM) {
            mode = PARAM;
            paramBegin = i;
          }
        }
      }
        
      if (mode != TRIM) {
        params.add(cmdLine.substring(paramBegin));
      }

      String[] ret = new String[params.size()];        
      for (int i = 0; i < params.size(); i++) {
        ret[i] = (String)params.get(i);
      }
      
      return ret;
    }
  }

  protected static int TRIM = 0;
  protected static int PARAM = 1;
  protected static int QUOTED_PARAM = 2;

  public boolean isRunning() {
    return running;
  }

  public AjaxSwingUIManager getUIManager() {
    return uiManager;
  }

  public SchedulingEventQueue getSchedulingEventQueue() {
    return schedulingEventQueue;
  }

  public static ClientAgent getCurrentInstance() {
    Thread thread = Thread.currentThread();

    ClientAgent agent = ClientAgentManager.getMyAgent(thread);
    if (agent != null) {
      return agent;
    }

    // no agent found in the mapping, check the thread group
    ThreadGroup group = thread.getThreadGroup();

    while(group != null && !(group instanceof AjaxSwingThreadGroup)) {
      group = group.getParent();
    }
    if(group != null) {
      return ((AjaxSwingThreadGroup)group).getClientAgent();
    }

    // no client agent found in the thread group hierarchy, check the
    // event queue of the thread

    EventQueue queue = SafeAWTHelper.getEventQueue(thread);
    if (queue != null) {
      if (queue instanceof AjaxSwingEventQueue) {
        return ((AjaxSwingEventQueue)queue).getClientAgent();
      }
    }

    // check the thread groups related to the current thread group
    // for an AjaxSwing thread group

    group = thread.getThreadGroup();
    if (group != null) {
      ThreadGroup[] groups = LangHelper.getThreadGroups(group);
      if (groups != null) {
        for (int i = 0; i < groups.length; i++) {
          if (groups[i] instanceof AjaxSwingThreadGroup) {
            return ((AjaxSwingThreadGroup)groups[i]).getClientAgent();
          }
        }
      }
    }

    // can not find the agent for this thread - report the failure once
    // per thread to help the user.

    Integer key = new Integer(thread.hashCode());

    if (TraceMgr.getTraceLevel(ClientAgent.class) >= 10 
      && !failedThreads.containsKey(key)) {
      failedThreads.put(key, key);

      TraceMgr.trace("Failed to find current instance of client agent, "
        + "Thread = " + thread, 3);
      TraceMgr.trace("  Group =  " + thread.getThreadGroup(), 3);
      TraceMgr.trace("  Thread class = " 
        + thread.getClass().getCanonicalName(), 
        new RuntimeException("Stack trace:"), 3);

      Thread.dumpStack();
      Thread.dumpStack();
    }

    throw new Error("WARNING: unable to find the current instance "
      + "of client agent. This can be due to multithreading in the "
      + "GUI application. Consider using ClientAgentManager.setMyAgent()");
  }

  public void addBlockedThread(AjaxSwingThread thread) {
    synchronized (blockedThreads) {
      TraceMgr.trace(this, "Adding blocked thread " + thread 
        + ", size = " + blockedThreads.size(), 6);
      blockedThreads.add(thread);
      isNewWindowShown = true;
    }
  }

  public void removeBlockedThread(AjaxSwingThread thread) {
    synchronized (blockedThreads) {
      blockedThreads.remove(thread);
      TraceMgr.trace(this, "Removed blocked thread " + thread 
        + ", size = " + blockedThreads.size(), 6);
    }
  }

  /**
   * Waits up to the request timeout for each given thread that is still
   * running and not yet blocked.
   */

  public void waitForBlockedThreads(Object[] blockedThreads) 
    throws Throwable {
    TraceMgr.trace(this, "waitForBlockedThreads, size = " 
      + blockedThreads.length, 6);
    for (int i = 0; i < blockedThreads.length; i++) {
      AjaxSwingThread thread = (AjaxSwingThread)blockedThreads[i];
      synchronized (thread.getFlag()) {
        if (thread.isRunning() && !thread.isBlocked()) {
          TraceMgr.trace(this, "Found running blocked thread, waiting for = " 
            + thread);
          thread.getFlag().wait(requestTimeout);
        }
      }
      if (thread.isRunning() && !thread.isBlocked()) {
        TraceMgr.trace("WARNING: Timed out while waiting for a blocked thread. " 
          + "If the application is not functioning as expected, increase the " 
          + "agent.requestTimeout value or  simplify multi-threading in the "
          + "application");
      }
      if (getException() != null) {
        throw getException();
      }
    }
  }

  public boolean isRequestActive() {
    return requestActive;
  }

  public boolean isOperationActive() {
    return operationCounter > 0;
  }
  
  public boolean isApplet() {
    return applet != null;
  }

  public Object getOperationLock() {
    return operationLock;
  }

  public void beginOperation() {
    TraceMgr.trace(this, "beginOperation", 4);
    synchronized (getOperationLock()) {
      operationCounter++;
    }
  }

  public void endOperation() {
    endOperationOnModalDialog = false;
    TraceMgr.trace(this, "endOperation", 4);
    synchronized (getOperationLock()) {
      if (operationCounter > 0) {
        operationCounter--;
      }
      if (operationCounter == 0) {
        TraceMgr.trace(this, "endOperation - notifying");
        getOperationLock().notify();
      }
    }
  }

  /**
   * Ends the current operation, or only marks that it ends on a modal dialog.
   */

  public void endOperation(boolean endsOnModalDialog) {
    if (endsOnModalDialog) {
      TraceMgr.trace(this, "endOperation on modal dialog", 4);
      this.endOperationOnModalDialog = true;
    } else {
      endOperation();
    }
  }
  
  public boolean getEndOperationOnModalDialog() {
    return endOperationOnModalDialog;
  }

  public AbstractDocumentRenderer getPageRenderer() {
    return pageRenderer;
  }
 
  public WindowUpdater getWindowUpdater() {
    return windowUpdater;
  }

  public AjaxSwingProperties getProps() {
    return props;
  }

  public AgentInitData getInitData() {
    return initData;
  }

  public List getTempFiles() {
    return tempFiles;
  }

  public long getRequestId() {
    return requestId;
  }

  /**
   * Check whether there is a special AjaxSwing AWT toolkit installed.
   * Special AWT Toolkit implementation is installed using 
   * -Dawt.toolkit command switch.
   */

  public static boolean isToolkitInstalled() {
    return toolkitInstalled;
  }

  public static boolean isGraphicsEnvironmentPropertiesInstalled() {
    return graphicsEnvironmentPropertiesInstalled;
  }

  public static synchronized void installGraphicsEnvironmentProperties(
    AjaxSwingProperties props, Object traceObject) {
    if (!graphicsEnvironmentPropertiesInstalled) {
      TraceMgr.trace("Installing graphicsEnvironmentProperties Installing...", 5);

      String defaultToolkit = System.getProperty(
        "awt.toolkit", "sun.awt.motif.MToolkit");

      TraceMgr.trace("os.name = " + System.getProperty("os.name"), 3);
      TraceMgr.trace("os.version = " + System.getProperty("os.version"), 3);
      TraceMgr.trace("java.version = " + System.getProperty("java.version"), 3);
      TraceMgr.trace("ajaxswing.version = " + VersionHelper.getAjaxSwingVersion());
      VersionHelper.init(true);
      TraceMgr.trace("ajaxswing.version.jdk = " + VersionHelper.SUPPORTED_JDK_VERSION);
      TraceMgr.trace("java.awt.graphicsenv = " + System.getProperty("java.awt.graphicsenv"), 3);

      if (props.getBooleanProperty("agent.usePlatformGraphicsEnvironment", false)) {
        if (traceObject != null) {
          TraceMgr.trace(traceObject, "Using platform graphics environment");
        } else {
          TraceMgr.trace("Using platform graphics environment");      
        }
      } else {  
        System.setProperty(
          "java.awt.graphicsenv", 
          AjaxSwingGraphicsEnvironment.getClassName());
      }

      if (GraphicsEnvironment.isHeadless()) {
        System.setProperty(
          "java.awt.graphicsenv", 
          AjaxSwingHeadlessGraphicsEnvironment.getClassName());
      }

      // Enable "double buffering"
      System.setProperty("awt.nativeDoubleBuffering", "true");
      System.setProperty("swing.volatileImageBufferEnabled", "false");
      TraceMgr.trace("awt.toolkit = " + defaultToolkit, 3);

      // pass control to AjaxSwing toolkit implementation
      AjaxSwingToolkit.setDelegateToolkitClassName(defaultToolkit);
      String toolkitClassName = com.syveza.ajaxswing.gui.VersionHelper.getToolkitClassName();
      TraceMgr.trace("AjaxSwing Toolkit Class name = " + toolkitClassName, 3);
      if (toolkitClassName == null) {
          throw new Error("AjaxSwing initialization error, unable to determine toolkit class");
      }
     
      System.setProperty("awt.toolkit", toolkitClassName);
      Field headlessField = null;
    if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
        TraceMgr.trace("for headless unix environments ensure xvfb is running", 2);
      }

      if (GraphicsEnvironment.isHeadless()) {
        TraceMgr.trace("Headless Environment detected",3 );

          // reset Window.beforeFirstWindowShown using reflection
            try {
                headlessField = Window.class.getDeclaredField("beforeFirstWindowShown");
                headlessField.setAccessible(true);
                ((AtomicBoolean)headlessField.get(null)).getAndSet(false);
            }catch (Exception e) {
                TraceMgr.trace("Override beforeFirstWindowShown for Window failed", e, 5);
            }
        }
        
      // Check that the class is in place 
      if (!Toolkit.getDefaultToolkit().getClass().getName().equals(toolkitClassName)) {
          throw new Error("AjaxSwing initialization error, toolkit class already defined as "
          + Toolkit.getDefaultToolkit().getClass().getName() + ". Add -Dawt.toolkit="
          + toolkitClassName +  " command switch for java");
      }
              

      graphicsEnvironmentPropertiesInstalled = true;
      TraceMgr.trace("Installed graphicsEnvironmentProperties", 5);
    }          
  }
  
  public synchronized void installToolkit() {
    if (!toolkitInstalled) {
      TraceMgr.trace("Installing toolkit...", 5);
        
      installGraphicsEnvironmentProperties(getProps(), this);

      AppProperties licenseProps = 
        AjaxSwingSecurityManager.initLicense(true);

      // set our license manager
      LicenseManager.initInstance(licenseProps);

      repaintManager = new AjaxSwingRepaintManager(this);
      
      toolkitInstalled = true;
      
      TraceMgr.trace("Installed toolkit", 5);
    }
  }

  public static void installExitTrap() {
    try {
      if (!(System.getSecurityManager() instanceof AjaxSwingSecurityManager)) {
        
        int sleepTime = AjaxSwingPropertiesManager.getInstance().
          getAppProperties("default").
            getIntProperty("router.preloadAppSleepTime", 2);
        
        Thread.currentThread().sleep(sleepTime * 1000);
      
        SecurityManager sm = new AjaxSwingSecurityManager();
        System.setSecurityManager(sm);
      }
    } catch (Throwable x) {
      TraceMgr.trace("*** WARNING: Failed to install a "
        + "security manager. Calling System.exit() froma client code may "
        + "shut down JVM. Consider using stand alone emulation mode for AjaxSwing", x);
    }
  }

  public Throwable getException() {
    return exception;
  }

  public HttpRequestData getRequestData() {
    return requestData;
  }

  public void setRequestData(HttpRequestData data) {
    this.requestData = data;
  }

  public HttpResponseData getResponseData() {
    return responseData;
  }

  public void setResponseData(HttpResponseData httpResponseData) {
    this.responseData = httpResponseData;
  }

  public AgentRequestFilter getRequestFilter() {
    return requestFilter;
  }

  protected void cleanupTempFiles() {
    for (int i = 0; i < getTempFiles().size(); i++) {
      String fileName = (String)getTempFiles().get(i);
      File file = new File(fileName);
      if (file.exists() && shouldDeleteTempFile(file)) {
        TraceMgr.trace(this, "Removing temporay file " + fileName, 6);
        if (!file.delete()) {
          TraceMgr.trace(this, "Failed to remove temporary file " + fileName);
        }
        if (String.valueOf(getClientId()).equals(file.getParentFile().getName())) {
            File parent = file.getParentFile();
            if (parent.isDirectory() && parent.list().length == 0) {
                parent.delete();
            }
        }
      }
    }
  }

  public AjaxSwingThreadGroup getAjaxSwingThreadGroup() {
    return threadGroup;
  }

  public void setException(Throwable x) {
    if (x instanceof InvocationTargetException
      && ((InvocationTargetException)x).getTargetException() != null) {

      x = ((InvocationTargetException)x).getTargetException();
    }
    this.exception = x;
  }

  public HashMap getSession() {
    return session;
  }

  public String getAppName() {
    return appName;
  }

  public int getClientId() {
    return initData.clientId;
  }
  
  public Dimension getMaximumWindowSize(Window window) {
    if (getInitData() == null) {
      return Toolkit.getDefaultToolkit().getScreenSize();
    } else {
      int width = getInitData().clientWidth;
      int height = getInitData().clientHeight;

      boolean undecorated = false;
      JRootPane pane = SwingUtilities.getRootPane(window);
      if (window instanceof Frame && ((Frame)window).isUndecorated()) { 
        undecorated = true;
      }
      if (pane != null) {
        if (pane.getWindowDecorationStyle() == JRootPane.NONE) {
          undecorated = true;
        } else {
          undecorated = false;
        }
      }

      // subtract the title bar and the window borders
      if (!undecorated) {
        height -= 24;
        width -= 4;
        height -= 4;
      }
      return new Dimension(width, height);
    }
  }

  /** 
   * Get window property handling window titles case properly (case stripped).
   */


  public String getWindowProperty(String windowTitle, String key) {
    windowTitle = NameUtils.titleToKey(windowTitle);

    StringBuffer buffer = new StringBuffer(windowTitle.length() + 30);
    buffer.append("window.*.");
    buffer.append(key);

    String completeKey = buffer.toString();
    String property = buffer.toString();

    if (TraceMgr.getCutoffLevel() >= 9) {
      TraceMgr.trace(this, "Checking configuration for property " + property, 9);
    }

    String value = (String)getProps().get(property);
    if (value != null) {
      value.trim();
    } else {
      buffer.delete(0, buffer.length());
      buffer.append(windowTitle);
      buffer.append(".");
      buffer.append(key);
      completeKey = buffer.toString();

      value = (String)getProps().get(completeKey);
      if (value != null) {
        value.trim();
      }
    }
    return value;
  }

  public int getWindowProperty(String windowTitle, String key, int defaultValue) {
    String value = getWindowProperty(windowTitle, key);
    return (value != null ? Integer.parseInt(value) : defaultValue);
  }    

  public String getComponentProperty(Object component, String property) {
    return getProps().getComponentProperty(component, property);
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public Clipboard getClipboard() {
    return clipboard;
  }

  public boolean shouldUpdateBrowser() {
    return updateBrowser;
  }

  public void setUpdateBrowser(boolean updateBrowser) {
    TraceMgr.trace(this, "setUpdateBrowser: " + updateBrowser);
    this.updateBrowser = updateBrowser;    
  }

  public int getUpdateBrowserInterval() {
    return updateBrowserInterval;
  }

  public void setUpdateBrowserInterval(int newUpdateInterval) {

    // use the session ping interval when no update interval is set
    int sessionPingInterval = getProps().getSessionPingSeconds();
    if (newUpdateInterval == 0 && sessionPingInterval != 0) {
      newUpdateInterval = sessionPingInterval;
    }
    this.updateBrowserInterval = newUpdateInterval;

    TraceMgr.trace(this, "Set update interval to " + updateBrowserInterval, 6);
  }

  public boolean isDownloadAllowed(String downloadFileName) 
    throws RemoteException {
    return (getSession().get("download." + downloadFileName) != null);
  }

  public void allowDownload(String downloadFileName) {
    if (!getSession().containsValue(downloadFileName)) {
      getSession().put("download." + downloadFileName, downloadFileName);
    }
  }

  public void denyDownload(String downloadFileName) {
    if (getSession() != null) {
      if (getSession().containsKey("download." + downloadFileName)) {
        getSession().remove("download." + downloadFileName);
      }
    }
  }

  public void denyDownload(File file) {
    String downloadFileName = getShortFileName(file.getAbsolutePath());
    denyDownload(downloadFileName);
  }

  public String getShortFileName(String downloadFileName) {
    int lastSeparator = downloadFileName.lastIndexOf(File.separator);
    int clientId = downloadFileName.lastIndexOf(File.separator + getClientId() + File.separator);
    lastSeparator = (clientId == -1 ? lastSeparator : clientId);
    if (lastSeparator != -1) {
      downloadFileName = downloadFileName.substring(lastSeparator + 1);
    }
    return downloadFileName;
  }

  public void print(byte[] pdfFile) {
    Random r = new Random();
    String name = String.valueOf(r.nextInt(32000)) + ".pdf";
    String fileName = getInitData().getTempDirPath() + name;

    try {
      FileOutputStream fos = new FileOutputStream(fileName);
      fos.write(pdfFile);
      fos.flush();
      fos.close();
      getTempFiles().add(fileName);

      StringBuffer buffer = new StringBuffer(100);
      buffer.append("\nprintPdf(\"");
      buffer.append(name);
      buffer.append("\");\n");
      scriptToAppend = buffer.toString();
    } catch (Exception e) {
    }
  }

  public String getAppendJavaScript() {
    return scriptToAppend;
  }

  public void clearAppendJavaScript() {
    scriptToAppend = null;
  }

  public void appendJavaScript(String javaScript) {
    scriptToAppend = (scriptToAppend == null ? javaScript : scriptToAppend + "\n" + javaScript);
  }

  public void setSessionTimeout(long seconds) {
    sessionTimeout = seconds;
  }

  public long getSessionTimeout() {
    return sessionTimeout;
  }

  public void addURLParamHandler(URLParameterHandler handler, String paramKey) {
    Object handlers = paramsHandlers.get(paramKey);
    if (handlers == null) {
      handlers = new ArrayList();
    }
    ((ArrayList)handlers).add(handler);
    paramsHandlers.put(paramKey, handlers);
  }

  public void removeURLParamHandler(URLParameterHandler handler, String paramKey) {
    Object handlers = paramsHandlers.get(paramKey);
    if (handlers != null) {
      ((ArrayList)handlers).remove(handler);
      if (handlers != null && ((ArrayList)handlers).size() == 0) {
        paramsHandlers.put(paramKey, handlers);
      } else {
        paramsHandlers.put(paramKey, handlers);
      }
    } else {}
  }

  public void addKeepAliveEventHandler(KeepAliveEventHandler handler) {
    if (keepAliveEventHandlers == null) {
      keepAliveEventHandlers = new ArrayList<KeepAliveEventHandler>();
    }
    keepAliveEventHandlers.add(handler);
  }

  public void removeKeepAliveEventHandler(KeepAliveEventHandler handler) {
    if (keepAliveEventHandlers != null) {
      keepAliveEventHandlers.remove(handler);
    }
  }
  
  public KeepAliveEvent getLastKeepAliveEvent() {
    return lastKeepAliveEvent;
  }

  public void addFastSubmitHandler(FastSubmitHandler handler, String paramKey) {
    Object handlers = fastSubmitHandlers.get(paramKey);
    if (handlers == null) {
      handlers = new ArrayList();
    }
    if (!((ArrayList)handlers).contains(handler)) {
      ((ArrayList)handlers).add(handler);
    }
    fastSubmitHandlers.put(paramKey, handlers);
  }

  public void removeFastSubmitHandler(FastSubmitHandler handler, String paramKey) {
    Object handlers = fastSubmitHandlers.get(paramKey);
    if (handlers != null) {
      ((ArrayList)handlers).remove(handler);
      if (handlers != null && ((ArrayList)handlers).size() == 0) {
        fastSubmitHandlers.put(paramKey, handlers);
      } else {
        fastSubmitHandlers.put(paramKey, handlers);
      }
    } else {}
  }
  
  protected void markThreadCount() {
    markedThreadCount = LangHelper.getThreadCount(threadGroup);
    if (TraceMgr.getCutoffLevel() >= 5) {
      TraceMgr.trace(this, "Marked thread count = " + markedThreadCount);
    }
  }

  public void monitorAsynchronousUpdates() {
    int duration = getProps().getIntProperty("agent.monitorAsynchronousUpdates.duration", 0);    
    if (duration > 0) {
      int interval = getProps().getIntProperty("agent.monitorAsynchronousUpdates.interval", 2);
      monitorAsynchronousUpdates(duration, interval);
    }
  }

  public void monitorAsynchronousUpdates(int duration, int interval) {
    if (TraceMgr.getCutoffLevel() >= 4) {
      TraceMgr.trace(this, "Scheduling update checks for duration " + duration 
        + " with interval " + interval, 4);
    }
    int updateChecks = duration / interval + 1;
    if (updateBrowserChecks == 0) {
      savedUpdateBrowserInterval = updateBrowserInterval;
    }
    setUpdateBrowserInterval(interval);
    updateBrowserChecks = updateChecks;
  }
  
  public void checkAndMonitorAsynchronousUpdates() {
    int currentThreadCount = LangHelper.getThreadCount(threadGroup);
    if (TraceMgr.getCutoffLevel() >= 5) {
      TraceMgr.trace(this, "Marked thread count = " + markedThreadCount 
        + ", current count = " + currentThreadCount);
    }
    if (currentThreadCount != markedThreadCount) {
      monitorAsynchronousUpdates();
    }
  }
    
  public int getTimeZoneCurrentOffset() {
    if (initData == null) {
      return TimeZone.getDefault().getOffset(new Date().getTime());
    } else {
      return initData.gmtOffest;
    }
  }

  public int getTimeZoneRawOffset() {
    if (initData == null) {
      return TimeZone.getDefault().getRawOffset()/1000/60;
    } else {
      return initData.gmtTimeZone.getRawOffset()/1000/60;
    }
  }

  public boolean getTimeZoneUseDaylight() {
    if (initData == null) {
      return TimeZone.getDefault().useDaylightTime();
    } else {
      return initData.gmtHasDaylight;
    }
  }

  public TimeZone getTimeZone() {
    if (initData == null) {
      return TimeZone.getDefault();
    } else {
      return (initData.gmtTimeZone == null ? TimeZone.getDefault() : initData.gmtTimeZone);
    }
  }

  public String getExitPage() {
    return exitPage;
  }

  public void setExitPage(String pageName) {
    exitPage = pageName;
  }

  public Locale getUserLocale() {
    return currentLocale;
  }

  public void setUserLocale(Locale currentLocale) {
    this.currentLocale = currentLocale;
  }

  public String getBrowserLocale() {
    return this.browserLocale;
  }

  public void setBrowserLocale(String browserLocale) {
    this.browserLocale = browserLocale;
  }

  private static boolean shouldDeleteTempFile(File file) {
    try {
      AjaxSwingProperties props =
        AjaxSwingPropertiesManager.getInstance().getAppProperties("default");
      if (!"afterTime".equals(props.getProperty("agent.cleanupTempFiles", "session"))) {
        return true;
      }
      long startFromSize = props.getIntProperty("agent.cleanupTempFiles.smallerThan", 1024);
      startFromSize *= 1024L;
      if (file.length() < startFromSize) {
        return true;
      }
      long timeToDelete = props.getIntProperty("agent.cleanupTempFiles.afterTime", 24);
      timeToDelete = timeToDelete * 1000l * 60l * 60l;
      if (new Date().getTime() - file.lastModified() < timeToDelete) {
        return false;
      } else {
        return true;
      }
    } catch(Exception ex) {
      TraceMgr.trace("Error in shouldDeleteTempFile", ex);
      return false;
    }
  }

  public void setFocusChangeAllowed(boolean allowed) {
    this.focusChangeAllowed = allowed;
  }

  public boolean isFocusChangeAllowed(Component component) {
    return this.focusChangeAllowed;
  }

  public String getCsrfToken() {
    return csrfToken;
  }

  public KeyboardFocusManager getFocusManager() {
    return agentFocusManager;
  }

  public void setFocusManager(KeyboardFocusManager focusManager) {
    this.agentFocusManager = focusManager;
  }

  public MenuSelectionManager getMenuSelectionManager() {
    return this.menuSelectionManager;
  }

  public void addDownloadFileName(String filename) {
    this.downloadFileNames.put(filename, System.currentTimeMillis());
  }

  public void removeDownloadFileName(String filename) {
    if (downloadFileNames != null && downloadFileNames.containsKey(filename)) {
      this.downloadFileNames.remove(filename);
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

  public void setFontCalibrationData(String allCalibrationData)
  {
    String[] fontCalibrationData = allCalibrationData.split("::");
    for(String font:fontCalibrationData[0].split(";")) {
      String[] data = font.split(",");
      String fontName = data[0];
      String fontSize = data[1];
      String coef = data[2];
      if (!calibrationCoefs.containsKey(fontName))
        calibrationCoefs.put(fontName, new HashMap<String, String>());
      calibrationCoefs.get(fontName).put(fontSize, coef);
    }
    for(String font:fontCalibrationData[1].split(";")) {
      String[] data = font.split(",");
      String fontName = data[0];
      String fontSize = data[1];
      String coef = data[2];
      if (!calibrationCoefsCapital.containsKey(fontName))
        calibrationCoefsCapital.put(fontName, new HashMap<String, String>());
      calibrationCoefsCapital.get(fontName).put(fontSize, coef);
    }    
  }

  public double getFontCalibrationData(String fontName, int fontSize, boolean isCapital)
  {
    fontName = fontName.toLowerCase().replace(" ", "");
    Map<String, Map<String, String>> coefs = isCapital?calibrationCoefsCapital: calibrationCoefs;
    if (coefs.containsKey(fontName)) {
      String coef = coefs.get(fontName).get(String.valueOf(fontSize));
      if (coef != null && coef.length() > 0 && coef.trim().length()>0) {
         return Double.valueOf(coef);
      }
    }
    return 1; 
  }
}
