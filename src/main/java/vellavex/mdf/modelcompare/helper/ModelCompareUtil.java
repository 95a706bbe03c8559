package vellavex.mdf.modelcompare.helper;

import vellavex.mdf.modelcompare.IIdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.IdentityFunctionMatch;
import vellavex.mdf.modelcompare.IdentityFunctionModelInfo;
import vellavex.mdf.modelcompare.IdentityMatchProviderFactory;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.jmi.model.MultiplicityType;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Util-class around MDFObject.
 * 
 */
public class ModelCompareUtil {

    /**
     * Convert to MDFObject list
     * 
     * @param identityMatches
     */
    public static Collection<MDFObject> buildMDF(
            Collection<IIdentityFunctionMatch> identityMatches) {
        // Unwraps each match in iteration order, with one output entry per input match.
        Collection<MDFObject> oList = new ArrayList<MDFObject>(identityMatches
                .size());
        for (IIdentityFunctionMatch match : identityMatches) {
            oList.add(match.getMatch());
        }
        return oList;
    }

    public static Collection<IIdentityFunctionMatch> build(
            Collection<MDFObject> identities) {
        // Wraps each object in its own match, keeping the input order.
        Collection<IIdentityFunctionMatch> oList = new ArrayList<IIdentityFunctionMatch>(
                identities.size());
        for (MDFObject mdfObject : identities) {
            oList.add(new IdentityFunctionMatch(mdfObject));
        }
        return oList;
    }

    /**
     * Are 2 MDFObjects assigned in equivalent composite role.
     */
    public static boolean isEqualCompositeRole(MDFObject mdfObject1,
            MDFObject mdfObject2) {
        if (getCompositeRole(mdfObject1).equals(getCompositeRole(mdfObject2))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return Composite Role of MDFObject
     */
    public static String getCompositeRole(MDFObject mdfObject1) {
        return mdfObject1.mdfGetImmediateCompositeAttribute();
    }

    /**
     * Is the relation cardinality of both MDFObjects against their composite
     * parents equal.
     */
    public static boolean isEqualRelationCardinality(MDFObject mdfObject1,
            MDFObject mdfObject2) {
        if (getRelationCardinality(mdfObject1).equals(
                getRelationCardinality(mdfObject2))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get relation cardinality of MDFObject against it composite parent.
     */
    public static MultiplicityType getRelationCardinality(MDFObject mdfObject1) {
        // Reads the multiplicity of the association end named by the object's composite role,
        // looked up on its immediate composite parent.
        return MDFObjectUtil.getAssociationEnd(
                mdfObject1.refImmediateComposite(),
                ModelCompareUtil
                        .getCompositeRole(mdfObject1)).getMultiplicity();
    }

    /**
     * Is MDFObject in to 1 relation against it composite parent.
     *
     * @param mdfObject
     */
    public static boolean isTo1CompositeRelation(MDFObject mdfObject) {
        // An upper bound of 1 means the parent holds at most one child in this role, as with 0..1
        // or 1..1. An unbounded end, upper -1 in JMI, gives false.
        return (ModelCompareUtil.getRelationCardinality(mdfObject).getUpper() == 1);
    }

    /**
     * Are the meta classes of both MDFObjects equal.
     */
    public static boolean isEqualMetaClass(MDFObject mdfObject1,
            MDFObject mdfObject2) {
        // Compares meta objects, so any two instances of one meta class match whatever their
        // values are.
        if (mdfObject1.refMetaObject().equals(mdfObject2.refMetaObject())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Are both MDFObjects in the same composite role and on the same position
     * within it.
     */
    public static boolean isEqualOrderInSameCompositeRole(
            MDFObject mdfObject1, MDFObject mdfObject2) {
        // Indices are compared only after the roles agree, so equal positions under different
        // roles never count.
        if (isEqualCompositeRole(mdfObject1, mdfObject2)
                && isEqualIndexInParentCompositeRelation(mdfObject1, mdfObject2)) {
            return true;
        }
        return false;
    }

    /**
     * false in case of error.
     *
     * @param mdfObject1
     * @param mdfObject2
     */
    private static boolean isEqualIndexInParentCompositeRelation(
            MDFObject mdfObject1, MDFObject mdfObject2) {
        final int index1 = MDFObjectUtil.getIndexOfChildInParentCompositeRelation(mdfObject1);
        final int index2 = MDFObjectUtil.getIndexOfChildInParentCompositeRelation(mdfObject2);
        // -1 means the index could not be found. Two objects that both give -1 are therefore not
        // treated as being at the same position.
        if (index1 != -1 && index2 != -1) {
            if (index1 == index2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A new environment on each call, with all flags false and no attribute provider, so callers
     * may change it freely.
     */
    public static ICompareEnvironment getDefaultCompareEnvironment() {
        return new CompareEnvironment();
    }

    /**
     * Is match a valid match for model1MdfObject
     * 
     * @param info
     * @param match
     * @param env
     */
    public static boolean isValidMatch(IIdentityFunctionModelInfo info,
            IIdentityFunctionMatch match, ICompareEnvironment env) {
        return isValidMatch(info, match.getMatch(), env);
    }

    /**
     * Is model2Element valid match for model1MdfObject, checked by matching
     * model2Element back against model1.
     * 
     * @param info
     * @param model2Element
     * @param env
     */
    public static boolean isValidMatch(IIdentityFunctionModelInfo info,
            MDFObject model2Element, ICompareEnvironment env) {
        // Already inside a reverse check: accept at once, so the reverse lookup never starts
        // another reverse lookup.
        if (env.isRightToLeftCheck()) {
            return true;
        }
        // Cloned so the caller's flags stay untouched. The reverse lookup compares roots only and
        // is marked as right-to-left.
        ICompareEnvironment env_ = env.clone();
        env_.setJustRootCompare(true);
        env_.setRightToLeftCheck(true);
        // Model1 and model2 are swapped here, so model2Element is matched against candidates from
        // model1.
        final MDFObject match2 = IdentityMatchProviderFactory
                .buildIdentityMatchProvider(env_, model2Element)
                .getMatch(new IdentityFunctionModelInfo(
                        model2Element, info.getModel2(), info.getModel1()));
        // Identity, not equals: A to B is valid only if B maps back to exactly the same object A.
        if (match2 != null && match2 == info.getModel1MdfObject()) {
            return true;
        }
        return false;
    }
}
