/*
 * A model element with a tag id and values; the id is matched against MDFTag names.
 */
package javax.jmi.model;

import java.util.List;

public interface Tag extends ModelElement {
    String getTagId();

    List getValues();
}
