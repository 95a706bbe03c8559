package ru.jallezo.mdf.generator.jmi;

/**
 * Implemented by the anonymous classes the generated interfaces hand to
 * MDFComplexTypeRelationInfo: tells whether a class (by its simple name) is a complex type of the
 * relation.
 */
public interface IMDFComplexTypeEvaluator {

	boolean isComplexType(String objectClass);
}
