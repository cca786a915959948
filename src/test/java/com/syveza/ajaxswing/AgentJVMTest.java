package com.syveza.ajaxswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.AjaxSwingPropertiesManager;
import com.syveza.ajaxswing.core.AjaxSwingRegistryManager;
import com.syveza.ajaxswing.core.ClientAgentFactory;
import com.syveza.core.Utilities;

/**
 * Agents in separate JVMs (router.inProcess=false): home/bin/clientAgent.sh starts them, they
 * register over RMI and the router's requests reach their agents through RMI.
 */
public class AgentJVMTest {

	/**
	 * Agent JVMs run this App. open() checks for its frame title in the page.
	 */
	public static class App {
		public static void main(String[] args) {
			JFrame frame = new JFrame("Agent JVM test");
			frame.setSize(200, 100);
			frame.setVisible(true);
		}
	}

	static int registryPort;

	@BeforeClass
	public static void start() throws Exception {
		RouterServer.start();
		// the agent JVMs run bin/clientAgent.sh of the home folder with the boot jars of its lib
		for (String dir : new String[] { "bin", "lib" })
			Files.createSymbolicLink(new File(RouterServer.home, dir).toPath(), new File(dir).getAbsoluteFile().toPath());
		registryPort = freePort();
		AjaxSwingProperties defaults = AjaxSwingPropertiesManager.getInstance().getAppProperties("default");
		defaults.setProperty(AjaxSwingProperties.ROUTER_REGISTRY_PORT, String.valueOf(registryPort));
		defaults.setProperty(AjaxSwingProperties.ROUTER_AGENT_WAIT_TIMEOUT, "180");
		// The relative path resolves against the test's working directory, so agents can load App
		// from test-classes.
		String app = "router.inProcess=false\nagent.classPath=" + new File("../target/test-classes").getAbsolutePath();
		RouterServer.addApp("rmipage", App.class, app);
		// With two clients per JVM, a third session needs a second JVM.
		RouterServer.addApp("rmishared", App.class, app + "\nrouter.clientsPerJVM=2");
		// One client per JVM, so the JVM retires when its only session expires.
		RouterServer.addApp("rmiend", App.class, app + "\nrouter.sessionTimeout=10\nrouter.retireJVMAfterClients=1");
	}

	@AfterClass
	public static void shutDown() throws Exception {
		// A nonzero count means some JVMs ignored the shutdown and had to be killed.
		assertEquals("agent JVMs left running after the factory's shutdown", 0, shutDownAgentJVMs());
	}

	@Test
	public void anInitRequestGetsThePageFromOneAgentJVM() throws Exception {
		open("rmipage");
		assertEquals(1, agentJVMs("rmipage").size());
	}

	@Test
	public void sessionsShareAnAgentJVMWhileClientsPerJVMAllows() throws Exception {
		open("rmishared");
		open("rmishared");
		assertEquals(1, agentJVMs("rmishared").size());
		open("rmishared");
		assertEquals(2, agentJVMs("rmishared").size());
	}

	@Test
	public void endingTheSessionShutsItsAgentDown() throws Exception {
		open("rmiend");
		List<ProcessHandle> jvms = agentJVMs("rmiend");
		assertEquals(1, jvms.size());
		String command = jvms.get(0).info().commandLine().get();
		// The log name ends with the last token of the agent's command line.
		File log = new File(RouterServer.home, "logs/rmiend_" + command.substring(command.lastIndexOf(' ') + 1) + ".log");
		// the session expires when idle for router.sessionTimeout; the JVM has served
		// router.retireJVMAfterClients clients and is shut down with it
		jvms.get(0).onExit().get(120, TimeUnit.SECONDS);
		// ISO-8859-1 decodes any byte sequence, so reading the log cannot fail on its encoding.
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1)
				.contains("shutdown, remaining instances in JVM = 0"));
	}

	@Test
	public void aClientAfterItsAgentJVMDiedGetsANewOne() throws Exception {
		open("rmipage");
		for (ProcessHandle jvm : agentJVMs("rmipage")) {
			jvm.destroyForcibly();
			jvm.onExit().get(60, TimeUnit.SECONDS);
		}
		// the factory finds the JVM dead and forgets it
		new RouterServer.Browser().open("rmipage");
		open("rmipage");
		assertEquals(1, agentJVMs("rmipage").size());
	}

	@Test
	public void agentJVMsRegisterWithARegistryThatRunsAlready() throws Exception {
		// Existing agents are stopped so the next open starts a JVM that must find the registry
		// created below.
		shutDownAgentJVMs();
		AjaxSwingProperties defaults = AjaxSwingPropertiesManager.getInstance().getAppProperties("default");
		int port = freePort();
		// The registry runs in this test JVM before any agent starts. Unexporting it in finally
		// frees the port.
		Registry registry = LocateRegistry.createRegistry(port);
		defaults.setProperty(AjaxSwingProperties.ROUTER_REGISTRY_PORT, String.valueOf(port));
		try {
			open("rmipage");
		} finally {
			shutDownAgentJVMs();
			// The shared default port is restored so later tests use the class registry.
			defaults.setProperty(AjaxSwingProperties.ROUTER_REGISTRY_PORT, String.valueOf(registryPort));
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	/** A home folder whose path holds a space, as is common on Windows. */
	@Test
	public void aScriptOfAHomeWithASpaceRunsWithItsParameters() throws Exception {
		// The temporary folder's name holds a space.
		File script = new File(Files.createTempDirectory("ajaxswing home").toFile(), "bin/echo.sh");
		script.getParentFile().mkdir();
		// The script writes its arguments to "<script>.out", so the assertion sees what reached
		// it.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$@\" > \"$0.out\"\n");
		script.setExecutable(true);
		Utilities.setRootDir(script.getParentFile().getParent());
		try {
			AjaxSwingRegistryManager.execProcess("echo", "rmipage 8045");
		} finally {
			// The root dir is static and shared, so it is restored even when execProcess throws.
			Utilities.setRootDir(RouterServer.home.getPath());
		}
		assertEquals("rmipage 8045\n", Files.readString(new File(script.getPath() + ".out").toPath()));
	}

	static void open(String app) throws Exception {
		HttpResponse<String> page = new RouterServer.Browser().open(app);
		assertTrue(page.statusCode() + " " + page.body(), page.body().contains("<title>Agent JVM test"));
	}

	/** The agent JVMs of the application ("": of all) that the router of this test JVM started. */
	static List<ProcessHandle> agentJVMs(String app) {
		// The trailing space stops one home from matching another that shares its prefix, such as
		// "/tmp/h" and "/tmp/h2".
		String home = "-Dajaxswing.home=" + RouterServer.home.getPath() + " ";
		return ProcessHandle.allProcesses().filter(p -> {
			String command = p.info().commandLine().orElse("");
			// With app "", this matches every "JVMProcess " command line of this home.
			return command.contains(home) && command.contains("JVMProcess " + app);
		}).collect(Collectors.toList());
	}

	/** Shuts the factory and its JVMs down; kills and counts the JVMs still running after a minute. */
	static int shutDownAgentJVMs() throws Exception {
		ClientAgentFactory.getInstance().shutdown();
		int left = 0;
		for (ProcessHandle jvm : agentJVMs("")) {
			try {
				// Each JVM gets up to 60 seconds to exit after the factory's shutdown.
				jvm.onExit().get(60, TimeUnit.SECONDS);
			} catch (Exception x) {
				jvm.destroyForcibly();
				left++;
			}
		}
		return left;
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is released when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
