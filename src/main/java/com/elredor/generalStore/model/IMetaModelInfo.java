package com.elredor.generalStore.model;

/**
 * Relation properties of a meta model, looked up by fully qualified role name
 * ("&lt;class&gt;.&lt;role&gt;").
 */
public interface IMetaModelInfo {

    String getOppositeRelationName(String roleName);

    boolean isRelationMultiple(String roleName);
}
