/*
 * Receives the outcome of asynchronous work; SDKServiceBroker.fetchAppStatus calls it on the main
 * looper, with the parsed JSON on success or a message on failure.
 */
package com.sylatia.commonlib;

public interface Callback {

    void success(Object result);

    void failure(String message);

}
