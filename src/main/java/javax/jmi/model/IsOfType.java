/*
 * Reflective association that gives the elements typed by a given classifier.
 */
package javax.jmi.model;

import java.util.Collection;

import javax.jmi.reflect.RefAssociation;

public interface IsOfType extends RefAssociation {
    Collection getTypedElements(Classifier type);
}
