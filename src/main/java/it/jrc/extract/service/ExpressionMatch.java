/*
 * Loads XML lists of pattern expressions and matches them against RSS items, adding one custom
 * element per accepted match. An init call parses an expression file with XStream and merges it
 * into one shared ExpressionsObject, which validates names and type ids, compiles each regex into
 * a brics automaton and compiles the optional Groovy scripts for declarations, validation and
 * output values. Those scripts share a global object, a context map filled by declaration init
 * functions, and the notify console. After init has run at least once, process scans an item's
 * title and text with every expression, filters matches by script and by type, and attaches the
 * resulting attributed elements to the item.
 */
package it.jrc.extract.service;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.AutomatonMatcher;
import dk.brics.automaton.RegExp;
import dk.brics.automaton.RunAutomaton;

import groovy.lang.GroovyClassLoader;

import it.jrc.extract.model.Type;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleAttribute;
import it.jrc.rss.SimpleElement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one merged set of expressions; each init call adds a further list to it, and process reads
 * whatever has been merged so far.
 */
public final class ExpressionMatch {
    
    private static final Logger LOGGER = LogManager.getLogger(ExpressionMatch.class);
    
    /**
     * Created in the constructor and never replaced, so every init call merges into the same
     * types, expressions, context and global script state.
     */
    private ExpressionsObject _exprobj;
    
    /**
     * Same as the notify constructor with null, so script console output goes to standard out and
     * standard error.
     */
    public ExpressionMatch() {
        this(null);
    }
    
    /**
     * A null notify is replaced by a console that prints info to standard out and errors to
     * standard error; the chosen notify is later handed to every script as its console.
     */
    public ExpressionMatch(final ExpressionNotify notify ) {
        _exprobj = new ExpressionsObject();
        if (null != notify) {
            _exprobj._notify = notify;
        } else {
            _exprobj._notify = new ExpressionNotify() {
                
                @Override
                public void info(String message) {
                    System.out.println(message);
                }

                @Override
                public void error(String message) {
                    System.err.println(message);
                }
                
            };
        }
    }
    
    /**
     * The resources path is the file's parent directory, so a bare name such as "list.xml" gives a
     * null path, and file-mode regexes then resolve their word files against the working
     * directory.
     */
    public void init(
            final String expressionfile ) 
            throws VariantException {
        
        this.init(expressionfile, new File(expressionfile).getParent());
    }
    
    /**
     * Reads the file as UTF-8, parses it with the same XStream setup that saveTo writes with,
     * names the list and merges it; parse errors are wrapped with the file name, I/O errors are
     * wrapped as they are.
     */
    public void init(
            final String expressionfile,
            final String resourcespath ) 
            throws VariantException {
        
        ExpressionsList exprlist = null;
        final XStream xstream = ExpressionMatch.getXStream();
        try {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(expressionfile), "UTF-8"));
                exprlist = (ExpressionsList) xstream.fromXML(br);
            } finally {
                if (null != br) {
                    br.close();
                }
            }
        } catch (final XStreamException xsex) {
            throw new VariantException("init(" + expressionfile + ") cannot parse the xml", xsex);
        } catch (final IOException ioex) {
            throw new VariantException(ioex);
        }
        // Only the last path part is kept, so "/data/events.xml" names the list "events.xml" in
        // later log and error messages.
        exprlist.setName(new File(expressionfile).getName());            
        this.init(exprlist, resourcespath);        
    }
    
    /**
     * The logged count is the size of this list alone, not of all expressions merged so far; a
     * list with no expressions logs zero.
     */
    public void init(
            final ExpressionsList exprlist,
            final String resourcespath ) 
            throws VariantException {
        
        LOGGER.info("init("+exprlist._name+","+resourcespath+") to merge");
        _exprobj.merge(exprlist, resourcespath);
        LOGGER.info("expressionmatch loaded with #[" + (null != exprlist._lexpression ? exprlist._lexpression.size() : 0) + "] expressions");
    }
    
    /**
     * Needs at least one prior init call. Matches are added to rssi as elements; a failing
     * validate or produce script aborts the whole item with a VariantException, so elements added
     * for earlier matches stay on the item.
     */
    public void process(
            final RSSItem rssi,
            final String[] types ) 
            throws VariantException {
        
        LOGGER.info("receives process on item ["+rssi.getGuid()+"]");
        
        // Offsets are taken in this combined string, so with title "Flood" and text "Rain fell"
        // the stream is "Flood. Rain fell" and a match on "Rain" gets pos 7, not 0.
        final String stream;
        if (null != rssi.getTitle() && !"".equals(rssi.getTitle())) {
            stream = rssi.getTitle() + ". " + rssi.getText();
        } else {
            stream = rssi.getText();
        }
        // Sorted in place, which changes the caller's array, because the binary searches below
        // give correct answers only on a sorted array.
        if (null != types) {
            Arrays.sort(types);
        }
        // Only an expression whose literal type output is absent from the filter is skipped here;
        // expressions whose type comes from a script still run and are filtered after their
        // attributes are built.
        for (final Expression expr : _exprobj._lexpression) {
            // if types passed to the method is not null, then restrict on the types defined within
            if (null != types && null != expr.getType() &&
                0 > Arrays.binarySearch(types, expr.getType())) {
                continue;
            }
            // The matcher automaton is rebuilt from the compiled automaton for every expression on
            // every call.
            final RunAutomaton ra = new RunAutomaton(expr._regex._automaton);
            final AutomatonMatcher am = ra.newMatcher(stream);
            // Each find moves past the previous match, and start and end are offsets into stream.
            while (am.find()) {
                final String term = stream.substring(am.start(), am.end());
                String[] groups = null;
                // Only groups mode compiles a Java pattern; in the other modes groups stays null
                // for the scripts.
                if (null != expr._regex._p) {
                    // The whole term is matched again so Java can supply the capture groups that
                    // the automaton cannot give.
                    final Matcher m = expr._regex._p.matcher(term);
                    // Brics and Java regex syntax differ, so a definition accepted by both may
                    // still disagree on a term; that case fails hard rather than giving wrong
                    // groups.
                    if (!m.matches()) {
                        throw new AssertionError("regex [" + expr._regex._definition + "] matches in brics and should match in java as well");
                    }
                    final int gc = m.groupCount();
                    // Slot 0 is left null and slot i holds capture i, so the pattern "(\d+)-(\d+)"
                    // on "12-34" gives [null, "12", "34"].
                    groups = new String[gc + 1];
                    for (int i = 0; i < gc; i++) {
                            groups[i + 1] = m.group(i + 1);
                    }
                }
                LOGGER.debug("item ["+rssi.getGuid()+"] matched ["+expr._regex._definition+"] on ["+term+"]");
                String name = null;
                // The validate script receives the full stream, the term, its start offset and the
                // groups; a false result drops this match only, and the name it sets, possibly
                // null, is passed to every produce script.
                if (null != expr._validate) {
                    final Object[] obj = expr.validate(stream, term, am.start(), groups);
                    if (!(Boolean)obj[0]) {
                        continue;
                    }
                    name = (String)obj[1]; 
                }
                final SimpleElement se = new SimpleElement("emm:custom", term);
                // The literal value wins when an output has both value and script; a keyed script
                // must return one String, and a keyless script returns a map whose every entry
                // becomes an attribute.
                for (final Output out : expr._loutput) {
                    if (null != out._value) {
                        se.addAttribute(out._key, out._value);
                    } else if (null != out._key) {
                        se.addAttribute(out._key, (String)out.produceValue(term, groups, name));
                    } else {
                        final Map<String, String> mss = (Map<String, String>)out.produceValue(term, groups, name);
                        for (final Map.Entry<String, String> msse : mss.entrySet()) {
                            se.addAttribute(msse.getKey(), msse.getValue());
                        }
                    }
                }
                // pos is added after the outputs.
                se.addAttribute("pos", String.valueOf(am.start()));
                String type = null;
                boolean hasname = false;
                // Every attribute name must start with a letter followed by letters, digits or
                // underscores; when several attributes are named type, the last one seen is kept.
                for (final SimpleAttribute sa : se.getAttributes()) {
                    // VALID AttributeNames REGULAR EXPRESSION: [A-Za-z][A-Za-z0-9_]*
                    if (!sa.name.matches("[A-Za-z][A-Za-z0-9_]*")) {                        
                        throw new AssertionError("SimpleElement [" + se.getValue() + "] attribute name [" + sa.name + "] not valid");
                    }
                    if ("type".equals(sa.name)) {
                        type = sa.value;
                    }
                    if ("name".equals(sa.name)) {
                        hasname = true;
                    }
                }
                // Without a name attribute the matched term itself becomes the name.
                if (!hasname) {
                    se.addAttribute("name", se.getValue());
                }
                boolean add = false;
                // An element without a type is accepted only with no attribute but its name and
                // pos, and is added only when no types filter was given.
                if (null == type) {
                    if (2 < se.getAttributes().size()) {
                        throw new AssertionError("SimpleElement [" + se.getValue() + "] has no attribute whose name equals to [type]");
                    }
                    if (null == types) {
                        add = true;
                    }
                } else if (_exprobj.getTypes().contains(new Type(type, null))) {
                    if (null == types) {
                        add = true;
                    } else if (null != types && -1 < Arrays.binarySearch(types, type)) {
                        add = true;
                    }
                }
                if (add) {
                    rssi.addElement(se);
                }
            }
        }
    }

    /**
     * Writes the list as UTF-8 XML with the same XStream setup init reads with, so a saved file
     * can be loaded back by init.
     */
    static public void saveTo(
            final ExpressionsList exprlist,
            final String expressionfile) 
            throws IOException {
        final XStream xstream = ExpressionMatch.getXStream();
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(expressionfile), "UTF-8"));
            xstream.toXML(exprlist, bw);
        } finally {
            if (null != bw) {
                bw.close();
            }
        }
    }
    
    /**
     * Builds the XStream used both to read and to write lists; parsing goes through the StAX
     * driver, while writing uses a pretty printer that wraps script-bearing text in CDATA.
     */
    private static XStream getXStream() {

        final XStream result = new XStream(new StaxDriver() {

                @Override
                public HierarchicalStreamWriter createWriter(Writer out) {
                        return new PrettyPrintWriter(out) {
                                // Reset on every node start, so only text written directly inside
                                // a declaration, regex, validate or output node is wrapped.
                                private boolean cdata = false;

                                @Override
                                public void startNode(String name) {
                                        cdata = "declaration".equals(name) 
                                                || "regex".equals(name)
                                                || "validate".equals(name)
                                                || "output".equals(name);
                                        super.startNode(name);
                                }

                                // CDATA keeps characters such as < and & in Groovy code and
                                // regexes readable instead of escaping them as entities.
                                @Override
                                protected void writeText(QuickWriter writer, String text) {
                                        if(this.cdata) {
                                                writer.write("<![CDATA[");
                                                writer.write(text);
                                                writer.write("]]>");
                                        } else {
                                                super.writeText(writer, text);
                                        }
                                }
                        };
                }

        });
        // Registers the XML aliases, implicit lists and attribute converters declared by
        // annotations, starting at ExpressionsList.
        result.processAnnotations(ExpressionMatch.ExpressionsList.class);
        return result;
    }
    
    public static final class ExpressionsObjectHelper {
        
        /**
         * Removes the first method matching "public void init() {" together with its body, found
         * by counting braces, so the init function runs only once at merge time and not inside the
         * global class; code without such a method comes back unchanged.
         */
        public static String stripeInit(
                final String code ) {
        
            String result = code;
            int begin = -1;
            final Matcher matcher = Pattern.compile("public\\s+void\\s+init\\s*\\(\\s*\\)\\s*\\{").matcher(code);
            if (matcher.find()) {
                begin = matcher.start();
            }
            int end = -1;
            if (-1 != begin) {
                int last = begin;
                int count = 0;
                int nexto;
                int nextc;
                // Walks from brace to brace: an opening brace before the next closing one raises
                // the depth, otherwise the depth falls. For "A public void init() { if (x) { y();
                // } } B" the depth goes 1, 2, 1, 0 and end stops on the last closing brace,
                // leaving "A  B".
                do {
                    nexto = code.indexOf('{', last + 1);
                    nextc = code.indexOf('}', last + 1);
                    if (-1 != nexto 
                            && nexto < nextc) {
                        count++;
                        last = nexto;
                    } else {
                        count--;
                        last = nextc;
                    }
                } while (0 != count);
                // nextc here is the brace that brought the depth back to zero, so the cut below
                // includes it.
                end = nextc;
            }
            if (-1 != begin 
                    && -1 != end) {
                result = result.substring(0, begin) +
                        result.substring(end + 1);
            }
            return result;
        }
        
    }

    /**
     * Merged state shared by all loaded lists: the accumulated global Groovy code and its current
     * instance, the notify console, the context map filled by init functions, and the declared
     * types and expressions.
     */
    public static final class ExpressionsObject {
        
        private String _gglobalcode = null;
        private Object _gglobal = null;
        private ExpressionNotify _notify = null;
        private Map<String, Object> _context = new HashMap<String, Object>();
        private List<Type> _ltype = new ArrayList<Type>();
        private List<ExpressionMatch.Expression> _lexpression = new ArrayList<ExpressionMatch.Expression>();

        private ExpressionsObject() {
        }
        
        /**
         * Runs in a fixed order: declaration scripts first, so the global object and context
         * exist, then types, then expressions, whose scripts are bound to that global object while
         * they are compiled.
         */
        private void merge(
                final ExpressionsList exprlist,
                final String resourcespath )
                throws VariantException {
        
            // A blank or absent declaration skips all script work, and the global object from
            // earlier lists stays as it was.
            if (null != exprlist._declaration && !"".equals(exprlist._declaration.trim())) {
                String scode = "public class Groovy {" +
                        "public String resourcespath;" +
                        "public Map<String, Object> context;" +
                        "public Object console;" +
                        exprlist._declaration +
                        "}";
                try {
                    // This first class includes the init function, so it can run once with the
                    // list's own resources path, a fresh context map and the console.
                    Class<?> clasz = new GroovyClassLoader().parseClass(scode);
                    final Object object = clasz.newInstance();
                    Method method = null;
                    try {
                        // An init function is optional; without one, nothing runs and the context
                        // is left unchanged.
                        method = clasz.getMethod("init");
                    } catch (final NoSuchMethodException nsme) { }
                    if (null != method) {
                        Field fresourcespath = clasz.getField("resourcespath");
                        fresourcespath.set(object, resourcespath);
                        final HashMap<String, Object> mso = new HashMap<String, Object>();
                        Field fcontext = clasz.getField("context");
                        fcontext.set(object, mso);
                        Field fconsole = clasz.getField("console");
                        fconsole.set(object, _notify);
                        method.invoke(object);
                        // Keys set by this list's init may not already exist from an earlier list,
                        // so one list cannot overwrite another's context values; the check happens
                        // before anything is added, so a clash leaves the context unchanged.
                        for (final Map.Entry<String, Object> emso : mso.entrySet()) {
                            if (_context.containsKey(emso.getKey())) {
                                throw new VariantException("merge(" + exprlist._name +
                                        ") init function overwrites already set value in context for key [" +
                                        emso.getKey() + "]");
                            }
                        }
                        _context.putAll(mso);
                        LOGGER.debug("merge("+exprlist._name+") init function #["+mso.size()+"] new context values");
                    }
                } catch (final Throwable th) {
                    LOGGER.warn("expressionlist cannot init("+resourcespath+") with script ["+exprlist._declaration+"]", th);
                    throw new VariantException("an error occurred while parsing script init for init() function", th);
                }
                // Declarations from all lists are joined by newlines with their init functions
                // removed, and the whole text is compiled again as one class.
                if (null == _gglobalcode) {
                    _gglobalcode = ExpressionsObjectHelper.stripeInit(exprlist._declaration);
                } else {
                    _gglobalcode = _gglobalcode + "\n" + ExpressionsObjectHelper.stripeInit(exprlist._declaration);
                }
                try {
                    // The global object is rebuilt on every merge that has a declaration, with the
                    // current resources path and the shared context map. Scripts compiled in
                    // earlier merges keep the global object they were given then, so only scripts
                    // compiled later see functions from later lists.
                    scode = "public class Groovy {" +
                            "public String resourcespath;" +
                            "public Map<String, Object> context;" +
                            "public Object console;" +
                            _gglobalcode +
                            "}";
                    @SuppressWarnings("resource")
                    Class<?> clasz = new GroovyClassLoader().parseClass(scode);
                    _gglobal = clasz.newInstance();
                    Field fresourcespath = clasz.getField("resourcespath");
                    fresourcespath.set(_gglobal, resourcespath);
                    Field fcontext = clasz.getField("context");
                    fcontext.set(_gglobal, _context);
                    Field fconsole = clasz.getField("console");
                    fconsole.set(_gglobal, _notify);
                } catch (final Throwable th) {
                    LOGGER.warn("expressionlist cannot init with script ["+scode+"]", th);
                    throw new VariantException("an error occurred while parsing script init for global functions", th);
                }            
            }
            // Each type needs a non-empty id and description, and its id must differ from every
            // type already kept; a type is kept at once, so a repeat within the same list is
            // caught too, and types kept before a failing one remain.
            if (null != exprlist._ltype) {
                for (final Type type : exprlist._ltype) {
                    if (null != type.getId() && !"".equals(type.getId())) {
                        if (null != type.getDescription() && !"".equals(type.getDescription())) {
                            for (final Type t : _ltype) {
                                if (type.getId().equals(t.getId())) {
                                    throw new VariantException("an error occurred while loading list ["+
                                            exprlist._name + "] because type id [" +
                                            type.getId() + "] is equal to another type id previously loaded");
                                }
                            }
                            _ltype.add(type);
                        } else {
                            throw new VariantException("an error occurred while loading list ["+
                                    exprlist._name + "] because a type description is [missing or empty string]");                            
                        }
                    } else {
                        throw new VariantException("an error occurred while loading list [" + 
                                exprlist._name + "] because a type id is [missing or empty string]");
                    }
                }
                LOGGER.debug("merge("+exprlist._name+") #["+exprlist._ltype.size()+"] new types");
            }
            // Each expression needs a non-empty name unique across all lists and a non-empty regex
            // definition; it is compiled before its outputs are checked and is added only when all
            // of its checks pass.
            if (null != exprlist._lexpression) {
                for (final ExpressionMatch.Expression expr : exprlist._lexpression) {
                    if (null != expr.getName() && !"".equals(expr.getName())) {
                        for (final ExpressionMatch.Expression e : _lexpression) {
                            if (expr.getName().equals(e.getName())) {                                
                                throw new VariantException("an error occurred while loading list [" +
                                        exprlist._name + "] because expression name [" + 
                                        expr.getName() + "] is equal to another expression name previously loaded");
                            }
                        }
                        if (null != expr._regex &&
                            null != expr._regex._definition && !"".equals(expr._regex._definition)) {
                            // Set before init so regex compile errors can name the expression.
                            expr._regex._expression = expr;
                            expr.init(resourcespath, this);
                            // An output needs a key or a script, and a literal value or a script:
                            // key "type" with value "EVENT" passes, a script alone passes, a key
                            // with neither value nor script fails.
                            for (final ExpressionMatch.Output o : expr._loutput) {
                                if ((null == o._key || "".equals(o._key)) &&
                                    (null == o._produce || "".equals(o._produce))) {
                                    throw new VariantException("an error occurred while loading list [" + 
                                        exprlist._name + "] because expression [" + expr._name + "] has an output whose key is [missing or empty string]");                                    
                                }
                                if ((null == o._value || "".equals(o._value)) &&
                                    (null == o._produce || "".equals(o._produce))) {
                                    throw new VariantException("an error occurred while loading list [" +
                                        exprlist._name + "] because expression [" + expr._name + "] has an output whose value is [missing or empty string]");                                    
                                }
                                o._expression = expr;
                            }
                            _lexpression.add(expr);
                        } else {
                            throw new VariantException("an error occurred while loading list [" + 
                                    exprlist._name + "] because expression [" + expr._name + "] regex is [missing or empty string]");
                        }
                    } else {
                        throw new VariantException("an error occurred while loading list [" +
                                exprlist._name + "] because an expression name is [missing or empty string]");
                    }
                }
                LOGGER.debug("merge("+exprlist._name+") #["+exprlist._lexpression.size()+"] new expressions");
            }
        }
        
        public String getGlobalCode() {
            return _gglobalcode;
        }
        
        /**
         * Returns the live list, which process consults to decide whether a type is declared.
         */
        public List<Type> getTypes() {
            return _ltype;
        }
        
        public List<ExpressionMatch.Expression> getExpressions() {
            return _lexpression;
        }
    
    }

    /**
     * Root of an expression file: an optional declaration text, then type and expression entries
     * listed directly under the root without wrapper elements.
     */
    @XStreamAlias("expressions")
    public static final class ExpressionsList {
        
        private String _name;
        @XStreamAlias("declaration")
        private String _declaration;
        @XStreamImplicit
        private List<Type> _ltype;
        @XStreamImplicit
        private List<ExpressionMatch.Expression> _lexpression;
        
        public ExpressionsList(){
        }
        
        /**
         * Lists built from arrays are fixed in size and backed by those arrays.
         */
        public ExpressionsList(
                final String declaration,
                final Type[] atype,
                final ExpressionMatch.Expression[] aexpression ) {
        
            _declaration = declaration;
            _ltype = Arrays.asList(atype);
            _lexpression = Arrays.asList(aexpression);
        }
        
        public void setName(
                final String name ) {
        
            _name = name;
        }
        
    }
      
    /**
     * One matching rule: a regex, a unique name, an optional validation script, and outputs that
     * become the attributes of each accepted match.
     */
    @XStreamAlias("expression")
    public static final class Expression {
        
        @XStreamAlias("regex")
        private ExpressionMatch.Regex _regex;
        @XStreamAlias("name")
        private String _name;
        @XStreamAlias("description")
        private String _description;
        @XStreamAlias("validate")
        private String _validate;
        /**
         * The compiled validation class instance and its groovy method, both set by init only when
         * a validation script is present.
         */
        private Object _gvalidate;
        private Method _mvalidate;
        @XStreamImplicit
        private List<ExpressionMatch.Output> _loutput;
        
        public Expression(){
        }
        
        public Expression(
                final ExpressionMatch.Regex regex,
                final String name,
                final String description,
                final String validate,
                final ExpressionMatch.Output[] aoutput ) {
        
            _regex = regex;
            _name = name;
            _description = description;
            _validate = validate;
            _loutput = Arrays.asList(aoutput);
        }
        
        /**
         * Takes the value of the first output whose key is "type"; when that output's value comes
         * from a script, the result is null and process cannot prefilter the expression by type.
         */
        private String getType() {
    
            String result = null;
            for (final ExpressionMatch.Output out : _loutput) {
                if ("type".equals(out._key)) {
                    result = out._value;
                    break;
                }
            }
            return result;
        }
        
        /**
         * Blank scripts count as absent and absent outputs as an empty list, so later code can
         * test for null and loop without checks; the regex is compiled before any script.
         */
        private void init(
                final String resourcespath,
                final ExpressionMatch.ExpressionsObject exprobj ) 
                throws VariantException {
            
            if (null != _validate && "".equals(_validate.trim())) {
                _validate = null;
            }
            if (null == _loutput) {
                _loutput = new ArrayList<ExpressionMatch.Output>();
            }
            _regex.init(resourcespath, exprobj);
            if (null != _validate) {
                try {
                    // Each whole word "name" in the script becomes name[0], a one-slot array the
                    // caller reads back, so "name = term.toUpperCase(); return true" lets the
                    // script report a name as well as its verdict.
                    String scode = "public class Groovy {" +
                            "public Object global;" +
                            "public Map<String, Object> context;" +
                            "public Object console;" +
                            "public Object groovy(final String stream, final String term, final Integer position, final String[] groups, final String[] name) {\n" +
                            _validate.replaceAll("\\bname\\b", "name[0]") +
                            "}}";
                    Class<?> clasz = new GroovyClassLoader().parseClass(scode);
                    _gvalidate = clasz.newInstance();
                    Field fglobal = clasz.getField("global");
                    // Bound now to the global object of this merge, not to any rebuilt later.
                    fglobal.set(_gvalidate, exprobj._gglobal);
                    Field fcontext = clasz.getField("context");
                    fcontext.set(_gvalidate, exprobj._context);
                    Field fconsole = clasz.getField("console");
                    fconsole.set(_gvalidate, exprobj._notify);
                    _mvalidate = clasz.getMethod("groovy", String.class, String.class, Integer.class, String[].class, String[].class);
                } catch (final Throwable th) {
                    LOGGER.warn("expression ["+_regex._definition+"] cannot init() with script ["+_validate+"]", th);
                    throw new VariantException("an error occurred while parsing script of expression ["+_name+"] validation", th);
                }
            }
            LOGGER.debug("expression ["+_regex._definition+"] init() with script ["+_validate+"] done");
            for (final ExpressionMatch.Output o : _loutput) {
                // Set before init, whose error messages name the expression.
                o._expression = this;
                o.init(exprobj);
            }
        }
    
        /**
         * Returns a pair of the script's Boolean verdict and the name it set, or null when it set
         * none; any script failure or non-Boolean result is logged and rethrown as a
         * VariantException.
         */
        private Object[] validate(
                final String stream,
                final String term,
                final int position,
                final String[] groups ) 
                throws VariantException {

            Object[] result = new Object[]{false, null};
            try {
                final String[] aname = new String[1];
                final Object oresult = _mvalidate.invoke(_gvalidate, stream, term, position, groups, aname);
                if (!(oresult instanceof Boolean)) {
                    throw new AssertionError("expression ["+_regex._definition+"] validate with script ["+_validate+"] is [" +
                            oresult.getClass().getName() + "] but must be [Boolean]");
                }
                result = new Object[]{oresult, aname[0]};
                LOGGER.debug("expression ["+_regex._definition+"] validate ["+term+"] with script ["+_validate+"] return ["+result[0]+"]");    
            } catch (final Throwable th) {
                LOGGER.warn("expression ["+_regex._definition+"] cannot validate ["+term+"] with script ["+_validate+"]", th);
                throw new VariantException("an error occurred while doing expression ["+_name+"] validation on term ["+term+"]", th);
            }
            return result;
        }
        
        public ExpressionMatch.Regex getRegex() {
            return _regex;
        }

        public String getName() {
            return _name;
        }

        public String getDescription() {
            return _description;
        }

        public String getValidate() {
            return _validate;
        }
        
        public List<ExpressionMatch.Output> getOutputs() {
            return _loutput;
        }
        
    }
    
    /**
     * Definition text is the element body and mode an attribute; absent, "basic" and "groups"
     * modes compile the text itself, "file" names a word file and "script" holds Groovy code that
     * returns regex fragments.
     */
    @XStreamAlias("regex")
    @XStreamConverter(value=ToAttributedValueConverter.class, strings={"_definition"})
    public static final class Regex {
        
        @XStreamAsAttribute
        @XStreamAlias("mode")
        private String _mode;
        private String _definition;
        // Back-reference used only to name the expression in error messages; it must be set before
        // init.
        private ExpressionMatch.Expression _expression;
        // The compiled matcher automaton; the Java pattern is built only in groups mode.
        private Automaton _automaton;
        private Pattern _p;
        
        public Regex() {
        }
        
        public Regex(
                final String mode,
                final String definition ) {
            
            _mode = mode;
            _definition = definition;
        }
        
        @SuppressWarnings("resource")
        private void init(
                final String resourcespath,
                final ExpressionMatch.ExpressionsObject exprobj ) 
                throws VariantException {
            
            // The INTERVAL flag lets brics read numeric intervals written as <n-m> in the
            // definition.
            if (null == _mode || "basic".equals(_mode) || "groups".equals(_mode)) {
                try {
                    _automaton = (new RegExp(_definition, RegExp.INTERVAL)).toAutomaton();
                } catch (IllegalArgumentException iaex) {
                    throw new VariantException("an error occurred while init expression [" +
                            _expression._name + "] because its regex [" + _definition + "] syntax is not valid for brics regex", iaex);
                }
                if ("groups".equals(_mode)) {
                    try {
                        _p = Pattern.compile(_definition);
                    } catch (final PatternSyntaxException psex) {
                        throw new VariantException("an error occurred while init expression [" +
                            _expression._name + "] in mode [groups] because its regex [" + _definition + "] syntax is not valid for java regex", psex);
                    }
                }
            } else if ("file".equals(_mode) || "script".equals(_mode)) {
                List<String> ls = new ArrayList<String>();
                if ("file".equals(_mode)) {
                    try {
                        BufferedReader br = null;
                        try {
                            // The file is resolved against the resources path; a null path makes
                            // it relative to the working directory.
                            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(resourcespath, _definition)), "UTF-8"));
                            String stream = null;
                            while ((stream = br.readLine()) != null) {
                                // Blank lines and lines starting with # are skipped; other lines
                                // are backslash-escaped so they match literally, e.g. "a.b(c)"
                                // becomes "a\.b\(c\)".
                                if (!"".equals(stream) && !stream.startsWith("#")) {
                                    stream = stream.replaceAll("[\\(\\)\\[\\]\\{\\}\\<\\>\\.\\-\\?\\*\\+\\|\"\\\\]", "\\\\$0");
                                    ls.add(stream);
                                }
                            }
                        } finally {
                            if (null != br) {
                                br.close();
                            }
                        }
                    } catch (final IOException ioex) {
                        LOGGER.warn("expression ["+_definition+"] cannot init() with file ["+_definition+"]", ioex);
                        throw new VariantException("an error occurred while init expression [" +
                                _expression._name + "] in mode [file]", ioex);
                    }
                } else if ("script".equals(_mode)) {
                    try {
                        // The script runs once here with the resources path, this merge's global
                        // object, the shared context and the console, and must return a list of
                        // regex strings.
                        String scode = "public class Groovy {" +
                                "public Object groovy(final String resourcespath, final Object global, final Map<String, Object> context, final it.jrc.extract.service.ExpressionMatch.ExpressionNotify console) {\n" +
                                _definition +
                                "}}";
                        Class<?> clasz = new GroovyClassLoader().parseClass(scode);
                        final Object gregex = clasz.newInstance();
                        final Method mregex = clasz.getMethod("groovy", String.class, Object.class, Map.class, ExpressionMatch.ExpressionNotify.class);
                        final Object oresult = mregex.invoke(gregex, resourcespath, exprobj._gglobal, exprobj._context, exprobj._notify);
                        if (!(oresult instanceof List)) {
                            throw new AssertionError("expression ["+_definition+"] init as script is [" +
                                    oresult.getClass().getName() + "] but must be [List]");
                        }
                        LOGGER.debug("expression ["+_definition+"] init as script return ["+oresult+"]");
                        final List<String> l = (List<String>)oresult;
                        for (final String s : l) {
                            // Each fragment is wrapped in parentheses so its own alternatives stay
                            // inside it when all fragments are joined.
                            ls.add("(" + s + ")");
                        }
                    }  catch (final Throwable th) {
                        LOGGER.warn("expression ["+_definition+"] cannot init() with script ["+_definition+"]", th);
                        throw new VariantException("an error occurred while init expression [" +
                                _expression._name + "] in mode [script]", th);
                    }
                }
                // Every fragment is prefixed with "|" and the leading one is dropped when
                // compiling, so ["a", "b"] gives "|a|b" and then "a|b".
                String regex = "";
                for (final String s : ls) {
                    regex = regex.concat("|").concat(s);
                }
                try {
                    // No fragment, from a word file of comments or an empty script list, matches
                    // nothing.
                    _automaton = regex.isEmpty() ? Automaton.makeEmpty() : (new RegExp(regex.substring(1), RegExp.INTERVAL)).toAutomaton();
                } catch (final IllegalArgumentException iaex) {
                    throw new VariantException("an error occurred while init expression [" +
                            _expression._name + "] in mode [" + _mode + "] because its regex [" + 
                            regex.substring(1) + "] syntax is not valid for brics regex", iaex);
                }
            } else {
                // Any other mode, including an unknown spelling, fails the merge.
                LOGGER.warn("expression ["+_definition+"] cannot init() because mode ["+_mode+"] is not supported");
                throw new VariantException("an error occurred while init expression [" +
                        _expression._name + "] because its mode [" + _mode + "] is not supported");
            }
        }
        
        public String getMode() {
            return _mode;
        }
        
        public String getDefinition() {
            return _definition;
        }
    }
    
    /**
     * One attribute source: key and value are XML attributes and the produce script is the element
     * text; the mix present decides how process uses it.
     */
    @XStreamAlias("output")
    @XStreamConverter(value=ToAttributedValueConverter.class, strings={"_produce"})
    public static final class Output {
        
        @XStreamAsAttribute
        @XStreamAlias("key")
        private String _key;
        @XStreamAsAttribute
        @XStreamAlias("value")
        private String _value;
        private ExpressionMatch.Expression _expression;
        private String _produce;
        private Object _gproduce;
        private Method _mproduce;

        public Output() {
        }
        
        public Output(
                final String key,
                final String value,
                final String produce ) {
            
            _key = key;
            _value = value;
            _produce = produce;
        }
        
        // A blank script counts as absent; a present one is compiled into a method taking the
        // term, the groups and the validated name, bound to the global object, context and console
        // of this merge.
        private void init(
                final ExpressionMatch.ExpressionsObject exprobj ) 
                throws VariantException {
        
            if (null != _produce && "".equals(_produce.trim())) {
                _produce = null;
            }
            if (null != _produce) {
                try {
                    String scode = "public class Groovy {" +
                            "public Object global;" +
                            "public Map<String, Object> context;" +
                            "public Object console;" +
                            "public Object groovy(String term, String[] groups, String name) {\n" +
                            _produce +
                            "}}";
                    Class<?> clasz = new GroovyClassLoader().parseClass(scode);
                    _gproduce = clasz.newInstance();
                    Field fglobal = clasz.getField("global");
                    fglobal.set(_gproduce, exprobj._gglobal);
                    Field fcontext = clasz.getField("context");
                    fcontext.set(_gproduce, exprobj._context);
                    Field fconsole = clasz.getField("console");
                    fconsole.set(_gproduce, exprobj._notify);
                    _mproduce = clasz.getMethod("groovy", String.class, String[].class, String.class);
                } catch (final Throwable th) {
                    LOGGER.warn("expression ["+_expression._name+"] output for key ["+_key+"] cannot init() with script ["+_produce+"]", th);
                    throw new VariantException("an error occurred while parsing script of expression ["+_expression._name+"] output for key ["+_key+"]", th);
                }
            }
            LOGGER.debug("expression output ["+_key+"] init() with script ["+_produce+"] done");            
        }
        
        // Requires a compiled script; a keyed output must yield a String and a keyless one a Map,
        // and any failure, including a wrong result type, is logged and rethrown as a
        // VariantException.
        private Object produceValue(
                final String term,
                final String[] groups,
                final String name) 
                throws VariantException {
            
            Object result = null;
            try {
                final Object oresult = _mproduce.invoke(_gproduce, term, groups, name);
                if (null != _key && !(oresult instanceof String)) {
                    throw new AssertionError("expression output ["+_key+"] produce ["+term+"] with script ["+_produce+"] is [" +
                            oresult.getClass().getName() + "] but must be [String]");
                }
                if (null == _key && !(oresult instanceof Map)) {
                    throw new AssertionError("expression output ["+_key+"] produce ["+term+"] with script ["+_produce+"] is [" +
                            oresult.getClass().getName() + "] but must be [Map<String, String>]");
                }
                result = oresult;
                LOGGER.debug("expression ["+_expression._name+"] output for key [" + _key + "] produce ["+term+"] with script [" +
                    _produce+"] return ["+result+"]");
            } catch (final Throwable th) {
                LOGGER.warn("expression ["+_expression._name+"] output for key ["+_key+"] cannot produce ["+term+"] with script ["+_produce+"]", th);
                throw new VariantException("an error occurred while producing expression ["+_expression._name+"] output for key ["+_key+"] on term ["+term+"]", th);
            }
            return result;
        }

        public String getKey() {
            return _key;
        }

        public String getValue() {
            return _value;
        }

        public String getProduce() {
            return _produce;
        }
        
    }
    
    /**
     * Console passed to every script as console, and to the init function of each declaration; the
     * no-argument constructor prints to standard out and standard error.
     */
    public static interface ExpressionNotify {
        
        public void info(String message);
        public void error(String message);
        
    }
}
