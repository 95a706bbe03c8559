package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Iterator;

import javax.jmi.model.EnumerationType;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;

/**
 * Generates &lt;Name&gt;Enum, the Java enum implementing the interface of an enumeration type,
 * beside that interface: one constant per label, named by the label in upper case (made a Java
 * identifier), e.g. "public_vis" gives PUBLIC_VIS. toString gives the label, as JMI wants of a RefEnum.
 */
public final
class GenMMImplEnum
	extends GenMMInterfaceWriter
{
	public
	GenMMImplEnum(GenMM p, EnumerationType pEnum, JMIUtil pAdapter)
		throws IOException
	{
		this(p, pEnum, pAdapter, false);
	}

	public
	GenMMImplEnum(GenMM p, EnumerationType pEnum, JMIUtil pAdapter, boolean nested)
		throws IOException
	{
		super(p, pAdapter.javaInterfacePackage(nested ? pEnum.getContainer().getContainer() : pEnum.getContainer()), pAdapter.nameOfInterface(pEnum) + "Enum.java", pAdapter);
		try
		{
			prolog();

			line("package " + pAdapter.javaInterfacePackage(nested ? pEnum.getContainer().getContainer() : pEnum.getContainer()) + ";");
			println();
			sline("public enum " + pAdapter.nameOfInterface(pEnum) + "Enum ");
			println("implements " + pAdapter.nameOfInterface(pEnum));
			sblock();
			for(Iterator i = pEnum.getLabels().iterator(); i.hasNext();)
			{
				String label = (String) i.next();
				line(NameUtil.getId3(label.toUpperCase()) + "(\"" + label + "\")" + (i.hasNext() ? "," : ";"));
			}
			line("private final String _literal;");
			line("private " + pAdapter.nameOfInterface(pEnum) + "Enum(String literal)");
			sblock();
			line("_literal = literal;");
			eblock();
			line("public String toString()");
			sblock();
			line("return _literal;");
			eblock();
			eblock();
		}
		finally
		{
			close();
		}
	}
}
