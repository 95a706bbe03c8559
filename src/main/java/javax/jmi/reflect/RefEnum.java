/*
 * Empty reflective enumeration type with no members of its own.
 */
package javax.jmi.reflect;

public interface RefEnum {
}
