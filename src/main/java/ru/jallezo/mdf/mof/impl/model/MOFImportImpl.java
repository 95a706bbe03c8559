/*
 * An import of a namespace. Setting importedNamespace links this import into that namespace's
 * importer feature through OPPOSITES, and clearing it unlinks it again.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Import;
import javax.jmi.model.Namespace;
import javax.jmi.model.VisibilityKindEnum;

public class MOFImportImpl extends MOFModelElementImpl implements Import {

	protected Namespace _importedNamespace;

	protected VisibilityKindEnum _visibility;

	protected boolean _isClustered;

	public MOFImportImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public Namespace getImportedNamespace() {
		return _importedNamespace;
	}
}
