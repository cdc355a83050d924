/*
 * Declares two hooks: one before handling an intent, one receiving the server response.
 */
package org.weltebex.services.library;

public interface ILibraryUpdateServiceCaller {
	public void preHandleIntent();
	public void postHandleIntent(String serverResponse);
}
