package EDU.syriria.validator;

/**
 * Thrown by passthru to end a run after a critical error was added to the error list.
 */
public class ValidatorException extends Exception {

    public ValidatorException() {
        super();
    }
}
