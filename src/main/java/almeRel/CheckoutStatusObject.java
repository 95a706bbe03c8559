package almeRel;

/**
 * Check-out, lock and change state of an artifact, kept as flags.
 */
public interface CheckoutStatusObject
   {
     int CHECKED_OUT = 1;
     int CHECKED_OUT_IN_DATABASE = 2;
     int LOCKED = 4;
     int SHARED_LOCKED = 8;
     int NEWEST_REVISION = 16;
     int SCHEDULED_FOR_REMOVE = 32;
     int CHANGED = 64;

     /**
      * Sets or clears one of the flags above.
      */
     void setFlag(int flag, boolean value);

     void setCheckoutStatus(boolean checkedOut);

     void setChanged(boolean changed);

     boolean isCheckedout();

     boolean isCheckedoutInDatabase();

     boolean isLocked();

     boolean isSharedLocked();

     boolean isNewestRevision();

     boolean isScheduledForRemove();

     Object getPrimaryKey();
   }
