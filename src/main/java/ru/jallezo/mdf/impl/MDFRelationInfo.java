/*
 * Keeps one relation's properties as a bit set plus the opposite role name. Each query method
 * tests a single bit through has, so a generated constant is just the OR of the constants that
 * apply. For example, TO_TARGET_IS_MULTIPLE | TO_SOURCE_IS_ORDERED gives 0x0101, which answers
 * true to isToTargetMultiple and isToSourceIsOrdered and false to every other bit query.
 */
package ru.jallezo.mdf.impl;

/**
 * What the lock computation needs to know about a relation, seen from its source end: the
 * TO_TARGET_* bits describe the referenced (target) end, the TO_SOURCE_* bits the opposite end.
 * Generated interfaces hold one constant per reference, built from the OR of these bits and the
 * opposite role name.
 */
public class MDFRelationInfo {

    /**
     * Each constant is a distinct bit, so ORing any of them loses nothing. The target bits fill
     * 0x0001 to 0x0040.
     */
    public static final short TO_TARGET_IS_MULTIPLE = 0x0001;
    public static final short TO_TARGET_IS_ORDERED = 0x0002;
    public static final short TO_TARGET_IS_REQUIRES_SHARED_LOCK = 0x0004;
    public static final short TO_TARGET_IS_COMPOSITE = 0x0008;
    public static final short TO_TARGET_IS_TYPE_OF = 0x0010;
    public static final short TO_TARGET_IS_IGNORE_LOCK = 0x0020;
    public static final short TO_TARGET_IS_ORDER_RELEVANT = 0x0040;
    /**
     * Each TO_SOURCE bit is its TO_TARGET counterpart shifted left by seven: 0x0001 << 7 = 0x0080,
     * and 0x0040 << 7 = 0x2000.
     */
    public static final short TO_SOURCE_IS_MULTIPLE = 0x0080;
    public static final short TO_SOURCE_IS_ORDERED = 0x0100;
    public static final short TO_SOURCE_IS_REQUIRES_SHARED_LOCK = 0x0200;
    public static final short TO_SOURCE_IS_COMPOSITE = 0x0400;
    public static final short TO_SOURCE_IS_TYPE_OF = 0x0800;
    public static final short TO_SOURCE_IS_IGNORE_LOCK = 0x1000;
    public static final short TO_SOURCE_IS_ORDER_RELEVANT = 0x2000;

    /**
     * Stored as given and not checked. Bits outside the fourteen constants are never queried.
     */
    private final short _flags;
    private final String _oppositeRoleName;

    public MDFRelationInfo(short flags, String oppositeRoleName) {
        _flags = flags;
        _oppositeRoleName = oppositeRoleName;
    }

    /**
     * Answers true if any bit of the mask is set. Every caller here passes exactly one constant,
     * so the result is that bit alone.
     */
    private boolean has(short flag) {
        return (_flags & flag) != 0;
    }

    public boolean isToTargetMultiple() {
        return has(TO_TARGET_IS_MULTIPLE);
    }

    public boolean isToTargetIsOrdered() {
        return has(TO_TARGET_IS_ORDERED);
    }

    public boolean isToTargetRequiresSharedLock() {
        return has(TO_TARGET_IS_REQUIRES_SHARED_LOCK);
    }

    public boolean isToTargetIsComposite() {
        return has(TO_TARGET_IS_COMPOSITE);
    }

    public boolean isToTargetIsTypeOf() {
        return has(TO_TARGET_IS_TYPE_OF);
    }

    /**
     * Reads TO_TARGET_IS_IGNORE_LOCK. The source-side counterpart below reads
     * TO_SOURCE_IS_IGNORE_LOCK.
     */
    public boolean isToTargetIgnoreLockForRemove() {
        return has(TO_TARGET_IS_IGNORE_LOCK);
    }

    public boolean isToTargetOrderRelevant() {
        return has(TO_TARGET_IS_ORDER_RELEVANT);
    }

    public boolean isToSourceMultiple() {
        return has(TO_SOURCE_IS_MULTIPLE);
    }

    public boolean isToSourceIsOrdered() {
        return has(TO_SOURCE_IS_ORDERED);
    }

    public boolean isToSourceRequiresSharedLock() {
        return has(TO_SOURCE_IS_REQUIRES_SHARED_LOCK);
    }

    public boolean isToSourceIsComposite() {
        return has(TO_SOURCE_IS_COMPOSITE);
    }

    public boolean isToSourceIsTypeOf() {
        return has(TO_SOURCE_IS_TYPE_OF);
    }

    public boolean isToSourceIgnoreLockForRemove() {
        return has(TO_SOURCE_IS_IGNORE_LOCK);
    }

    public boolean isToSourceOrderRelevant() {
        return has(TO_SOURCE_IS_ORDER_RELEVANT);
    }

    /**
     * Only relations between complex types (MDFComplexTypeRelationInfo) answer true.
     */
    public boolean isSourceComplexType(String objectClass) {
        return false;
    }

    /**
     * Like isSourceComplexType, this returns false here whatever objectClass is.
     */
    public boolean isTargetComplexType(String objectClass) {
        return false;
    }
}
