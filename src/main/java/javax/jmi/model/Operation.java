/*
 * Both a feature and a namespace, so it has a scope, a visibility and contents.
 */
package javax.jmi.model;

public interface Operation extends Feature, Namespace {
}
