package com.syveza.ajaxswing;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the router's web app in Jetty on a free port, once per JVM, with a home folder of
 * its own: copies of home/conf and src/main/webapp, plus one application file per test application.
 * The server is never stopped, since ForcedShutdownServlet ends the JVM once it is.
 */
public class RouterServer {

	/**
	 * Stays null until start() runs, so it also serves as the started-once flag.
	 */
	public static File home;
	public static int port;
	/** Lines added to conf/default.properties when the server starts. */
	public static String defaultProperties = "";

	/**
	 * Synchronized, so only one of several concurrent first callers sets up the home and starts
	 * the server.
	 */
	public static synchronized void start() throws Exception {
		if (home != null)
			return;
		home = Files.createTempDirectory("ajaxswing-home").toFile();
		// These paths are relative to the working directory: it must contain conf, with
		// src/main/webapp one level up.
		copy(new File("conf").toPath(), home.toPath().resolve("conf"));
		copy(new File("../src/main/webapp").toPath(), home.toPath().resolve("webapp"));
		// The leading newline keeps the first added line from joining the file's last line. This
		// runs only once, so later changes to defaultProperties are ignored.
		Files.writeString(new File(home, "conf/default.properties").toPath(), "\n" + defaultProperties + "\n", StandardOpenOption.APPEND);
		// This must be set before the server starts, so the web app reads this home and not
		// another one.
		System.setProperty("ajaxswing.home", home.getPath());
		Server server = new Server(0);
		// the container's JSP engine for the theme's error.jsp and exit.jsp
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		WebAppContext context = new WebAppContext(new File(home, "webapp").getPath(), "/ajaxswing");
		// Loading classes parent-first means the web app uses the same application and filter
		// classes as the tests, so their static fields are shared.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				// Files.walk visits a folder before its contents, so each folder exists before its
				// files are copied into it.
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Writes conf/<app>.properties running the given class. */
	public static void addApp(String app, Class<?> mainClass, String extra) throws Exception {
		start();
		// The file is overwritten on every call, so adding the same name again is allowed and its
		// last settings win.
		Files.writeString(new File(home, "conf/" + app + ".properties").toPath(),
				"agent.appStartClass=" + mainClass.getName() + "\n" + extra + "\n");
	}

	/** A browser: one cookie jar, no redirects followed. */
	public static class Browser {
		/**
		 * Redirects are not followed, so tests can read the 302 and its Location themselves.
		 */
		public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NEVER).build();
		public String csrfToken;

		public HttpResponse<String> get(String path) throws Exception {
			return client.send(HttpRequest.newBuilder(url(path)).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** Posts url-encoded name/value pairs. */
		public HttpResponse<String> post(String path, String... nameValues) throws Exception {
			StringBuilder body = new StringBuilder();
			// Expects pairs of name and value, so the count must be even; with an odd count the
			// last name has no value and the index runs past the end.
			for (int i = 0; i < nameValues.length; i += 2)
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
			return client.send(HttpRequest.newBuilder(url(path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** Asks for the initializing page and posts its init data back, as the page's script does. */
		public HttpResponse<String> open(String app) throws Exception {
			String page = get("/apps/" + app).body();
			// Kept for later posts. It is null if the page has no token.
			csrfToken = find(page, "name=\"csrfToken\" value=\"([^\"]+)\"");
			return post("/apps/" + app, "AjaxSwingInitData", "1024,768", "csrfToken", csrfToken);
		}
	}

	public static URI url(String path) {
		return URI.create("http://localhost:" + port + "/ajaxswing" + path);
	}

	public static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Returns only the first capture group, or null if nothing matches.
		return m.find() ? m.group(1) : null;
	}
}
