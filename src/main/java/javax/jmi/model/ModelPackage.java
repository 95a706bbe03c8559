/*
 * The reflective package of the MOF model, which the example fills by reading XMI.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefPackage;

public interface ModelPackage extends RefPackage {
}
