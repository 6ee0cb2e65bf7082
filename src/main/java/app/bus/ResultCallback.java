/*
 * Receives either a typed result on success or a message on failure.
 */
package app.bus;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(String message);
}
