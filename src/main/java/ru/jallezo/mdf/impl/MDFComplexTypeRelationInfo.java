package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.generator.jmi.IMDFComplexTypeEvaluator;

/**
 * Relation info of a type-of end whose classes may be complex types; the generated evaluator
 * names them. One evaluator covers the classes of both ends.
 */
public class MDFComplexTypeRelationInfo extends MDFRelationInfo {

    private final IMDFComplexTypeEvaluator _evaluator;

    public MDFComplexTypeRelationInfo(short flags, String oppositeRoleName, IMDFComplexTypeEvaluator evaluator) {
        super(flags, oppositeRoleName);
        _evaluator = evaluator;
    }

    @Override
    public boolean isSourceComplexType(String objectClass) {
        return _evaluator.isComplexType(objectClass);
    }

    @Override
    public boolean isTargetComplexType(String objectClass) {
        return _evaluator.isComplexType(objectClass);
    }
}
