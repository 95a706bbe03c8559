/*
 * Unchecked exception whose message gives the index and size, e.g. "index 5 out of bounds, size
 * 3".
 */
package javax.jmi.reflect;

public class OutOfBoundsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OutOfBoundsException(int index, int size, RefObject objectInError) {
        super("index " + index + " out of bounds, size " + size);
    }
}
