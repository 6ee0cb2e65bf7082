package app.bus;

/**
 * Receives either a result object on success or a message on failure.
 */
public interface ResultCallback {
    void onSuccess(Object result);

    void onFailure(String message);
}
