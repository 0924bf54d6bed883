package app.analytics;

/**
 * Unchecked, so callers need not declare or catch it.
 */
public class ClientException extends RuntimeException {

    /**
     * Constructs a new ClientException with the specified detail message.
     *
     * @param message
     *            the detail message. The detail message is saved for later
     *            retrieval by the {@link #getMessage()} method.
     */
    public ClientException(String message) {
        super(message);
    }
}
