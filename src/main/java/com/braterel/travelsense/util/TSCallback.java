package com.braterel.travelsense.util;

/**
 * Callback interface for asynchronous calls.
 *
 * @param <T> The response type
 */
public interface TSCallback<T> {

    /**
     * Run the callback.
     *
     * @param response the response to the request that was made.
     * @param exception exception that might have occurred.
     */
    void run(T response, RuntimeException exception);

}
