package it.jrc.extract.controller;

import it.jrc.extract.service.VariantException;
import it.jrc.extract.service.VariantGuess;
import it.jrc.lt.regexpfs.module.CorleoneDropper;
import it.jrc.lt.regexpfs.module.CorleoneMatcher;
import it.jrc.lt.regexpfs.module.CorleoneReproducer;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton pool of VariantGuess engines, one for each language directory 
 * found under the resources path.<p/>
 * 
 * Users must acquire() the pool before using an engine and release() it afterwards.
 */
public final class VariantGuessPool {

	/**
	 * State of the pool<br/>
	 * acquire() waits while PAUSED; it succeeds only when RUNNING.
	 */
	private enum Status { 
		RUNNING,	// engines available
		PAUSED,		// engines being disposed or reloaded
		PHASEOUT	// terminated, engines no longer available
	}
	
	private Status _status;
	/**
	 * _vgpool and _vglanguages are not guarded by this lock.
	 */
	private Object _lock;	// guards _status changes and _ac
	private int _ac;		// access count (synch by lock)
	private String _resourcespath;
	/**
	 * Created eagerly, so getInstance() never returns null. init() must still run before engines
	 * exist.
	 */
	private static final VariantGuessPool _instance = new VariantGuessPool();
	private Map<String, VariantGuess> _vgpool;
	private String[] _vglanguages;
	

	/**
	 * private for one instance pool
	 */
	private VariantGuessPool() {
		_status = Status.RUNNING;
		_lock = new Object();
		_ac = 0;
		_resourcespath = null;
		_vgpool = new HashMap<String, VariantGuess>();
		_vglanguages = new String[0];
	}
	
	
	public static VariantGuessPool getInstance() {
		return _instance;
	}
	
	
	/**
	 * @return printable map of instance status
	 */
	public List<String> getStatus() {
		List<String> result = new ArrayList<String>();
		result.add("resources path: " + _resourcespath);
		result.add("variant guess languages: " + Arrays.asList(_vglanguages).toString() + " (#" + _vglanguages.length + ")");
		// Mirrors the fallback in getVariantGuessFor().
		result.add("variant guess default language: en");
		result.add("variant guess: pool of #" + _vgpool.size());
		List<String> l = new ArrayList<String>(_vgpool.keySet());
		Collections.sort(l);
		result.add("variant guess pool languages: " + l.toString());
		result.add("pool status: " + _status);
		result.add("pool access count: " + _ac);
		return result;
	}
	
	
	/**
	 * @return array of languages which have embedded variant guess
	 */
	public String[] getVariantGuessLanguages() {
		return _vglanguages;
	}
	
	
	/**
	 * Initialize the pool (must be done before any other action)
	 * 
	 * @param resourcespath directory holding the named_entities_grammars resources
	 * @throws VariantException during init
	 */
	public void init(String resourcespath) throws VariantException {
		_resourcespath = resourcespath;
		initVariantGuess();
	}
	
	
	/**
	 * Terminate the pool (pool should not be used any more)
	 * @throws Exception from doPhaseOut()
	 */
	public void term() throws Exception {
		LOGGER.info("receives term()");
		doPhaseOut();
		endPhaseOut(false);
	}
	
	
	/**
	 * Prepare for a period without engines:<br/>
	 * set pool status to PAUSED and block control while _ac > 0<br/>
	 * then disposes the engines and the static Corleone elements<br/>
	 * 
	 * @throws VariantException if gets InterruptedException 
	 */
	public void doPhaseOut() throws VariantException {
		LOGGER.info("receives doPhaseOut()");
		try {
			synchronized (_lock) {
				// PAUSED is set before waiting, so no new acquire() can raise _ac during the wait.
				_status = Status.PAUSED;
				while (_ac > 0) {
					_lock.wait();
				}
			}
		} catch (InterruptedException iex) {
			// On interruption the status stays PAUSED and the engines are kept.
			throw new VariantException(iex);
		}
		LOGGER.info("doPhaseOut term #[" + _vgpool.size() + "] variant guess");
		// The pool is emptied here because initVariantGuess() only adds entries and never clears
		// them.
		_vgpool.clear();
		CorleoneMatcher.term();
		CorleoneReproducer.term();
		CorleoneDropper.term();
		_vglanguages = new String[0];
	}

	
	/**
	 * Put the pool in operation again (switch status to RUNNING after a being not RUNNING)<br/>
	 * 
	 * @throws VariantException during reinitialization
	 */
	public void endPhaseOut() throws VariantException { 
		endPhaseOut(true); 
	}
	
	
	/**
	 * @param running true pool goes active; false is going to be terminate, so doesn't re-init
	 */
	private void endPhaseOut(boolean running) throws VariantException {
		LOGGER.info("receives endPhaseOut(" + running + ")");
		// The status stays PAUSED while the engines reload, so acquire() callers wait for them. It
		// is set also when initVariantGuess() fails, which leaves it RUNNING with the engines that
		// did load.
		try {
			if (running) {
				LOGGER.info("endPhaseOut re-init variant guess");
				initVariantGuess();
			}
		} finally {
			// Wakes acquire() callers blocked on PAUSED. After term() they find PHASEOUT and get
			// false.
			synchronized (_lock) { _status = running ? Status.RUNNING : Status.PHASEOUT; _lock.notifyAll(); }
		}
		LOGGER.info("endPhaseOut() done");
	}
	
	
	/**
	 * Wait while the pool is PAUSED, then try to acquire the engines; that is when <i>_status=RUNNING</i><br/>
	 * 
	 * @return true if resources are available (so release must be done); 
	 * 		   false the pool cannot be used any more, or the wait was interrupted (the interrupt
	 * 		   status is kept; no release)
	 */
	public boolean acquire() {
		LOGGER.debug("receives acquire");
		boolean result = false;
		try {
			synchronized (_lock) {
				while (_status == Status.PAUSED) {
					_lock.wait();
				}
				_ac++;
				// True only when RUNNING. PHASEOUT yields false, and the caller then must not call
				// release().
				result = _status == Status.RUNNING;
			}
		} catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
		LOGGER.debug("acquire return [" + result + "]");
		return result;
	}
	
	
	/**
	 * Decrease the access count<br/>
	 * release *MUST* match a positive acquire
	 */
	public void release() {
		LOGGER.debug("receives release");
		synchronized (_lock) { _ac--; _lock.notifyAll(); }
	}
	

	/**
	 * @param language language code
	 * @return variant guess, that's the engine, for processing in language
	 *         (the "en" engine is returned when language is not managed)
	 */
	public VariantGuess getVariantGuessFor(String language) {
		String lang = language;
		// binarySearch requires _vglanguages sorted, which initVariantGuess() does.
		if (language == null || Arrays.binarySearch(_vglanguages, language) < 0) {
			// Unmanaged languages fall back to "en". Without an "en" directory the result is null.
			lang = "en";
		}
		return _vgpool.get(lang);
	}
	
	
	/**
	 * Initialize the CorleoneMatcher with the shared configuration, then load a VariantGuess 
	 * for each language directory under named_entities_grammars (except "shared")
	 * 
	 * @throws VariantException if the CorleoneMatcher cannot be initialized or a VariantGuess cannot be loaded
	 */
	private void initVariantGuess() throws VariantException {
		LOGGER.info("receives initVariantGuess");
		try {
			// The shared matcher configuration is loaded before any VariantGuess is built.
			CorleoneMatcher.getInstance().initialize(new File(_resourcespath, "named_entities_grammars/shared/shared_matcher_configuration.cfg").getAbsolutePath()); 
		} catch (Exception ex) {
			throw new VariantException(ex);
		}
		List<String> llanguage = new ArrayList<String>();	// evaluated languages
		// Plain concatenation requires _resourcespath to end with '/', which GuessingServlet
		// guarantees for directory parameters.
		File[] af = (new File(_resourcespath + "named_entities_grammars/")).listFiles(new FileFilter() { 
			public boolean accept(File fil) { 
				// "shared" holds the common configuration, not a language. Each other directory
				// name becomes a language key.
				return fil.isDirectory() && !fil.getName().equals("shared"); 
			} 
		});
		for (File f : af) { llanguage.add(f.getName()); }
		for (String l : llanguage) {
			LOGGER.info("receives initVariantGuess for [" + l + "]");
			String moduledirectory = new File(_resourcespath, "named_entities_grammars/" + l).getAbsolutePath();
			VariantGuess vg = new VariantGuess(moduledirectory, false);
			_vgpool.put(l, vg);
		}
		_vglanguages = llanguage.toArray(new String[0]);
		// Sorted for the binarySearch in getVariantGuessFor().
		Arrays.sort(_vglanguages);
	}

	
	private static final Logger LOGGER = LogManager.getLogger(VariantGuessPool.class);

}
