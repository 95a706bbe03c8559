/*
 * A subtype of MOF class that adds no members of its own.
 */
package javax.jmi.model;

public interface MofFile extends MofClass {
}
