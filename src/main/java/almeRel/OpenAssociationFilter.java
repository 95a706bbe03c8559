/*
 * Works on the open-association map of a clone environment, which maps each object to the set of
 * role names still open on it. For each role it builds the relation's qualified name and asks the
 * outer package's metamodel info for the opposite relation and whether that opposite is multiple.
 * It then prunes the role set in place.
 */
package almeRel;

import com.elredor.generalStore.model.IMetaModelInfo;
import com.elredor.generalStore.utilities.mofmodel.IAssociationFilter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Removes open association ends whose opposite relation is not multiple.
 */
public class OpenAssociationFilter implements IAssociationFilter
   {

     /* (non-Javadoc)
      * @see com.elredor.generalStore.utilities.mofmodel.IAssociationFilter#filterAssociationsEnd(ru.jallezo.mdf.ext.MDFOutermostPackage, ru.jallezo.mdf.impl.MDFObjectImpl.CloneEnvironment)
      */
     @SuppressWarnings("unchecked")
     @Override
     public void filterAssociationsEnd(MDFOutermostPackage outerPkg, MDFObjectImpl.CloneEnvironment filteredAssociations)
      {
        IMetaModelInfo store = outerPkg.getModelBridge().getMetamodelInfo();
        for (Map.Entry<MDFObject, Set<String>> entry : filteredAssociations._openAssociationMap.entrySet())
         {
           MDFObject obj = entry.getKey();
           Set<String> roleNames = entry.getValue();
           Iterator<String> itRoleName = roleNames.iterator();
           while (itRoleName.hasNext())
            {
              String roleName = itRoleName.next();
              // The qualified name is the metaclass name, a dot and the role, for example
              // "Package.children". The cast expects each key's meta object to be a MofClass.
              String outerRoleName = ((MofClass)obj.refMetaObject()).getName() + "." + roleName;
              String oppositeOuterRoleName = store.getOppositeRelationName(outerRoleName);
              boolean isMult = store.isRelationMultiple(oppositeOuterRoleName);
              if (!isMult)
               {
                 // Removing through the iterator keeps the set walk valid. An object whose roles
                 // are all removed stays in the map with an empty set.
                 itRoleName.remove();
               }
            }
         }
      }
   }
