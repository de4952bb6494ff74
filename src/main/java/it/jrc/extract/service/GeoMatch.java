/*
 * Runs a geocoder over one RSS item and then shifts the character positions it wrote into
 * emm:georss and emm:fullgeo elements, so they point into a stream that may begin with the title.
 * The constructor loads the matcher once from a path. Each process call copies the item's text
 * into its description, wraps the item in an RSS, runs the matcher, then rewrites every "pos" list
 * and removes fullgeo elements flagged as adjectives.
 */
package it.jrc.extract.service;

import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class GeoMatch {

	private final static Logger LOGGER = LogManager.getLogger(GeoMatch.class);

	public GeoMatch(String geomatcherpath) {
		LOGGER.info("GeoMatch("+geomatcherpath+")");
		_prss = new GeocodeMatcher().init(geomatcherpath, null);
	}

	private ProcessRSS _prss = null;

	public void process(RSSItem rssitem, boolean withtitle) {

		RSS r = new RSS();
		rssitem.setDescription(rssitem.getText());
		r.addItem(rssitem);
		
		_prss.runOnRSSOSIntWay(rssitem, true, ProcessRSS.CLASS3, true, true);

		// offset added to every position (offsets start from 0): with the title, positions
		// are into title + ". " + text, so the title's length + 2
		int addExtraOffset = 0;
		// Example: a title of "Rome" (length 4) gives an offset of 6, because "Rome. " takes six
		// characters and the text starts right after it.
		if (withtitle && rssitem.getTitle() != null && !"".equals(rssitem.getTitle())) {
			addExtraOffset = rssitem.getTitle().length() + 2;
		}

		if (rssitem.getElements("emm:georss") != null) {
			// georss
			List<SimpleElement> georss = rssitem.getElements("emm:georss");
			for (SimpleElement georsselement : georss) {
				String pos = georsselement.getAttributeValue("pos");
				// Empty entries after the first, as in "3,,10", are dropped, so with an offset of
				// 6 this becomes "9,16".
				String[] listOfPos = pos.split(",");
				String newPos = String.valueOf(Integer.parseInt(listOfPos[0]) + addExtraOffset);
				for (int i = 1; i < listOfPos.length; i++) {
					if (!listOfPos[i].equals("")) {
						int begin = Integer.parseInt(listOfPos[i]) + addExtraOffset;
						newPos = newPos + "," + String.valueOf(begin);
					}
				}
				
				georsselement.setAttribute("pos", newPos);
				LOGGER.debug(georsselement.toString());
			}
		}
		if (rssitem.getElements("emm:fullgeo") != null) {
			// fullgeo; adjectival matches are dropped
			List<SimpleElement> fullgeo = rssitem.getElements("emm:fullgeo");
			// The loop runs over a copy, because the removal may change the list it was given.
			for (SimpleElement fullgeoelement : new ArrayList<SimpleElement>(fullgeo)) {
				String isAdjective = fullgeoelement.getAttributeValue("adjective");
				// Only the exact value "true" removes the element, and a removed element's
				// positions are not shifted.
				if (isAdjective.equals("true")) {
					rssitem.removeElement(fullgeoelement);
				} else {
					String pos = fullgeoelement.getAttributeValue("pos");
					String[] listOfPos = pos.split(",");
					String newPos = String.valueOf(Integer.parseInt(listOfPos[0]) + addExtraOffset);
					for (int i = 1; i < listOfPos.length; i++) {
						if (!listOfPos[i].equals("")) {
							int begin = Integer.parseInt(listOfPos[i]) + addExtraOffset;
							newPos = newPos + "," + String.valueOf(begin);
						}
					}
					fullgeoelement.setAttribute("pos", newPos);
					LOGGER.warn(fullgeoelement.toString());
				}
			}
		}
	}
}
