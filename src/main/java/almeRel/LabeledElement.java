/*
 * Adds a fixed label to the id and metamodel identifier held by IdentifiedElement; getId only
 * delegates to the superclass.
 */
package almeRel;

import vellavex.mmregistry.IMetamodelIdentifier;

public class LabeledElement extends IdentifiedElement
{
    private String label;

    public LabeledElement(String label, String id, IMetamodelIdentifier metamodelId) {
        super(id, metamodelId);
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public String getId() {
        return super.getId();
    }
}
