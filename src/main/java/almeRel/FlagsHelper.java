package almeRel;

/**
 * Bit vector flags held in an int.
 */
public final class FlagsHelper
   {
     /**
      * Returns flags with the bits of added set as well.
      */
     public static int addFlags(int flags, int added)
      {
        return flags | added;
      }
   }
