package it.jrc.extract.controller;

import it.jrc.extract.model.Article;
import it.jrc.extract.service.VariantException;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the requests that are not jobs: without "xml" the status page of the
 * VariantGuessPool, with "xml" the evidence page of the guessed RSS.
 */
public final class GuessingController {

	private GuessingController() {
	}


	/**
	 * @param req GET or POST request
	 * @param res generated result
	 * @throws NestedServletException with status 400 if "xml" is not an RSS, 500 if guessing fails
	 */
	public static void handleRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String sxml = req.getParameter("xml");
		StringBuilder sb = new StringBuilder("<html><body>\n");
		if (sxml == null) {
			for (String line : VariantGuessPool.getInstance().getStatus()) {
				sb.append(escape(line)).append("<br>\n");
			}
		} else {
			RSS rss;
			try {
				rss = new RSSParser().parse(new StringReader(sxml));
			} catch (Exception ex) {
				throw new NestedServletException(HttpServletResponse.SC_BAD_REQUEST, "xml is not a valid rss", ex);
			}
			try {
				// Never started: only its guessing() is used, with evidence on.
				new GuessingThread("evidence", null, null, null).guessing(rss, true);
			} catch (VariantException vex) {
				throw new NestedServletException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot guess the rss", vex);
			}
			for (RSSItem rssi : rss.getItems()) {
				sb.append("<p>").append(new Article(rssi).getText()).append("</p>\n");
			}
		}
		sb.append("</body></html>\n");
		res.setStatus(HttpServletResponse.SC_OK);
		res.setContentType("text/html");
		res.setCharacterEncoding("UTF-8");
		PrintWriter pw = res.getWriter();
		pw.write(sb.toString());
		pw.flush();
	}


	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
