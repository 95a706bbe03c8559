package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.Operation;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;

/**
 * Generates the JMI instance interface of a class. It extends the interfaces of the supertypes,
 * or MDFObject at the root, and declares the instance-level attributes, references and public
 * operations. It also declares the role-name and relation-info constants of the opposite end of
 * every association end typed by the class, because the implementations read them from here
 * whether or not a reference exposes the end.
 */
public final
class GenMMObject
	extends GenMMInterfaceWriter
{
	public
	GenMMObject(GenMM p, MofClass pClass, JMIUtil pAdapter)
		throws IOException, GGenException
	{
		super(p, pAdapter.javaInterfacePackage(pClass.getContainer()), pAdapter.nameOfInterface(pClass) + ".java", pAdapter);
		try
		{
			prolog();

			line("package " + pAdapter.javaInterfacePackage(pClass.getContainer()) + ";");
			println();
			sline("public interface " + pAdapter.nameOfInterface(pClass) + " ");
			println("extends " + supertypeInterfaces(pClass));
			sblock();

			// Constants the supertypes declare are inherited; declaring them again would make
			// them ambiguous in the implementation classes.
			Set<String> constants = new HashSet<String>();
			Set<MofClass> supertypes = new HashSet<MofClass>();
			GenMM.getAllSupertypes(pClass, supertypes);
			for(MofClass supertype : supertypes)
			{
				collectConstants(supertype, constants);
			}

			List<Operation> operations = new ArrayList<Operation>();
			for(Object elem : pClass.getContents())
			{
				if(isInstanceAttribute(elem))
				{
					Attribute attr = (Attribute) elem;
					generateAttribute(attr);
					constants.add(NameUtil.getConstantName(attr.getName()));
				}
				else if((elem instanceof Reference) && (ScopeKindEnum.INSTANCE_LEVEL == ((Reference) elem).getScope()))
				{
					Reference ref = (Reference) elem;
					generateReference(ref);
					constants.add(NameUtil.getConstantName(ref.getName()));
					constants.add(_jmi.getRelationInfoConstant(ref.getName()));
				}
				else if(elem instanceof Operation)
				{
					Operation op = (Operation) elem;
					if((op.getVisibility() == VisibilityKindEnum.PUBLIC_VIS) && (op.getScope() == ScopeKindEnum.INSTANCE_LEVEL))
					{
						operations.add(op);
					}
				}
			}

			for(AssociationEnd end : oppositeEnds(pClass))
			{
				String name = _jmi.getName(end);
				if(constants.add(NameUtil.getConstantName(name)))
				{
					line("public static final String " + NameUtil.getConstantName(name) + " = \"" + getRefName(end) + "\";");
				}
				if(constants.add(_jmi.getRelationInfoConstant(name)))
				{
					generateRelationInfo(end, name);
				}
			}

			CommonState state = new CommonState(getGenerator(), _jmi, _charArray, _iterNum, _indentLevel);
			new GenTemplateOperation(state, operations).generate();

			eblock();
		}
		finally
		{
			close();
		}
	}

	private
	String supertypeInterfaces(MofClass cls)
	{
		StringBuilder result = new StringBuilder();
		for(Object supertype : cls.getSupertypes())
		{
			result.append(result.length() == 0 ? "" : ", ").append(_jmi.type((MofClass) supertype));
		}
		return result.length() == 0 ? MDF_OBJECT : result.toString();
	}

	/** attributes of the object interface; INTERNAL ones stay out of the generated API */
	private
	boolean isInstanceAttribute(Object elem)
	{
		return (elem instanceof Attribute)
				&& (ScopeKindEnum.INSTANCE_LEVEL == ((Attribute) elem).getScope())
				&& !_generator.hasTag((Attribute) elem, MDFTag.INTERNAL);
	}

	/** the opposite ends of the association ends typed by cls */
	private
	List<AssociationEnd> oppositeEnds(MofClass cls)
	{
		List<AssociationEnd> result = new ArrayList<AssociationEnd>();
		for(Object elem : _jmi.elementsByType(cls))
		{
			if(elem instanceof AssociationEnd)
			{
				result.add(_jmi.oppositeEnd((AssociationEnd) elem));
			}
		}
		return result;
	}

	/** the names of the constants the interface of cls declares itself */
	private
	void collectConstants(MofClass cls, Set<String> constants)
	{
		for(Object elem : cls.getContents())
		{
			if(isInstanceAttribute(elem))
			{
				constants.add(NameUtil.getConstantName(((Attribute) elem).getName()));
			}
			else if((elem instanceof Reference) && (ScopeKindEnum.INSTANCE_LEVEL == ((Reference) elem).getScope()))
			{
				constants.add(NameUtil.getConstantName(((Reference) elem).getName()));
				constants.add(_jmi.getRelationInfoConstant(((Reference) elem).getName()));
			}
		}
		for(AssociationEnd end : oppositeEnds(cls))
		{
			constants.add(NameUtil.getConstantName(_jmi.getName(end)));
			constants.add(_jmi.getRelationInfoConstant(_jmi.getName(end)));
		}
	}
}
