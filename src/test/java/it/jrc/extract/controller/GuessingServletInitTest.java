/*
 * Starts an embedded Jetty server hosting GuessingServlet once for each of two init parameters,
 * with that parameter blank, and checks that the start fails with the servlet's message naming it.
 */
package it.jrc.extract.controller;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GuessingServletInitTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Loaded on startup as web.xml does, the servlet fails its init and so the container's start. */
	@Test public void initFailsWithoutErrorsOrResourcesPath() throws Exception {
		String t = tmp.getRoot().getPath();
		// Each pass builds its own server and stops it in finally, so one failed start leaves
		// nothing behind for the next pass.
		for (String missing : new String[] { "errorsPath", "resourcesPath" }) {
			Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
			ServletContextHandler ctx = new ServletContextHandler();
			ServletHolder h = ctx.addServlet(GuessingServlet.class, "/");
			h.setInitOrder(1);
			h.setInitParameter("jobQ", t + "/jobs");
			h.setInitParameter("qDef", new File("src/main/webapp/WEB-INF/queues.xml").getAbsolutePath());
			h.setInitParameter("Qs", t + "/Qs");
			h.setInitParameter("errorsPath", t + "/errors");
			h.setInitParameter("resourcesPath", new File("src/main/webapp/WEB-INF/resources").getAbsolutePath());
			// Set after the valid value, the empty string replaces it, and the servlet then
			// reports that parameter as mandatory.
			h.setInitParameter(missing, "");
			server.setHandler(ctx);
			try {
				server.start();
				fail(missing);
			} catch (ServletException ex) {
				assertEquals("servlet init parameter [" + missing + "] is mandatory", ex.getMessage());
			} finally {
				server.stop();
			}
		}
	}
}
