package org.weltebex.services;

/**
 * Callbacks made before a service call and after it, with its outcome.
 */
public interface IWeltebexServiceCaller {
    public void preServiceCallerExecute();
    public void postServiceCallerExecute(String response, boolean hasErrors, String  message, Exception exception);
}
