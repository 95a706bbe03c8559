package almeRel;

import vellavex.utilities.concurrent.ICallable;

import ru.jallezo.mdf.impl.SyncDisabledDeleteInContextCallable;

/**
 * Runs internalMDFDeleteInContext on the object of the holder and always returns null.
 */
public class DeleteInContextCallable implements ICallable<Void, RuntimeException>
   {
     final SyncDisabledDeleteInContextCallable owner;

     public DeleteInContextCallable(SyncDisabledDeleteInContextCallable outer)
      {
        this.owner = outer;
      }

     @Override
     public Void call()
      {
        owner.owner.internalMDFDeleteInContext();
        return null;
      }
   }
