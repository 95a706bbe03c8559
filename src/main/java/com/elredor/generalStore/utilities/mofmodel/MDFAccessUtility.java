/*
 * Works out which ends of a relation must be locked, and whether exclusively or shared, before the
 * relation is read or changed. The relation's properties come from the MDFRelationInfo of the
 * source's MDF class. When the source is not an MDFObject or its class has no info for the role,
 * they come instead from the bridge's metamodel storage, keyed by fully qualified role names. Both
 * paths reduce the properties to booleans for computeLockSet. That method starts from exclusive
 * locks on both ends, then relaxes or upgrades them by multiplicity, ordering, type-of ends,
 * composition, shared-lock tags and remove ignores.
 */
package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFMetaModelInfo;
import vellavex.mdf.bridge.IMDFModelBridge;

import com.elredor.generalStore.model.ICheckoutable;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class MDFAccessUtility
   {
     /**
      * SOURCE and TARGET are exclusive locks on an end, and the _SHARED constants are shared locks
      * on the same end.
      */
     public enum Lock
      {
        SOURCE, TARGET, SOURCE_SHARED, TARGET_SHARED;
      };

     /**
      * Returns the set of objects that have to be locked
      * to traverse/modify the given role of the source object
      * @param bridge model bridge
      * @param source - source object of the relation
      * @param roleName - name of the role to traverse (for example 'Java Package.children')
      * @return set of the locks to execute the retrieval correctly
      */
     public static EnumSet<Lock> locksForRole(IMDFModelBridge<?, ?, ?> bridge, ICheckoutable source, String roleName)
      {
        // No target is passed here. If the target end is a type-of end, its complexity cannot be
        // checked: a warning is logged and the target is treated as not complex.
        return locksForRelation(bridge, source, null, roleName);
      }

     /**
      * Returns the set of objects that have to be locked
      * to modify the relation according to the given {@link MDFRelationInfo}
      *
      * @param source source object of the relation
      * @param target target object of the relation
      * @param relInfo relation info
      * @return set of the source/target object which has to be locked exclusive
      */
     public static EnumSet<Lock> locksForRelationInfo(ICheckoutable source, ICheckoutable target, MDFRelationInfo relInfo)
      {
        // Passing false means the ignore-lock-for-remove flags of relInfo never take effect on
        // this path.
        return locksForRelationInfo(source, target, relInfo, false);
      }

     public static EnumSet<Lock> locksForRelationInfo(ICheckoutable _from, ICheckoutable _to, MDFRelationInfo relInfo, boolean isContextDelete)
      {
        boolean toTargetMultiple = relInfo.isToTargetMultiple();
        boolean toTargetSingle = !toTargetMultiple;
        // Ordering only counts for an end that is multiple; a single end is never treated as
        // ordered.
        boolean toTargetOrdered = toTargetMultiple && relInfo.isToTargetIsOrdered();
        boolean toTargetTypeOf = relInfo.isToTargetIsTypeOf();
        boolean toTargetComposite = relInfo.isToTargetIsComposite();
        boolean toTargetSharedLock = relInfo.isToTargetRequiresSharedLock();
        boolean toSourceMultiple = relInfo.isToSourceMultiple();
        boolean toSourceSingle = !toSourceMultiple;
        boolean toSourceOrdered = toSourceMultiple && relInfo.isToSourceIsOrdered();
        boolean toSourceTypeOf = relInfo.isToSourceIsTypeOf();
        boolean toSourceComposite = relInfo.isToSourceIsComposite();
        boolean toSourceSharedLock = relInfo.isToSourceRequiresSharedLock();
        boolean sourceCheckedOut = _from.isCheckedout();
        // A missing target counts as not checked out.
        boolean targetCheckedOut = _to != null && _to.isCheckedout();
        // Source complexity is only queried when the source end is a type-of end; otherwise it
        // stays false.
        boolean sourceComplexType = toSourceTypeOf && relInfo.isSourceComplexType(_from.getObjectClass());
        boolean targetComplexType = false;
        if (toTargetTypeOf)
         {
           if (_to != null)
            {
              targetComplexType = relInfo.isTargetComplexType(_to.getObjectClass());
            }
           else
            {
              Log.warning("Target is null - it is not possible to detect if a exclusive lock is needed to change relation", new Object[0]);
            }
         }
        // The ignore flags apply only during a context delete and only when relInfo allows them;
        // both order-relevance flags come from relInfo.
        return computeLockSet(toTargetMultiple, toTargetSingle, toTargetOrdered, toTargetTypeOf, toTargetComposite, toTargetSharedLock, toSourceMultiple,
           toSourceSingle, toSourceOrdered, toSourceTypeOf, toSourceComposite, toSourceSharedLock, sourceCheckedOut, targetCheckedOut,
           sourceComplexType, targetComplexType, isContextDelete && relInfo.isToSourceIgnoreLockForRemove(), isContextDelete
              && relInfo.isToTargetIgnoreLockForRemove(), relInfo.isToSourceOrderRelevant(), relInfo.isToTargetOrderRelevant());
      }

     /**
      * Returns the set of object that have to be locked
      * to modify the relation for the given opposite role name at the given <code>source</code> object.
      * <p/>
      * Note: if the source instance is an MDF built-in role - the short name of the role will be used,
      * That means  'kind' instead of 'Package.kind'.
      *
      * @param bridge   model bridge
      * @param _from    the role source object
      * @param _to      the target object (optional)
      * @param roleName the role name where the relation should be changed/retrieved (role at the target object)
      * @return the set of the source/target object which has to be locked exclusive
      */
     public static EnumSet<Lock> locksForRelation(IMDFModelBridge<?, ?, ?> bridge, ICheckoutable _from, ICheckoutable _to, String roleName)
      {
        EnumSet<Lock> result = null;
        if (_from instanceof MDFObject)
         {
           // The role name is shortened before the relation-info lookup on the source object's MDF
           // class.
           MDFRelationInfo relInfo = ((MDFObject) _from).mdfGetClass().mdfGetRelationInfo(MDFObjectUtil.shortenName(roleName));
           if (relInfo != null)
            {
              result = locksForRelationInfo(_from, _to, relInfo);
            }
         }
        // Reached when the source is not an MDFObject or its class has no relation info for the
        // role.
        if (result == null)
         {
           result = locksForMetaModel(bridge, _from, _to, roleName);
         }
        return result;
      }

     private static EnumSet<Lock> locksForMetaModel(IMDFModelBridge<?, ?, ?> bridge, ICheckoutable _from, ICheckoutable _to, String roleName)
      {
        IMDFMetaModelInfo elementStore = bridge.getMetamodelDependantStorage();
        // fqrn names the role as seen from the source and _oppositeRole names the other end. Each
        // composite flag is read from the role at the other end: toTargetComposite from
        // _oppositeRole, toSourceComposite from fqrn.
        String fqrn = MDFObjectUtil.getFullyQualifiedRolename(_from, roleName);
        String _oppositeRole = elementStore.getOppositeRelationName(fqrn);
        boolean toTargetMultiple = elementStore.isRelationMultiple(fqrn);
        boolean toTargetSingle = !toTargetMultiple;
        boolean toTargetOrdered = toTargetMultiple && elementStore.isRelationOrdered(fqrn);
        boolean toTargetTypeOf = elementStore.isTypeOfEnd(fqrn);
        boolean toTargetComposite = elementStore.isRelationComposite(_oppositeRole);
        boolean toTargetSharedLock = elementStore.isRelationRequiresSharedLock(fqrn);
        boolean toSourceMultiple = elementStore.isRelationMultiple(_oppositeRole);
        boolean toSourceSingle = !toSourceMultiple;
        boolean toSourceOrdered = toSourceMultiple && elementStore.isRelationOrdered(_oppositeRole);
        boolean toSourceTypeOf = elementStore.isTypeOfEnd(_oppositeRole);
        boolean toSourceComposite = elementStore.isRelationComposite(fqrn);
        boolean toSourceSharedLock = elementStore.isRelationRequiresSharedLock(_oppositeRole);
        boolean sourceCheckedOut = _from.isCheckedout();
        boolean targetCheckedOut = _to != null && _to.isCheckedout();
        // On this path locks are never ignored for remove, and both order-relevance flags are
        // passed to computeLockSet as true.
        boolean ignoreSourceLockForRemove = false;
        boolean ignoreTargetLockForRemove = false;
        boolean sourceComplexType = false;
        if (toSourceTypeOf)
         {
           sourceComplexType = MDFObjectUtil.isComplexType(MDFObjectUtil.getMetaObject(_from.getObjectClass(), bridge));
         }
        boolean targetComplexType = false;
        if (toTargetTypeOf)
         {
           if (_to != null)
            {
              targetComplexType = MDFObjectUtil.isComplexType(MDFObjectUtil.getMetaObject(_to.getObjectClass(), bridge));
            }
           else
            {
              Log.warning("Target is null - it is not possible to detect if a exclusive lock is needed to change relation {0}", roleName);
            }
         }
        return computeLockSet(toTargetMultiple, toTargetSingle, toTargetOrdered, toTargetTypeOf, toTargetComposite, toTargetSharedLock, toSourceMultiple,
           toSourceSingle, toSourceOrdered, toSourceTypeOf, toSourceComposite, toSourceSharedLock, sourceCheckedOut, targetCheckedOut,
           sourceComplexType, targetComplexType, ignoreSourceLockForRemove, ignoreTargetLockForRemove, true, true);
      }

     private static EnumSet<Lock> computeLockSet(boolean toTargetMultiple, boolean toTargetSingle, boolean toTargetOrdered, boolean toTargetTypeOf,
                                                 boolean toTargetComposite, boolean toTargetSharedLock, boolean toSourceMultiple, boolean toSourceSingle,
                                                 boolean toSourceOrdered, boolean toSourceTypeOf, boolean toSourceComposite,
                                                 boolean toSourceSharedLock, boolean sourceCheckedOut, boolean targetCheckedOut,
                                                 boolean sourceComplexType, boolean targetComplexType, boolean ignoreSourceLockForRemove,
                                                 boolean ignoreTargetLockForRemove, boolean isToSourceOrderRelevant, boolean isToTargetOrderRelevant)
      {
        // Starting from both exclusive locks, each step below may drop an end, re-add it, or swap
        // it for its shared form. Later steps override earlier ones.
        Set<Lock> result = new HashSet<>();

        result.add(Lock.SOURCE);
        result.add(Lock.TARGET);

        // Example: if toSourceMultiple is true and the target end is single, only {SOURCE}
        // remains. If both ends are multiple and neither is ordered, both locks stay.
        if ((toSourceMultiple && toTargetOrdered) || (toSourceMultiple && toTargetSingle))
         {
           result.remove(Lock.TARGET);
         }
        else
         {
           if ((toTargetMultiple && toSourceOrdered) || (toTargetMultiple && toSourceSingle))
            {
              result.remove(Lock.SOURCE);
            }
         }

        // Only one type-of end is handled, the source taking precedence. An exclusive lock is kept
        // only if that end is checked out and of complex type; otherwise it becomes shared. The
        // add also re-adds a lock the multiplicity step dropped.
        if (toSourceTypeOf)
         {
           if (sourceCheckedOut && sourceComplexType)
            {
              result.add(Lock.SOURCE);
            }
           else
            {
              result.remove(Lock.SOURCE);
              result.add(Lock.SOURCE_SHARED);
            }
         }
        else if (toTargetTypeOf)
         {
           if (targetCheckedOut && targetComplexType)
            {
              result.add(Lock.TARGET);
            }
           else
            {
              result.remove(Lock.TARGET);
              result.add(Lock.TARGET_SHARED);
            }
         }

        // Again only one side is handled, source composite first. With a single opposite end the
        // exclusive lock is added. With a multiple opposite end, order relevance decides: relevant
        // keeps this side exclusive and drops the other, otherwise this side becomes shared.
        if (toSourceComposite)
         {
           if (!toTargetMultiple)
            {
              result.add(Lock.SOURCE);
            }
           else
            {
              if (isToTargetOrderRelevant)
               {
                 result.add(Lock.SOURCE);
                 result.remove(Lock.TARGET);
               }
              else
               {
                 result.remove(Lock.SOURCE);
                 result.add(Lock.SOURCE_SHARED);
               }
            }
         }
        else if (toTargetComposite)
         {
           if (!toSourceMultiple)
            {
              result.add(Lock.TARGET);
            }
           else
            {
              if (isToSourceOrderRelevant)
               {
                 result.add(Lock.TARGET);
                 result.remove(Lock.SOURCE);
               }
              else
               {
                 result.remove(Lock.TARGET);
                 result.add(Lock.TARGET_SHARED);
               }
            }
         }

        //don't lock if the shared lock is not enabled!
        if (MDFObjectUtil.isRequiresSharedLockTagEnabled())
         {
           // Shared-lock tags run after the earlier steps, so a tagged end ends up shared even if
           // an exclusive lock was chosen for it above.
           if (toSourceSharedLock)
            {
              result.remove(Lock.SOURCE);
              result.add(Lock.SOURCE_SHARED);
            }

           if (toTargetSharedLock)
            {
              result.remove(Lock.TARGET);
              result.add(Lock.TARGET_SHARED);
            }
         }

        // The ignore flags run last and clear both the exclusive and the shared lock of their end,
        // so the result can be empty.
        if (ignoreSourceLockForRemove)
         {
           result.remove(Lock.SOURCE);
           result.remove(Lock.SOURCE_SHARED);
         }

        if (ignoreTargetLockForRemove)
         {
           result.remove(Lock.TARGET);
           result.remove(Lock.TARGET_SHARED);
         }

        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // is built with noneOf.
        return result.isEmpty() ? EnumSet.noneOf(Lock.class) : EnumSet.copyOf(result);
      }
   }
