/*
 * A reflective struct with lower and upper bounds and ordered and unique flags.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefStruct;

public interface MultiplicityType extends RefStruct {
    int getLower();

    int getUpper();

    boolean isOrdered();

    boolean isUnique();
}
