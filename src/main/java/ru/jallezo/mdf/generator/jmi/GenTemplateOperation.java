package ru.jallezo.mdf.generator.jmi;

import java.util.Collection;

import javax.jmi.model.DirectionKindEnum;
import javax.jmi.model.Operation;
import javax.jmi.model.Parameter;

import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;

/**
 * Declares operations in the interface being written (instance-level ones in the object
 * interface, classifier-level ones in the class proxy interface).
 */
public
class GenTemplateOperation
	extends GenMMInterfaceWriter
{
	private Collection<Operation> operations;

	public
	GenTemplateOperation(CommonState state, Collection<Operation> pOperations)
	{
		super(state);
		operations = pOperations;
	}

	public
	void generate()
	{
		for(Operation op : operations)
		{
			writeComment(op);
			line("public " + signature(_jmi, op) + ";");
		}
	}

	/**
	 * The header of an operation without modifiers, which the implementations repeat: the type of
	 * its return parameter (void without one), its name, and its other parameters in order, e.g.
	 * "java.lang.String label(java.lang.Integer index)". A multi-valued parameter is a collection.
	 */
	public static
	String signature(JMIUtil jmi, Operation op)
	{
		String result = "void";
		StringBuilder params = new StringBuilder();
		for(Object elem : op.getContents())
		{
			if(!(elem instanceof Parameter))
			{
				continue;
			}
			Parameter param = (Parameter) elem;
			String type = jmi.type(param);
			if(jmi.isMultiple(param))
			{
				type = jmi.javaCollectionInterface(type, param.getMultiplicity());
			}
			if(param.getDirection() == DirectionKindEnum.RETURN_DIR)
			{
				result = type;
			}
			else
			{
				params.append(params.length() == 0 ? "" : ", ").append(type).append(" ").append(NameUtil.getId3(jmi.getName(param)));
			}
		}
		return result + " " + jmi.getName(op) + "(" + params + ")";
	}
}
