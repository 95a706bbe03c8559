/*
 * Unchecked exception for a violated constraint, carrying only the given message.
 */
package javax.jmi.reflect;

public class ConstraintViolationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConstraintViolationException(Object elementInError, String message) {
        super(message);
    }
}
