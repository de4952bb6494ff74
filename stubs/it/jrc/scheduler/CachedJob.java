// Stand-in for the it.jrc.scheduler library, which no registry serves: a job kept as a file.
package it.jrc.scheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** A job whose XML is the UTF-8 file named after its id in the job folder. */
public class CachedJob {

	private final File _dir;
	private final String _id;

	CachedJob(File dir, String id) {
		_dir = dir;
		_id = id;
	}

	/** Write xml (UTF-8) to the file sid in dir; throws if xml is null or cannot be written. */
	public static CachedJob makeJob(String dir, String sid, String xml) throws IOException {
		if (xml == null) { throw new IOException("job [" + sid + "] has no xml"); }
		CachedJob job = new CachedJob(new File(dir), sid);
		Files.createDirectories(job.getFile().getParentFile().toPath());
		Files.write(job.getFile().toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return job;
	}

	/** @return the sid the job was made with */
	public String getId() { return _id; }

	File getFile() { return new File(_dir, _id); }

	/** @return a UTF-8 reader on the job file, to be closed by the caller */
	public Reader getReader() throws IOException {
		return new InputStreamReader(Files.newInputStream(getFile().toPath()), StandardCharsets.UTF_8);
	}

	/** @return true if the job file was removed */
	public boolean delete() { return getFile().delete(); }

	/** Move the job file to dir/failed/sid, replacing an earlier one; errors are not thrown. */
	public boolean fail() {
		File target = new File(new File(_dir, "failed"), _id);
		try {
			Files.createDirectories(target.getParentFile().toPath());
			Files.move(getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException | RuntimeException ex) {
			return false;
		}
	}
}
