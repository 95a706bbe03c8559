package almeRel;

import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.core.mm.container.MContainer;

/**
 * Searches in the hierarchy of containers (parent and child containers).
 */
public final class ContainerLookup
   {
     /**
      * Adds the elements with the given type UUID of the container and of all its child containers.
      */
     public static void collectTypeUUIDElements(MContainer<?> container, String typeUUID, Set<MDFObject> elements)
      {
        MDFObject element = container.mdfGetElementByTypeUUID(typeUUID);
        if (element != null)
         {
           elements.add(element);
         }
        for (MContainer<?> child : container.mdfGetChildContainer())
         {
           collectTypeUUIDElements(child, typeUUID, elements);
         }
      }

     /**
      * Returns the nearest container that is one of the given containers or a parent of both, or null.
      */
     public static MContainer<?> findCommonContainer(MContainer<?> first, MContainer<?> second)
      {
        Set<MContainer<?>> parents = new HashSet<MContainer<?>>();
        for (MContainer<?> parent = first; parent != null; parent = parent.mdfGetParentContainer())
         {
           parents.add(parent);
         }
        for (MContainer<?> parent = second; parent != null; parent = parent.mdfGetParentContainer())
         {
           if (parents.contains(parent))
            {
              return parent;
            }
         }
        return null;
      }
   }
