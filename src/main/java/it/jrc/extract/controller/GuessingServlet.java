package it.jrc.extract.controller;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.dispatcher.QAlert;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Java HTTP servlet class file.<p/>
 * 
 * Posted jobs are queued and processed by a pool of GuessingThread; 
 * other requests are handled by the GuessingController.<p/>
 * 
 * Servlet init parameters:<br/>
 * jobQ (directory, default "jobs/"), qDef (file, default "queues.xml"), 
 * threadNum (default 0), Qs (directory, default "Qs/"), 
 * errorsPath (directory, mandatory), resourcesPath (directory, mandatory)
 */
public final class GuessingServlet extends HttpServlet {
	
	private Scheduler _scheduler;
	private Dispatcher _dispatcher;
	private String _jobqueue = null;
	private GuessingThread[] _threadpool;

	
	/**
	 * Construct an instance of this servlet class.
	 * 
	 */
	public GuessingServlet() {
		super();
	}
	
	
	/**
	 * @see javax.servlet.Servlet#init(ServletConfig)
	 * @throws ServletException if initialization fails
	 */
	@Override
	public void init(ServletConfig sercon) throws ServletException {
		// Runs before any field is set, so a failure here or below reaches destroy() with null
		// fields; destroy() null-checks each one.
		super.init(sercon);
		long timestamp = System.currentTimeMillis();
		LOGGER.info("receives init() " + this + " " + this.getClass() 
			+ " at " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(timestamp));
		try {
			// Directory parameters come back absolute, with '/' separators and a trailing '/'.
			// Only errorsPath and resourcesPath are created when missing.
			_jobqueue = getServletInitParameterPath(sercon, "jobQ", 'd', "jobs/", false);
			String queuesdefinition = getServletInitParameterPath(sercon, "qDef", 'f', "queues.xml", false);
			// A non-numeric value throws NumberFormatException. A negative one fails at the array
			// allocation below. Both end up wrapped as ServletException. With the default 0,
			// posted jobs are scheduled but no thread takes them.
			int threadnum = getServletInitParameterInteger(sercon, "threadNum", 0);
			String dispatcherqueues = getServletInitParameterPath(sercon, "Qs", 'd', "Qs/", false);
			String errorspath = getServletInitParameterPath(sercon, "errorsPath", 'd', null, true);
			String resourcespath = getServletInitParameterPath(sercon, "resourcesPath", 'd', null, true);
			_dispatcher = new Dispatcher();
			_dispatcher.setQAlert(5000, new QAlert() { 
				public void qSize(String qname, int size) { 
					LOGGER.debug("queue [" + qname + "] now contains [" + size + "] items"); 
				}
			});
			try {
				// Queues must exist before any GuessingThread can send to the dispatcher.
				_dispatcher.initQs(queuesdefinition, dispatcherqueues);
			} catch (Exception ex) {
				throw new ServletException("while Dispatcher does initQs(" + queuesdefinition + "," + dispatcherqueues + ") got [" + ex.getClass() + ": " + ex.getMessage() + "]", ex);
			}
			_scheduler = new Scheduler(_jobqueue);
			VariantGuessPool p = VariantGuessPool.getInstance();
			// The pool is loaded before the threads start, because each job acquires it.
			p.init(resourcespath);
			_threadpool = new GuessingThread[threadnum];
	        for (int i = 0; i < threadnum; i++) {
				GuessingThread gt = new GuessingThread("entgue-t" + i, _scheduler, _dispatcher, errorspath);
	        	gt.start();
	        	_threadpool[i] = gt;
				LOGGER.info("thread [" + gt.getName() + "] started");
	        }
			// The scheduler starts only after the worker threads exist.
			_scheduler.start();
			LOGGER.info("init() done");
		} catch (ServletException sex) {
			LOGGER.error("cannot init()", sex);
			// The container does not call destroy() after a failed init(), so partially built
			// resources are released here.
			destroy();
			throw sex;
		} catch (Throwable th) {
			LOGGER.error("cannot init()", th);
			destroy();
			throw new ServletException("cannot init()", th);
		}
	}


	/**
	 * @see javax.servlet.Servlet#destroy()
	 */
	@Override
	public void destroy() {
		LOGGER.info("receives destroy()");
		LOGGER.info("proper shutdown is completed when 'shutdown completed' is logged");
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Each resource is checked for null because this also runs from a failed init().
		if (_scheduler != null) {
			_scheduler.destroy();
			_scheduler = null;
		}
		if (_threadpool != null) {
			for (GuessingThread t : _threadpool) {
				t.end();
				try {
					t.join();
				} catch (InterruptedException iex) {
					LOGGER.warn("while destroy() joins thread [" + t.getName() + "] got [" + iex.getMessage() + "]", iex);
				}
				LOGGER.info("thread [" + t.getName() + "] end");
			}
		}
		_threadpool = null;
		// Destroyed only after the threads ended, so a job being sent still reaches the queues.
		if (_dispatcher != null) {
			_dispatcher.destroy();
			_dispatcher = null;
		}
		try { VariantGuessPool.getInstance().term(); } catch (Exception ex) { LOGGER.warn("cannot term() [VariantPool]", ex); }
		LOGGER.info("shutdown completed");
		LOGGER.info("destroy() done");
	}
	
	   
	/**
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest,HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException { 
		doProcess(req, res); 
	}
	
	
	/**
	 * A post with an "id" parameter puts its "xml" parameter in queue for processing;
	 * any other post is processed as a GET<br/>
	 * 
	 * @param req posted request
	 * @param res generated result
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest,HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException { 
		String sid = req.getParameter("id");
		// An empty "id" counts as absent and is handled like a GET.
		if (sid == null || sid.equals("")) {	// normal doPost behaviour
			doProcess(req, res);
		} else {
			// receive (and store) Job
			LOGGER.debug("receives job with sid [" + sid + "]");
			// The sid becomes a file name under the job queue, so it must resolve to a file inside
			// that directory.
			if (!isInsideDirectory(_jobqueue, sid)) {
				LOGGER.warn("job sid [" + sid + "] does not denote a file in the job queue");
				res.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			String sxml = req.getParameter("xml");
			CachedJob job = CachedJob.makeJob(_jobqueue, sid, sxml);
			_scheduler.schedule(job);
			// Success is reported with status only and no body.
			res.setStatus(HttpServletResponse.SC_OK);
		}
	}
	
	
	/**
	 * @param req GET or POST request
	 * @param res generated result
	 */
	private void doProcess(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			GuessingController.handleRequest(req, res);
		} catch (NestedServletException nsex) {
			LOGGER.error("cannot handleRequest", nsex);
			// NestedServletException carries its own HTTP status, which is passed to the client.
			res.sendError(nsex.getStatusCode(), nsex.getMessage()); 
		} catch (Throwable th) {
			LOGGER.error("cannot handleRequest", th);
			if (th instanceof ServletException) { throw (ServletException)th; }
			if (th instanceof IOException) { throw (IOException)th; }
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}


	/**
	 * @param directory base directory
	 * @param name file name relative to directory
	 * @return true if name denotes a file below directory
	 * @throws IOException if canonical paths cannot be resolved
	 */
	private static boolean isInsideDirectory(String directory, String name) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links before the comparison. For example,
		// with base /srv/jobs the sid "../x" becomes /srv/x and is rejected.
		File base = new File(directory).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Path.startsWith compares whole name elements, so /srv/jobs2 is not inside /srv/jobs. A
		// name that resolves to the base itself, such as ".", is rejected.
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}


	/**
	 * Ensure path of dir exists (create all parents if needed)
	 * 
	 * @param dir path to check
	 * @throws IOException if path do not exists and cannot be created
	 */
	private static void assurePath(File dir) throws IOException  {
		if (!dir.exists()) {
			// mkdirs() also returns false when the directory appears in the meantime, so an
			// existing directory is accepted.
			if (!dir.mkdirs() && !dir.isDirectory()) { 
				throw new IOException("file mkdirs of [" + dir.getAbsolutePath() + "] failed");
			}
			LOGGER.debug("created path [" + dir.getAbsolutePath() + "]");
		}
	}
	
	
	/**
	 * Decode a String parameter in servlet config or return default value if missing
	 * 
	 * @param sc servlet config
	 * @param parametername parameter to decode
	 * @param defaultvalue if parameter is missing; may be null to denote a mandatory parameter
	 * @return <i>parameter value</i>
	 * @throws ServletException if <i>defaultvalue</i> is null and parameter missing
	 */
	private static String getServletInitParameterString(ServletConfig sc, 
			String parametername, String defaultvalue) throws ServletException {
		String result = sc.getInitParameter(parametername);
		// An empty value counts as missing.
		if (result == null || result.equals("")) {
			if (defaultvalue == null) {
				throw new ServletException("servlet init parameter [" + parametername + "] is mandatory");
			} else {
				result = defaultvalue;
			}
		}
		LOGGER.info("servlet init parameter [" + parametername + "] is [" + result + "]");
		return result;
	}
	
	
	/**
	 * Decode a path parameter in servlet config or return default value if missing
	 * 
	 * @param sc servlet config
	 * @param parametername parameter to decode
	 * @param parametertype 'd' directory or 'f' file
	 * @param defaultvalue if parameter is missing; may be null to denote a mandatory parameter
	 * @param create if true create directory (it is meaningful for 'd' parametertype)
	 * @return <i>parameter value</i>
	 * @throws ServletException if <i>defaultvalue</i> is null and parameter missing
	 */
	private static String getServletInitParameterPath(ServletConfig sc, 
			String parametername, char parametertype,
			String defaultvalue, boolean create) throws ServletException {
		String result = sc.getInitParameter(parametername);
		if (result == null || result.equals("")) {
			if (defaultvalue == null) {
				throw new ServletException("servlet init parameter [" + parametername + "] is mandatory");
			} else {
				result = defaultvalue;
			}
		}
		// On Windows a path is absolute if it starts with "\\\\", "//" or a drive letter plus a
		// separator, such as "C:/data". Anything else is resolved against the web application
		// root.
		if (System.getProperty("os.name").startsWith("Win")) {
			if (!result.matches("((\\\\\\\\|//)|[a-zA-Z]:(\\\\|/)).*")) {
				result = sc.getServletContext().getRealPath(result);
			}
		} else if (!result.startsWith("/")) {
			result = sc.getServletContext().getRealPath(result);
		}
		// Separators become '/', so "C:\\data" becomes "C:/data".
		result = result.replace('\\', '/');
		// Directories end with '/' because callers append file names directly. For example, "jobs"
		// becomes "<webapp root>/jobs/".
		if (parametertype == 'd' && !result.endsWith("/")) {
			result = result.concat("/");
		}
		LOGGER.info("servlet init parameter [" + parametername + "] is [" + result + "]");
		if (create) {
			File f = new File(result);
			try { assurePath(f); } catch (IOException ioex) { throw new ServletException(ioex.getMessage(), ioex); }
		}
		return result;
	}
	
	
	/**
	 * Decode an int parameter in servlet config or return default value if missing
	 *  
	 * @param sc servlet config
	 * @param parametername parameter to decode
	 * @param defaultvalue if parameter is missing
	 * @return <i>parameter value</i>
	 * @throws ServletException if <i>defaultvalue</i> is -1 and parameter missing
	 */
	private static int getServletInitParameterInteger(
			ServletConfig sc, 
			String parametername, int defaultvalue) throws ServletException {
		String sresult = sc.getInitParameter(parametername);
		int result = 0;
		if (sresult == null || sresult.equals("")) {
			// -1 as a default marks the parameter as mandatory, so -1 itself can never be a
			// default.
			if (defaultvalue == -1) {
				throw new ServletException("servlet init parameter [" + parametername + "] is mandatory");
			} else {
				result = defaultvalue;
			}
		} else {
			result = Integer.parseInt(sresult);
		}
		LOGGER.info("servlet init parameter [" + parametername + "] is [" + result + "]");
		return result;
	}
	

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger(GuessingServlet.class);
	
}
