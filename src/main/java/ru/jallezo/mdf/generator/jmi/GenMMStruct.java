package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;

import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.generator.GenMM;

/**
 * Generates the JMI interface of a structure type: one getter per field, in field order, typed
 * as the factory parameters (fieldsParamList). A type declared in a class (nested) lies in the
 * package of that class's container.
 */
public final
class GenMMStruct
	extends GenMMInterfaceWriter
{
	public
	GenMMStruct(GenMM p, StructureType pStruct, JMIUtil pAdapter)
		throws IOException
	{
		this(p, pStruct, pAdapter, false);
	}

	public
	GenMMStruct(GenMM p, StructureType pStruct, JMIUtil pAdapter, boolean nested)
		throws IOException
	{
		super(p, pAdapter.javaInterfacePackage(nested ? pStruct.getContainer().getContainer() : pStruct.getContainer()), pAdapter.nameOfInterface(pStruct) + ".java", pAdapter);
		try
		{
			prolog();

			line("package " + pAdapter.javaInterfacePackage(nested ? pStruct.getContainer().getContainer() : pStruct.getContainer()) + ";");
			println();
			sline("public interface " + pAdapter.nameOfInterface(pStruct) + " ");
			println("extends " + REF_STRUCT);
			sblock();
			for(StructureField field : getFields(pStruct))
			{
				writeComment(field);
				line("public " + scalarType(field) + " " + pAdapter.getter(getName(field)) + ";");
			}
			eblock();
		}
		finally
		{
			close();
		}
	}
}
