/*
 * Appends to a class implementation, only when container support is generated, overrides of
 * mdfGetReuseUnitCore and mdfGetReuseUnitBoundary that collect the objects reached through the
 * other ends carrying the matching tag; it writes through the state of the file writer it
 * continues.
 */
package ru.jallezo.mdf.generator.impl;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;

/**
 * Writes the core and the boundary of a reuse unit: the objects this class holds through the ends
 * tagged RU_CORE_AGGREGATION and RU_BOUNDARY_AGGREGATION. The checks of canBeElementAdded read
 * them.
 */
public class GenMDFReuseUnit extends GenMMImplObject
{
	public GenMDFReuseUnit(CommonState commonState, MofClass mClass)
	{
		super(commonState, mClass);
	}

	public void generate()
	{
		if (_jmi.isGenerateContainerSupport())
		{
			generateReuseUnitPart(MDFTag.RU_CORE_AGGREGATION, "mdfGetReuseUnitCore");
			generateReuseUnitPart(MDFTag.RU_BOUNDARY_AGGREGATION, "mdfGetReuseUnitBoundary");
		}
	}

	private void generateReuseUnitPart(MDFTag tag, String method)
	{
		String collection = "java.util.Collection<" + MDFObject.class.getCanonicalName() + ">";
		boolean started = false;
		for (AssociationEnd end : instanceOtherEnds)
		{
			if (!_generator.hasTag(end, tag))
				continue;
			// The method header is written at the first tagged end only, so a class without such
			// ends gets no override.
			if (!started)
			{
				started = true;
				override();
				line("protected " + collection + " " + method + "()");
				sblock();
				line(collection + " ret = new java.util.ArrayList<" + MDFObject.class.getCanonicalName() + ">();");
			}
			String getter = _jmi.getter(_jmi.genName(end));
			// A multi-valued end adds its whole collection; a single end adds its value only when
			// it is non-null, so the list holds no nulls.
			if (_jmi.isMultiple(end))
			{
				line("ret.addAll(" + getter + ");");
			}
			else
			{
				sif(getter + " != null");
				line("ret.add(" + getter + ");");
				eif();
			}
		}
		if (started)
		{
			line("return ret;");
			eblock();
		}
	}
}
