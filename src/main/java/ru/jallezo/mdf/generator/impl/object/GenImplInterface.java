package ru.jallezo.mdf.generator.impl.object;

import java.util.HashSet;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;

import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;

/**
 * Implements the members of a class interface that no other writer emits: the accessors of a
 * reference named otherwise than its end, which delegate to the members of the end.
 */
public class GenImplInterface extends GenMMInterfaceWriter
{
	/** accessors written so far into this class; a same-named reference of a supertype adds none */
	private final Set<String> _written = new HashSet<String>();

	public GenImplInterface(CommonState commonState, MofClass mClass)
	{
		super(commonState);
	}

	public void generate(MofClass mc)
	{
		for (Object element : mc.getContents())
		{
			if (!(element instanceof Reference) || ((Reference) element).getScope() != ScopeKindEnum.INSTANCE_LEVEL)
				continue;
			Reference reference = (Reference) element;
			AssociationEnd end = reference.getReferencedEnd();
			String endName = _jmi.genName(end);
			String accessor = _jmi.accessor(reference);
			if (accessor.equals(_jmi.getter(endName)) || !_written.add(accessor))
				continue;
			String type = _jmi.type(end.getType());
			if (reference.getMultiplicity().getUpper() == 1)
			{
				line("public " + type + " " + accessor);
				sblock();
				line("return " + _jmi.getter(endName) + ";");
				eblock();
				if (end.isChangeable())
				{
					line("public void " + _jmi.setterName(getName(reference)) + "(" + type + " newValue)");
					sblock();
					line(_jmi.setter(endName, "newValue") + ";");
					eblock();
				}
			}
			else
			{
				line("public " + _jmi.javaCollectionInterface(type, end.getMultiplicity()) + " " + accessor);
				sblock();
				line("return " + _jmi.getter(endName) + ";");
				eblock();
			}
		}
	}
}
