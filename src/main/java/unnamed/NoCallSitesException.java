package unnamed;

/**
 * A method has no code: it is abstract or native.
 */
public class NoCallSitesException extends Exception {

    public NoCallSitesException(String message) {
        super(message);
    }
}
