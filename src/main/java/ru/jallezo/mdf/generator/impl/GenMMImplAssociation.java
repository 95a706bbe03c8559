package ru.jallezo.mdf.generator.impl;

import java.io.IOException;

import javax.jmi.model.Association;
import javax.jmi.model.Namespace;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Writes &lt;Name&gt;Impl, the association meta object (with association meta access only): the
 * generated ref and unref methods of the ends report their links to it through
 * MDFAssociationImpl.internalAddLink/internalRemoveLink. The outermost package creates it as the
 * meta object of the association interface.
 */
public class GenMMImplAssociation extends GenMMImplWriter {

	public GenMMImplAssociation(GenMM generator, Association as, JMIUtil jmi) throws IOException {
		super(generator, jmi.javaClassPackage(as.getContainer()), jmi.nameOfClass(getName(jmi, as)) + ".java", jmi);
		try {
			String name = jmi.nameOfClass(name(as));
			String outermost = MDFOutermostPackageImpl.class.getCanonicalName();
			prolog();
			line("package " + jmi.javaClassPackage(as.getContainer()) + ";");
			println();
			line("public class " + name + " extends " + MDFAssociationImpl.class.getCanonicalName() + " implements " + jmi.type(as) + ", "
					+ MDFBaseObject.class.getCanonicalName());
			sblock();
			line("private final " + outermost + " repository;");
			line("public " + name + "(" + outermost + " r)");
			sblock();
			line("repository = r;");
			eblock();
			line("public " + REF_OBJECT + " refMetaObject()");
			sblock();
			line("return " + outermost + ".lookup(((" + Namespace.class.getCanonicalName() + ") refImmediatePackage().refMetaObject()).getContents(), mdfGetMofName());");
			eblock();
			refBaseObjectMethods(as);
			mdfGetInterfaceClass(as);
			eblock();
		} finally {
			close();
		}
	}
}
