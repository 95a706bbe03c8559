/*
 * Writes a `<Interface>VersionObject` class that extends `MDFContainerKnowledge` into the package
 * of the container's parent. The class has a constructor that passes the outermost package to
 * `super`, static sets of child and parent container names filled in static initializers,
 * accessors returning those sets, and the base object methods. The constructor writes these parts
 * in that order and closes the output in `finally`.
 */
package ru.jallezo.mdf.generator.jmi;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import javax.jmi.model.MofContainer;

import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GenMM;

public
class GenMMMofContainer
		extends GenMMInterfaceWriter
{
	private MofContainer mofContainer;

	public
	GenMMMofContainer(GenMM p, MofContainer pContainer, JMIUtil pAdapter) throws IOException
	{
		super(p, pAdapter.mdfContainerPackage(pContainer.getContainer()), pAdapter.nameOfInterface(pContainer) + "VersionObject.java", pAdapter);

		// This must be set before the `generate*` calls inside the `try`, because they all read
		// `mofContainer`.
		mofContainer = pContainer;

		try
		{
			pAdapter.nameOfInterface(pContainer);
			prolog();
			line("package " + pAdapter.mdfContainerPackage(pContainer.getContainer()) + ";");
			println();
			generateClassHeader();
			sblock();
			generateConstructor();
			generateChildKnowledge();
			generateParentKnowledge();
			refBaseObjectMethods(mofContainer);
			eblock();
		}
		finally
		{
			close();
		}
	}

	private
	void generateParentKnowledge()
	{
		// The field is a blank final that the static block emitted next assigns exactly once.
		line("public final static " + Collection.class.getCanonicalName() + "<" + String.class.getCanonicalName() + "> PARENT_KNOWLEDGE;");

		line("static");
		sblock();

		// The emitted code gathers names in a `HashSet`, so a name added twice is kept once. It is
		// then wrapped as unmodifiable, so callers cannot change the shared static set.
		line(Collection.class.getCanonicalName() + "<" + String.class.getCanonicalName() + "> parentKnowledge = new " + HashSet.class.getCanonicalName() + "<" + String.class.getCanonicalName() + ">();");

		Collection  _mofContainerOwner = mofContainer.getMofContainerOwner();

		Iterator iterMofContainerOwner = _mofContainerOwner.iterator();

		while (iterMofContainerOwner.hasNext())
		{
			MofContainer pMof = (MofContainer) iterMofContainerOwner.next();

			line("parentKnowledge.add(\"" + pMof.getName() + "\");");
		}

		line("PARENT_KNOWLEDGE = " + Collections.class.getCanonicalName() + ".unmodifiableCollection(parentKnowledge);");

		eblock();

		line("public final " + Collection.class.getCanonicalName() + "<" + String.class.getCanonicalName() + "> mdfGetParentContainerKnowledge()");
		sblock();
		line("return PARENT_KNOWLEDGE;");
		eblock();
	}

	private
	void generateChildKnowledge()
	{
		line("public final static " + Collection.class.getCanonicalName() + "<" + String.class.getCanonicalName() + "> CHILD_KNOWLEDGE;");

		line("static");
		sblock();

		line(Collection.class.getCanonicalName() + "<" + String.class.getCanonicalName() + "> childKnowledge = new " + HashSet.class.getCanonicalName() + "<" + String.class.getCanonicalName() + ">();");

		// For a container tagged `GENERIC_VERSION_OBJECT`, the child set takes the contained
		// containers of every container the generator knows, not only its own. For example, if P
		// holds X and Q holds X and Y, the emitted code adds X, X and Y, and the set ends up as
		// {X, Y}.
		if (_generator.hasTag(mofContainer, MDFTag.GENERIC_VERSION_OBJECT))
		{
			for(Iterator iter = _generator.getAllMofContainers().iterator(); iter.hasNext();)
			{
				MofContainer container = (MofContainer) iter.next();
				for(Iterator iter2 = container.getContainedMofContainers().iterator(); iter2.hasNext();)
				{
					MofContainer pMof = (MofContainer)iter2.next();
					line("childKnowledge.add(\"" + pMof.getName() + "\");");
				}
			}
		}
		else
		{
			Collection  _containedMofContainers = mofContainer.getContainedMofContainers();
			Iterator iterMofContainer = _containedMofContainers.iterator();

			while (iterMofContainer.hasNext())
			{
				MofContainer pMof = (MofContainer) iterMofContainer.next();

				line("childKnowledge.add(\"" +  pMof.getName() + "\");");
			}
		}
		line("CHILD_KNOWLEDGE = " + Collections.class.getCanonicalName() + ".unmodifiableCollection(childKnowledge);");

		eblock();

		line("public final " + Collection.class.getCanonicalName() + "<" + String.class.getCanonicalName() + "> mdfGetChildContainerKnowledge()");
		sblock();
		line("return CHILD_KNOWLEDGE;");
		eblock();
	}

	private void generateConstructor()
	{
		// The parameter is passed unchanged to the `MDFContainerKnowledge` constructor.
		line("public " + _jmi.nameOfInterface(mofContainer) + "VersionObject(" + MDFOutermostPackage.class.getCanonicalName() +" outermostPackage)");
		sblock();
		line("super(outermostPackage);");
		eblock();
	}

	private
	void generateClassHeader()
	{
		line("public class " + _jmi.nameOfInterface(mofContainer) + "VersionObject extends " + MDFContainerKnowledge.class.getCanonicalName());
	}
}
