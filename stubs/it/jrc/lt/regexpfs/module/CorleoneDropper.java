// Stand-in for the it.jrc.lt.regexpfs grammar engine library (not served by any registry):
// the stand-in dropper module holds nothing.
package it.jrc.lt.regexpfs.module;

/**
 * Dropper module; the stand-in holds no state.
 */
public final class CorleoneDropper {

	private CorleoneDropper() {
	}

	/** Releases what the module holds (nothing in the stand-in). */
	public static void term() {
	}
}
