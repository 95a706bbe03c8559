/*
 * A model element with contents, which are scanned when looking for references.
 */
package javax.jmi.model;

import java.util.List;

public interface Namespace extends ModelElement {
    List getContents();
}
