/*
 * Unchecked exception whose message is "duplicate element " plus the element, then ": " and the
 * detail if one is given.
 */
package javax.jmi.reflect;

public class DuplicateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DuplicateException(Object elementInError, RefObject objectInError) {
        this(elementInError, objectInError, null);
    }

    public DuplicateException(Object elementInError, RefObject objectInError, String message) {
        super("duplicate element " + elementInError + (message == null ? "" : ": " + message));
    }
}
