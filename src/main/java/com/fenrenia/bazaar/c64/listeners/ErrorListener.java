/*
 * Callback that receives an error message as a single string.
 */
package com.fenrenia.bazaar.c64.listeners;

public interface ErrorListener {
	public void onError(String message);
}
