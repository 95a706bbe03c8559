/*
 * Base for metamodel packages, resolving their meta object on first request and keeping it once
 * found. A package with no parent looks up its MOF name among the loaded metamodel's roots. A
 * nested package looks up that name in its parent meta object's contents and takes the imported
 * namespace of the Import found there. The association lookups return null, and refVerify always
 * throws.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.IModelBridge;

import java.util.Collection;

import javax.jmi.model.Import;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFPackage;

/**
 * Base implementation of MDF packages.
 */

public abstract class MDFPackageImpl extends MDFBaseObjectImpl implements MDFPackage {
    /**
     * The meta object of this metamodel package.
     */
    private RefObject metaobject;

    protected MDFPackageImpl() {
    }

    protected MDFPackageImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    /**
     * @see javax.jmi.reflect.RefPackage#refMetaObject()
     */
    public RefObject refMetaObject() {
        // Only a non-null result is kept, so a nested lookup that finds nothing returns null and
        // is tried again on the next call.
        if (metaobject == null) {
            RefPackage parent = refImmediatePackage();
            if (parent == null) {
                final MDFOutermostPackage metaModel = repository.getMetaModel();
                // Without a loaded metamodel this throws, naming the bridge's metamodel definition
                // when a bridge is present.
                if (metaModel == null) {
                    IModelBridge bridge = mdfGetOutermostPackage().getBridge();
                    String metaModelDefinition = "<<unknown>>";
                    if (bridge != null) {
                        metaModelDefinition = bridge.getMetaModelDefinition();
                    }
                    throw new RuntimeException("the meta model is not loaded:" + metaModelDefinition);
                }
                metaobject = MDFOutermostPackageImpl.lookup(metaModel.getRoots(), mdfGetMofName());
            } else {
                RefObject parentMetaObject = parent.refMetaObject();
                if (parentMetaObject != null) {
                    // Assumes the parent meta object is an MDFObjectImpl whose contents value is a
                    // Collection.
                    Collection c = (Collection) ((MDFObjectImpl) parentMetaObject).mdfGetValue("contents");
                    RefObject element = MDFOutermostPackageImpl.lookup(c, mdfGetMofName());
                    if (element != null) {
                        metaobject = ((Import) element).getImportedNamespace();
                    }
                }
            }
        }
        return metaobject;
    }

    public abstract String mdfGetMofName();

    public Collection refVerify(boolean recursive) {
        throw new RuntimeException();
    }

    public MDFBaseObject getMetaObject(Class<?> interf) {
        return ((MDFOutermostPackage) refOutermostPackage()).getMetaObject(interf);
    }

    // ---------------------------- managing associations

    public Collection refGetAllAssociations() {
        return null;
    }

    public RefAssociation refGetAssociation(RefObject roleType) {
        return null;
    }

    public RefAssociation refGetAssociation(String roleNameOrId) {
        return null;
    }
}
