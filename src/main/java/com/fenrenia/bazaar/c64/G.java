package com.fenrenia.bazaar.c64;

/**
 * 
 * Global configuration class
 *
 */
public final class G {
	/**
	 * Turns on the logging that is wrapped in G.DEBUG checks.
	 */
	public static boolean DEBUG = false;

}
