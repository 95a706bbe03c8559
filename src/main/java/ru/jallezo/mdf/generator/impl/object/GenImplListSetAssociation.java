package ru.jallezo.mdf.generator.impl.object;

import vellavex.utilities.Pair;

import java.io.IOException;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.impl.MDFListImpl;

/**
 * Generates code for associations whose ends are both collections, one ordered and one not. The
 * checks before an element is added are the ones of every collection end (canBeElementAddedCase
 * of GenMMImplObject).
 */
public class GenImplListSetAssociation extends GenImplAsc
{
	/**
	 * ctor
	 *
	 * @param commonState
	 * @param mClass      class for which associations must be generated
	 * @param allEnds     list of all comprehending association ends of given class
	 */
	public GenImplListSetAssociation(CommonState commonState, MofClass mClass, List<AssociationEnd> allEnds) throws IOException
	{
		super(commonState, mClass);
		_thisReuseAsssociationEnds = allEnds;
	}

	/**
	 * The collection of the other end, and ref and unref, which the other side calls to keep its
	 * collection in step without notifying back.
	 */
	public void generateAssociationEnd(AssociationEnd lhsAssociationEnd, AssociationEnd rhsAssociationEnd)
	{
		if (isListSetAssociation(lhsAssociationEnd, rhsAssociationEnd))
		{
			generateVariables(lhsAssociationEnd, rhsAssociationEnd);
			generateGetter(rhsAssociationEnd);
			genUpdateMDFContainerForAssociationEnd(lhsAssociationEnd, rhsAssociationEnd, false);

			Association asc = (Association) lhsAssociationEnd.getContainer();
			String genName = _jmi.genName(rhsAssociationEnd);
			String list = "((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(genName) + ")";
			line("public final void " + _jmi.ref(genName, _jmi.type(rhsAssociationEnd.getType()) + " __arg"));
			sblock();
			line(list + ".internalAdd( __arg );");
			if (_jmi.isAssociationMetaAccess())
				generateAddLinkSupport(asc);
			genStructuredSyncCheckRegistration(lhsAssociationEnd, rhsAssociationEnd, "__arg");
			eblock();

			line("public final void " + _jmi.unref(genName, _jmi.type(rhsAssociationEnd.getType()) + " __arg"));
			sblock();
			line(list + ".internalRemove( __arg );");
			if (_jmi.isAssociationMetaAccess())
				generateRemoveLinkSupport(asc);
			genStructuredSyncCheckRegistration(lhsAssociationEnd, rhsAssociationEnd, "__arg");
			eblock();
		}
	}

	/**
	 * The case of elementAdded for the collection of oae: the added element records this object
	 * through ae.
	 */
	public void elementAddedCase(AssociationEnd ae, AssociationEnd oae)
	{
		line("case " + _jmi.genCollectionId(oae) + " : ");
		sblock();
		sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
		line("break;");
		eif();
		line("// GenImplListSetAssociation.elementAddedCase");
		genRefThis(_jmi.genName(ae), "((" + _jmi.implType(oae.getType()) + ")newElement)", isComposite(ae), getRefName(oae));
		generateLinkChanged(ae, oae, "newElement", true);
		genStructuredSyncCheckRegistration(ae, oae, "newElement");
		eblock();
		line("break;");
	}

	/**
	 * The case of elementRemoved for the collection of oppositeEnd: the removed element forgets
	 * this object.
	 */
	public void elementRemovedCase(AssociationEnd end, AssociationEnd oppositeEnd)
	{
		line("case " + _jmi.genCollectionId(oppositeEnd) + " : ");
		sblock();
		line("// GenImplListSetAssociation.elementRemovedCase");
		sif("!(removedObject instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY + ")");
		genUnrefThis(_jmi.genName(end), "((" + _jmi.implType(oppositeEnd.getType()) + ")removedObject)", isComposite(end), getRefName(oppositeEnd));
		generateLinkChanged(end, oppositeEnd, "removedObject", false);
		eif();
		eblock();
		genStructuredSyncCheckRegistration(end, oppositeEnd, "removedObject");
		line("break;");
	}

	/**
	 * Undo entry, container sync, change log, event and scope flags of a link added to or removed
	 * from the collection of oae; only the ordered collection passes the position.
	 */
	private void generateLinkChanged(AssociationEnd ae, AssociationEnd oae, String element, boolean added)
	{
		boolean list = _jmi.isList(oae);
		String at = list ? "At" : "";
		String position = list ? ", position" : "";
		String kind = added ? "Add" : "Remove";
		String relationKind = added && list ? "InsertAt" : kind + at;
		String undo = added ? "_add" + at + "Method, _remove" + at + "Method" : "_remove" + at + "Method, _add" + at + "Method";
		String mdfObject = "(" + MDFObject.class.getCanonicalName() + ") " + element;
		String roles = "this, \"" + getRefName(ae) + "\", \"" + getRefName(oae) + "\", " + mdfObject + position;

		sif("needUndo()");
		line("logItem" + kind + at + "((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(oae)) + ", " + undo + ", "
			+ element + position + ");");
		eif();
		if (_jmi.isGenerateContainerSupport())
		{
			sif("needContainerSync(" + mdfObject + ")");
			line("syncRelation" + relationKind + "(" + roles + ");");
			eif();
		}
		sif("mdfNeedChangeLog()");
		line("mdfChangeLogRelation" + relationKind + "(" + roles + ");");
		eif();
		generateModificationDocumentation(thisCls);
		sif("needEvent()");
		line("fireItem" + kind + at + "(\"" + getRefName(oae) + "\", " + element + position + ");");
		eif();
		line("mdfInternalUpdateScopeFlag" + (added ? "Added" : "Removed") + "Case(" + element + "," + isComposite(oae) + "," + isComposite(ae) + ","
			+ _generator.hasTag(oae, MDFTag.TYPE_OF) + "," + _generator.hasTag(ae, MDFTag.TYPE_OF) + ");");
	}

	/**
	 * The ends of list/set pairs are kept by the members above; the class needs no further member
	 * for them.
	 */
	public void generateInternalGetOppositeCollection()
	{
	}

	@Override
	public void generateUpdateMDFContainerOfRelatedObjects(AssociationEnd te, AssociationEnd oe,
		final Pair<List<MofContainer>, MofClass> containerForPackage)
	{
		if (_jmi.isGenerateContainerSupport() && isListSetAssociation(te, oe))
		{
			line("// generated by " + getClass().getSimpleName() + "#generateUpdateMDFContainerOfRelatedObjects: " + te.getType().getName() + " over " + te.getName() + " - " + oe.getName() + " to " + oe.getType().getName());
			generateListUpdateMDFContainerOfRelatedObjects(te, oe, containerForPackage);
		}
	}

	public void generateCaseUpdateMDFContainerFor(AssociationEnd te, AssociationEnd oe,
		final Pair<List<MofContainer>, MofClass> containerForPackage)
	{
		if (_jmi.isGenerateContainerSupport() && isListSetAssociation(te, oe))
		{
			line("// generated by " + getClass().getSimpleName() + "#generateCaseUpdateMDFContainerFor: " + te.getType().getName() + " over " + te.getName() + " - " + oe.getName() + " to " + oe.getType().getName());
			generateCollectionCaseUpdateMDFContainerFor(te, oe, containerForPackage);
		}
	}

	public void generateMorphRelated(AssociationEnd te, AssociationEnd oe)
	{
		if (_jmi.isGenerateContainerSupport() && isListSetAssociation(te, oe))
		{
			line("// generated by " + getClass().getSimpleName() + "#generateMorphRelated");
			generateMorphRelatedList(te, oe);
		}
	}
}
