/*
 * Gives every namespace an ordered "contents" list, which also serves as its element contents and
 * drives deep cloning.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.Namespace;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public abstract class MOFNamespaceImpl extends MOFModelElementImpl implements Namespace {

	protected List _contents = list("contents");

	public MOFNamespaceImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public List getContents() {
		return _contents;
	}

	@Override
	public Set<MDFObject> mdfGetElementContents() {
		// Copies into a HashSet, so the list's order is lost and a duplicate entry appears once.
		return new HashSet<MDFObject>(_contents);
	}

	@Override
	public Set mdfGetInternalElementContents() {
		return mdfGetElementContents();
	}

	@Override
	public void cloneChildren(CloneEnvironment cloneEnvironment, MDFObject target) {
		// Each child is cloned, then its own children are cloned into the copy, then the copy is
		// appended to the target's "contents". The order of the source list is kept.
		for (Object child : _contents) {
			MDFObject childClone = ((MDFObjectImpl) child).internalClone(cloneEnvironment);
			((MDFObjectImpl) child).cloneChildren(cloneEnvironment, childClone);
			((List) target.mdfGetValue("contents")).add(childClone);
		}
	}
}
