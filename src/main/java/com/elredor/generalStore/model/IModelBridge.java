package com.elredor.generalStore.model;

import vellavex.mmregistry.IMetamodelIdentifier;

import java.util.Collection;

/**
 * Connects a model of one meta model to the tools.
 * 
 * @param <T_Element>
 *            type of the model elements
 */
public interface IModelBridge<T_Element, T_Object, T_Attribute, T_Relation> {

    String getMetaModelDefinition();

    IMetamodelIdentifier getMetamodelIdentifier();

    IMetaModelInfo getMetamodelInfo();

    /**
     * @return the meta model classes; items are {@link javax.jmi.reflect.RefBaseObject}s
     */
    Collection<?> getAllUMLClasses();

    String getNameOfElement(T_Element element);

    boolean isVolatileAttribute(String attributeName);
}
