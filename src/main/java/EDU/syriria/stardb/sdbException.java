package EDU.syriria.stardb;

/**
 * Error of the STAR database layer. A checked exception of its own: it extends neither
 * SQLException nor IOException, so callers can catch those separately.
 */
public class sdbException extends Exception {
    public sdbException(String message) {
        super(message);
    }
}
