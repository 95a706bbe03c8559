/*
 * Stores an immutable multiplicity value with value-based equality.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Objects;

import javax.jmi.model.MultiplicityType;

import ru.jallezo.mdf.impl.MDFStructImpl;

/**
 * A multiplicity value; an upper of -1 is unbounded.
 */
public class MOFMultiplicityTypeImpl extends MDFStructImpl implements MultiplicityType {

	private final int lower;

	private final int upper;

	private final boolean isOrdered;

	private final boolean isUnique;

	/**
	 * No range check is made, so any lower and upper are stored as given, including -1 for
	 * unbounded.
	 */
	public MOFMultiplicityTypeImpl(int lower, int upper, boolean isOrdered, boolean isUnique) {
		this.lower = lower;
		this.upper = upper;
		this.isOrdered = isOrdered;
		this.isUnique = isUnique;
	}

	public int getLower() {
		return lower;
	}

	public int getUpper() {
		return upper;
	}

	public boolean isOrdered() {
		return isOrdered;
	}

	public boolean isUnique() {
		return isUnique;
	}

	@Override
	public boolean equals(Object o) {
		// Only another MOFMultiplicityTypeImpl can be equal, even if another MultiplicityType
		// holds the same four values.
		if (!(o instanceof MOFMultiplicityTypeImpl)) {
			return false;
		}
		MOFMultiplicityTypeImpl other = (MOFMultiplicityTypeImpl) o;
		return lower == other.lower && upper == other.upper && isOrdered == other.isOrdered && isUnique == other.isUnique;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, keeping the two consistent.
		return Objects.hash(lower, upper, isOrdered, isUnique);
	}
}
