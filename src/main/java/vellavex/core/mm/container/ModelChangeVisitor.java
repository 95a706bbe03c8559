package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Is told of the model changes of an outermost package it is registered with.
 * 
 * @param <T_Node>
 *            type of the node the change comes from
 */
public interface ModelChangeVisitor<T_Node> {

    void registered(MDFOutermostPackage root);

    void deregistered(MDFOutermostPackage root);

    void handleCreate(T_Node sourceNode, MDFCreateChange<T_Node> creation);

    void handleDelete(T_Node sourceNode, MDFDeleteChange<T_Node> change);

    void handleAttributeChange(T_Node sourceNode, MDFAttributeChange<T_Node> change);

    void handleRelationChange(T_Node sourceNode, MDFRelationChange<T_Node> change);
}
