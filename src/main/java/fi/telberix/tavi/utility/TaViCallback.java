/*
 * Callback that receives either a result object or a runtime error.
 */
package fi.telberix.tavi.utility;

public interface TaViCallback<T> {
    void run(T object, RuntimeException error);
}
