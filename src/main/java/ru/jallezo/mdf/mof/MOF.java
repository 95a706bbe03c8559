package ru.jallezo.mdf.mof;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;

/**
 * Look-ups on MOF classes.
 */
public final class MOF {

	/**
	 * The attributes of the class in the order of its contents; with inherited, those of its
	 * supertypes first.
	 */
	public static List<Attribute> getAttributes(MofClass mofClass, boolean inherited) {
		List<Attribute> result = new ArrayList<Attribute>();
		if (inherited) {
			for (Object supertype : mofClass.getSupertypes()) {
				addNew(result, getAttributes((MofClass) supertype, true));
			}
		}
		for (Object element : mofClass.getContents()) {
			if (element instanceof Attribute) {
				result.add((Attribute) element);
			}
		}
		return result;
	}

	/**
	 * The association ends typed by the class; with inherited, also those typed by its
	 * supertypes.
	 */
	public static List<AssociationEnd> getAttachedEnds(MofClass mofClass, boolean inherited) {
		List<AssociationEnd> result = new ArrayList<AssociationEnd>();
		if (inherited) {
			for (Object supertype : mofClass.getSupertypes()) {
				addNew(result, getAttachedEnds((MofClass) supertype, true));
			}
		}
		for (Object element : mofClass.getTypedElements()) {
			if (element instanceof AssociationEnd) {
				result.add((AssociationEnd) element);
			}
		}
		return result;
	}

	private static <T> void addNew(List<T> result, List<T> elements) {
		for (T element : elements) {
			if (!result.contains(element)) {
				result.add(element);
			}
		}
	}
}
