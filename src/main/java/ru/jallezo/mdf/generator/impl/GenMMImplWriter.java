/*
 * Provides helpers for writing generated implementation classes from a MOF metamodel. Metamodel
 * queries take the queried element, which must be an MDFObject, and fetch the IsOfType or RefersTo
 * association from its outermost package. String builders produce source text calling the
 * generated internalRefBy and internalUnrefBy methods, and two collectors pick attributes or
 * references out of a class's contents.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.IsOfType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.RefersTo;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

public class GenMMImplWriter extends GenMMInterfaceWriter{
    public GenMMImplWriter(GenMM generator, String javaPackage, String fileName, JMIUtil jmiUtils) throws IOException {
        super(generator,javaPackage,fileName,jmiUtils);
    }

    /**
     * Returns the elements whose type is c, read through the IsOfType association of c's outermost
     * package; c must be an MDFObject or the cast throws.
     */
    public static Collection elementsByType(Classifier c) {
        IsOfType isOfType = (IsOfType) ((MDFObject) c).mdfGetOutermostPackage().getMetaObject(IsOfType.class);
        return isOfType.getTypedElements(c);
    }

    /**
     * Zero referents give null and one gives that Reference. More than one throws, listing each
     * referent as " container.name:type" in the message.
     */
    public Reference referenceTo(AssociationEnd assocEnd_) {
        RefersTo rto = (RefersTo) ((MDFObject) assocEnd_).mdfGetOutermostPackage().getMetaObject(RefersTo.class);
        Collection refc = rto.getReferent(assocEnd_);
        if (refc.size() > 1) {
            StringBuffer buf = new StringBuffer();
            for (Iterator iter = refc.iterator(); iter.hasNext(); ) {
                Reference ref = (Reference) iter.next();
                buf.append(" " + getName(ref.getContainer()) + "." + getName(ref) + ":" + getName(ref.getType()));
            }
            throw new RuntimeException("Too many references. The program need redesign to handle this model. " + buf);
        } else if (refc.size() == 1) {
            return (Reference) refc.iterator().next();
        }
        return null;
    }

    /** Generate "unref(end)" with java code to unreference a value through an AssociationEnd
     *  refName are names of roles.
     */
    public String unref(  AssociationEnd _assocEnd,
                        String _refName) {
        // The end is first turned into its generated name, so both overloads emit the same text
        // for the same end.
        return unref(_jmi.genName(_assocEnd), _refName);
    }


    /**
     * Builds "internalUnrefBy" + uname(end name) + "(" + _refName + ")"; _refName is pasted as
     * source text, not quoted.
     */
    public String unref(  String _assocEndName,
                        String _refName) {
        return "internalUnrefBy"+uname(_assocEndName)+"("+_refName+")";
    }

    public String ref(  AssociationEnd _assocEnd,
                        String _refName) {
        return ref(_jmi.genName(_assocEnd),_refName);
    }

    public String ref(  String _assocEndName,
                        String _refName) {
        return "internalRefBy"+uname(_assocEndName)+"("+_refName+")";
    }

    /**
     * Example: refThis(end, "other") yields other.internalRefBy followed by uname of the end's
     * generated name and (this);, a complete statement run on the other object.
     */
    public String refThis(  AssociationEnd _assocEnd,
                          String _refName) {
        return _refName + "." + ref(_assocEnd,"this")+";";
    }

    public String refThis(  String _assocEndName,
                          String _refName) {
        return _refName + "." + ref(_assocEndName,"this")+";";
    }

    public String unrefThis (  AssociationEnd _assocEnd,
                            String _refName) {
        return _refName + "." + unref(_assocEnd,"this")+";";
    }

    public String unrefThis (  String _assocEnd,
                            String _refName) {
        return _refName + "." + unref(_assocEnd,"this")+";";
    }

    /**
     * Collects the Attribute members of mc.getContents() in content order, and returns null rather
     * than an empty list when there are none, so callers must check for null.
     */
    protected List isClassAttributeNotEmpty(MofClass mc) {
        List lst = new ArrayList();

        for (Object o : mc.getContents()) {
            if (o instanceof Attribute) {
                lst.add((Attribute) o);
            }
        }
        if (lst.size() == 0) {
            return null;
        } else {
            return lst;
        }
    }

    /**
     * Same as above for Reference members; null when mc holds none.
     */
    protected List isClassReferenceNotEmpty(MofClass mc) {
        List lst = new ArrayList();

        for (Object o : mc.getContents()) {
            if (o instanceof Reference) {
                lst.add((Reference) o);
            }
        }
        if (lst.size() == 0) {
            return null;
        } else {
            return lst;
        }
    }
}
