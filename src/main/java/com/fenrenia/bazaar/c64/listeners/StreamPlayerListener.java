/*
 * Callbacks fired when a stream player starts and when it stops.
 */
package com.fenrenia.bazaar.c64.listeners;

public interface StreamPlayerListener {
	public void onPlayerStart();
	public void onPlayerStop();
}
