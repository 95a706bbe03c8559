/*
 * Model object of an MDF repository, combining the reflective object, base object, featured and
 * ICheckoutable views. It reaches its repository through mdfGetOutermostPackage and its class
 * proxy through mdfGetClass. It exposes identity (uuid, xmi id, type uuid, version id, branch) and
 * containment (immediate composite and its attribute, contents, container). It also offers rights
 * checks per role name and reads of attributes and features by name. The nested incrementor turns
 * a uuid into a revision string.
 */
package ru.jallezo.mdf.ext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import com.elredor.generalStore.model.ICheckoutable;

import vellavex.core.mm.container.MContainer;

/**
 * A model object of an MDF repository.
 */
public interface MDFObject extends RefObject, MDFBaseObject, MDFFeatured, ICheckoutable {

	/**
	 * Gives the revision an object gets when it is morphed into another revision branch.
	 */
	public interface IRevisionIncrementor {

		String incrementRevision(String uuid);
	}

	String getUUID();

	String mdfGetUUID();

	void mdfSetUUID(String uuid);

	String mdfGenXmiId();

	void mdfSetXmiId(String xmiId);

	String mdfGetTypeUUID();

	String mdfGetVersionID();

	String mdfGetBranch();

	String mdfGetName();

	String mdfGetContextName();

	MDFOutermostPackage mdfGetOutermostPackage();

	MDFClass mdfGetClass();

	Class<?> mdfGetInterfaceClass();

	MContainer<?> mdfGetMDFContainer();

	boolean mdfIsMDFContainerRoot();

	boolean mdfIsCheckedOut();

	boolean mdfIsRemoved();

	boolean refIsAllowedToChange(String roleName);

	void invalidateRightsManagementCache();

	void mdfDeleteInContext();

	MDFObject refImmediateComposite();

	String mdfGetImmediateCompositeAttribute();

	Set<MDFObject> mdfGetElementContents();

	Collection<String> mdfGetTypeOfRelationNames();

	Set<String> mdfGetSyncContextOnlyRelations();

	Set<String> mdfGetSyncContextOnlyRelationsOtherSide();

	String refGetType();

	String refGetElementName();

	Object refGetValue(String featureName);

	Collection<String> refGetAllAttributesNames();

	Object refGetAttributeValue(String attributeName);

	List<String> refGetAllChildrenRoleNames();

	String getGlobalWorkingDirectory();

	String getNameUniquenessSuffix();
}
