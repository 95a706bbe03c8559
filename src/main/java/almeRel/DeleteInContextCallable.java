package almeRel;

import vellavex.utilities.concurrent.ICallable;

import ru.jallezo.mdf.impl.MDFObjectImpl$15;

/**
 * Runs internalMDFDeleteInContext on the object of the holder and always returns null.
 */
public class DeleteInContextCallable implements ICallable<Void, RuntimeException>
   {
     final MDFObjectImpl$15 owner;

     public DeleteInContextCallable(MDFObjectImpl$15 outer)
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
