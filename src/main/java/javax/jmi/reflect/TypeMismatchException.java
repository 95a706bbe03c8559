/*
 * Unchecked exception whose message pairs the expected class with the element found, e.g.
 * "expected class java.lang.String, found 42".
 */
package javax.jmi.reflect;

public class TypeMismatchException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TypeMismatchException(Class<?> expectedType, Object elementInError, RefObject objectInError) {
        super("expected " + expectedType + ", found " + elementInError);
    }
}
