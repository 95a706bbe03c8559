/*
 * Unchecked exception whose message names the element, with an optional detail, e.g. x with "m"
 * gives "closure violated by x: m".
 */
package javax.jmi.reflect;

public class ClosureViolationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ClosureViolationException(Object elementInError, RefObject objectInError) {
        // Without a detail, the message ends after the element name.
        this(elementInError, objectInError, null);
    }

    public ClosureViolationException(Object elementInError, RefObject objectInError, String message) {
        super("closure violated by " + elementInError + (message == null ? "" : ": " + message));
    }
}
