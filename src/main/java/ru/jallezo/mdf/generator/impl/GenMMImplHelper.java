package ru.jallezo.mdf.generator.impl;

import java.io.IOException;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.TypedElement;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import vellavex.core.mm.container.MContainer;

/**
 * Writes &lt;Name&gt;ImplHelper, the interface JMIUtil.implType names for a class that needs one: the
 * implementations of other classes cast an object of the class to it to reach the internals its
 * implementation writes for the ends of the class. Every implementation of the class or of a
 * subclass implements it (GenMMImplObject), also where it does not extend &lt;Name&gt;Impl.
 */
public class GenMMImplHelper extends GenMMImplWriter {

	/**
	 * TRUE if the class has what a helper declares or what the implementations reach through the
	 * cast to it: attributes or association ends.
	 */
	public static Boolean needsHelper(GenMM generator, MofClass mc) {
		for (Object o : mc.getContents()) {
			if (o instanceof Attribute) {
				return Boolean.TRUE;
			}
		}
		for (Object o : mc.getTypedElements()) {
			if (o instanceof AssociationEnd) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	public GenMMImplHelper(GenMM generator, MofClass mc, JMIUtil jmi) throws IOException {
		super(generator, jmi.javaClassPackage(mc.getContainer()), jmi.nameOfClass(getName(jmi, mc)) + "Helper.java", jmi);
		try {
			prolog();
			line("package " + jmi.javaClassPackage(mc.getContainer()) + ";");
			println();
			line("public interface " + jmi.nameOfClass(name(mc)) + "Helper extends " + jmi.type(mc));
			sblock();
			line("public " + jmi.type(mc) + " internalClone(" + MDFObjectImpl.CloneEnvironment.class.getCanonicalName() + " cloneEnvironment);");
			for (TypedElement te : jmi.elementsByType(mc)) {
				if (te instanceof AssociationEnd) {
					generateEnd((AssociationEnd) te, jmi.oppositeEnd((AssociationEnd) te));
				}
			}
			eblock();
		} finally {
			close();
		}
	}

	/**
	 * The members the association writers (GenImplRefRefAssociation, GenImplRefListAssociation,
	 * GenImplSetSetAssociation, GenImplListSetAssociation) and GenMMImplObject write into the
	 * implementation for the other end of an end of the class.
	 */
	private void generateEnd(AssociationEnd end, AssociationEnd other) {
		String genName = _jmi.genName(other);
		String type = scalarOrDualType(other);
		// the ref-ref structure of a derived association has no ref, unref and container update
		boolean derivedRefRef = ((Association) end.getContainer()).isDerived() && upper(end) == 1 && upper(other) == 1;
		boolean withRef;
		if (_jmi.isMultiple(other)) {
			// no writer handles two ordered ends
			if (_jmi.isList(end) && _jmi.isList(other)) {
				return;
			}
			line("public " + colType(other) + " " + _jmi.getter(genName) + ";");
			// the collection side of a ref-list or ref-set has no ref and unref
			withRef = _jmi.isMultiple(end);
		} else {
			line("public " + type + " " + _jmi.getter(genName) + ";");
			line("public void " + _jmi.setter(genName, type + " __arg") + ";");
			withRef = !derivedRefRef;
		}
		if (withRef) {
			line("public void " + _jmi.ref(genName, type + " __arg") + ";");
			line("public void " + _jmi.unref(genName, type + " __arg") + ";");
		}
		if (_jmi.isGenerateContainerSupport() && other.getAggregation() == AggregationKindEnum.COMPOSITE && !derivedRefRef) {
			line("public void updateMDFContainerFor" + NameUtil.uname(genName) + "(" + type + " __arg, " + MContainer.class.getCanonicalName()
					+ "<?> containerToBeReplaced);");
		}
		if (_generator.hasTag(other, MDFTag.TYPE_OF)) {
			line("public void evaluateTypeChangeOn" + NameUtil.uname(genName) + "(" + MDFObject.class.getCanonicalName() + " newType);");
		}
	}
}
