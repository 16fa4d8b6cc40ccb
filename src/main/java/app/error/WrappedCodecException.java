package app.error;

/**
 * Unchecked wrapper for a checked encoding exception.
 */
public class WrappedCodecException extends RuntimeException {
    public WrappedCodecException(Throwable cause) {
        super(cause);
    }
}
