package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;

import javax.jmi.model.EnumerationType;

import ru.jallezo.mdf.generator.GenMM;

/**
 * Generates the JMI interface of an enumeration type; its values are the constants of the
 * &lt;Name&gt;Enum class GenMMImplEnum writes into the same package. A type declared in a class
 * (nested) lies in the package of that class's container.
 */
public final
class GenMMEnum
	extends GenMMInterfaceWriter
{
	public
	GenMMEnum(GenMM p, EnumerationType pEnum, JMIUtil pAdapter)
		throws IOException
	{
		this(p, pEnum, pAdapter, false);
	}

	public
	GenMMEnum(GenMM p, EnumerationType pEnum, JMIUtil pAdapter, boolean nested)
		throws IOException
	{
		super(p, pAdapter.javaInterfacePackage(nested ? pEnum.getContainer().getContainer() : pEnum.getContainer()), pAdapter.nameOfInterface(pEnum) + ".java", pAdapter);
		try
		{
			prolog();

			line("package " + pAdapter.javaInterfacePackage(nested ? pEnum.getContainer().getContainer() : pEnum.getContainer()) + ";");
			println();
			sline("public interface " + pAdapter.nameOfInterface(pEnum) + " ");
			println("extends " + REF_ENUM);
			sblock();
			eblock();
		}
		finally
		{
			close();
		}
	}
}
