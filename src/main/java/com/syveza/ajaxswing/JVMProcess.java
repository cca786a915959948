/*
 * Runs as its own JVM and serves, over RMI, a factory process that asks it to create client
 * agents. main expects three arguments: app name, RMI port and id. It requires the ajaxswing.home
 * system property, logs to a file named from the app name and the id, and constructs the instance.
 * Any startup failure is logged and exits with status 1. Construction exports the object, looks
 * the factory up in the registry on the given port, registers under the app name and starts a
 * thread that pings the factory every five seconds. The JVM exits when that ping fails, when RMI
 * reports no remaining references, or when shutdown is called.
 */
package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.AjaxSwingRegistryManager;
import com.syveza.ajaxswing.core.AjaxSwingSecurityManager;
import com.syveza.ajaxswing.core.ClientAgentRemote;
import com.syveza.ajaxswing.core.JVMFactoryRemote;
import com.syveza.ajaxswing.core.JVMProcessRemote;
import com.syveza.core.TraceMgr;
import com.syveza.core.Utilities;

import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Arrays;

public class JVMProcess extends UnicastRemoteObject implements
        JVMProcessRemote, Unreferenced {
    protected AjaxSwingProperties props = null;
    protected String appName;
    protected int rmiPort;
    protected static JVMProcess instance;

    public JVMProcess(String appName, int rmiPort) throws Exception {
        super();
        this.appName = appName;
        this.rmiPort = rmiPort;
        // Assigned before registerWithFactory, so getInstance already returns this object while
        // registration and the health-check start are running.
        instance = this;

        registerWithFactory();
    }

    public ClientAgentRemote createClientAgent(String ajaxSwingClientSessionId)
            throws Exception {
        try {
            return new ClientAgentImpl(
                    ajaxSwingClientSessionId, appName);
        } catch (Throwable x) {
            // Any failure is traced, then rethrown: errors as Error, everything else cast to
            // Exception to fit the declared throws clause.
            TraceMgr.trace(this, "Failed to create a client agent", x);
            if (x instanceof Error)
                throw (Error) x;
            throw (Exception) x;
        }
    }

    public void shutdownClientAgent(ClientAgentRemote agent) {
    }

    public void shutdown() {
        TraceMgr.trace(this, "Shutting down JVM, agents = "
                + ClientAgentImpl.instancesCount, 3);
        AjaxSwingSecurityManager.setCheckExit(false);
        System.exit(0);
    }

    /**
     * Returns without work; a remote call that completes is the whole result.
     */
    public void ping() {
    }

    public static JVMProcess getInstance() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        // Example: arguments "app 1099 7" give RMI port 1099 and log file "app_7.log"; the third
        // argument is used only in that file name and in traces.
        if (args.length != 3) {
            System.out
                    .println("Invalid syntax: JVMProcess -Dajaxswing.home=dir <app_name> <rmi_port> <id>");
            System.exit(1);
        }
        try {
            // Shorten the RMI distributed GC lease before any remote objects are created.
            System.setProperty("java.rmi.dgc.leaseValue", "30000");
            String ajaxSwingHomeDir = System.getProperty("ajaxswing.home");
            if (ajaxSwingHomeDir == null)
                throw new Exception(
                        "Initialization property ajaxswing.home is not specified. Use -Dajaxswing.home=dir switch to java command line");
            Utilities.setRootDir(ajaxSwingHomeDir);
            TraceMgr.setLogFileName(args[0] + "_" + args[2] + ".log");
            TraceMgr.newLine();
            // A non-numeric port throws NumberFormatException, which the handler below turns into
            // exit status 1.
            int rmiPort = Integer.parseInt(args[1]);
            TraceMgr.trace("Initiating new JVMProcess on RMI[" + rmiPort
                    + "] -- Params["
                    + (args == null ? "EMPTY" : Arrays.asList(args)) + "]", 1);
            // Registry lookup and registration happen inside this constructor, so their failures
            // also reach the exit handler below.
            instance = new JVMProcess(args[0], rmiPort);
        } catch (Throwable x) {
            TraceMgr.trace("Failed to initialize", x);
            TraceMgr.trace("Exiting JVM", 1);
            System.err.println("Failed to start new JVMProcess | Params["
                    + (args == null ? "EMPTY" : Arrays.asList(args)) + "]");
            x.printStackTrace();
            System.exit(1);
        }
    }

    protected void registerWithFactory() throws Exception {
        TraceMgr.trace(this, "Registering with JVMProcessFactory on port "
                + rmiPort);
        Registry registry = AjaxSwingRegistryManager.getRegistry(rmiPort, 0);
        final JVMFactoryRemote jvmFactory = (JVMFactoryRemote) registry
                .lookup("syveza/ajaxswing/JVMFactory");
        jvmFactory.registerJVM(appName, this);
        TraceMgr.trace(this, "Registered with JVMProcessFactory");
        // Started only after registerJVM returns, so a failed registration throws before any ping
        // thread exists.
        startHealthCheckThread(jvmFactory);
    }

    /**
     * Called by the RMI runtime through the Unreferenced interface once no remote client holds a
     * reference; main shortened the lease so this comes sooner.
     */
    public void unreferenced() {
        TraceMgr.trace(this, "unreferenced, shutting down JVM...");
        shutdown();
    }

    protected void startHealthCheckThread(final JVMFactoryRemote jvmFactory) {
        TraceMgr.trace(this, "Starting health check thread...");

        (new Thread(new Runnable() {
            public void run() {
                try {
                    // loop runs here for ever ...
                    //noinspection InfiniteLoopStatement
                    do {
                        jvmFactory.ping();
                        Thread.currentThread().sleep(5000L);
                    } while (true);
                } catch (InterruptedException x) {
                    TraceMgr.trace(this, "Ping thread interrupted");
                } catch (Exception x) {
                    TraceMgr.trace(this,
                            "Ping of JVMFactory failed, is the JVMFactory process down? "
                                    + x.getClass().getName());
                }
                TraceMgr.trace(this, "Health check failed, exiting", 1);
                // JVMProcess.this is needed because plain this inside the Runnable is the Runnable
                // itself, which is also what the traces above pass.
                JVMProcess.this.shutdown();
            }
        })).start();
    }
}
