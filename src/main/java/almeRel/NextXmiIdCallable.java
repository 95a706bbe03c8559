/*
 * Hands out the next unused XMI id, formed as "a" followed by the counter on owner.owner. Ids that
 * are already keys in the object's id-to-object map are skipped, and the counter is advanced past
 * the id that is returned.
 */
package almeRel;

import vellavex.utilities.concurrent.ICallable;

import ru.jallezo.mdf.impl.ScopeDisabledNextXmiIdCallable;

public class NextXmiIdCallable implements ICallable<String, RuntimeException>
   {
     final ScopeDisabledNextXmiIdCallable owner;

     public NextXmiIdCallable(ScopeDisabledNextXmiIdCallable outer)
      {
        this.owner = outer;
      }

     @Override
     public String call()
      {
          // two passes: the second one restarts the search from zero after the counter overflowed
          for (int i = 0; i < 2; ++i)
              {
                // The loop ends once incrementing the counter past Long.MAX_VALUE wraps it to a
                // negative value.
                while (owner.owner._xmiIdAllocCounter >= 0L)
                 {
                   final String newId = "a" + owner.owner._xmiIdAllocCounter;
                   if (!owner.owner.getXMIID2MDFObject().containsKey(newId))
                    {
                      // Example: with the counter at 5, if "a5" is taken and "a6" is free, "a6" is
                      // returned and the counter is left at 7, which is also the value handed to
                      // updateNextFreeNumericID.
                      owner.owner._xmiIdAllocCounter += 1L;
                      owner.owner.updateNextFreeNumericID(owner.owner._xmiIdAllocCounter);
                      return newId;
                    }
                   owner.owner._xmiIdAllocCounter += 1L;
                 }
                if (i == 0)
                 {
                   owner.owner._xmiIdAllocCounter = 0L;
                 }
              }
          throw new IllegalStateException("too many objects in the repository");
      }
   }
