/*
 * Writes one Java interface, the package's interface name plus "Tags", into that package's Java
 * interface package. It holds MODEL_NAME with the package's model name, then one string constant
 * per tag id. The writer is closed in finally even when writing fails.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.jmi.model.MofPackage;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;

/**
 * Generates &lt;Package&gt;Tags for an outermost package whose Java name differs from its model name:
 * the model name, and one constant per tag id of the metamodel.
 */
public final
class GenTagInterface
	extends GenMMInterfaceWriter
{
	public
	GenTagInterface(GenMM p, Set<Tag> pTags, MofPackage pPackage, JMIUtil pAdapter)
		throws IOException
	{
		super(p, pAdapter.javaInterfacePackage(pPackage), pAdapter.nameOfInterface(pPackage) + "Tags.java", pAdapter);
		try
		{
			prolog();

			line("package " + pAdapter.javaInterfacePackage(pPackage) + ";");
			println();
			line("public interface " + pAdapter.nameOfInterface(pPackage) + "Tags");
			sblock();
			line("public static final String MODEL_NAME = " + quote(pPackage.getName()) + ";");
			// MODEL_NAME is reserved first. A tag whose constant name is already taken is skipped,
			// so the first such tag in pTags' iteration order wins.
			Set<String> constants = new HashSet<String>();
			constants.add("MODEL_NAME");
			for(Tag tag : pTags)
			{
				String constant = NameUtil.getConstantName(tag.getTagId());
				if(constants.add(constant))
				{
					line("public static final String " + constant + " = " + quote(tag.getTagId()) + ";");
				}
			}
			eblock();
		}
		finally
		{
			close();
		}
	}

	private static
	String quote(String s)
	{
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslash added for each quote. For example, a"b\c becomes "a\"b\\c".
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
