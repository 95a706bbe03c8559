/*
 * Unchecked exception whose message is "invalid call for " followed by the element.
 */
package javax.jmi.reflect;

public class InvalidCallException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidCallException(RefObject elementInError) {
        super("invalid call for " + elementInError);
    }
}
