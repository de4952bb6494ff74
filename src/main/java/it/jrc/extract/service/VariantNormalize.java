/*
 * Maps incoming name variants to stored variant records in three stages: an exact store lookup,
 * then a signature-based candidate search scored by weighted string distances, and finally a new
 * original record. The candidate search runs only for types listed in the store as wanting
 * distance. The singleton must receive init, which reads the ponderation directory and the
 * NormalizeStore, before normalize or process do any work; term drops that state again. process
 * walks the emm:guess and emm:custom elements of an RSS item, calls normalize for each one and
 * writes the chosen key and id back as attributes. Concurrent normalize calls coordinate through
 * the shared _current list, and every outcome is tallied in the AtomicInteger table that
 * getStatistics reports.
 */
package it.jrc.extract.service;

import it.jrc.extract.data.DatabaseException;
import it.jrc.extract.data.NormalizeStore;
import it.jrc.extract.model.Type;
import it.jrc.extract.model.Variant;
import it.jrc.extract.tools.SignatureHelper;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.wipo.stringSim.Distance;

/**
 * Variant normalize service. This service maps variants to original occurrences, employing single and multiple word matching.
 * This service stores by default all original occurrences, applying the 'type' or the default type 'u' (unknown) if no specific type exists for the passed variant.
 */

//TODO signature match remove variants with no or too many signatures? signature match() more variants and does source match()
//TODO move logging from static to instance logger with condition selected at instantiation?

public final class VariantNormalize {
    /**
     * Outcome of one normalize call; only the enclosing service creates and fills it, through
     * exactly one of the set methods per stage that decides.
     */
    public final class NormalizeResult {
        /**
         * Outcome code: -1 none yet, 1 exact match, 2 equivalent (similarity exactly 1), 3
         * approximate, 4 original; the is* tests and getSymbol read it.
         */
        private byte _type = -1;
        private Variant _v = null;
        /**
         * Holds the creation timestamp until a set method replaces it with the elapsed
         * milliseconds, so getDuration is only meaningful after one of them ran.
         */
        private long _duration = System.currentTimeMillis();

        private NormalizeResult() { }

        /**
         * Returns the variant, either decisive or original
         * @return the variant, either decisive or original
         */
        public Variant getVariant() {
            return _v;
        }

        //TODO add getType()

        /**
         * Returns the duration the service required to gather the decisive variant
         * @return the duration the service required to gather the decisive variant
         */
        public long getDuration()  {
            return _duration;
        }

        private void setMatch(Variant v) {
            _v = v;
            _type = 1;
            _duration = System.currentTimeMillis() - _duration;
        }

        private void setSimilar(Variant v, float score) {
            _v = v;
            // A best score of exactly 1f counts as equivalent ('~'); any lower score that still
            // passed its threshold counts as approximate ('%').
            _type = score == 1f ? (byte) 2 : (byte) 3;
            _duration = System.currentTimeMillis() - _duration;
        }

        /**
         * Called first with -1, -1 to mark a new original, and again with the key and id returned
         * by the first store call. Only the -1, -1 call turns _duration into an elapsed time, so
         * the second call keeps the value already computed.
         */
        private void setOriginal(long key, int id) {
            _v = new Variant(key, id, null, null, null, null);
            _type = 4;
            if(key == -1 && id == -1)
                _duration = System.currentTimeMillis() - _duration;
        }

        private boolean isNone() {
            return _type == -1;
        }

        private boolean isMatch() {
            return _type == 1;
        }

        private boolean isEquivalent() {
            return _type == 2;
        }

        private boolean isApproximate() {
            return _type == 3;
        }

        private boolean isOriginal() {
            return _type == 4;
        }

        /**
         * One-character tag for the outcome, printed before the id in the normalize log line; '?'
         * only appears if no set method ran.
         */
        private char getSymbol() {
            switch(_type) {
                case 1  :
                    return '=';
                case 2  :
                    return '~';
                case 3  :
                    return '%';
                case 4  :
                    return '+';
                default :
                    return '?';
            }
        }
    }

    //TODO refactor in SignatureRound
    private enum SelectorRound {
        /**
         * Each constant's ordinal selects row 3 + ordinal of _counts, so adding or reordering
         * constants shifts the statistics rows. getSelectors emits the rounds in its own order,
         * which is not declaration order.
         */
        ALL("all signatures", "match all signatures; example: krl thdr frhr z gtnbrg"),
        CWA("char wildcard appended after last char", "1 selector per each signature; example: krl_ thdr frhr z gtnbrg"),
        CWR("char wildcard replacing last char", "1 selector per each signature; example: kr_ thdr frhr z gtnbrg"),
        RLC("remove last char", "1 selector per each signature with length() > 1; example: kr thdr frhr z gtnbrg"),
        CWP("char wildcard prepended before first char", "1 selector per each signature - starting with the 2nd signature; example: krl _thdr frhr z gtnbrg"),
        CWS("char wildcard substituting first char", "1 selector per each signature - starting with the 2nd signature; example: krl _hdr frhr z gtnbrg"),
        RFC("remove first char", "1 selector per each signature with length() > 1 - starting with the 2nd signature; example: krl hdr frhr z gtnbrg"),
        SOM("some signatures", "if at least 2 signatures, each selector removes a signature; example: kr thdr frhr z"),
        FUZ("fuzzy wildcard", "1 selector for all signatures; example: krl thdr frhr z gtnbrg~"),
        SWE("string wildcard at the end", "1 selector after the first 2 of at least 3 signatures; example: krl thdr %"),
        SWM("string wildcard in the middle", "1 selector between the first and last of at least 2 signatures; example: krl % gtnbrg");

        private final String _name;
        private final String _description;

        private SelectorRound(String name, String description) {
            _name = name;
            _description = description;
        }

        public String getName() {
            return _name;
        }

        public String getDescription() {
            return _description;
        }
    }

    //TODO refactor in a private parent, child(with rounds?)
    private static final class SelectorHelper {
        private String _characterwildcard;
        private String _stringwildcard;
        private String _fuzzywildcard;
        /**
         * Read once from the system property selector.skipcwpall; when the property is absent,
         * Boolean.valueOf yields false and the prepend rounds start at the first signature.
         */
        private boolean _bskipcwpall;

        private SelectorHelper(String cw, String sw, String fw) {
            _characterwildcard = cw;
            _stringwildcard = sw;
            _fuzzywildcard = fw;
            _bskipcwpall = Boolean.valueOf(System.getProperty("selector.skipcwpall"));
        }

        /**
         * Builds the ordered list of selector signatures that the candidate search tries one after
         * another. Example with signatures [krl, thdr] and a one-character wildcard "_": ALL [krl
         * thdr], then CWA [krl_ thdr], CWR [kr_ thdr], RLC [kr thdr] and the same for thdr. Then
         * come CWP [_krl thdr], CWS [_rl thdr], RFC [rl thdr] and so on, then FUZ, and finally SWM
         * [krl % thdr]. There is no SWE or SOM, since those need more than two signatures.
         */
        private Collection<Selector> getSelectors(List<String> lsignatures) {
            Collection<Selector> result = new ArrayList<Selector>();

            String signature = SignatureHelper.toPlain(lsignatures);

            result.add(new Selector(SelectorRound.ALL, signature));

            //TODO double multiple - wildcard variants
            for(int i = 0; i < lsignatures.size(); i++) {
                // A fresh copy per position, so each selector alters exactly one signature and
                // leaves the others as in the original list.
                List<String> ls = new ArrayList<String>(lsignatures);
                ls.set(i, ls.get(i) + _characterwildcard);
                result.add(new Selector(SelectorRound.CWA, SignatureHelper.toPlain(ls)));
                // Strips the appended wildcard plus the last original character, then appends the
                // wildcard again: "krl_" becomes "kr_". This arithmetic assumes a one-character
                // wildcard.
                ls.set(i, ls.get(i).substring(0, ls.get(i).length() - 2) + _characterwildcard);
                result.add(new Selector(SelectorRound.CWR, SignatureHelper.toPlain(ls)));
                // Tests the CWR form, not the original: for the one-letter signature "z", CWR
                // yields "_" of length 1, so no RLC selector is added.
                if(ls.get(i).length() > 1) {
                    ls.set(i, ls.get(i).substring(0, ls.get(i).length() - 1));
                    result.add(new Selector(SelectorRound.RLC, SignatureHelper.toPlain(ls)));
                }
            }

            // Same three steps at the front of the signature: "_thdr" for CWP, then substring(2)
            // drops the wildcard and "t" to give "_hdr", then RFC removes the wildcard to give
            // "hdr".
            for(int i = _bskipcwpall ? 1 : 0; i < lsignatures.size(); i++) {
                List<String> ls = new ArrayList<String>(lsignatures);
                ls.set(i, _characterwildcard + ls.get(i));
                result.add(new Selector(SelectorRound.CWP, SignatureHelper.toPlain(ls)));
                ls.set(i, _characterwildcard + ls.get(i).substring(2));
                result.add(new Selector(SelectorRound.CWS, SignatureHelper.toPlain(ls)));
                if(ls.get(i).length() > 1) {
                    ls.set(i, ls.get(i).substring(1));
                    result.add(new Selector(SelectorRound.RFC, SignatureHelper.toPlain(ls)));
                }
            }

            //TODO some 2 signatures

            if(lsignatures.size() > 2)
                for(int i = 0; i < lsignatures.size(); i++) {
                    // SOM yields one selector per signature, each dropping that signature, and
                    // only when there are more than two signatures; with [a, b, c] it adds [b c],
                    // [a c] and [a b].
                    List<String> ls = new ArrayList<String>(lsignatures);
                    ls.remove(i);
                    result.add(new Selector(SelectorRound.SOM, SignatureHelper.toPlain(ls)));
                }

            // FUZ appends the store's fuzzy operator to the whole plain signature and is skipped
            // when the store supplies no fuzzy operator.
            if(_fuzzywildcard != null)
                result.add(new Selector(SelectorRound.FUZ, signature + _fuzzywildcard));

            // SWE keeps the first two signatures followed by the string wildcard; SWM below keeps
            // the first and last around it, which needs only two signatures.
            if(lsignatures.size() > 2) {
                List<String> ls = new ArrayList<String>();
                ls.add(lsignatures.get(0));
                ls.add(lsignatures.get(1));
                ls.add(_stringwildcard);
                result.add(new Selector(SelectorRound.SWE, SignatureHelper.toPlain(ls)));
            }
            if(lsignatures.size() > 1) {
                List<String> ls = new ArrayList<String>();
                ls.add(lsignatures.get(0));
                ls.add(_stringwildcard);
                ls.add(lsignatures.get(lsignatures.size() - 1));
                result.add(new Selector(SelectorRound.SWM, SignatureHelper.toPlain(ls)));
            }

            return result;
        }
    }

    private static final class Selector {
        private SelectorRound _round;
        private String _signature;

        private Selector(SelectorRound round, String signature) {
            _round = round;
            _signature = signature;
        }

        public SelectorRound getRound() {
            return _round;
        }

        public String getSignature() {
            return _signature;
        }
    }

    //TODO add toString()
    private static final class Calculator {
        /**
         * Name is the matrix file name plus the invert flag, for example "m.txt_true"; the
         * constructor dedup and explain both use it.
         */
        private String _name;
        private Distance _distance;
        private boolean _invert;
        private float _threshold;

        private Calculator(File matrix, Distance distance, boolean invert, float threshold) {
            _name = matrix.getName() + "_" + invert;
            _distance = distance;
            _invert = invert;
            _threshold = threshold;
        }

        /**
         * Inverted calculators swap the argument order, so one Distance matrix serves both the
         * source-to-target and the target-to-source key.
         */
        private float calculate(String variant, String var) {
            if(!_invert)
                return (_distance.LDsimpbp(variant, var));
            else
                return (_distance.LDsimpbp(var, variant));
        }
    }

    /**
     * {@link DistanceHelper} normalizes through string distance. The distances configuration file <b>ponderation</b> is read from the passed ponderation path.
     */
    public static final class DistanceHelper {
        /**
         * Keyed by "sourceBlock\ttargetBlock", where each block is a Unicode block name;
         * "default\tdefault" is the fallback entry that distance looks up.
         */
        private Map<String, List<Calculator>> _mlcalculator = new HashMap<String, List<Calculator>>();

        /**
         * Each entry group in the ponderation file is a prefix X with X.filename, X.threshold,
         * X.sources and X.targets. Sources and targets are comma-separated lists, and every
         * source/target pair registers a forward and an inverted calculator.
         */
        public DistanceHelper(String ponderationpath) throws VariantException {
            File fp = new File(ponderationpath, "ponderation");
            Properties p = new Properties();
            try(FileInputStream fis = new FileInputStream(fp)) { p.load(fis); } catch(IOException ioex) { throw new VariantException(ioex); }

            Map<String, Distance> msd = new HashMap<String, Distance>();
            for(Map.Entry<Object, Object> pe : p.entrySet()) {
                String key = (String) pe.getKey();
                String val = (String) pe.getValue();

                if(key.endsWith(".filename")) {
                    String nkey     = key.replace(".filename", "");
                    String filename = val;
                    float threshold = Float.parseFloat(p.getProperty(nkey + ".threshold"));
                    String sources  = p.getProperty(nkey + ".sources");
                    String targets  = p.getProperty(nkey + ".targets");

                    // Distance objects are cached per matrix filename, so several entries naming
                    // the same file share one loaded matrix.
                    Distance d = msd.get(filename);
                    if(d == null) {
                        d = new Distance(new File(ponderationpath, filename).getAbsolutePath());
                        msd.put(filename, d);
                    }
                    
                    for(String source : sources.split(",")) {
                        for(String target : targets.split(",")) {
                            String keya = source + "\t" + target;
                            List<Calculator> lc = _mlcalculator.get(keya);
                            if(lc == null) {
                                lc = new ArrayList<Calculator>();
                                _mlcalculator.put(keya, lc);
                            }
                            lc.add(new Calculator(new File(ponderationpath, filename), d, false, threshold));

                            // The reverse key gets the inverted calculator. When source equals
                            // target, both land in the same list, one with invert false and one
                            // with invert true.
                            String keyb = target + "\t" + source;
                            lc = _mlcalculator.get(keyb);
                            if(lc == null) {
                                lc = new ArrayList<Calculator>();
                                _mlcalculator.put(keyb, lc);
                            }
                            lc.add(new Calculator(new File(ponderationpath, filename), d, true, threshold));
                        }
                    }
                }
            }

            // Removes later calculators whose name, invert flag and threshold repeat an earlier
            // one, which happens when several property groups cover the same block pair with the
            // same file and threshold.
            for(List<Calculator> lc : _mlcalculator.values())
                if(lc.size() > 1) {
                    Set<String> ss = new HashSet<String>();
                    for(Iterator<Calculator> it = lc.iterator(); it.hasNext(); ) {
                        Calculator c = it.next();
                        String k = c._name + "\t" + c._invert + "\t" + c._threshold;
                        if(ss.contains(k))
                            it.remove();
                        ss.add(k);
                    }
                }

            LOGGER.info("ponderation file [{}] #[{}] entries made #[{}] distance calculators", fp.getAbsolutePath(), p.entrySet().size(), _mlcalculator.size());
        }

        /**
         * Scores the variant against every candidate with each applicable calculator. Each row is
         * {calculator name, threshold, candidate Variant, score}, with slot 2 overwritten from the
         * candidate string to the Variant. The rows are then sorted so that row 0 is the one
         * normalize and explain test.
         */
        private List<Object[]> distances(String variant, Collection<Variant> cvariant) {
            List<Object[]> result = new ArrayList<Object[]>();
            for(Variant var : cvariant) {
                List<Object[]> lobj = distance(variant, var.getVariant());
                for(Object[] obj : lobj)
                    obj[2] = var;
                result.addAll(lobj);
            }
            Collections.sort(result, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] o0, Object[] o1) {
                    Float f0 = (Float) o0[3];
                    Float f1 = (Float) o1[3];

                    boolean b0 = (Float) o0[1] <= f0;
                    boolean b1 = (Float) o1[1] <= f1;

                    // Rows whose score reaches their threshold come first, then higher scores. A
                    // row scoring 0.9 against threshold 0.95 therefore ranks after one scoring 0.8
                    // against threshold 0.7.
                    int result = Boolean.compare(b1, b0);
                    if(result == 0)
                        result = Float.compare(f1, f0);

                    return result;
                }
            });

            return result;
        }

        /**
         * Both strings need at least one character, because the Unicode block of charAt(0) of each
         * selects the calculators; for example, Latin against Cyrillic looks up
         * "BASIC_LATIN\tCYRILLIC".
         */
        private List<Object[]> distance(String variant, String var) {
            List<Object[]> result = new ArrayList<Object[]>();
            float f = -1;
            String ubleft = Character.UnicodeBlock.of(variant.charAt(0)).toString();
            String ubright = Character.UnicodeBlock.of(var.charAt(0)).toString();
            // Falls back to the default pair when the block pair has no entry.
            List<Calculator> lcal = _mlcalculator.get(ubleft.concat("\t").concat(ubright));
            if(lcal == null)
                lcal = _mlcalculator.get("default\tdefault");
            for(Calculator cal : lcal) {
                f = cal.calculate(variant, var);
                Object[] obj = new Object[] { cal._name, cal._threshold, var, f };
                result.add(obj);
            }

            return result;
        }

        /**
         * True as soon as any calculator for the pair scores at or above its own threshold; the
         * concurrency check in normalize uses this to treat near-identical names as colliding.
         */
        private boolean close(String variant, String var) {
            List<Object[]> result = distance(variant, var);

            for(Object[] o : result)
                if((Float) o[1] <= (Float) o[3])
                    return true;

            return false;
        }
    }

    /**
     * Eager singleton; state is only usable between init and term.
     */
    private static final VariantNormalize _instance = new VariantNormalize();

    private static final Logger LOGGER = LogManager.getLogger(VariantNormalize.class);
    /**
     * Separate logger that receives the tab-separated candidate scores written during the
     * candidate search.
     */
    private static final Logger ANALYSIS = LogManager.getLogger("it.jrc.extract.service.normalize.analysis");

    private NormalizeStore _store;
    private SelectorHelper _selhelper;
    private String[] _ntd;
    private DistanceHelper _dhelper;

    /**
     * Names currently being normalized, used both as data and as the monitor. setSite sets it to
     * null, which switches the wait and release blocks in normalize off.
     */
    private List<String> _current = new ArrayList<String>();

    /**
     * Row 0 counts RSS items with elements, row 1 exact matches, row 2 originals, and row 3 +
     * ordinal one per SelectorRound. Column 0 counts decisive hits; columns 1 (selector uses) and
     * 2 (variants fetched) are allocated only for the selector rows.
     */
    private AtomicInteger[][] _counts;

    private VariantNormalize() { }

    /**
     * Returns the instance
     * @return the instance
     */
    public static VariantNormalize getInstance() {
        return _instance;
    }

    /**
     * Sets the consistency to 'site' by ignoring any collision with current variants normalization.
     */
    public void setSite() {
        // Once null, normalize calls no longer wait for or block each other, whatever names they
        // carry.
        _current = null;
    }

    /**
     * Initialize the variant normalize service.
     * @param ponderationpath the ponderation path
     * @param store the normalize store
     * @throws VariantException in case of exception
     */
    public void init(String ponderationpath, NormalizeStore store) throws VariantException {
        // A non-null _ntd marks an initialized service, so a second init without term only logs
        // and returns.
        if(_ntd != null) {
            LOGGER.info("cannot init(), call term() first");
            return;
        }

        // Built first, so a missing or malformed ponderation file leaves the service uninitialized
        // and init can be called again.
        _dhelper = new DistanceHelper(ponderationpath);

        _store = store;

        // The store supplies the wildcard and fuzzy operators that getSelectors splices into
        // signatures.
        _selhelper = new SelectorHelper(_store.getWildcardSingleOperator(), _store.getWildcardMultipleOperator(), _store.getFuzzyOperator());

        // Rows 0 to 2 get only column 0; reading columns 1 or 2 of those rows would hit null.
        _counts = new AtomicInteger[3 + SelectorRound.values().length][3];
        for(int i = 0; i < 3; i++)
            _counts[i][0] = new AtomicInteger();
        for(int i = 0; i < SelectorRound.values().length; i++) {
            _counts[3 + i][0] = new AtomicInteger();
            _counts[3 + i][1] = new AtomicInteger();
            _counts[3 + i][2] = new AtomicInteger();
        }

        try {
            List<String> ls = new ArrayList<String>();
            for(Type t : _store.getTypes())
                if(t.wantsDistance())
                    ls.add(t.getId());
            // Ids of the types whose variants may be matched by distance; the candidate search in
            // normalize is skipped for any other non-null type.
            _ntd = ls.toArray(new String[0]);
        } catch(DatabaseException dbex) {
            throw new VariantException(dbex);
        }
        // Sorted because normalize tests membership with Arrays.binarySearch.
        Arrays.sort(_ntd);

        LOGGER.info("types to be normalized through distance calculation are " + Arrays.asList(_ntd));
    }

    /**
     * Terminate the variant normalize service
     */
    public void term() {
        if(_ntd == null) {
            LOGGER.info("cannot term(), call init() first");            
            return;
        }

        // Clearing _ntd makes later normalize calls return null and allows init again; the
        // statistics counters are discarded with _counts.
        _dhelper        = null;
        _selhelper      = null;
        _store          = null;
        _ntd            = null;
        _counts         = null;
    }

    /**
     * Normalize the variants contained in the RSS item. The RSS item gets annotated with the normalized variant key and id.
     * @param rssi the RSS item to normalize the variants from
     * @throws VariantException in case of exception
     */
    public void process(RSSItem rssi) throws VariantException {
        // Collects guess and custom elements in that order; an item that has neither still passes
        // through, but it is not counted.
        List<SimpleElement> lse = new ArrayList<SimpleElement>();

        List<SimpleElement> ls = rssi.getElements("emm:guess");
        if(ls != null)
            lse.addAll(ls);
        ls = rssi.getElements("emm:custom");
        if(ls != null)
            lse.addAll(ls);

        if(!lse.isEmpty())
            _counts[0][0].incrementAndGet();
        // Elements that already carry an id attribute are left untouched, so running process twice
        // on the same item annotates each element once.
        for(SimpleElement se : lse)
            if(se.getAttribute("id") == null) {
                char source = '\0';
                if("emm:guess".equals(se.getName()))
                    source = 'g';
                else if("emm:custom".equals(se.getName()))
                    source = 'e';

                String name = se.getAttributeValue("name");
                String bname = se.getAttributeValue("bname");
                String iname = se.getAttributeValue("iname");
                String[] aname;
                char[] asource;
                // Name order decides which one wins the exact match, since the first name with a
                // stored record is used: bname, then name, then iname. iname gets source '\0', so
                // it takes part in matching but normalize never stores it.
                if((bname != null) && (iname != null)) {
                    aname = new String[] { bname, name, iname };
                    asource = new char[] { source, source, '\0' };
                } else if(bname != null) {
                    aname = new String[] { bname, name };
                    asource = new char[] { source, source };
                } else if(iname != null) {
                    aname = new String[] { name, iname };
                    asource = new char[] { source, '\0' };
                } else {
                    aname = new String[] { name };
                    asource = new char[] { source };
                }

                String type = se.getAttributeValue("type");
                NormalizeResult result = normalize(aname, asource, type);

                // The key is written whatever the outcome, including the key returned by the store
                // for a new original.
                se.addAttribute("ke", String.valueOf(result.getVariant().getKey()));
                String id = null;
                // Picks the id attribute by validity. A globally invalid variant gives "0"; a
                // valid one, or one valid in the item's language, gives its id; one invalid in
                // that language gives "0"; languages starting with "-" give the id. Otherwise id
                // stays null.
                if(result.getVariant().isInvalid())
                    id = "0";
                else if(result.getVariant().isValid() || result.getVariant().isValidIn(rssi.getLanguage()))
                    id = String.valueOf(result.getVariant().getId());
                else if(result.getVariant().isInvalidIn(rssi.getLanguage()))
                    id = "0";
                else if(result.getVariant().getLanguages().startsWith("-"))
                    id = String.valueOf(result.getVariant().getId());
                se.addAttribute("id", id);
            }
    }
                                                
    /**
     * Normalize the passed variant. This procedure get sometimes blocked by variants with signatures that select a high number of variants for comparison, like signatures with *all* short words (e.g. "to of"). The procedure ensures the synchronization of processing of any single variant, without fully synchronizing the processing of variants that do NOT collide.
     *
     * @param variant the variant to normalize
     * @return the normalized result
     * @throws VariantException in case of exception
     */
    public NormalizeResult normalize(String variant) throws VariantException {
        // Single-name shortcut with source 'u' and no type, so the result is stored under type "u"
        // and the distance search always runs.
        return normalize(new String[] { variant }, new char[] { 'u' }, null);
    }

    /**
     * Normalize the passed list of variants. This procedure get sometimes blocked by variants with signatures that select a high number of variants for comparison, like signatures with *all* short words (e.g. "to of"). The procedure ensures the synchronization of processing of any
     * single variant, without fully synchronizing the processing of variants that do NOT collide.
     *
     * @param avariant the list of variants to normalize
     * @param asource the list of sources; if null, the variants are neither stored nor logged
     * @param type the intended type of variant
     *
     * @return the normalized result
     * @throws VariantException in case of exception
     */
    public NormalizeResult normalize(String[] avariant, char[] asource, String type) throws VariantException {
        // Returns null rather than throwing when init has not run or term has cleared the service.
        if(_ntd == null) {
            LOGGER.info("cannot normalize(), call init() first");
            return null;
        }

        NormalizeResult result = new NormalizeResult();
        boolean added = false;

        try {
            // Waits until no name of this call equals, or is close by DistanceHelper.close to, any
            // name in flight. Calls with unrelated names then run in parallel, while
            // near-duplicates are serialized so they cannot both create an original.
            if(_current != null)
                synchronized(_current) {
                    boolean allow = false;

                    while(!allow) {
                        allow = true;
                        // The break only leaves the inner loop, so later names are still checked,
                        // but allow stays false once any name collides.
                        for(int j = 0; j < avariant.length; j++) {
                            for(String current : _current)
                                if(avariant[j].equals(current)) {
                                    allow = false;
                                    break;
                                } else if(_dhelper.close(avariant[j], current)) {
                                    allow = false;
                                    break;
                                }
                        }

                        // Releases the monitor until a finishing call removes its names and calls
                        // notifyAll; the loop then rechecks all names.
                        if(!allow)
                            try { _current.wait(); } catch(InterruptedException iex) { throw new VariantException(iex); }
                    }

                    // Names are added while the lock is still held, so no colliding call can slip
                    // in between the check and the add.
                    for(int j = 0; j < avariant.length; j++)
                        _current.add(avariant[j]);
                    added = true;
                }

            //match
            for(int i = 0; i < avariant.length; i++)
                try {
                    // Exact lookup by name and type, in the given name order; the first hit
                    // decides and skips the distance search.
                    Variant v = _store.hasVariant(avariant[i], type);
                    if(v != null) {
                        result.setMatch(v);
                        _counts[1][0].incrementAndGet();
                        break;
                    }
                } catch(DatabaseException dbex) {
                    throw new VariantException(dbex);
                }

            //exploit search
            if(result.isNone() && ((type == null) || (Arrays.binarySearch(_ntd, type) > -1))) {
                // Shared across all names of this call, so a candidate already scored for one name
                // is not scored again for the next.
                Set<Variant> svarat = new HashSet<Variant>();

                for(int i = 0; i < avariant.length; i++)
                    try {
                        // Stops at the first name whose candidate search yields a similar variant;
                        // the later names are not searched.
                        normalize(avariant[i], svarat, result);
                        if(result.isEquivalent() || result.isApproximate())
                            break;
                    } catch(DatabaseException dbex) {
                        throw new VariantException(dbex);
                    }
            }

            // With neither a match nor a similar candidate, the result becomes a pending original
            // whose key and id come from the first store call below.
            if(result.isNone()) {
                result.setOriginal(-1, -1);
                _counts[2][0].incrementAndGet();
            }

            //store
            if(asource != null) {
                // Every name with a non-'\0' source is stored under the result id. For a pending
                // original, the first stored name creates the record and the rest of the names are
                // stored under its returned id.
                for(int i = 0; i < avariant.length; i++)
                    if(asource[i] != '\0') {
                        long id = result.getVariant().getId();
                        try {
                            long[] r = _store.store(id, type == null ? "u" : type, Character.toString(asource[i]), avariant[i]);
                            if(result.isOriginal() && (result.getVariant().getId() == -1))
                                result.setOriginal(r[0], (int) r[1]);
                        } catch(DatabaseException dbex) {
                            throw new VariantException(dbex);
                        }
                    }

                // Logging happens only when sources were passed, for example "normalize([a, b]):
                // return =42 a in 3ms".
                LOGGER.info("normalize({}): return {}{} {} in {}ms", Arrays.asList(avariant), result.getSymbol(), result.getVariant().getId(), result.getVariant().getVariant(), result.getDuration());
            }
            
            return result;
        } finally {
            // Removes one occurrence per name added above, so duplicate names in a single call
            // balance out. A call that left the wait before adding its names removes none. Every
            // waiter then wakes to recheck.
            if(_current != null && added)
                synchronized(_current) {
                    for(int j = 0; j < avariant.length; j++)
                        _current.remove(avariant[j]);
                    _current.notifyAll();
                }
        }
    }

    /**
     * Tries the selectors in order and stops at the first one whose best candidate reaches its
     * threshold. Candidates that fail are added to svarat so later selectors skip them; a name
     * with no signatures is left unresolved.
     */
    private void normalize(String variant, Set<Variant> svarat, NormalizeResult result) throws DatabaseException {
        List<String> lsignatures = _store.getSignatures(variant);
        if(lsignatures.isEmpty())
            return;

        for(Selector selector : _selhelper.getSelectors(lsignatures)) {
            // Counts a use and the number of fetched variants per round before the already-scored
            // variants are removed.
            _counts[3 + selector.getRound().ordinal()][1].incrementAndGet();

            List<Variant> lv = _store.getVariantsByVariantSignature(selector.getSignature());
            _counts[3 + selector.getRound().ordinal()][2].addAndGet(lv.size());
            Set<Variant> svar = new HashSet<Variant>(lv);
            // The set difference relies on Variant equality; a selector that only re-finds
            // already-scored variants is skipped.
            svar.removeAll(svarat);
            if(svar.isEmpty())
                continue;

            List<Object[]> ldistance = _dhelper.distances(variant, svar);
            for(Object[] distance : ldistance) {
                // Logs the leading rows of the sorted list and stops at the first one scoring
                // below 0.85.
                if((Float) distance[3] < .85)
                    break;

                ANALYSIS.info("{}\t{}\t{}\t{}\t{}", variant, ((Variant) distance[2]).getVariant(), distance[3], selector.getRound().getName(), distance[0]);
            }

            // Row 0 is the best row by the threshold-first ordering, so testing it alone decides
            // whether this selector produced a hit.
            Object[] closest = ldistance.get(0);
            if((Float) closest[1] <= (Float) closest[3]) {
                result.setSimilar((Variant) closest[2], (Float) closest[3]);
                _counts[3 + selector.getRound().ordinal()][0].incrementAndGet();

                return;
            } else
                svarat.addAll(svar);
        }
    }

    /**
     * Returns the statistics for this procedure
     * @return the statistics for this procedure
     */
    public List<String> getStatistics() {
        // Reports counters as HTML fragments. Every share is a row's decisive hits divided by the
        // sum of column 0 over rows 1 onward; for example, 3 matches out of 12 decisive outcomes
        // gives 0.250000, and a zero total prints "undefined".
        List<String> result = new ArrayList<String>();

        result.add("variant normalize");
        result.add("- rssitem: #<b>" + _counts[0][0].get() + "</b>");
        result.add("variant selectors");
        for(SelectorRound sr : SelectorRound.values())
            result.add("- <i>" + sr.getName() + "</i>: " + sr.getDescription());
        result.add("hits");
        int total = 0;
        for(int i = 1; i < _counts.length; i++)
            total += _counts[i][0].get();
        result.add("- match: decisive #<b>" + _counts[1][0].get() + "</b> times, <b>" + (total == 0 ? "undefined" : String.format("%1$.6f", (double) _counts[1][0].get() / (double) total)) + "</b>");
        for(SelectorRound sr : SelectorRound.values())
            result.add("- " + sr.getName() + ": decisive #<b>" + _counts[3 + sr.ordinal()][0].get() + "</b> times, <b>" + (total == 0 ? "undefined" : String.format("%1$.6f", (double) _counts[3 + sr.ordinal()][0].get() / (double) total)) + "</b>; used #<b>" + _counts[3 + sr.ordinal()][1].get() + "</b> times; selected #<b>" + _counts[3 + sr.ordinal()][2].get() + "</b> items");
        result.add("- original: decisive #<b>" + _counts[2][0].get() + "</b> times, <b>" + (total == 0 ? "undefined" : String.format("%1$.6f", (double) _counts[2][0].get() / (double) total)) + "</b>");
        result.add("- total: <b>" + total + "</b>");

        return result;
    }

    /**
     * Returns a human-readable description of how the passed variant would be processed.
     * @param variant the variant to illustrate
     * @return a human-readable description of how the passed variant would be processed
     * @throws DatabaseException if any service fails
     */
    public List<String> explain(String variant) throws DatabaseException {
        // Replays the exact lookup and every selector without storing anything and without
        // stopping at the first hit. It marks with * the outcome that normalize would have picked,
        // and emits HTML with escaped variant text.
        List<String> result = new ArrayList<String>();
        result.add("Explain variant normalize");
        result.add("- variant: <b>" + escapeHtml(variant) + "</b>");
        result.add("- distance calculators");
        result.add("<table>");
        for(Map.Entry<String, List<Calculator>> e : _dhelper._mlcalculator.entrySet()) {
            String sc = "";
            for(Calculator c : e.getValue())
                sc += c._name + " (" + c._threshold + ")<br>";
            result.add("<tr><td style=\"vertical-align:top;\"><i>" + e.getKey() + "</i></td><td>" + sc + "<td></tr>");
        }
        result.add("</table>");

        boolean found = false;
        // Uses a null type, so the shown match is the type-independent lookup, not the typed one
        // that process would make.
        Variant vm = _store.hasVariant(variant, null);
        String s = "- match: ";
        if(vm != null) {
            result.add(s + "<b>* " + escapeHtml(vm.getVariant()) + " [" + vm.getId() + "]</b>");
            found = true;
        } else
            result.add(s + "<i>none</i>");

        List<String> ls = _store.getSignatures(variant);
        result.add("- signature: <b>" + escapeHtml(ls) + "</b>");

        result.add("- variant selectors");
        Set<Variant> svarat = new HashSet<Variant>();
        // Walks all selectors with the same svarat bookkeeping as the candidate search, so each
        // row shows how many variants a selector adds beyond the earlier ones.
        for(Selector selector : _selhelper.getSelectors(ls)) {
            List<Variant> lv = _store.getVariantsByVariantSignature(selector.getSignature());
            Set<Variant> svar = new HashSet<Variant>(lv);
            svar.removeAll(svarat);
            result.add("- <i>" + selector.getRound().getName() + "</i>: [<b>" + escapeHtml(selector.getSignature()) + "</b>] selects <b>" + svar.size() + "</b> more variants (was <b>" + lv.size() + "</b>)");

            result.add("<table>");
            List<Object[]> ldistance = _dhelper.distances(variant, svar);
            // True when this selector's best row reaches its threshold, which is the condition
            // under which normalize would have stopped here.
            boolean closest = !ldistance.isEmpty() && ((Float) ldistance.get(0)[1] <= (Float) ldistance.get(0)[3]);
            for(Object[] distance : ldistance) {
                Variant v = (Variant) distance[2];
                // Stars every row tying the best score, but only until the first selector that
                // yields a hit; later selectors are listed without stars.
                boolean star = !found && closest && (((Float)ldistance.get(0)[3]).floatValue() == ((Float)distance[3]).floatValue());
                result.add("<tr><td>" + (star ? "<b>*</b> " : "") + escapeHtml(v.getVariant()) + "</td><td>[" + v.getId() + "]</td><td>" + distance[3] + "</td><td>" + distance[0] + "</td></tr>");
            }
            result.add("</table>");
            if(closest)
                found = true;
            svarat.addAll(svar);
        }

        // The original line gets the star only when neither the match nor any selector would have
        // decided.
        if(!found)
            result.add("- original: <b>*</b>");
        else
            result.add("- original:");
        
        return result;
    }

    /**
     * Escapes the five HTML-special characters of the value's String.valueOf form, so a null
     * prints as "null" and a list as its toString.
     */
    private static String escapeHtml(Object o) {
        String s = String.valueOf(o);
        StringBuilder sb = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
                case '&'  : sb.append("&amp;"); break;
                case '<'  : sb.append("&lt;"); break;
                case '>'  : sb.append("&gt;"); break;
                case '"'  : sb.append("&quot;"); break;
                case '\'' : sb.append("&#39;"); break;
                default   : sb.append(c);
            }
        }
        return sb.toString();
    }
}
