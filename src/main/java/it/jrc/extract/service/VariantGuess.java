/*
 * Applies a cascaded grammar to an RSS item's title and text and turns the matches into guessed
 * named entities that are added back onto the item. The constructor finds the single .grm file in
 * a directory and launches a GrammarInterpreter with it. process builds the stream, runs the
 * grammar, feeds each flat feature structure to a GuessHelper, then writes emm:guess elements,
 * plus emm:extractg evidence elements in evidence mode, onto the item. GuessHelper routes matches
 * by rule prefix, filters out title and multi-break matches, checks them against the item's
 * emm:entity elements, and merges the rest into variants keyed by surface and type.
 */
package it.jrc.extract.service;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.module.CorleoneExternal;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class VariantGuess {

	private final static Logger LOGGER = LogManager.getLogger(VariantGuess.class);

	/**
	 * A named logger rather than a class logger; outside evidence mode it receives one
	 * tab-separated line per known entity and per guess: language, id, type, value.
	 */
	private final static Logger GUESS = LogManager.getLogger("it.jrc.extract.guessing");

	public VariantGuess(String grammarpath, boolean verbose) throws VariantException {

		LOGGER.info("VariantGuess({})",grammarpath);

		Properties confProperties = new Properties();

		// listFiles returns null when the path is not a readable directory, and the check below
		// reports that case as zero files.
		File[] files = new File(grammarpath).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(".grm");
			}
		});

		// Exactly one .grm file is accepted; zero files and two or more both fail, and the message
		// gives the count found.
		if (files == null || files.length != 1) {
			throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath + "]"+
					" because #["+(files == null ?0 :files.length)+"] grammar file(s) where found instead of [1]");
		}
		
		LOGGER.info("VariantGuess({}) using grammar file [{}]", grammarpath, files[0].getName());

		confProperties.put("CascadedGrammarFile", files[0].getAbsolutePath());
		confProperties.put("ModuleConfigDirectory", grammarpath);
		confProperties.put("CharacterSet", "UTF-8");

		// The verbose flag switches on both grammar debug options, and process also uses it to
		// pick applyToTextDebug over applyOnText.
		confProperties.put("DebugModusOn", String.valueOf(verbose));
		confProperties.put("DebugAllGrammarsOn", String.valueOf(verbose));

		confProperties.put("SplitingFilesIntoLine", "false");

		_gi = new GrammarInterpreter();
		if (!_gi.launch(confProperties))
		throw new VariantException("cannot launch the GrammarInterpreter in [" + grammarpath
				+ "] because _gi.launch() got [false]");

		_verbose = verbose;
	}
	
	private GrammarInterpreter _gi;
	private boolean _verbose;
	/**
	 * Each GuessHelper copies this flag when it is built, so doLocations must be called before
	 * process for location matches to be used.
	 */
	public boolean _dolocations;

	public void doLocations() {
		_dolocations = true;
	}
	
	public void process(RSSItem rssi, boolean evidence) throws VariantException {

		LOGGER.debug("receives process on item [{}]", rssi.getGuid());

		
		// The item's elements are passed through a static call before the grammar is applied to
		// this item's stream.
		CorleoneExternal.setData(rssi.getElements());

		String stream = null;
		int ltitle = 0;

		// Grammar positions refer to this stream. Example: the title "Hello" gives "Hello. " plus
		// the text, and ltitle is 7, the index where the text begins.
		if (rssi.getTitle() != null && !"".equals(rssi.getTitle())) {
			stream = rssi.getTitle() + ". " + rssi.getText();
			ltitle = rssi.getTitle().length() + 2;
		} else
			stream = rssi.getText();

		InputFSDArrayList ifsdal = null;
		if (_verbose)
			ifsdal = _gi.applyToTextDebug(stream.toCharArray());
		else
			ifsdal = _gi.applyOnText(stream.toCharArray());

		InputFSArrayList ifsal = ifsdal.convertToFlatList();

		List<SimpleElement> known = rssi.getElements("emm:entity");
		// Without emm:entity elements, an empty list lets isKnown and the logging loop run with
		// nothing to match.
		if (known == null) {
			known = new ArrayList<>(); // just to be nice and simplify
										// foolproof
										// code of GuessHelper
		}
		GuessHelper gh = new GuessHelper(evidence, stream, ltitle, known, _dolocations);
		for (int i = 0; i < ifsal.size(); i++) {
			InputFeatureStructure ifs = ifsal.get(i);
			gh.add(ifs);
		}

		if (!evidence) 
			LOGGER.info("process item [{}] text (length [{}]) with #[{}] entity got #[{}] ifs -> got #[{}] guess variants",rssi.getGuid(), stream.length(), known.size(), ifsal.size(), gh._lgv.size());

		if (!evidence) {
			String language = rssi.getLanguage();
			// A "+" in front of the id marks a known entity whose value the grammar matched,
			// because addAsPerson and addAsOrganization put those values into _knowng; guesses are
			// logged below with the id -1.
			for (SimpleElement se : gh._known) {
				boolean bknown = gh._knowng.contains(se.getValue());
				GUESS.info("{}\t{}\t{}\t{}",
						language,
						(bknown ? "+" : "") + se.getAttributeValue("id"),
						se.getAttributeValue("type"),
						se.getValue());
			}

			for (GuessVariant gv : gh._lgv) {
				GUESS.info("{}\t-1\t{}\t{}",
						language,
						gv._type,
						gv._surface);
			}
		}

		// Evidence elements are appended before the guesses, and they include matches that were
		// later filtered out or found to be known.
		if (evidence) {
			// Adds all the evidence Extract elements;
			for (SimpleElement se : gh._levidence)
				rssi.addElement(se);
		}

		String context = null;

		// The 20 spaces on each side let the snippet below reach before the start and past the end
		// of the stream without going out of range.
		if (LOGGER.isDebugEnabled())
			context = "                    ".concat(stream).concat("                    ");

		// Adds all the new guessed nes as emm:guess elements to the RSS;
		for (GuessVariant gv : gh._lgv) {

			// Optional attributes are written only when the variant collected at least one value,
			// since the getters join lists that are created only on the first add.
			SimpleElement se = new SimpleElement("emm:guess", gv._surface);
			String type = gv._type;
			se.addAttribute("type", type);
			
			se.addAttribute("name", gv._name);
			if (gv._sbname != null)
				se.addAttribute("bnames", gv.getBNames());
			if (gv._siname != null)
				se.addAttribute("inames", gv.getINames());
			if (gv._ltitle != null) {
				se.addAttribute("titles", gv.getTitles());
			}
			if (gv._lfunction != null) {
				se.addAttribute("functions", gv.getFunctions());
			}
			if (gv._lnationality != null) {
				se.addAttribute("nationalities", gv.getNationalities());
			}
			// Positions are offsets into the full stream, title prefix included, joined from a set
			// whose iteration order is not fixed; rules come out in "confidence_rule" form.
			se.addAttribute("pos", gv.getPositions());
			se.addAttribute("rules", gv.getRules());

			rssi.addElement(se);

			if (LOGGER.isDebugEnabled()) {
				StringBuilder contextlist = new StringBuilder(256);
				for (Integer p : gv._sposition) {
					// Context index c holds stream index c-20, so this slice shows up to 40
					// characters before the match and 20 after its end, clipped to the padded
					// string.
					contextlist.append(" |")
					           .append(context.substring(Math.max(p-20,0), Math.min(p+gv._surface.length()+40, context.length())));
				}
				LOGGER.debug("guess [{}] {}{}", gv._name, Integer.valueOf(known.size()), contextlist);
			}
		}


		// _mrulehits exists only if debug logging was enabled when the helper was built, so it is
		// read only under the same check.
		if (LOGGER.isDebugEnabled()) {

			for (Map.Entry<String, Integer> e : gh._mrulehits.entrySet()) {
				LOGGER.debug("guess rules hits: {}", e.toString());
			}
		}
	}

	/**
	 * Per-item state for one process call: the stream and title length, used to cut surfaces and
	 * detect title matches; the known entities; the guesses in first-seen order; the known values
	 * the grammar matched; per-rule hit counts in debug mode; and evidence elements in evidence
	 * mode.
	 */
	protected final static class GuessHelper { 

		private String _stream = null;
		private int _ltitle = 0;
		private List<SimpleElement> _known;
		private List<GuessVariant> _lgv; // this could be made LinkedHashMap<String, GuessVariant> with the key concatenating  surface and type
		private List<String> _knowng; // the values of the already Known entities matched by the grammar
		private Map<String, Integer> _mrulehits;
		private List<SimpleElement> _levidence;

		private boolean _dolocations;
		
		protected GuessHelper(boolean evidence, String stream, int ltitle, List<SimpleElement> known, boolean dolocations) {

			_stream = stream;
			_ltitle = ltitle;
			_known = known;
			_lgv = new ArrayList<>();
			_knowng = new ArrayList<>();
			if (LOGGER.isDebugEnabled())
				_mrulehits = new HashMap<>();
			if (evidence)
				_levidence = new ArrayList<>();
			_dolocations = dolocations;
		}

		/**
		 * A linear search on both surface and type. A new variant is appended, so _lgv keeps the
		 * order in which surfaces were first seen.
		 */
		protected GuessVariant getGuessVariant(String surface, String type) {

			for (GuessVariant gv : _lgv)
				if (surface.equals(gv._surface) && type.equals(gv._type))
					return gv;
			// else there is no gv for the passed surface,type
			GuessVariant result = new GuessVariant(surface, type);
			_lgv.add(result);

			return result;
		}

		/**
		 * Each known entity, in list order, is tested against the grammar name, the surface, the
		 * base name and then the i-name, comparing both its "name" attribute and its value. The
		 * first entity that matches any of these is returned, and the result is null if none does.
		 */
		private SimpleElement isKnown(String ifssurface, String ifsname, String ifsbname, String ifsiname) {

			SimpleElement result = null;
			
			for (SimpleElement se : _known) {
				String name = se.getAttributeValue("name");
				String value = se.getValue();

				if (name.equals(ifsname) || value.equals(ifsname)) {
					result = se;
					break;
				}
				
				if (name.equals(ifssurface) || value.equals(ifssurface)) {
					result = se;
					break;
				}

				if (ifsbname != null && (name.equals(ifsbname) || value.equals(ifsbname))) {  
					result = se;
					break;
				}

				if (ifsiname != null && (name.equals(ifsiname) || value.equals(ifsiname))) {
					result = se;
					break;
				}
			}

			return result;
		}

		/**
		 * adds the ifs to the possible Variants (lgv) and constructs the
		 * variant. At the end of the processing each Variant has the resume of
		 * each time the variant is found: surface, positions where it is found
		 * and the rules which found it.
		 */
		protected void add(InputFeatureStructure ifs) {

			// Value 0 holds the rule name; its prefix decides how the match is handled, and hits
			// are counted for every rule, including ones that are ignored.
			String ifsrule = ifs.getValue(0);
			
			if ( LOGGER.isDebugEnabled() ) {
				if (!_mrulehits.containsKey(ifsrule))
					_mrulehits.put(ifsrule, 1);
				else
					_mrulehits.put(ifsrule, _mrulehits.get(ifsrule) + 1);
			}

			// Rules starting with "person" or "org" are always handled, "location" rules only when
			// locations are enabled, and any other rule produces nothing.
			if ( ifsrule.startsWith("person") )
				addAsPerson(ifs, ifsrule);
			else if ( ifsrule.startsWith("org") )
				addAsOrganization(ifs, ifsrule);
			else if (_dolocations && ifsrule.startsWith("location"))
				addAsLocation(ifs, ifsrule);
		}
	
		/**
		 * Feature slots: 1 confidence, 2 type, 3 name, 4 bname, 5 iname, 6-11 name parts, 12
		 * title, 13 function, 15 nationality. Slot 14 is not used.
		 */
		private void addAsPerson(InputFeatureStructure ifs, String ifsrule) {

			String ifsconfidence = ifs.getValue(1);
			String ifstype = ifs.getValue(2); // just check "Person";
			String ifsname = ifs.getValue(3);
			String ifsrfname = ifs.getValue(6);
			String ifsrlname = ifs.getValue(7);
			String ifsgfname = ifs.getValue(8);
			String ifsglname = ifs.getValue(9);
			String ifsbname = ifs.getValue(4);// base name
			String ifsbfname = ifs.getValue(10);
			String ifsblname = ifs.getValue(11);
			String ifsiname = ifs.getValue(5);
			String ifstit = ifs.getValue(12); // title;
			String ifsfun = ifs.getValue(13); // function;
			String ifsnat = ifs.getValue(15); // nationality
			// Example: start 10 and end 14 give the five characters at indexes 10 to 14.
			String ifssurface = _stream.substring(ifs.getStart(), ifs.getEnd()+1); // the end position is inclusive

			// With ltitle 7, matches starting at 0 to 6, including the ". " separator, count as
			// title matches and produce no guess, though they still produce evidence.
			boolean intitle = ifs.getStart() < _ltitle;
			String gtype = null;
			if ("Person".equals(ifstype)) gtype = "p";

			SimpleElement gknown = isKnown(ifssurface, ifsname, ifsbname, ifsiname);
			boolean ghasfun = ifsfun != null;
			// Commas are stripped because functions are later joined into comma-separated
			// attribute values.
			String gfun = ifsfun != null ? ifsfun.replaceAll(",", "") : ifsfun;

			// surfaces spanning two or more consecutive tab/line break characters are not used as guesses
			boolean newline = ifssurface.matches("(?s).*[\t\n\r\f]{2,}.*");

			// Evidence is recorded before the title, line-break and known filters, so every person
			// match appears here.
			if (_levidence != null) {
				// Creates and adds to the levidence all Extract elements 
				// (even if they are already present in the RSS as Entity elements, for them only an extra
				// knownx attribute is added;
				SimpleElement se = new SimpleElement("emm:extractg", ifssurface);
				se.addAttribute("rule", ifsrule);
				se.addAttribute("confidence", ifsconfidence);
				se.addAttribute("pos", String.valueOf(ifs.getStart()));
				se.addAttribute("type", ifstype);
				se.addAttribute("typex", gtype);
				se.addAttribute("name", ifsname);
				se.addAttribute("knownx", String.valueOf(gknown != null));
				if (ifsbname != null) se.addAttribute("bname", ifsbname);
				if (ifsiname != null) se.addAttribute("iname", ifsiname);
				if (ifsrfname != null) se.addAttribute("rfname", ifsrfname);
				if (ifsrlname != null) se.addAttribute("rlname", ifsrlname);
				if (ifsgfname != null) se.addAttribute("gfname", ifsgfname);
				if (ifsglname != null) se.addAttribute("glname", ifsglname);
				if (ifsbfname != null) se.addAttribute("bfname", ifsbfname);
				if (ifsblname != null) se.addAttribute("blname", ifsblname);
				if (ifstit != null) se.addAttribute("title", ifstit);
				if (ifsfun != null) se.addAttribute("func", ifsfun);
				if (gfun != null) se.addAttribute("funcx", gfun);
				if (ifsnat != null) se.addAttribute("nat", ifsnat);
				se.addAttribute("intitlex", String.valueOf(intitle));
				se.addAttribute("newlinex", String.valueOf(newline));
				_levidence.add(se);
			}
		
			if (intitle) return;

			if (newline) return;

			// A match of a known entity only records its value and may add a function; it never
			// becomes a guess.
			if (gknown != null) {
				_knowng.add(gknown.getValue());

				if (!ghasfun) return;
					
				// Functions build up on the known element as a comma list: "president" and then
				// "minister" give "president,minister".
				String f = gknown.getAttributeValue("functions");
				if (f == null)
				gknown.addAttribute("functions", gfun);
				else {
					gknown.removeAttribute("functions");
						gknown.addAttribute("functions",f.concat(",").concat(gfun));
				}

				return;
			}

			// A surface that does not contain the grammar name is only logged; the guess is still
			// made.
			if (ifssurface.indexOf(ifsname) == -1) 
				LOGGER.warn("gname [{}] not found in ifssurface [{}]", ifsname, ifssurface);
			
			GuessVariant gv = getGuessVariant(ifssurface, gtype);
			// All matches merged into one variant must carry the same grammar name, or addNames
			// throws AssertionError.
			gv.addNames(ifsname, ifsbname, ifsiname);
			gv.addPosition(ifs.getStart());
			gv.addRule(ifsrule, ifsconfidence);
			gv.addFunctions(ifs.getStart(), ifstit, gfun, ifsnat);
		}
		
		/**
		 * Follows the same flow as persons, but the known check uses only the surface and the
		 * name, there are no functions to merge, and the country value goes only into evidence.
		 */
		private void addAsOrganization(InputFeatureStructure ifs, String ifsrule) {

			String ifsconfidence = ifs.getValue(1);
			String ifstype = ifs.getValue(2); // just check "Org";
			String ifsname = ifs.getValue(3);
			String ifscountry = ifs.getValue(5);
			String ifssurface = _stream.substring(ifs.getStart(), ifs.getEnd()+1); // the end position is inclusive

			boolean intitle = ifs.getStart() < _ltitle;
			String gtype = null;
			if ("Org".equals(ifstype)) gtype = "o";

			SimpleElement gknown = isKnown(ifssurface, ifsname, null, null);

			// surfaces spanning two or more consecutive tab/line break characters are not used as guesses
			boolean newline = ifssurface.matches("(?s).*[\t\n\r\f]{2,}.*");

			if (_levidence != null) {
				SimpleElement se = new SimpleElement("emm:extractg", ifssurface);
				se.addAttribute("rule", ifsrule);
				se.addAttribute("confidence", ifsconfidence);
				se.addAttribute("pos", String.valueOf(ifs.getStart()));
				se.addAttribute("type", ifstype);
				se.addAttribute("typex", gtype);
				se.addAttribute("name", ifsname);
				se.addAttribute("knownx", String.valueOf(gknown != null));
				se.addAttribute("country", ifscountry);
				se.addAttribute("intitlex", String.valueOf(intitle));
				se.addAttribute("newlinex", String.valueOf(newline));
				_levidence.add(se);
			}
		
			if (intitle) return;

			if (newline) return;
			
			if (gknown != null) {
				_knowng.add(gknown.getValue());
				return;
			}

			if (ifssurface.indexOf(ifsname) == -1) 
				LOGGER.warn("gname [{}] not found in ifssurface [{}]", ifsname, ifssurface);
			
			GuessVariant gv = getGuessVariant(ifssurface, gtype);
			gv.addNames(ifsname, null, null);
			gv.addPosition(ifs.getStart());
			gv.addRule(ifsrule, ifsconfidence);
		}

		/**
		 * Locations skip both the known check and the line-break filter; only title matches are
		 * dropped.
		 */
		private void addAsLocation(InputFeatureStructure ifs, String ifsrule) {

			String ifsconfidence = ifs.getValue(1);
			String ifstype = ifs.getValue(2); // just check "Location";
			String ifsname = ifs.getValue(3);
			String ifssurface = _stream.substring(ifs.getStart(), ifs.getEnd()+1); // the end position is inclusive

			boolean intitle = ifs.getStart() < _ltitle;
			String gtype = null;
			if ("Location".equals(ifstype)) gtype = "l";

			if (_levidence != null) {
				SimpleElement se = new SimpleElement("emm:extractg", ifssurface);
				se.addAttribute("rule", ifsrule);
				se.addAttribute("confidence", ifsconfidence);
				se.addAttribute("pos", String.valueOf(ifs.getStart()));
				se.addAttribute("type", ifstype);
				se.addAttribute("typex", gtype);
				se.addAttribute("name", ifsname);
				se.addAttribute("intitlex", String.valueOf(intitle));
				_levidence.add(se);
			}
		
			if (intitle) return;
			
			GuessVariant gv = getGuessVariant(ifssurface, gtype);
			gv.addNames(ifsname, null, null);
			gv.addPosition(ifs.getStart());
			gv.addRule(ifsrule, ifsconfidence);
		}
		
	}

	/**
	 * Aggregates every match sharing one surface and type: positions, rules and alternative names
	 * are kept in sets, while titles, functions and nationalities are kept in lists that drop only
	 * repeated position-and-value pairs.
	 */
	private static final class GuessVariant {

		private String _surface = null;
		private String _type = null;
		private String _name = null;
		private Set<String> _sbname = null;
		private Set<String> _siname = null;
		private Set<Integer> _sposition = null;
		private List<Function> _ltitle = null;
		private List<Function> _lfunction = null;
		private List<Function> _lnationality = null;
		private Set<String> _srule = null;

		private GuessVariant(String surface, String type) {

			_surface = surface;
			_type = type;
			_sposition = new HashSet<>();
			_srule = new HashSet<>();
		}

		/**
		 * Each value is joined with a leading comma that substring(1) removes, so {12, 40} gives
		 * "12,40" in either order. Each add path calls addPosition right after getGuessVariant, so
		 * the set has at least one entry here.
		 */
		public String getPositions() {

			StringBuilder result = new StringBuilder(32);
			for (Integer p : _sposition)
				result.append(",").append(p);

			return result.substring(1);
		}

		public void addPosition(int position) {

			_sposition.add(position);
		}

		private String getBNames() {

			StringBuilder result = new StringBuilder(32);
			for (String s : _sbname)
				result.append(",").append(s);

			return result.substring(1);
		}

		private String getINames() {

			StringBuilder result = new StringBuilder(32);
			for (String s : _siname)
				result.append(",").append(s);

			return result.substring(1);
		}

		/**
		 * The first name wins; a base name is kept only when it differs from that name, while any
		 * non-null i-name is kept.
		 */
		private void addNames(String name, String bname, String iname) {

			if (_name == null)
				_name = name;

			// Invariant: a variant keeps a single name;
			if (!_name.equals(name))
				throw new AssertionError();

			if (bname != null && !_name.equals(bname)) {
				if (_sbname == null)
					_sbname = new HashSet<>();
				_sbname.add(bname);
			}

			if (iname != null) {
				if (_siname == null)
					_siname = new HashSet<>();
				_siname.add(iname);
			}
		}

		private String getTitles() {
			StringBuilder result = new StringBuilder(32);
			for (Function f : _ltitle)
				result.append(",").append(f._function);

			return result.substring(1);
		}

		private String getFunctions() {
			StringBuilder result = new StringBuilder(32);
			for (Function f : _lfunction)
				result.append(",").append(f._function);

			return result.substring(1);
		}

		private String getNationalities() {
			StringBuilder result = new StringBuilder(32);
			for (Function f : _lnationality)
				result.append(",").append(f._function);

			return result.substring(1);
		}

		/**
		 * Empty strings are ignored, and an entry is skipped only if the same value is already
		 * stored at the same position, so "minister" found at 50 and at 90 is listed twice.
		 */
		public void addFunctions(int pos, String title, String function, String nationality) {
			if (title != null && !"".equals(title)) {
				if (_ltitle == null)
					_ltitle = new ArrayList<>();
				boolean b = true;
				for (Function f : _ltitle)
					if (pos == f._pos && title.equals(f._function)) {
						b = false;
						break;
					}

				if (b)
					_ltitle.add(new Function(pos, title));
			}

			if (function != null && !"".equals(function)) {
				if (_lfunction == null)
					_lfunction = new ArrayList<>();
				boolean b = true;
				for (Function f : _lfunction)
					if (pos == f._pos && function.equals(f._function)) {
						b = false;
						break;
					}
				if (b)
					_lfunction.add(new Function(pos, function));
			}
			
			if (nationality != null && !"".equals(nationality)) {
				if (_lnationality == null)
					_lnationality = new ArrayList<>();
				boolean b = true;
				for (Function f : _lnationality)
					if (pos == f._pos && nationality.equals(f._function)) {
						b = false;
						break;
					}
				if (b)
					_lnationality.add(new Function(pos, nationality));
			}
		}

		public String getRules() {
			StringBuilder result = new StringBuilder(32);
			for (String r : _srule)
				result.append(",").append(r);

			return result.substring(1);
		}

		/**
		 * Example: confidence "high" and rule "person3" are stored as "high_person3", so the same
		 * rule seen at another confidence counts as a separate entry.
		 */
		public void addRule(String rule, String confidence) {
			_srule.add(confidence.concat("_").concat(rule));
		}

	}

	/**
	 * Pairs a stream position with a value and is used for titles, functions and nationalities
	 * alike.
	 */
	private static final class Function {
		private int _pos = 0;
		private String _function = null;

		private Function(int pos, String function) {

			_pos = pos;
			_function = function;
		}

	}

}
