/*
 * Callback pair for a service call: one before it runs, one with its outcome.
 */
package org.weltebex.services;

public interface IWeltebexServiceCaller {
    public void preServiceCallerExecute();
    public void postServiceCallerExecute(String type, boolean serviceStatus, String response, Exception exception);
}
