// Stand-in for the it.jrc.lt.regexpfs grammar engine library (not served by any registry):
// the stand-in reproducer module holds nothing.
package it.jrc.lt.regexpfs.module;

/**
 * Reproducer module; the stand-in holds no state.
 */
public final class CorleoneReproducer {

	private CorleoneReproducer() {
	}

	/** Releases what the module holds (nothing in the stand-in). */
	public static void term() {
	}
}
