/*
 * A data type whose labels are given as a raw list.
 */
package javax.jmi.model;

import java.util.List;

public interface EnumerationType extends DataType {
    List getLabels();
}
