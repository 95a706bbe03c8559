// Members of <Name>Package (<N> = JMIUtil.nameOfInterface): public class <N> -> <N>Class get<N>(); nested package <N> not prevented -> <N>Package get<N>(); association <N>, with association meta access only -> <N> get<N>(); structure type <N> -> <N> create<N>(fieldsParamList); types fully qualified.
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;

import javax.jmi.model.Association;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.generator.GenMM;

/**
 * Generates the &lt;Package&gt;Package interface of a package: getters for its class proxies, nested
 * packages and (with association meta access) associations, and factories for its structure
 * types.
 */
public final
class GenMMPackage
	extends GenMMInterfaceWriter
{
	public
	GenMMPackage(GenMM p, MofPackage pPackage, JMIUtil pAdapter)
		throws IOException
	{
		super(p, pAdapter.javaInterfacePackage(pPackage), pAdapter.nameOfInterface(pPackage) + "Package.java", pAdapter);
		try
		{
			prolog();

			line("package " + pAdapter.javaInterfacePackage(pPackage) + ";");
			println();
			sline("public interface " + pAdapter.nameOfInterface(pPackage) + "Package ");
			println("extends " + REF_PACKAGE + ", " + MDF_PACKAGE);
			sblock();

			for(Object elem : pPackage.getContents())
			{
				if(elem instanceof MofClass)
				{
					// Only public classes have a class proxy.
					MofClass cls = (MofClass) elem;
					if(VisibilityKindEnum.PUBLIC_VIS == cls.getVisibility())
					{
						line("public " + pAdapter.javaInterfacePackage(pPackage) + "." + pAdapter.nameOfInterface(cls) + "Class get" + pAdapter.nameOfInterface(cls) + "();");
					}
				}
				else if(elem instanceof MofPackage)
				{
					MofPackage nested = (MofPackage) elem;
					if(!_generator.preventGeneration(nested))
					{
						line("public " + pAdapter.javaInterfacePackage(nested) + "." + pAdapter.nameOfInterface(nested) + "Package get" + pAdapter.nameOfInterface(nested) + "();");
					}
				}
				else if(elem instanceof Association)
				{
					Association assoc = (Association) elem;
					if(pAdapter.isAssociationMetaAccess())
					{
						line("public " + pAdapter.type(assoc) + " get" + pAdapter.nameOfInterface(assoc) + "();");
					}
				}
				else if(elem instanceof StructureType)
				{
					StructureType struct = (StructureType) elem;
					line("public " + pAdapter.type(struct) + " create" + pAdapter.nameOfInterface(struct) + "(" + fieldsParamList(struct) + ");");
				}
			}

			eblock();
		}
		finally
		{
			close();
		}
	}
}
