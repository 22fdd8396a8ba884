package unnamed;

/**
 * A class file of the analysis scope cannot be read.
 */
public class InvalidClassFileException extends Exception {

    public InvalidClassFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
