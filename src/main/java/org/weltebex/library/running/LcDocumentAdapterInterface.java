/*
 * Callback that LcDocumentFragment implements and passes to its document adapter.
 */
package org.weltebex.library.running;

public interface LcDocumentAdapterInterface {
    void onAdapterViewReady();
}
