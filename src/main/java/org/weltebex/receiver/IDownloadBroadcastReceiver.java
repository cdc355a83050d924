/*
 * Callbacks the material download receiver invokes after applying a completed or deleted download.
 */
package org.weltebex.receiver;

public interface IDownloadBroadcastReceiver {
    void onDownloadComplete();
    void onDownloadDelete();
}
