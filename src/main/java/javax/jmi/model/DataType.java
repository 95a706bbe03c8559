/*
 * A classifier for values; primitive, enumeration and structure types extend it.
 */
package javax.jmi.model;

public interface DataType extends Classifier {
}
