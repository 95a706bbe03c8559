/*
 * Two scopes: per instance and per classifier.
 */
package javax.jmi.model;

public enum ScopeKindEnum implements ScopeKind {
    INSTANCE_LEVEL, CLASSIFIER_LEVEL
}
