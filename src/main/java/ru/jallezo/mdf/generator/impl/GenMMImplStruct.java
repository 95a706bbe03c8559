package ru.jallezo.mdf.generator.impl;

import java.io.IOException;

import javax.jmi.model.Namespace;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFStructImpl;

/**
 * Writes &lt;Name&gt;Impl, the value of a structure type: built from its fields in field order (the
 * parameters of the struct factories) with a getter per field. A type declared in a class
 * (nested) lies in the package of that class's container.
 */
public class GenMMImplStruct extends GenMMImplWriter {

	public GenMMImplStruct(GenMM generator, StructureType st, JMIUtil jmi) throws IOException {
		this(generator, st, jmi, false);
	}

	public GenMMImplStruct(GenMM generator, StructureType st, JMIUtil jmi, boolean nested) throws IOException {
		super(generator, jmi.javaClassPackage(owner(st, nested)), jmi.nameOfClass(getName(jmi, st)) + ".java", jmi);
		try {
			String name = jmi.nameOfClass(name(st));
			prolog();
			line("package " + jmi.javaClassPackage(owner(st, nested)) + ";");
			println();
			line("public class " + name + " extends " + MDFStructImpl.class.getCanonicalName() + " implements " + jmi.type(st));
			sblock();
			for (StructureField field : getFields(st)) {
				line("private final " + scalarType(field) + " " + vname(name(field)) + ";");
			}
			line("public " + name + "(" + fieldsParamList(st) + ")");
			sblock();
			for (StructureField field : getFields(st)) {
				line(vname(name(field)) + " = " + name(field) + ";");
			}
			eblock();
			for (StructureField field : getFields(st)) {
				line("public " + scalarType(field) + " " + jmi.getter(name(field)));
				sblock();
				line("return " + vname(name(field)) + ";");
				eblock();
			}
			eblock();
		} finally {
			close();
		}
	}

	private static Namespace owner(StructureType st, boolean nested) {
		return nested ? st.getContainer().getContainer() : st.getContainer();
	}
}
