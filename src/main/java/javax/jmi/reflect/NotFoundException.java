/*
 * Unchecked exception with no message or fields besides its serial version id.
 */
package javax.jmi.reflect;

public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
