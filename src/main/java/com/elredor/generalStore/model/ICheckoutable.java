package com.elredor.generalStore.model;

/**
 * An artifact whose check-out state decides which locks a relation change needs.
 */
public interface ICheckoutable {

    boolean isCheckedout();

    /**
     * @return the name of the meta class of the artifact
     */
    String getObjectClass();
}
