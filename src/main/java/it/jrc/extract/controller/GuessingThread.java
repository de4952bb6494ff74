package it.jrc.extract.controller;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.extract.service.VariantException;
import it.jrc.extract.service.VariantGuess;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The GuessingThread fetches jobs from the Scheduler, runs variant guessing on the RSSItems 
 * and sends the result to the Dispatcher<p/>
 * 
 * At startup sets _running to true and begins a loop.<br/>
 * Fetch a job (stop loop if terminating).<br/>
 * Parse job to get RSS (if not valid a fail() is issued and set continue).<br/>
 * Call guessing on the items of the job.<br/>
 * If thrown, dump the exception with job data in _errorspath.<br/>
 * Move job next Q.<br/>
 * 
 *
 */
public final class GuessingThread extends Thread {
	
	/**
	 * Volatile because end() is called from the servlet thread while run() reads it.
	 */
	private volatile boolean _running;
	private Scheduler _scheduler;
	private Dispatcher _dispatcher;
	private RSSParser _rssparser;
	private String _errorspath;
	
	
	/**
	 * Construct an instance of GuessingThread
	 * 
	 * @param name name of thread
	 * @param scheduler scheduler delivering jobs
	 * @param dispatcher dispatcher receiving processed jobs
	 * @param errorspath to send XML job with exception part
	 */
	public GuessingThread(String name, Scheduler scheduler, Dispatcher dispatcher, String errorspath) {
		super(name);
		_running = true;
		_scheduler = scheduler;
		_dispatcher = dispatcher;
		_rssparser = new RSSParser();
		_errorspath = errorspath;
	}
	
	
	/**
	 * Set _running to false (interrupt thread), that is ask the thread to terminate
	 */
	public void end() {
		LOGGER.info("receives end()");
		_running = false;
		// The flag is set before the interrupt, so a thread woken from a wait sees it cleared and
		// leaves the loop.
		interrupt();
	}
	

	@Override
	public void run() {
		LOGGER.debug("receives run()");
		while (_running) {
			CachedJob job = _scheduler.next();
			// Checked again because next() may return after end() was called.
			if (!_running) { break; }
			if (job == null) { continue; }
			LOGGER.debug("run gets job [" + job.getId() + "]");
			final RSS rss;
			try {
				try {
					Reader r = null;
					try { r = job.getReader(); rss = _rssparser.parse(r); } finally { if (r != null) { r.close(); } }
					LOGGER.debug("the job is an rss of #[" + rss.getItems().size() + "] items");
				} catch (Exception ex) {
		    		// An unparsable job skips guessing and dispatch and reaches job.fail() below.
		    		throw new Exception("the job is not a valid rss", ex);
				}
				try {
					guessing(rss, false);
				} catch (Throwable th) {
					LOGGER.warn("cannot feed job [" + job.getId() + "] to guessing", th); 
					dump(job.getId(), rss, th);
				}	
				// When ending, the job is neither sent, deleted nor failed.
				if (_running == false) { break; }
				try {
					_dispatcher.send(rss.getGuid(), rss.toString());
					// Deleted only after the dispatcher accepted the RSS.
					job.delete();
					LOGGER.debug("job [" + job.getId() + "] done");
				} catch (Exception ex) {
					throw new Exception("cannot send the rss to the next dispatcher", ex);
				}
			} catch (Throwable th) {
				LOGGER.error("while processing job [" + job.getId() + "] got [" + th.getMessage() + "]", th);
				job.fail();
			}
		}
		LOGGER.debug("run() done");
	}


	/**
	 * <i>rss</i> items are guessed<br/>
	 * 
	 * @param rss inout items
	 * @param evidence persist matcher match info 
	 * @throws VariantException from variantguess.process()
	 */
	protected void guessing(RSS rss, boolean evidence) throws VariantException {
		LOGGER.debug("receives guessing on feed [{}] in language[{}]", new Object[] {rss.getGuid(), rss.getLanguage()});
		boolean ap = false;
		try {
			ap = VariantGuessPool.getInstance().acquire();
			// If acquire() returns false, the items are left unprocessed and no exception is
			// raised.
			if (ap) {
				VariantGuess vg = VariantGuessPool.getInstance().getVariantGuessFor(rss.getLanguage());
				for (RSSItem rssi: rss.getItems()) {
					if (_running == false) { break; }
					LOGGER.debug("receives guessing on item [{}]", new Object[] {rssi.getGuid()});
					vg.process(rssi, evidence);
				}
			}
		} finally { 
			// Release only after a successful acquire, to keep the access count balanced.
			if (ap) { VariantGuessPool.getInstance().release(); }
		}
	}
	
	
	/**
	 * Write RSS with exception details
	 * 
	 * @param id file name is chopped from this parameter (ids are files too)
	 * @param rss messages as received 
	 * @param ex generated
	 */
	private void dump(String id, RSS rss, Throwable ex) {
		// Keeps the part after the last '/' or '\\'. For example, "q/a/123.xml" gives "123.xml".
		// With no separator, -1 + 1 = 0 keeps the whole id.
		String filename = id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf('\\')) + 1);
		StringBuilder sb = new StringBuilder();
		sb.append(ex.getMessage());
		sb.append("; ");
		StackTraceElement[] aste = ex.getStackTrace();
		// Only the first 3 frames of the throwable, and below of its cause, are recorded.
		for (int i = 0; i < Math.min(3, aste.length); i++) {
			sb.append(aste[i].toString());
			sb.append("; ");
		}
		if (ex.getCause() != null) {
			sb.append("caused by ");
			aste = ex.getCause().getStackTrace();
			for (int i = 0; i < Math.min(3, aste.length); i++) {
				sb.append(aste[i].toString());
				sb.append("; ");
			}
		}
		SimpleElement se = new SimpleElement("throwable", sb.toString());
		rss.addElement(se);
		try {
			BufferedWriter bw = null;
			try {
				// The output stream buffer is 6*4096 = 24576 bytes.
				bw = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(new File(_errorspath, filename)), 6*4096), "UTF-8"));
				rss.toXML(bw);
			} finally {
				if (bw != null) { bw.close(); }
			}
		} catch (Throwable th) {
			// A dump failure is only logged, so the job still goes on to the dispatcher.
			LOGGER.warn("while dump [" + (new File(_errorspath, filename).getAbsolutePath()) + "] got [" + th.getMessage() + "]", th);
		}
		// The element is removed again so the RSS sent afterwards does not carry it.
		rss.removeElement(se);
	}
	
	
	private static final Logger LOGGER = LogManager.getLogger(GuessingThread.class);
	
}
