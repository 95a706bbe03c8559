package almeRel;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.utilities.OSGiServiceIterable;

import ru.jallezo.mdf.ext.IMDFNameProvider;

/**
 * <b>Die Klasse NameProviderLookup</b> sucht einen eclipse service, der IMDFNameProvider implementiert, welcher wiederum in der Lage ist, einen Namen für IM2MModelElement zu bestimmen.
 *
 */
public class NameProviderLookup
   {
     /**
      * sucht einen IMDFNameProvider, welche es ermöglicht den Namen von dem übergebenen element zu bekommen
      *
      * @param element Ein IM2MModelElement
      * @return IMDFNameProvider für diesen typ
      */
     public static IMDFNameProvider findNameProvider(IM2MModelElement element)
      {
        // Returns the first registered service whose canDetermineNameFor accepts the element, or
        // null if none does. If several services accept it, the iteration order decides which one
        // is returned.
        IMDFNameProvider provider = null;
        OSGiServiceIterable<IMDFNameProvider> listOfServices = new OSGiServiceIterable<>(IMDFNameProvider.class,
           IMDFNameProvider.SERVICE_NAME);
        for (IMDFNameProvider iService : listOfServices)
         {
           if (iService.canDetermineNameFor(element))
            {
              provider = iService;
              break;
            }
         }
        return provider;
      }

   }
