package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;

import javax.jmi.model.Association;

import ru.jallezo.mdf.generator.GenMM;

/**
 * Generates the interface of an association (written with association meta access only). The
 * generated code reaches the association through repository.getMetaObject(&lt;interface&gt;.class)
 * and links through MDFAssociationImpl, so the interface adds nothing to RefAssociation.
 */
public final
class GenMMAssociation
	extends GenMMInterfaceWriter
{
	public
	GenMMAssociation(GenMM p, Association pAssociation, JMIUtil pAdapter)
		throws IOException
	{
		super(p, pAdapter.javaInterfacePackage(pAssociation.getContainer()), pAdapter.nameOfInterface(pAssociation) + ".java", pAdapter);
		try
		{
			prolog();

			line("package " + pAdapter.javaInterfacePackage(pAssociation.getContainer()) + ";");
			println();
			sline("public interface " + pAdapter.nameOfInterface(pAssociation) + " ");
			println("extends " + REF_ASSOCIATION);
			sblock();
			eblock();
		}
		finally
		{
			close();
		}
	}
}
