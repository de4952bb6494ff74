// Stand-in for the it.jrc.scheduler library, which no registry serves: a job queue on a folder.
package it.jrc.scheduler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;

/**
 * A thread-safe queue of CachedJob on a folder. next() hands out jobs only after start(),
 * which also schedules the job files an earlier run left in the folder.
 */
public class Scheduler {

	private static final long WAIT = 1000; // longest wait of next(), in milliseconds
	private final File _dir;
	private final Deque<CachedJob> _jobs = new ArrayDeque<CachedJob>();
	private boolean _started;
	private boolean _destroyed;

	/** @throws UncheckedIOException if the missing folder cannot be created */
	public Scheduler(String dir) {
		_dir = new File(dir);
		if (!_dir.isDirectory() && !_dir.mkdirs() && !_dir.isDirectory()) {
			throw new UncheckedIOException(new IOException("cannot create [" + _dir + "]"));
		}
	}

	/** Schedule the files in the folder not yet queued (oldest first) and begin handing out jobs. */
	public synchronized void start() {
		File[] files = _dir.listFiles(File::isFile);
		if (files != null) {
			Arrays.sort(files, Comparator.comparingLong(File::lastModified));
			for (File f : files) {
				if (_jobs.stream().noneMatch(job -> job.getFile().equals(f))) { _jobs.add(new CachedJob(_dir, f.getName())); }
			}
		}
		_started = true;
		notifyAll();
	}

	/** Queue a job; null is ignored. */
	public synchronized void schedule(CachedJob job) {
		if (job != null) {
			_jobs.add(job);
			notifyAll();
		}
	}

	/** @return the next job, or null if none came within a second, on interrupt or after destroy() */
	public synchronized CachedJob next() {
		long end = System.currentTimeMillis() + WAIT;
		while (!_destroyed && (!_started || _jobs.isEmpty())) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) { return null; }
			try {
				wait(left);
			} catch (InterruptedException iex) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return _destroyed ? null : _jobs.poll();
	}

	/** Stop handing out jobs and wake the waiting threads; the job files stay in the folder. */
	public synchronized void destroy() {
		_destroyed = true;
		_jobs.clear();
		notifyAll();
	}
}
